/*
 * Adds inbound dispatch on top of ChannelControl's request matching. Received request and
 * broadcast frames are parsed and handed to listeners on a cached thread pool. Message frames are
 * handled on a single thread whose queue holds 50 tasks and drops the oldest waiting one when
 * full. Response frames are left to the parent's matching. For a request, listeners are asked in
 * iteration order and the first non-null response is sent back; if none answers, nothing is sent.
 * The typed send methods wrap the parent's send.
 */
package com.ss.core;

import com.ss.common.LoggerFactory;
import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.BaseFrame;

import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServerControl<T extends IOChannel> extends ChannelControl<T> {
    private final LoggerFactory.Logger logger = LoggerFactory.getLogger("ServerControl");
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Creates threads as needed, so a slow request or broadcast listener does not hold up the
     * channel's receive path.
     */
    private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    // 实时性优先线程
    private final ExecutorService realTimeThreadExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(50), new ThreadPoolExecutor.DiscardOldestPolicy());

    public ServerControl(T ioChannel) {
        super(ioChannel);
        ioChannel.addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlags) {
                // The try wraps the whole loop, so an exception from one listener stops state
                // delivery to the listeners after it.
                try {
                    for (Listener listener : listeners) {
                        listener.stateChange(stateFlags);
                    }
                } catch (Exception e) {
                    logger.debug("", e);
                }

            }

            @Override
            public void receive(BaseFrame frame) {
                try {
                    switch (frame.getType()) {
                        // 请求帧，第一个非空响应被发送
                        case BaseFrame.TYPE_REQUEST: {
                            // Parsing runs inside the task, so a malformed request is logged on
                            // the worker thread instead of failing the receive call.
                            cachedThreadPool.execute(() -> {
                                try {
                                    Request request = new Request(frame.getBytes());
                                    for (Listener listener : listeners) {
                                        Response response = listener.receiveRequest(request);
                                        if (response != null) {
                                            // The response goes straight to the channel, without
                                            // the parent's index assignment and waiting.
                                            ioChannel.send(response);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.debug("", e);
                                }
                            });

                        }
                        break;
                        // 广播帧
                        case BaseFrame.TYPE_BROADCAST: {
                            cachedThreadPool.execute(() -> {
                                try {
                                    Broadcast broadcast = new Broadcast(frame.getBytes());
                                    for (Listener listener : listeners) {
                                        // An exception from one listener ends delivery of this
                                        // broadcast to the listeners after it.
                                        listener.receiveBroadcast(broadcast);
                                    }
                                } catch (Exception e) {
                                    logger.debug("", e);
                                }
                            });
                        }
                        break;
                        // 消息帧
                        case BaseFrame.TYPE_MSG: {
                            realTimeThreadExecutor.execute(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A new Message object is built for each frame, and
                                            // all listeners see that same instance.
                                            Message message = new Message(frame.getBytes());
                                            for (Listener listener : listeners) {
                                                listener.receiveMessage(message);
                                            }
                                        } catch (Exception e) {
                                            logger.debug("", e);
                                        }
                                    }
                                });
                        }
                        break;
                    }
                } catch (Exception e) {
                    logger.debug("", e);
                }
            }
        });
    }

    public Response send(Request request, long timeout) throws InterruptedException, TimeoutException, ParseException {
        // The reply frame's bytes are parsed again as a Response; a ParseException comes from that
        // parse.
        return new Response(super.send(request, timeout).getBytes());
    }

    public Response send(Request request) throws InterruptedException, TimeoutException, ParseException {
        return new Response(super.send(request).getBytes());
    }

    /**
     * Only the request path of the parent throws the checked exceptions. Catching them here spares
     * callers from handling them, and any caught exception is just printed.
     */
    public void send(Broadcast broadcast) {
        try {
            super.send(broadcast);
        } catch (InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    public void send(Message message) {
        try {
            super.send(message);
        } catch (InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        void stateChange(int stateFlags);

        void receiveBroadcast(Broadcast broadcast);

        void receiveMessage(Message message);

        Response receiveRequest(Request request);
    }

    /**
     * No-op base for listeners that override only some callbacks. Its null response lets later
     * listeners answer requests.
     */
    public static class DefaultListener implements Listener {
        @Override
        public void stateChange(int stateFlags) {

        }

        @Override
        public void receiveBroadcast(Broadcast broadcast) {
        }

        @Override
        public void receiveMessage(Message message) {
        }

        @Override
        public Response receiveRequest(Request request) {
            return null;
        }

    }

    /**
     * Listeners live in a copy-on-write set, so they can be added during dispatch, and a listener
     * that is already present is not added twice.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}

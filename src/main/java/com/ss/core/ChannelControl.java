/*
 * Adds request/response matching on top of an IOChannel. Each outgoing request gets an 8-bit index
 * and a pooled RequestTask, which is placed in a 256-slot table at that index. The caller blocks
 * until the listener registered in the constructor stores the matching response frame in the task,
 * or until the timeout ends. Frames of any other type are sent without waiting. On a timeout, a
 * stale session for the destination may be cleared when the channel supports online checks.
 */
package com.ss.core;

import com.ss.common.LoggerFactory;
import com.ss.core.api.DeviceManage;
import com.ss.core.api.Session;
import com.ss.core.task.RequestTask;
import com.ss.protocol.frame.BaseFrame;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ChannelControl<T extends IOChannel> {
    /**
     * Default wait for a response; the session age check also treats the timeout as milliseconds.
     */
    public static final long TIME_OUT = 1500;
    private final LoggerFactory.Logger logger = LoggerFactory.getLogger("ChannelControl");
    private final T ioChannel;
    /**
     * Only the low 8 bits are used, so overflow of the int wraps harmlessly back into 0..255.
     */
    private final AtomicInteger requestIndex = new AtomicInteger(0);
    /**
     * One slot for each possible index value; a non-null slot means a request is waiting on that
     * index.
     */
    private final RequestTask[] requestTaskList = new RequestTask[1 << Byte.SIZE];

    public ChannelControl(T ioChannel) {
        this.ioChannel = ioChannel;
        ioChannel.addListener(new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlags) {

            }

            @Override
            public void receive(BaseFrame frame) {
                try {
                    switch (frame.getType()) {
                        // 响应帧
                        case BaseFrame.TYPE_RESPONSE: {
                            // The mask keeps the slot in 0..255 even when the index byte is
                            // negative.
                            RequestTask requestTask = requestTaskList[frame.getIndex() & 0xFF];
                            // 任务存在
                            if (requestTask != null) {
                                BaseFrame tempSendFrame = requestTask.getSendFrame();
                                BaseFrame tempReceiveFrame = requestTask.getReceiveFrame();
                                // 命令号相同，且index和请求index相同时，收到的第一个帧为响应帧
                                if (tempSendFrame != null && tempReceiveFrame == null && Arrays.equals(tempSendFrame.getCmd(), frame.getCmd()) && tempSendFrame.getIndex() == frame.getIndex()) {
                                    requestTask.setReceiveFrame(frame);
                                }
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    // A bad frame is logged at debug level and is not passed back to the channel.
                    logger.debug("", e);
                }
            }
        });
    }

    public T getIOChannel() {
        return ioChannel;
    }

    public BaseFrame send(BaseFrame baseFrame) throws InterruptedException, TimeoutException {
        return send(baseFrame, TIME_OUT);
    }

    public BaseFrame send(BaseFrame baseFrame, long timeout) throws InterruptedException, TimeoutException {
        // 请求帧
        if (baseFrame.getType() == BaseFrame.TYPE_REQUEST) {
            // Moves past occupied slots until it finds a free one. If all 256 are in use, this
            // loops until some send finishes and frees its slot.
            int index = requestIndex.incrementAndGet() & 0xFF;
            while (requestTaskList[index] != null) {
                index = requestIndex.incrementAndGet() & 0xFF;
            }

            RequestTask requestTask = RequestTask.Pool.take();
            // Sends a copy carrying the chosen index, so the caller's frame keeps its own index;
            // the peer's response must echo this one.
            requestTask.setSendFrame(new BaseFrame(baseFrame.getData(), baseFrame.getType(), (byte) index, baseFrame.getCmd(), baseFrame.getSrcDeviceId(), baseFrame.getDestDeviceId()));
            requestTaskList[index] = requestTask;

            try {
                ioChannel.send(requestTask.getSendFrame());
                // Returns the response frame stored by the receive listener, or throws
                // TimeoutException if none arrives in time.
                return requestTask.get(timeout);
            } catch (TimeoutException e) {
                // 超时清除session
                if (ioChannel instanceof DeviceManage.IOnlineCheck) {
                    DeviceManage.IOnlineCheck onlineCheck = (DeviceManage.IOnlineCheck) ioChannel;
                    Session session = onlineCheck.getSession(baseFrame.getDestDeviceId());
                    // The session is cleared only when it was last updated more than twice the
                    // timeout ago. With the default 1500 that means more than 3000 ms.
                    if (session != null && System.currentTimeMillis() - session.updateTime > timeout * 2) {
                        onlineCheck.clearSession(baseFrame.getDestDeviceId());
                    }
                }
                throw e;
            } finally {
                // Runs on success, timeout, interrupt or a failed send, so the slot is always freed
                // and the task returned to the pool.
                requestTaskList[index] = null;
                RequestTask.Pool.put(requestTask);
            }
        } else {
            // Non-request frames use no slot and get no reply; null is returned at once.
            ioChannel.send(baseFrame);
            return null;
        }
    }
}

/*
 * Drives ChannelControl and ServerControl over TestChannel, a ForwardChannel whose send only
 * queues the frame and whose received bytes are pushed in by the test. The ChannelControl tests
 * check how a reply is matched to its request, that a request with no reply ends in a timeout, and
 * that sends which throw still leave an index free for a later send. The remaining tests check
 * that a listener which throws does not stop the frames after it, and that ServerControl answers a
 * request only once. failingOnIndex1 is public because HostSideTest uses it over TCP.
 */
package com.ss.core;

import com.ss.core.api.ForwardChannel;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.bean.request.HeartbeatReq;
import com.ss.protocol.bean.response.HeartbeatResp;
import com.ss.protocol.frame.BaseFrame;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** ChannelControl and ServerControl over a channel that the test feeds and reads. */
public class ControlTest {
    /**
     * Sixteen-byte ids: 1 followed by zeros for the host and 2 followed by zeros for the module.
     */
    private static final byte[] HOST = Arrays.copyOf(new byte[]{1}, 16);
    private static final byte[] MODULE = Arrays.copyOf(new byte[]{2}, 16);

    /** A channel fed by the test, as the forward channel is fed; it keeps what is sent. */
    private static class TestChannel extends ForwardChannel {
        final BlockingQueue<BaseFrame> sent = new LinkedBlockingQueue<>();

        /**
         * Nothing is written anywhere; the test reads the request from sent to learn its index.
         */
        @Override
        public void send(BaseFrame frame) {
            sent.add(frame);
        }

        void receive(BaseFrame frame) {
            // Feeds the whole frame's bytes through onReceive, the same path as bytes read from a
            // stream.
            onReceive(frame.getBytes(), 0, frame.getBytes().length);
        }
    }

    /**
     * The one data byte marks which of several replies was taken; the index is cast to a byte, so
     * an index of 255 plus 1 becomes 0.
     */
    private static BaseFrame response(BaseFrame request, int index, byte[] cmd, byte marker) {
        return new BaseFrame(new byte[]{marker}, BaseFrame.TYPE_RESPONSE, (byte) index, cmd, MODULE, HOST);
    }

    @Test
    public void responseIsMatchedByIndexAndCommand() throws Exception {
        TestChannel channel = new TestChannel();
        ChannelControl<TestChannel> control = new ChannelControl<>(channel);
        // send blocks until it gets a reply, so it runs on its own thread while this thread plays
        // the module.
        FutureTask<BaseFrame> reply = new FutureTask<>(() -> control.send(new HeartbeatReq(HOST, MODULE, (byte) 0), 5000));
        new Thread(reply).start();
        // The request's index and command are needed to build the replies below.
        BaseFrame request = channel.sent.poll(5, TimeUnit.SECONDS);
        assertNotNull(request);
        // Three replies in turn: the right index with another command, the next index with the
        // right command, and finally both right; only the last one, marked 3, may complete the
        // send.
        channel.receive(response(request, request.getIndex(), new byte[]{0x00, 0x01}, (byte) 1));
        channel.receive(response(request, request.getIndex() + 1, request.getCmd(), (byte) 2));
        channel.receive(response(request, request.getIndex(), request.getCmd(), (byte) 3));
        assertArrayEquals(new byte[]{3}, reply.get(5, TimeUnit.SECONDS).getData());
    }

    @Test
    public void noResponseEndsInTimeout() throws InterruptedException {
        TestChannel channel = new TestChannel();
        try {
            // With nothing fed back, send must throw TimeoutException after 300 ms.
            new ChannelControl<>(channel).send(new HeartbeatReq(HOST, MODULE, (byte) 0), 300);
            fail("answered");
        } catch (TimeoutException expected) {
            // The request went out once and was not repeated while waiting.
            assertEquals(1, channel.sent.size());
        }
    }

    @Test
    public void aSendThatThrowsGivesBackItsIndex() throws Exception {
        // getAndDecrement is above zero for the values 256 down to 1, so the first 256 sends throw
        // and every later send goes through.
        AtomicInteger failures = new AtomicInteger(256);
        TestChannel channel = new TestChannel() {
            @Override
            public void send(BaseFrame frame) {
                if (failures.getAndDecrement() > 0) {
                    throw new IllegalStateException("not connected");
                }
                super.send(frame);
            }
        };
        ChannelControl<TestChannel> control = new ChannelControl<>(channel);
        // 256 failing sends, one for each value a byte index can take; if a failed send kept its
        // index, no free index would be left for the next send.
        for (int i = 0; i < 256; i++) {
            try {
                control.send(new HeartbeatReq(HOST, MODULE, (byte) 0), 5000);
                fail("sent");
            } catch (IllegalStateException expected) {
            }
        }
        // The 257th send must get an index and complete with the matching reply.
        FutureTask<BaseFrame> reply = new FutureTask<>(() -> control.send(new HeartbeatReq(HOST, MODULE, (byte) 0), 5000));
        new Thread(reply).start();
        BaseFrame request = channel.sent.poll(5, TimeUnit.SECONDS);
        assertNotNull(request);
        channel.receive(response(request, request.getIndex(), request.getCmd(), (byte) 1));
        assertArrayEquals(new byte[]{1}, reply.get(5, TimeUnit.SECONDS).getData());
    }

    /** A listener that keeps the index of each frame and throws on the frame of index 1. */
    public static IOChannel.Listener failingOnIndex1(Collection<Byte> seen) {
        // The index is recorded before the throw, so the frame of index 1 appears in seen too.
        return new IOChannel.Listener() {
            @Override
            public void stateChange(int stateFlags) {
            }

            @Override
            public void receive(BaseFrame frame) {
                seen.add(frame.getIndex());
                if (frame.getIndex() == 1) {
                    throw new IllegalStateException("listener failed");
                }
            }
        };
    }

    @Test
    public void framesAfterOneWhoseListenerThrowsStillArrive() {
        TestChannel channel = new TestChannel();
        List<Byte> seen = new ArrayList<>();
        channel.addListener(failingOnIndex1(seen));
        byte[] one = new HeartbeatReq(HOST, MODULE, (byte) 1).getBytes();
        // Frames 1 and 2 arrive in one buffer, so frame 2 is parsed after the listener has thrown
        // on frame 1; frame 3 then arrives in a call of its own.
        channel.onReceive(ByteBuffer.allocate(2 * one.length).put(one).put(new HeartbeatReq(HOST, MODULE, (byte) 2).getBytes()).array(), 0, 2 * one.length);
        byte[] third = new HeartbeatReq(HOST, MODULE, (byte) 3).getBytes();
        channel.onReceive(third, 0, third.length);
        // All three must be seen in order, which also shows that the channel keeps working after
        // the throw.
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3), seen);
    }

    private static ServerControl.Listener answering(byte code) {
        return new ServerControl.DefaultListener() {
            @Override
            public Response receiveRequest(Request request) {
                // Answers with the request's index and the given code, sent back to the request's
                // source.
                return new HeartbeatResp(MODULE, request.getSrcDeviceId(), request.getIndex(), code);
            }
        };
    }

    @Test
    public void requestIsAnsweredOnceByAListenerThatAnswers() throws Exception {
        TestChannel channel = new TestChannel();
        ServerControl<TestChannel> server = new ServerControl<>(channel);
        // Three listeners, of which the two made by answering return a response.
        server.addListener(new ServerControl.DefaultListener());
        server.addListener(answering((byte) 5));
        server.addListener(answering((byte) 6));
        // The request is fed in as if received; ServerControl's answer goes out through
        // TestChannel.send.
        channel.receive(new HeartbeatReq(HOST, MODULE, (byte) 9));
        BaseFrame answer = channel.sent.poll(5, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(BaseFrame.TYPE_RESPONSE, answer.getType());
        assertEquals(9, answer.getIndex());
        // Which of the two answering listeners wins is not fixed by the test, only that one does.
        assertTrue(answer.getData()[0] == 5 || answer.getData()[0] == 6);
        // No second answer may follow within 500 ms.
        assertNull(channel.sent.poll(500, TimeUnit.MILLISECONDS));
    }
}

/*
 * Pairs one outgoing frame with its reply so a caller can block until the reply or an error
 * arrives. Pool.take hands out a recycled task with a new sequence number and a drained semaphore
 * from SemaphorePool. The caller sets the send frame, and another thread later calls
 * setReceiveFrame or setException, each of which releases that semaphore. get waits on the
 * semaphore up to a timeout, then returns the reply or throws. Pool.put gives the semaphore and
 * the task back for reuse, so a task should be put back once its caller is done with it.
 */
package com.ss.core.task;

import com.ss.common.LoggerFactory;
import com.ss.protocol.frame.BaseFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求任务
 */
public class RequestTask {
    private final LoggerFactory.Logger logger = LoggerFactory.getLogger(RequestTask.class.getSimpleName());

    /**
     * 序列号
     */
    private int frameNumber=0;
    /**
     * 开始时间
     */
    private long startTime=0L;
    /**
     * 发送帧
     */
    private BaseFrame sendFrame=null;
    /**
     * 设置发送帧
     */
    public void setSendFrame(BaseFrame value)
    {
        // startTime is taken only for a non-null frame; get overwrites it anyway, so logged
        // durations start from the call to get.
        sendFrame=value;
        if(value!=null)
        {
            startTime=System.currentTimeMillis();
        }
    }
    /**
     * 获取发送帧
     */
    public BaseFrame getSendFrame()
    {
        return sendFrame;
    }
    /**
     * 结束时间
     */
    private long endTime=0L;

    /**
     * 接收帧
     */
    private BaseFrame receiveFrame=null;
    /**
     * 设置接收帧
     */
    public void setReceiveFrame(BaseFrame value)
    {
        receiveFrame=value;
        // endTime and the release happen only for a non-null frame, so clearing the field with
        // null never wakes a waiter.
        if(value!=null)
        {
            endTime=System.currentTimeMillis();
            // semaphore is null on a task that did not come from Pool.take or was already put
            // back; then only the field is stored.
            if(semaphore!=null)
            {
                semaphore.release();
            }
        }
    }
    /**
     * 获取接收帧
     */
    public BaseFrame getReceiveFrame()
    {
        return receiveFrame;
    }

    /**
     * 异常
     */
    private RuntimeException exception=null;

    /**
     * 设置异常
     */
    public void setException(RuntimeException value)
    {
        exception=value;
        // Same rule as setReceiveFrame: a non-null exception stamps endTime and wakes the waiter
        // in get.
        if(value!=null)
        {
            endTime=System.currentTimeMillis();
            if(semaphore!=null)
            {
                semaphore.release();
            }
        }
    }
    /**
     * 获取异常
     */
    public RuntimeException getException()
    {
        return exception;
    }

    /**
     * 信号灯
     */
    private Semaphore semaphore=null;

    /**
     * 获取返回帧
     */
    public BaseFrame get(long timeout) throws TimeoutException
    {
        // Restarting the clock here means the logged time runs from the wait, not from when the
        // frame was set.
        startTime=System.currentTimeMillis();
        if(semaphore!=null)
        {
            try {
                // Waits at most timeout milliseconds; on interruption the wait ends early and the
                // fields below decide the outcome.
                semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                logger.debug("",e);
            }
        }

        // A reply wins over an exception; with neither set the wait ran out and a TimeoutException
        // is thrown.
        if(receiveFrame==null)
        {
            if(exception==null)
            {
                TimeoutException timeoutException=new TimeoutException();
                // endTime was never set on this path, so the elapsed time is measured against the
                // current clock.
                logger.debug(String.format("耗时%s 序号：%d \n请求 -> %s \n回复 -> ",formatDuration(System.currentTimeMillis()-startTime),frameNumber,sendFrame),timeoutException);
                throw timeoutException;
            }
            else
            {
                logger.debug(String.format("耗时%s 序号：%d \n请求 -> %s \n回复 -> ",formatDuration(endTime-startTime),frameNumber,sendFrame),exception);
                throw exception;
            }
        }
        logger.debug(String.format("耗时%s 序号：%d \n请求 -> %s \n回复 -> %s",formatDuration(endTime-startTime),frameNumber,sendFrame,receiveFrame));
        return receiveFrame;
    }

    /**
     * 格式化时长
     */
    private String formatDuration(long duration)
    {
        // Below one second the duration prints as whole milliseconds, e.g. 250 gives " 250ms";
        // otherwise it prints as seconds, e.g. 2345 gives "  2.3s".
        if(duration<1000)
        {
            return String.format("%4dms", duration);
        }
        else
        {
            return String.format("%5.1fs",duration/1000.0F);
        }
    }

    /**
     * 池
     */
    public static class Pool
    {
        /**
         * 帧序号
         */
        private static final AtomicInteger atomicInteger=new AtomicInteger(0);
        /**
         * 队列
         */
        private static final BlockingQueue<RequestTask> queue=new LinkedBlockingQueue<>();
        /**
         * Fills the pool with 256 reusable tasks when the class loads.
         */
        static
        {
            for(int i=0;i<256;i++)
            {
                queue.add(new RequestTask());
            }
        }

        /**
         * 取
         */
        public static RequestTask take() throws InterruptedException
        {
            RequestTask requestTask=null;
            // Polls up to 64 times with a one-second wait each, so take gives up after about 64
            // seconds when every task is in use.
            for(int i=0;i<64;i++)
            {
                requestTask= queue.poll(1, TimeUnit.SECONDS);
                if(requestTask!=null)
                {
                    break;
                }
            }
            if(requestTask ==null)
            {
                throw new InterruptedException("requestTask leak.");
            }
            try {
                // If no semaphore can be had, the task goes back to the queue before the exception
                // is rethrown, so it is not lost.
                requestTask.semaphore = SemaphorePool.take();
            }
            catch (Exception e)
            {
                put(requestTask);
                throw e;
            }
            // Each take gets the next number from the shared counter; after Integer.MAX_VALUE it
            // wraps to negative values.
            requestTask.frameNumber=atomicInteger.incrementAndGet();
            requestTask.sendFrame=null;
            requestTask.receiveFrame=null;
            requestTask.exception=null;
            return requestTask;
        }

        /**
         * 还
         */
        public static void put(RequestTask requestTask)
        {
            if( requestTask ==null)
            {
                return;
            }
            // The semaphore is returned first and then detached, so a late setReceiveFrame on a
            // returned task releases nothing.
            SemaphorePool.put(requestTask.semaphore);

            requestTask.semaphore=null;
            try {
                queue.put(requestTask);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

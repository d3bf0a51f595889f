/*
 * Keeps 1024 zero-permit semaphores for reuse by RequestTask.Pool. take waits for a free one and
 * empties it; put returns it to the queue and ignores null.
 */
package com.ss.core.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 信号灯池
 */
public class SemaphorePool {

    /**
     * 队列
     */
    private static final BlockingQueue<Semaphore> queue=new LinkedBlockingQueue<>();
    static
    {
        for(int i=0;i<1024;i++)
        {
            queue.add(new Semaphore(0));
        }
    }

    /**
     * 取
     */
    public static Semaphore take() throws InterruptedException {
        Semaphore semaphore=null;
        // Up to 256 one-second polls, so take gives up after about 256 seconds when every
        // semaphore is in use.
        for(int i=0;i<256;i++)
        {
            semaphore= queue.poll(1, TimeUnit.SECONDS);
            if(semaphore!=null)
            {
                break;
            }
        }
        if(semaphore==null)
        {
            throw new InterruptedException("semaphore leak.");
        }
        while (semaphore.tryAcquire());
        // The drain loop above removes permits left by a release that came after the previous
        // waiter stopped, so the next waiter does not wake at once.
        return semaphore;
    }

    /**
     * 还
     */
    public static void put(Semaphore semaphore)
    {
        if(semaphore==null)
        {
            return;
        }
        try {
            queue.put(semaphore);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

package com.apptimize;

import android.os.HandlerThread;

/** A background thread of its own, started at once. */
public class BackgroundWorker
{
    private final Queue queue;

    public BackgroundWorker(String name)
    {
        // Each worker starts its own thread, which lives until its Queue's stop is called.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        queue = new Queue(thread);
    }

    public Queue getQueue()
    {
        return queue;
    }

    public static class Queue
    {
        private final HandlerThread thread;

        Queue(HandlerThread thread)
        {
            this.thread = thread;
        }

        /** Ends the worker's thread. */
        public void stop()
        {
            // Messages still pending are dropped.
            thread.quit();
        }
    }
}

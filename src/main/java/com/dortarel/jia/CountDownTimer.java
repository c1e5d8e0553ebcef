package com.dortarel.jia;

/**
 * Counts down on a daemon thread of its own, so it runs whether or not the main looper does.
 * Events come on that thread: onStart, then onTick(duration, elapsed) every interval ms before
 * the duration, then onTimeout at the duration. A repeating timer then starts over; the other
 * stops. onStop comes once, when the timer ends by its time-out or by stop().
 */
public class CountDownTimer {
    public interface CountDownTimerEventHandler {
        void onStart();
        void onStop();
        void onTick(int duration, int elapsed);
        void onTimeout();
    }

    private final int duration;
    private final int interval;
    private final boolean repeat;

    private CountDownTimerEventHandler handler;
    /**
     * The running thread; null when stopped.
     */
    private volatile Thread thread;

    public CountDownTimer(int duration, int interval) {
        this(duration, interval, false);
    }

    public CountDownTimer(int duration, int interval, boolean repeat) {
        this.duration = duration;
        this.interval = interval;
        this.repeat = repeat;
    }

    public void setEventHandler(CountDownTimerEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Ignored while the timer runs.
     */
    public synchronized void start() {
        if (null != thread) {
            return;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                count(Thread.currentThread());
            }
        }, "CountDownTimer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The timer's thread sends onStop as it ends; called from the timer's own handler, it ends
     * when the handler returns.
     */
    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (null != t && Thread.currentThread() != t) {
            t.interrupt();
        }
    }

    private boolean running(Thread me) {
        return thread == me;
    }

    private void count(Thread me) {
        CountDownTimerEventHandler h = handler;
        if (null != h) h.onStart();

        try {
            do {
                long begin = System.currentTimeMillis();
                int elapsed = 0;
                while (running(me) && elapsed < duration) {
                    // Ticks fall on whole intervals; the time-out falls on the duration itself.
                    int next = interval > 0 ? Math.min(elapsed + interval, duration) : duration;
                    long wait = begin + next - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                    elapsed = next;

                    h = handler;
                    if (!running(me) || null == h) {
                        continue;
                    }
                    if (elapsed < duration) {
                        h.onTick(duration, elapsed);
                    } else {
                        h.onTimeout();
                    }
                }
            } while (running(me) && repeat);
        } catch (InterruptedException e) {
            // stopped from another thread
        }

        synchronized (this) {
            if (thread == me) {
                thread = null;
            }
        }
        h = handler;
        if (null != h) h.onStop();
    }
}

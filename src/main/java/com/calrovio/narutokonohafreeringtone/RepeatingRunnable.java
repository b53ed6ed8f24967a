package com.calrovio.narutokonohafreeringtone;

/**
 * Wraps a task that its owner posts again and again, such as a blink or a progress update.
 */
public class RepeatingRunnable implements Runnable {
    private final Runnable task;

    public RepeatingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}

/*
 * Runs an optional task and then an optional callback on its own thread, and keeps two volatile
 * flags. finished can be raised by the base run() or by finishCommand(). mDone is raised only at
 * the end of the base run(), and isFinished() reports it, so it tells a completed run apart from a
 * requested stop.
 */
package com.youdao.calculator.utils;

/**
 * A thread that produces something (a picture to share) and tells whether it got there.
 * Subclasses override run() and call super.run() once the product is ready; only that marks
 * the thread as finished. finishCommand() asks a retry loop (while (!finished)) to stop.
 */
public class ThreadWithFinish extends Thread {

    /** Set by super.run() and by finishCommand(); subclasses loop while it is false. */
    protected volatile boolean finished = false;
    private volatile boolean mDone = false;
    private final Runnable mTask;
    private final Runnable mOnFinish;

    /**
     * @param task     optional work run by the base run() before it marks the thread finished
     * @param onFinish optional callback run after it
     */
    public ThreadWithFinish(Runnable task, Runnable onFinish) {
        super();
        mTask = task;
        mOnFinish = onFinish;
    }

    @Override
    public void run() {
        if (mTask != null) {
            mTask.run();
        }
        // Both flags rise after the task returns and before the callback, so the callback already
        // sees isFinished() true; if the task throws, both flags stay false and the callback never
        // runs.
        mDone = true;
        finished = true;
        if (mOnFinish != null) {
            mOnFinish.run();
        }
    }

    public void finishCommand() {
        finished = true;
    }

    /** True only when the base run() has executed, i.e. the product is ready. */
    public boolean isFinished() {
        return mDone;
    }
}

package com.youdao.calculator.fragments;

/**
 * Locks mGameTimer so the mRunning check and the text update happen together with respect to other
 * code holding that lock.
 */
class TimerUpdateRunnable implements Runnable {
    final GameFragment.CustomRunnable customRunnable;

    TimerUpdateRunnable(GameFragment.CustomRunnable customRunnable) {
        this.customRunnable = customRunnable;
    }

    @Override
    public void run() {
        // Refresh the timer text only while the timer is still running
        synchronized (customRunnable.gameFragment.mGameTimer) {
            if (customRunnable.mRunning) {
                customRunnable.gameFragment.updateTimerTxt();
            }

        }
    }
}

/*
 * Thread subclass that lowers its own priority to Android's background level when it starts,
 * before running its task.
 */
package com.dalmetix.wallet.threading;

public class PriorityThread extends Thread {

    public PriorityThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}

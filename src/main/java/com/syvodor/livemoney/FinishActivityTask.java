/*
 * Closes the settings screen of the task's listener; SaveParamsTask posts it to the UI thread
 * after sending.
 */
package com.syvodor.livemoney;

public class FinishActivityTask implements Runnable {
    public final SaveParamsTask task;

    public FinishActivityTask(SaveParamsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.liveSettings.finish();
    }
}

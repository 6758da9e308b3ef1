/*
 * Queued work item naming a scheduler, a property and an observer. When the executor runs it, it
 * only posts a ReadCheck, which makes the CAN request on the main thread.
 */
package com.belvanor.radiosdk;

class ReadTask implements Runnable {

    final String property;
    final PropertySubscriber observer;
    final ReadScheduler scheduler;

    ReadTask(ReadScheduler scheduler, String property, PropertySubscriber observer) {
        this.scheduler = scheduler;
        this.property = property;
        this.observer = observer;
    }

    @Override
    public void run() {
        scheduler.mainHandler.post(new ReadCheck(this));
    }
}

/*
 * Main-thread check posted by SubscribeTask that requests buffered CAN data for the property. On
 * refusal it reports a RadioError and removes the subscription entry if it still maps to an equal
 * request.
 */
package com.belvanor.radiosdk;

class SubscribeCheck implements Runnable {
    private final SubscribeTask task;

    SubscribeCheck(SubscribeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        boolean success = task.scheduler.canTable.subscribeBufferedCan(task.property);
        if (!success) {
            task.observer.onError(new RadioError(task.property));
            task.scheduler.subscriptions.remove(task.property, LowLevelRequest.fromPropertyListener(task.observer));
        }
    }
}

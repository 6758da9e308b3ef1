/*
 * ObservableBus is a single shared event bus built on java.util.Observable. Each post method wraps
 * a BusEvent and an optional payload in a Pair and passes it to publish, which stores it as the
 * last event and notifies every registered observer. Adding and removing observers is logged.
 */
package app.storage;

import java.util.Observable;
import java.util.Observer;

import app.log.Logger;

import kotlin.Pair;

public final class ObservableBus extends Observable {
    public static final ObservableBus INSTANCE = new ObservableBus();

    public enum BusEvent {
        LOGOUT, TRIP_END, LAST_SEND_ALL, OFFLINE
    }

    /**
     * Static and overwritten by each publish; read only in publish here.
     */
    private static Pair<? extends BusEvent, ? extends Object> lastEvent;

    static {
        Logger.logSilent("ObservableBus", "INIT");
    }

    private ObservableBus() {
    }

    public final void publish(Pair<? extends BusEvent, ? extends Object> event) {
        lastEvent = event;
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(lastEvent);
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
        Logger.logSilent("ObservableBus", "Adding Observer: " + o);
    }

    public final void postLogout() {
        publish(new Pair<>(BusEvent.LOGOUT, null));
    }

    public final void postTripEnd() {
        // TRIP_END carries true as its payload, while LOGOUT and LAST_SEND_ALL carry null.
        publish(new Pair<>(BusEvent.TRIP_END, true));
    }

    public final void postLastSendAll() {
        publish(new Pair<>(BusEvent.LAST_SEND_ALL, null));
    }

    @Override
    public void deleteObserver(Observer o) {
        super.deleteObserver(o);
        Logger.logSilent("ObservableBus", "Deleting Observer: " + o);
    }
}

/*
 * Keeps one radio subscription per property and read type and passes each update to the app
 * listeners registered for it. For cached subscriptions it also keeps the latest reading in a map
 * keyed by the current container's external key plus the property name. connect must run first: it
 * creates the registration map, the request queue and a helper thread that performs every radio
 * register call in order. Subscribing records a Registration and queues a request, and each new
 * radio connection queues all registrations again. AccountSession fills the map from stored flags
 * through cacheValues and reads it back through getCachedValues.
 */
package app.prefs;

import androidx.annotation.Nullable;

import app.log.AppPreferences;
import app.log.Logger;
import app.model.AccountSession;
import app.model.CachedValue;

import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.ApplicationContextException;
import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ResultCode;
import com.belvanor.radiosdk.TimedValue;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.ReadType;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import io.realm.RealmList;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This is a special class that helps with signal read/subscribe on BT events.
 * It holds a reference of the BT RadioSDK object and handles intermediary queue for all signal
 * read/subscribe requests.
 */
public class PropertyRegistry {

    public static final String TAG = PropertyRegistry.class.getCanonicalName();
    private static RadioManager connection;
    /**
     * Keyed by property name plus read-type ordinal; created by connect, changed by
     * subscribeInternal and, on unregister, by the helper thread.
     */
    private static Map<String, Registration> registrations;
    /**
     * Unbounded queue that the single helper thread started in connect drains in order.
     */
    private static BlockingQueue<RegistrationRequest> requestQueue;
    /**
     * Latest readings keyed by container external key plus property name, with no separator; every
     * access holds the class lock.
     */
    private static Map<String, CachedValue> cache = new HashMap<>();

    static {
        // Runs once when the class is first loaded, before any method here.
        AppPreferences.getInstance(DailyApplication.getInstance());
    }

    public PropertyRegistry() {
    }


    /**
     * Returns the cached objects themselves, not copies, for every key that contains the current
     * container's key anywhere in it; bindCachedValues stores them as the container's flags.
     */
    public static synchronized RealmList<CachedValue> getCachedValues() {

        RealmList<CachedValue> cachedValues = new RealmList<>();
        String vinKey = AccountSession.getCurrentVinKey();


        for (Map.Entry<String, CachedValue> entry : cache.entrySet()) {

            if (entry.getKey().contains(vinKey)) {

                cachedValues.add(entry.getValue());
            }
        }

        return cachedValues;

    }

    /**
     * This method instantiates connection to the BT RadioSDK object.
     */
    public static void connect() {
        // A second call returns here, so only one helper thread and connection listener are set
        // up. If getInstance throws, connection stays null and the next call repeats the whole
        // setup, including a new thread.
        if (connection != null) {

            //Already running
            return;
        }

        registrations = new HashMap<>();
        requestQueue = new LinkedBlockingDeque<>();
        new Thread(new RegistrationHelper(requestQueue), "BT register/unregister helper thread").start();
        try {
            connection = RadioManager.getInstance(2000);

            connection.addListener(new DDCConnectionListener() {
                @Override
                public void onConnection() {
                    // Each connection queues all registrations again, with fresh subscribers.
                    registerPending(false);
                }

                @Override
                public void onDisconnection() {
                }

                @Override
                public void onSoftwareAboutInfo(String s, String s1, int i, String s2) {

                }

                @Override
                public void onFirmwareVersion(String s, int i) {

                }

                @Override
                public void onJsonConfigVersionFailed() {

                }
            });

            // Covers a connection made before the listener was added, whose onConnection would not
            // be seen.
            if (connection.isConnected()) {
                registerPending(false);
            }

        } catch (ApplicationContextException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method allows external classes to subscribe to property updates. They will be
     * notified of changes as soon as they occur, no caching.
     */
    public static void subscribeUncached(ValueListener listener, String property, ReadType readType) {
        subscribeInternal(listener, property, readType, false);
    }


    /**
     * Container key "K1" and property "P" give "K1P". Without a current container, every property
     * shares the key "---".
     */
    private static String cacheKey(String property) {
        return AccountSession.getCurrentVinKey() != null ? AccountSession.getCurrentVinKey() + property : "---";
    }

    @Nullable
    public static synchronized CachedValue getCachedValue(String property) {

        String key = cacheKey(property);

        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        return null;
    }

    /**
     * Each value goes under its own stored key, so no current container needs to be selected; a
     * repeated key replaces the earlier value.
     */
    public static synchronized void cacheValues(List<CachedValue> values) {

        for (CachedValue value : values) {

            cache.put(value.getKey(), value);
        }
    }

    /**
     * With strict false, the only use here, every registration is queued again even if the helper
     * already registered it; with strict true, those with a recorded subscriber are skipped.
     */
    private static synchronized void registerPending(boolean strict) {


        for (Map.Entry<String, Registration> entry : registrations.entrySet()) {

            Registration registration = entry.getValue();
            if (strict && registration.getListener() != null) {
                //skip already registered listeners
                continue;
            }

            PropertySubscriber subscriber = createListener(registration.property, registration.type, registration.listeners, registration.cached);
            // Cleared so that a registration counts as registered only after the helper's add call
            // succeeds with the new subscriber.
            registration.setListener(null); //will be set on succesful register

            enqueue(registration, subscriber);
        }
    }

    /**
     * This method allows external classes to subscribe to property updates. They will be
     * notified of changes as soon as they occur, listener result are cached
     * property should be a key in cache
     */
    public static void subscribeCached(ValueListener listener, String property, ReadType readType) {
        subscribeInternal(listener, property, readType, true);

    }

    private static synchronized void subscribeInternal(ValueListener listener, String property, ReadType readType, boolean cached) {


        // Property "P" with a read type of ordinal 1 gives "P1".
        String key = buildKey(property, readType);


        // A repeat subscription only joins the existing listener list, which the live subscriber
        // iterates, so it gets updates without a new radio request; the cached flag of the first
        // subscription stays in force.
        if (registrations.containsKey(key)) {

            registrations.get(key).listeners.add(listener);

            return;
        }


        Registration registration = new Registration(listener, property, readType, cached);

        registrations.put(key, registration);

        enqueue(registration, createListener(property, readType, registration.listeners, cached));
    }


    private static void enqueue(Registration registration, PropertySubscriber listener) {


        // args holds the Registration and its subscriber, the layout that handleRegister casts
        // back.
        RegistrationRequest action = new RegistrationRequest(Action.REGISTER, new Object[]{registration, listener});
        try {
            // put on the unbounded deque does not wait for space; if the thread is interrupted,
            // the request is dropped after the stack trace.
            requestQueue.put(action);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Treats value as a VIN: it becomes the current VIN first, so the new entry is keyed by the
     * newly selected container and records value as its text.
     */
    public static void storeValue(String property, String value) {

        // Not under the class lock: setCurrentVin takes AccountSession's lock, which
        // syncCachedValues and bindCachedValues hold while calling into this class.
        AccountSession.setCurrentVin(value);

        // valid is false and value is 0; the key equals cacheKey(property) whenever a current
        // container exists.
        CachedValue cachedValue = new CachedValue(AccountSession.getCurrentVinKey() + property, false, value, null, 0);

        String key = cacheKey(property);
        synchronized (PropertyRegistry.class) {
            cache.put(key, cachedValue);
        }
    }

    private static PropertySubscriber createListener(String property, ReadType readType, List<ValueListener> listenerList, boolean cached) {


        // Each update batch is handled on a new thread, so ValueListener callbacks never run on
        // the radio's calling thread.
        PropertySubscriber listener = new PropertySubscriber() {
            @Override
            public void onPropertyUpdate(List<TimedValue> values) {


                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Only the first value whose property matches is delivered; the break
                        // below skips the rest of the batch.
                        for (TimedValue value : values) {

                            if (value.getProperty().getName().equals(property)) {
                                // Catch any ConcurrentModificationException that may occur if two simultaneous events occur.
                                try {
                                    // listenerList is the Registration's own list, so listeners
                                    // that subscribeInternal adds later are reached, and a
                                    // concurrent add can raise the exception caught below.
                                    for (ValueListener listener : listenerList) {

                                        if (listener != null) {

                                            TimedValue timedValue = value;
                                            listener.onValueUpdate(timedValue);
                                            // The cache is updated once per listener with the same
                                            // reading; repeated calls find nothing changed.
                                            if (cached) {
                                                synchronized (PropertyRegistry.class) {
                                                    updateCache(timedValue);
                                                }
                                            }

                                        }
                                    }
                                } catch (ConcurrentModificationException e) {
                                    // This will occur if a separate thread removes list objects while the onUpdate method is running.
                                    // Catch the exception and move on.
                                    e.printStackTrace();
                                }
                                break; //get out of loop
                            }
                        }

                    }
                }).start();
            }

            // Derives the stored text and number from the reading. For VDHR.TotVehDistHr the
            // number is divided by 1000 (123456.0 becomes 123.456, text "123.456"). For
            // SERV_21.ServDist it is rounded to two decimals (7.126 becomes 7.13), and the text is
            // replaced by that number. An existing entry is changed in place only when some field
            // differs.
            private synchronized void updateCache(TimedValue value) {


                String vinKey = cacheKey(property);
                byte[] data = value.getRaw();
                String name = value.getString();
                boolean flag = value.isFlagged();
                double val = value.getNumber();
                if (property.equals("VDHR.TotVehDistHr")) {
                    val /= 1000.0;
                    name = String.valueOf(val);
                } else if (property.equals("SERV_21.ServDist")) {
                    val = new BigDecimal(val).setScale(2, BigDecimal.ROUND_HALF_DOWN).doubleValue();
                    name = String.valueOf(val);
                    Logger.logSilent("mmm", "Next maintenance value: " + val);
                    Logger.logSilent("MYMAINT", "CACHING maintenance value: " + val);
                }

                if (cache.containsKey(vinKey)) {

                    CachedValue cachedValue = cache.get(vinKey);


                    if (!Arrays.equals(cachedValue.getData(), data) || !cachedValue.getName().equals(name) || cachedValue.isValid() != flag || cachedValue.getValue() != val) {

                        cachedValue.setValid(flag);
                        cachedValue.setValue(val);
                        cachedValue.setData(data);
                        cachedValue.setName(name);
                    }

                } else {

                    // A first reading creates the entry under the full cache key.
                    cache.put(vinKey, new CachedValue(vinKey, flag, name, data, val));
                }
            }

            @Override
            public void onBufferedPropertyUpdate(List<TimedValue> list) {

            }

            @Override
            public long getBufferSize() {
                return 0;
            }

            @Override
            public long getCurrentTimer() {
                return 1000;
            }

            @Override
            public HashSet<String> getRequestedPropertiesName() {
                // The radio side is asked for this one property only.
                HashSet<String> requestedProperties = new HashSet<>(1);
                requestedProperties.add(property);
                return requestedProperties;
            }

            @Override
            public void onError(DQError dqError) {

            }

            @Override
            public ReadType getReadType() {
                return readType;
            }
        };

        return listener;

    }


    private static String buildKey(String property, ReadType readType) {
        return property + readType.ordinal();
    }

    /**
     * One entry per property and read type. listener is the subscriber the radio accepted and
     * stays null until the helper registers it; listeners is shared with that subscriber's update
     * code.
     */
    private static class Registration {

        PropertySubscriber listener = null;
        boolean cached = false;
        List<ValueListener> listeners = new LinkedList<>();
        String property;
        ReadType type;

        Registration(ValueListener listener, String property, ReadType type, boolean cached) {
            listeners.add(listener);
            this.property = property;
            this.type = type;
            this.cached = cached;
        }

        public PropertySubscriber getListener() {
            return listener;
        }

        public void setListener(PropertySubscriber listener) {
            this.listener = listener;
        }
    }

    /**
     * EXIT ends the helper loop without dispatching; UNREGISTER args are the registration key and
     * the Registration.
     */
    private enum Action {REGISTER, UNREGISTER, EXIT}

    private static class RegistrationRequest {
        public Action type;
        public Object[] args;

        RegistrationRequest(Action type, Object[] args) {
            this.type = type;
            this.args = args;
        }
    }

    /**
     * Runs on the helper thread and takes requests one at a time, so radio add and remove calls
     * never overlap.
     */
    private static class RegistrationHelper implements Runnable {


        private BlockingQueue<RegistrationRequest> queue;

        public RegistrationHelper(BlockingQueue<RegistrationRequest> q) {
            queue = q;
        }

        private void dispatch(RegistrationRequest action) {
            switch (action.type) {
                case REGISTER:
                    handleRegister(action);
                    break;
                case UNREGISTER:
                    handleUnregister(action);
                    break;
                case EXIT:
                default:
                    break;
            }
        }

        private void handleRegister(RegistrationRequest action) {

            Object[] data = action.args;
            Registration registration = (Registration) data[0];
            PropertySubscriber pl = (PropertySubscriber) data[1];
            // On any result other than SUCCEDED the registration keeps a null listener until the
            // next connection queues it again.
            ResultCode result = connection.addPropertyListener(pl);
            if (result == ResultCode.SUCCEDED) {
                registration.setListener(pl);
                Logger.logSilent(this, TAG + ": + " + registration.property + " (registered)");
            }
        }

        private void handleUnregister(RegistrationRequest action) {

            Object[] data = action.args;
            String key = (String) data[0];
            Registration registration = (Registration) data[1];

            // Looks the registration up again by key and removes it from the map only after the
            // radio confirms.
            ResultCode result = connection.removeListener(PropertyRegistry.registrations.get(key).getListener());
            if (result == ResultCode.SUCCEDED) {
                PropertyRegistry.registrations.remove(key);
                Logger.logSilent(this, TAG + ": - " + registration.property + " (unregistered)");
            }
        }

        @Override
        public void run() {
            Logger.logSilent(this, TAG + ": Registration/unregistration HelperThread started...");
            try {
                while (true) {
                    // Blocks while the queue is empty; an interrupt ends the thread through the
                    // catch below.
                    RegistrationRequest action = queue.take();
                    if (action.type == Action.EXIT) {
                        break;
                    }

                    dispatch(action);

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.logSilent(this, TAG + ": Stopping registration/unregistration HelperThread!");
        }
    }

}

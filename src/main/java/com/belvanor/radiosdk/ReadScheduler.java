/*
 * Turns PropertySubscriber requests into CAN table tasks or transport calls, and delivers incoming
 * values to subscribers. subscribe takes a newly seen observer. For each requested property it
 * either queues SubscribeTask or ReadTask objects on a deque or calls the transport, and records
 * subscribing requests in subscriptions. A single-thread executor pops one queued task every 20 ms
 * after a 500 ms start delay, and each task posts its check to the main thread. dispatchUpdates
 * stores values in propertyCache or bufferedProps, calls subscribers back and records per-observer
 * timestamps that the Timers from startTimerFor replay through notifyObserver. unsubscribe and
 * shutdown undo this state.
 */
package com.belvanor.radiosdk;

import android.os.Handler;
import android.os.Looper;

import com.dralelix.sdk.core.DQObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReadScheduler {

    /**
     * Source of CAN parameters. A property whose name is a key of its parameters map is served
     * through queued tasks rather than the transport.
     */
    CanParameterTable canTable = null;
    /**
     * Maps a property name to the request that first registered it. subscribe skips names already
     * present and picks its branch by whether the map is empty. The checks remove an entry only
     * while it still maps to an equal request.
     */
    ConcurrentHashMap<String, LowLevelRequest> subscriptions;
    /**
     * Holds the latest unflagged value per property name, shared by all observers. The timers read
     * from it, so it holds what the next tick will deliver.
     */
    ConcurrentHashMap<String, TimedValue> propertyCache;
    /**
     * Holds one Timer per onTime or onTimeorChange observer; unsubscribe cancels and removes it.
     */
    ConcurrentHashMap<PropertySubscriber, Timer> timers;
    /**
     * Maps each observer's property names to the timestamp of the last unflagged value.
     * notifyObserver uses only the key set to pick which cached values to send, so a name appears
     * once its first value arrives.
     */
    ConcurrentHashMap<PropertySubscriber, ConcurrentHashMap<String, Long>> onTimeValues;
    ConcurrentHashMap<PropertySubscriber, ConcurrentHashMap<String, Long>> onChangeValues;
    /**
     * Holds the latest flagged (buffered) value per property name, kept apart from propertyCache.
     */
    ConcurrentHashMap<String, TimedValue> bufferedProps;
    /**
     * Buffered counterparts of onTimeValues and onChangeValues, keyed the same way and filled from
     * flagged values.
     */
    ConcurrentHashMap<PropertySubscriber, ConcurrentHashMap<String, Long>> onTimeBuffered;
    ConcurrentHashMap<PropertySubscriber, ConcurrentHashMap<String, Long>> onChangeBuffered;
    /**
     * Sources whose batches dispatchUpdates has already handled. Once a source is here, later
     * batches from it still update the caches, but most subscriber callbacks are skipped.
     */
    public ConcurrentHashMap<PropertySubscriber, Integer> notifiedObservers = null;
    private long apiVersion = 0;
    /**
     * Threshold compared with apiVersion in dispatchUpdates. At or above it, callbacks are
     * collected and sent once per observer rather than once per value.
     */
    private long arrayApiVersion = Long.parseLong(RadioConfigs.getTimestamp("config_255"));
    /**
     * Used through its monitor by synchronized blocks, guarding pendingTasks between the queue
     * methods and the executor thread.
     */
    private final Lock queueLock = new ReentrantLock();
    /**
     * The check tasks run on the main thread; the scheduler itself is built on the thread that
     * reports the connection.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Observers that subscribe has already taken. unsubscribe removes an observer, which lets a
     * later subscribe take it again.
     */
    HashSet<PropertySubscriber> pendingObservers;



    /**
     * push and pop both work at the head, so the task queued last runs first.
     */
    private final Deque<Runnable> pendingTasks = new ArrayDeque<>();
    /**
     * Its single thread both drains pendingTasks and runs each drained task, so two tasks never
     * run at once.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Must be set through setTransport before subscribe reaches a property outside the CAN table
     * or unsubscribe releases one.
     */
    DQObject transport;
    /**
     * Most recent Timer made by startTimerFor; timers holds each observer's own.
     */
    Timer timer;

    //constructor
    public ReadScheduler(CanParameterTable canTable, ConcurrentHashMap<String, LowLevelRequest> localSubscriptions, long apiVersion) {
        // Draining starts at construction: the first tick comes after 500 ms, then one task leaves
        // per 20 ms. For example, ten queued tasks take about 200 ms to leave the queue.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        }, 500, 20, TimeUnit.MILLISECONDS);

        this.subscriptions = new ConcurrentHashMap<String, LowLevelRequest>();
        this.apiVersion = apiVersion;
        this.propertyCache = new ConcurrentHashMap<>();
        this.timers = new ConcurrentHashMap<>();
        this.onTimeValues = new ConcurrentHashMap<>();
        this.onChangeValues = new ConcurrentHashMap<>();
        this.bufferedProps = new ConcurrentHashMap<>();
        this.onTimeBuffered = new ConcurrentHashMap<>();
        this.onChangeBuffered = new ConcurrentHashMap<>();
        this.canTable = canTable;
        this.notifiedObservers = new ConcurrentHashMap<>();
        this.pendingObservers = new HashSet<>();
    }

    /**
     * Takes at most one task per tick; with an empty queue the tick does nothing.
     */
    void runNextTask() {
        synchronized (queueLock) {
            if (!pendingTasks.isEmpty()) {
                Runnable nextTask = pendingTasks.pop();
                // Hands the task back to the same single-thread executor, so it runs after this
                // tick returns and outside queueLock.
                executor.execute(nextTask);
            }
        }
    }

    /**
     * Only onTime and onTimeorChange observers get a timer; the other read types rely on immediate
     * callbacks from dispatchUpdates. A new call for an observer replaces its entry in timers.
     */
    void startTimerFor(final PropertySubscriber observer) {
        if (observer.getReadType() == ReadType.onTime || observer.getReadType() == ReadType.onTimeorChange) {
            timer = new Timer();
            timers.put(observer, timer);
            TimerTask tri = new TimerTask() {
                @Override
                public void run() {
                    notifyObserver(observer);
                }
            };
            // The first tick is immediate, then one comes every getCurrentTimer() milliseconds on
            // the Timer's own thread. java.util.Timer rejects a period of zero or less with
            // IllegalArgumentException.
            timer.scheduleAtFixedRate(tri, 0, observer.getCurrentTimer());
        }
    }

    /**
     * Queues a ReadTask whose check asks the CAN table for real-time data on this property.
     */
    private void queueReadTask(PropertySubscriber observer, String property) {
        ReadTask task = new ReadTask(this, property, observer);
        synchronized (queueLock) {
            this.pendingTasks.push(task);
        }
    }

    //Connect to the transport level
    void setTransport(DQObject transport) {
        this.transport = transport;
    }

    //subscribe
    public void subscribe(ConcurrentHashMap<PropertySubscriber, ReadScheduler> observers) {
        // One observer is processed per call, and which one depends on the map's iteration order.
        // For each of its properties not yet in subscriptions, the request type picks a path: read
        // once, subscribe or timer. CAN table properties get queued tasks and the rest go to the
        // transport. propertyRequests ends holding only the names no path took, and it is
        // discarded on return.
        ConcurrentHashMap<String, LowLevelRequest> propertyRequests = new ConcurrentHashMap<>();

        PropertySubscriber po = null;
        // Every observer not yet pending is marked pending, but po keeps only the last such one.
        // For example, with new observers B then C in iteration order, both are marked and only
        // C's properties are handled.
        for(PropertySubscriber ob : observers.keySet()) {
            if(!pendingObservers.contains(ob)){
                pendingObservers.add(ob);
                po = ob;
            }
        }

        // All observers are already pending, so there is nothing to do.
        if(po == null){
            return;
        }

        // Names come from a Set and propertyRequests starts empty, so previous is null here and
        // chooseSubscription returns po's request as is.
        for (String cur : po.getRequestedPropertiesName()) {
            LowLevelRequest previous = propertyRequests.get(cur);
            LowLevelRequest suggested = chooseSubscription(LowLevelRequest.fromPropertyListener(po), previous);
            propertyRequests.put(cur, suggested);
        }

        // This is a live view of propertyRequests' keys, so removing a name here removes the map
        // entry. The loop below iterates the same map, which ConcurrentHashMap's weakly consistent
        // iterator allows without ConcurrentModificationException.
        Set<String> subscriptionsDone = propertyRequests.keySet();

        for (Iterator<String> iterator = propertyRequests.keySet().iterator(); iterator.hasNext(); ) {
            String propertyName = iterator.next();
            // Some observer already holds a subscription for this name, so no new request is made.
            if (subscriptions.containsKey(propertyName)) {
                subscriptionsDone.remove(propertyName);
                continue;
            }
            switch (propertyRequests.get(propertyName).getType()) {
                case LLRead:
                    if (canTable != null) {
                        if (canTable.parameters.containsKey(propertyName)) {
                            // Subscribe is pushed before read, so in LIFO order the ReadTask runs
                            // first. An empty queue becomes [read, subscribe] from the head.
                            queueSubscribeTask(po, propertyName);
                            queueReadTask(po, propertyName);
                            subscriptionsDone.remove(propertyName);
                        }
                    }
                    // Read-once properties outside the CAN table go straight to the transport and
                    // are not stored in subscriptions, so a later subscribe can request them
                    // again.
                    if (canTable == null || !canTable.parameters.containsKey(propertyName)) {
                        boolean accepted = transport.requestRead(propertyName, false);
                        if (accepted) {
                            subscriptionsDone.remove(propertyName);
                        }
                    }
                    break;
                case LLSubscribe:
                    // This branch runs when there are no subscriptions yet. The else branch does
                    // the same work and repeats the earlier containsKey check.
                    if (subscriptions.isEmpty()) {

                        if (canTable != null) {
                            if (canTable.parameters.containsKey(propertyName)) {
                                // A buffer size of 0 queues only the real-time read, and a
                                // positive size also queues the buffered subscribe. A negative
                                // size queues nothing, yet the name still counts as done.
                                if (po.getBufferSize() == 0) {
                                    queueReadTask(po, propertyName);
                                } else if (po.getBufferSize() > 0) {
                                    queueSubscribeTask(po, propertyName);
                                    queueReadTask(po, propertyName);
                                }
                                subscriptionsDone.remove(propertyName);
                            }

                        }

                        // For a property outside the CAN table, the transport gets a read, then a
                        // 50 ms pause on the calling thread, then a subscribe.
                        if (!canTable.parameters.containsKey(propertyName)) {
                            boolean accepted = transport.requestRead(propertyName, false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Overwrites the read result, so only requestSubscribe's acceptance
                            // decides whether the property counts as done.
                            accepted = transport.requestSubscribe(propertyName, true);

                            if (accepted) {
                                subscriptionsDone.remove(propertyName);
                            }
                        }

                        // Recorded whatever the outcome, so later subscribes skip this name; the
                        // checks remove it again if the CAN table refuses.
                        subscriptions.put(propertyName, LowLevelRequest.fromPropertyListener(po));

                        break;
                    } else {
                        if (!subscriptions.containsKey(propertyName)) {
                            //Ask the CAN table first
                            //if succesful, no need to inform vehicle
                            if (canTable != null) {

                                if (canTable.parameters.containsKey(propertyName)) {

                                    if (po.getBufferSize() == 0) {
                                        queueReadTask(po, propertyName);
                                    } else if (po.getBufferSize() > 0) {
                                        queueSubscribeTask(po, propertyName);
                                        queueReadTask(po, propertyName);
                                    }
                                    subscriptionsDone.remove(propertyName);

                                }
                            }
                            if (!canTable.parameters.containsKey(propertyName)) {
                                boolean accepted = transport.requestRead(propertyName, false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                accepted = transport.requestSubscribe(propertyName, true);
                                if (accepted) {
                                    subscriptionsDone.remove(propertyName);
                                }
                            }

                            subscriptions.put(propertyName, LowLevelRequest.fromPropertyListener(po));

                        }
                        break;
                    }
                case LLTimer:
                    // With no subscriptions yet, an LLTimer property outside the CAN table gets
                    // only the transport read, and that read's acceptance decides whether it
                    // counts as done. The else branch also sends a subscribe, as LLSubscribe does.
                    if (subscriptions.isEmpty()) {
                        //Ask the CAN table first
                        //if succesful, no need to inform vehicle

                        if (canTable != null) {
                            if (canTable.parameters.containsKey(propertyName)) {
                                if (po.getBufferSize() == 0) {
                                    queueReadTask(po, propertyName);
                                } else if (po.getBufferSize() > 0) {
                                    {
                                        queueSubscribeTask(po, propertyName);
                                        queueReadTask(po, propertyName);
                                    }
                                }

                                subscriptionsDone.remove(propertyName);

                            }
                        }
                        if (!canTable.parameters.containsKey(propertyName)) {
                            boolean accepted = transport.requestRead(propertyName, false);
                            if (accepted) {
                                subscriptionsDone.remove(propertyName);
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        subscriptions.put(propertyName, LowLevelRequest.fromPropertyListener(po));
                        break;
                    } else {
                        if (!subscriptions.containsKey(propertyName)) {
                            if (canTable != null) {
                                if (canTable.parameters.containsKey(propertyName)) {
                                    if (po.getBufferSize() == 0) {
                                        queueReadTask(po, propertyName);
                                    } else if (po.getBufferSize() > 0) {
                                        queueSubscribeTask(po, propertyName);
                                        queueReadTask(po, propertyName);
                                    }

                                    subscriptionsDone.remove(propertyName);
                                }
                            }
                            if (!canTable.parameters.containsKey(propertyName)) {
                                boolean accepted = transport.requestRead(propertyName, false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                accepted = transport.requestSubscribe(propertyName, true);
                                if (accepted) {
                                    subscriptionsDone.remove(propertyName);
                                }
                            }
                            subscriptions.put(propertyName, LowLevelRequest.fromPropertyListener(po));
                        }
                        break;
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Timer callback for one observer that rebuilds its list from the current caches on every
     * tick, so an unchanged value is sent again each period. For example, with a 1000 ms period
     * and one value received, the observer gets that same value every second.
     */
    void notifyObserver(final PropertySubscriber observer) {

        switch (observer.getReadType()) {
            // A name enters onTimeValues only together with its propertyCache entry, so the
            // observer gets no call before its first unflagged value arrives.
            case onTime:    if(!onTimeValues.isEmpty() && onTimeValues.containsKey(observer)) {
                Set<String> keys = onTimeValues.get(observer).keySet();
                ArrayList<TimedValue> timedKeys = new ArrayList<>();
                if (!keys.isEmpty()) {
                    for (String key : keys) {
                        timedKeys.add(propertyCache.get(key));
                    }
                    if (!timedKeys.isEmpty()) {
                        observer.onPropertyUpdate(timedKeys);
                    }
                }
            }
                if(!onTimeBuffered.isEmpty() && onTimeBuffered.containsKey(observer)) {
                    Set<String> keys = onTimeBuffered.get(observer).keySet();
                    ArrayList<TimedValue> timedKeys = new ArrayList<>();
                    if (!keys.isEmpty()) {
                        for (String key : keys) {
                            timedKeys.add(bufferedProps.get(key));
                        }
                        if (!timedKeys.isEmpty()) {
                            // buffered values are collected but not delivered on the timer
                        }
                    }
                }
                break;
            case onTimeorChange:
                // onTimeorChange observers get their values immediately from dispatchUpdates and
                // again on each tick, and buffered values are delivered here as well.
                if(!onChangeValues.isEmpty() && onChangeValues.containsKey(observer)) {
                    Set<String> keys = onChangeValues.get(observer).keySet();
                    ArrayList<TimedValue> timedKeys = new ArrayList<>();
                    if (!keys.isEmpty()) {
                        for (String key : keys) {
                            timedKeys.add(propertyCache.get(key));
                        }
                        if (!timedKeys.isEmpty()) {
                            observer.onPropertyUpdate(timedKeys);
                        }
                    }
                }
                if(!onChangeBuffered.isEmpty() && onChangeBuffered.containsKey(observer)) {
                    Set<String> keys = onChangeBuffered.get(observer).keySet();
                    ArrayList<TimedValue> timedKeys = new ArrayList<>();
                    if (!keys.isEmpty()) {
                        for (String key : keys) {
                            timedKeys.add(bufferedProps.get(key));
                        }
                        if (!timedKeys.isEmpty()) {
                            observer.onBufferedPropertyUpdate(timedKeys);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues a SubscribeTask whose check asks the CAN table for buffered data on this property.
     */
    private void queueSubscribeTask(PropertySubscriber observer, String property) {
        SubscribeTask task = new SubscribeTask(this, property, observer);
        synchronized (queueLock) {
            this.pendingTasks.push(task);
        }
    }

    /**
     * Releases the observer's properties that no other observer still requests, stops its timer
     * and lets it be subscribed again. observers may include the observer itself, and equals skips
     * it in both passes.
     */
    public void unsubscribe(Map<PropertySubscriber, ReadScheduler> observers, PropertySubscriber observer) {

        Set<String> canSubscriptions = observer.getRequestedPropertiesName();
        // toRemove starts with the observer's own names and the first pass collects names some
        // other observer lacks; the second drops any name another observer requests. With no
        // other observer present, every name is released.
        HashSet<String> toRemove = new HashSet<>(canSubscriptions);
        synchronized (this) {
            if (observers != null && !observers.keySet().isEmpty()) {
                for (PropertySubscriber po : observers.keySet()) {
                    if (!po.equals(observer)) {
                        Set<String> parameters = po.getRequestedPropertiesName();
                        for (String sub : canSubscriptions) {
                            if (!parameters.contains(sub)) {
                                toRemove.add(sub);
                            }
                        }
                    }
                }
            }
        }
        synchronized (this) {
            if (observers != null && !observers.keySet().isEmpty()) {
                for (PropertySubscriber po : observers.keySet()) {
                    if (!po.equals(observer)) {
                        Set<String> parameters = po.getRequestedPropertiesName();
                        for (String sub : canSubscriptions) {
                            if (parameters.contains(sub)) {
                                toRemove.remove(sub);
                            }
                        }
                    }
                }
            }
        }

        // Read observers release nothing here, because dispatchUpdates drops a CAN-table read
        // property's data once its value arrives if no other non-Read observer wants it. For the
        // other types, each freed name is released at the CAN table, removed from subscriptions
        // and unsubscribed at the transport.
        if (observer.getReadType() != ReadType.Read) {
            synchronized (this) {
                for (String propertyName : toRemove) {
                    canTable.unsubscribeCanData(propertyName);
                    subscriptions.remove(propertyName);
                    transport.requestUnsubscribe(propertyName, true);
                }
            }
        }

        // cancel stops future ticks but lets a notifyObserver already running finish; purge then
        // drops the cancelled task from the timer's queue.
        if (observer.getReadType() == ReadType.onTime || observer.getReadType() == ReadType.onTimeorChange) {
            if (timers.containsKey(observer)) {
                Timer timer = timers.get(observer);
                timer.cancel();
                timer.purge();
                timers.remove(observer);
                switch (observer.getReadType()) {
                    case onTime:
                        onTimeValues.remove(observer);
                        break;
                    case onTimeorChange:
                        onChangeValues.remove(observer);
                        break;
                    default:
                        break;
                }
            }
        }

        // Lets a later subscribe take this observer again.
        pendingObservers.remove(observer);
    }

    /**
     * Delivers one batch of values from source to every observer that requests them, all under
     * this object's monitor. For each observer and value, the read type picks the cache, the
     * timestamp map and whether to call back now. Callback lists grow per observer, so below the
     * limit the same list is passed again after each added value: values a then b give [a], then
     * [a, b]. Over the limit, one call carries [a, b].
     */
    void dispatchUpdates(HashSet<TimedValue> timedProperties, ConcurrentHashMap<PropertySubscriber, ReadScheduler> observers, PropertySubscriber source) {

        boolean overLimit = false;
        synchronized (this) {
            if (apiVersion >= arrayApiVersion) {
                overLimit = true;
            }

            for (PropertySubscriber ob : observers.keySet()) {
                ArrayList<TimedValue> onTimeVal = new ArrayList<>();
                ArrayList<TimedValue> onChangeVal = new ArrayList<>();
                Set<String> subscribed = ob.getRequestedPropertiesName();

                // Each fresh map is swapped for the observer's stored map when one exists, so
                // timestamps build up across batches instead of restarting.
                ConcurrentHashMap<String, Long> onTimeMap = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, Long> onChangeMap = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, Long> onTimeBufferMap = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, Long> onChangeBufferMap = new ConcurrentHashMap<>();
                for (TimedValue m : timedProperties) {
                    // Values for names the observer did not request are ignored.
                    if (subscribed.contains(m.getProperty().getName())) {
                        String propertyName = m.getProperty().getName();
                        TimedValue curVal = propertyCache.get(propertyName);
                        switch (ob.getReadType()) {
                            case onTime:
                                // propertyCache is keyed by name, and this class stores each value
                                // under its own name, so this test passes whenever the cached
                                // value came from here.
                                if (curVal == null || (curVal != null && curVal.getProperty().getName().equals(m.getProperty().getName()))) {
                                    // Unflagged values go to propertyCache for the timer, with no
                                    // immediate callback. Flagged ones go to bufferedProps and are
                                    // sent at once below the limit, without the notifiedObservers
                                    // check the other cases use.
                                    if(!m.isFlagged()) {
                                        if (!onTimeValues.isEmpty()) {
                                            if (onTimeValues.containsKey(ob)) {
                                                onTimeMap = onTimeValues.get(ob);
                                            }

                                        }
                                        onTimeMap.put(m.getProperty().getName(), m.getTimestamp());
                                        onTimeValues.put(ob, onTimeMap);

                                        m.pending = true;
                                        propertyCache.put(m.getProperty().getName(), m);

                                    }else{
                                        if (!onTimeBuffered.isEmpty()) {
                                            if (onTimeBuffered.containsKey(ob)) {
                                                onTimeBufferMap = onTimeBuffered.get(ob);
                                            }
                                        }
                                        onTimeBufferMap.put(m.getProperty().getName(), m.getTimestamp());
                                        onTimeBuffered.put(ob, onTimeBufferMap);
                                        m.pending = true;
                                        onChangeVal.add(m);
                                        if(!overLimit) {
                                            ob.onBufferedPropertyUpdate(onChangeVal);
                                        }
                                        bufferedProps.put(m.getProperty().getName(), m);
                                    }
                                }
                                break;
                            case onTimeorChange:
                                if (curVal == null || (curVal != null && curVal.getProperty().getName().equals(m.getProperty().getName()))) {
                                    if (!m.isFlagged()) {
                                        if (!onChangeValues.isEmpty()) {
                                            if (onChangeValues.containsKey(ob)) {
                                                onChangeMap = onChangeValues.get(ob);
                                            }
                                        }
                                        onChangeMap.put(m.getProperty().getName(), m.getTimestamp());
                                        onChangeValues.put(ob, onChangeMap);
                                        propertyCache.put(m.getProperty().getName(), m);
                                        m.pending = true;
                                        onTimeVal.add(m);
                                        // The callback is skipped over the limit, and also when
                                        // this source has been handled before.
                                        if(!overLimit && !notifiedObservers.containsKey(source)) {
                                            ob.onPropertyUpdate(onTimeVal);
                                        }
                                    }else{
                                        //Buffered CAN property
                                        if (!onChangeBuffered.isEmpty()) {
                                            if (onChangeBuffered.containsKey(ob)) {
                                                onChangeBufferMap = onChangeBuffered.get(ob);
                                            }
                                        }

                                        onChangeBufferMap.put(m.getProperty().getName(), m.getTimestamp());
                                        onChangeBuffered.put(ob, onChangeBufferMap);
                                        bufferedProps.put(m.getProperty().getName(), m);
                                        m.pending = true;
                                        onChangeVal.add(m);
                                        if(!overLimit && !notifiedObservers.containsKey(source)) {
                                            ob.onBufferedPropertyUpdate(onChangeVal);
                                        }
                                    }
                                }
                                break;
                            case Read:
                                // A Read observer takes a value if its name is not cached yet or
                                // belongs to the CAN table.
                                if (!propertyCache.containsKey(m.getProperty().getName()) || canTable.parameters.containsKey(m.getProperty().getName())) {
                                    if(!m.isFlagged()) {
                                        propertyCache.put(m.getProperty().getName(), m);
                                        onTimeVal.add(m);

                                        // onlyObserver stays true unless another non-Read observer
                                        // requests the name; if it stays true, the CAN data is
                                        // released after this single value. For example, a Read
                                        // and an onChange observer on one name keep it subscribed.
                                        Boolean onlyObserver = true;
                                        for (PropertySubscriber tb : observers.keySet()) {
                                            if (tb == ob) continue;
                                            if (tb.getReadType() != ReadType.Read) {
                                                if (tb.getRequestedPropertiesName().contains(m.getProperty().getName())) {
                                                    onlyObserver = false;
                                                }
                                            }
                                        }
                                        if (canTable.parameters.containsKey(m.getProperty().getName()) && onlyObserver) {
                                            canTable.unsubscribeCanData(m.getProperty().getName());
                                        }

                                        if(!overLimit && !notifiedObservers.containsKey(source)) {
                                            ob.onPropertyUpdate(onTimeVal);
                                        }
                                    }else{
                                        // Flagged values follow the same release rule, but they
                                        // are stored in bufferedProps and sent through
                                        // onBufferedPropertyUpdate.
                                        Boolean onlyObserver = true;
                                        for (PropertySubscriber tb : observers.keySet()) {
                                            if (tb == ob) continue;
                                            if (tb.getReadType() != ReadType.Read) {
                                                if (tb.getRequestedPropertiesName().contains(m.getProperty().getName())) {
                                                    onlyObserver = false;
                                                }
                                            }
                                        }
                                        bufferedProps.put(m.getProperty().getName(), m);
                                        onChangeVal.add(m);
                                        if (canTable.parameters.containsKey(m.getProperty().getName()) && onlyObserver) {
                                            canTable.unsubscribeCanData(m.getProperty().getName());
                                        }
                                        if(!overLimit && !notifiedObservers.containsKey(source)) {
                                            ob.onBufferedPropertyUpdate(onChangeVal);
                                        }
                                    }
                                }
                                break;
                            case onChange:
                                // onChange records no timestamps because it has no timer; it is
                                // served only by immediate callbacks.
                                if(curVal == null || (curVal != null && curVal.getProperty().getName().equals(m.getProperty().getName()))) {
                                    if(!m.isFlagged()) {
                                        m.pending = true;
                                        propertyCache.put(m.getProperty().getName(), m);
                                        onTimeVal.add(m);
                                        if(!overLimit && !notifiedObservers.containsKey(source)) {
                                            ob.onPropertyUpdate(onTimeVal);
                                        }
                                    }else{
                                        m.pending = true;
                                        bufferedProps.put(m.getProperty().getName(), m);
                                        onChangeVal.add(m);
                                        if(!overLimit && !notifiedObservers.containsKey(source)) {
                                            ob.onBufferedPropertyUpdate(onChangeVal);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                    }
                }
                // over the limit, updates are delivered once per observer after collecting
                if (overLimit && !notifiedObservers.containsKey(source)) {
                    if(onTimeVal.size() > 0){
                        ob.onPropertyUpdate(onTimeVal);
                    }
                    if(onChangeVal.size() > 0){
                        ob.onBufferedPropertyUpdate(onChangeVal);
                    }
                }
            }
        }
        // The source is marked after every observer has been served and outside the monitor. So
        // only its first batch triggers most callbacks, and later batches only refresh caches and
        // timestamps.
        notifiedObservers.put(source, 1);
    }

    /**
     * The executor is stopped first so no tick pops from the deque while it is cleared; then every
     * timer is cancelled and the caches are emptied. Checks already posted to mainHandler are not
     * removed.
     */
    public void shutdown() {
        executor.shutdownNow();
        synchronized (queueLock) {
            pendingTasks.clear();
        }
        for (Timer t : timers.values()) {
            t.cancel();
        }
        timers.clear();
        onTimeValues.clear();
        onChangeValues.clear();
        onTimeBuffered.clear();
        onChangeBuffered.clear();
        propertyCache.clear();
        bufferedProps.clear();
        pendingObservers.clear();
    }

    /**
     * Prefers x and falls back to y when x is null; both null gives null. For example, (null, r)
     * gives r and (q, r) gives q.
     */
    private LowLevelRequest chooseSubscription(LowLevelRequest x, LowLevelRequest y) {
        if (x == null && y != null) {
            return y;
        } else if (y == null && x != null) {
            return x;
        } else if (x == null && y == null) {
            return null;
        } else {
            return x;
        }
    }
}

/*
 * Runs DQManager's Bluetooth 2.1 path: discovery, configuration, key exchange on connect, read,
 * write, subscription and a failed info request. Before each test a new serial is made and
 * Recorder.start registers a unit with its configuration stored, enabling only Bluetooth 2.1.
 * Recorder, also used by DQManagerBleMqttTest, turns listener callbacks into lists that the tests
 * poll with await. After each test, discovery is stopped, the discovered object is disconnected
 * and the unit is closed.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static eu.jalvirix.dailycompanion.AppHost.await;
import static eu.jalvirix.dailycompanion.AppHost.runLooper;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.UnitStandIn;

/**
 * The Bluetooth 2.1 path through DQManager as the radio SDK drives it, against the unit stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DQManagerBluetoothTest {
    /**
     * The counter is static, so each test in the JVM gets a different serial. The first test gets
     * "0200000000000001", the second "0200000000000002".
     */
    private static int units = 0;
    private final Recorder recorder = new Recorder();
    private UnitStandIn unit;
    private String serial;

    @Before
    public void setUp() throws Exception {
        serial = String.format("02000000000000%02d", ++units);
        unit = recorder.start(serial, true, false, false);
    }

    @After
    public void tearDown() {
        DQManager.MAIN_INSTANCE.stopDiscovering();
        // discovered can be null, because a test that never sees an object discovered leaves it
        // unset.
        if (recorder.discovered != null) recorder.discovered.disconnect();
        unit.close();
    }

    @Test
    public void discoveryReportsTheUnitsObject() {
        assertEquals(serial, recorder.discover().getId());
    }

    @Test
    public void configurationGivesTheObjectItsNameAndProperties() {
        DQObject object = recorder.discover();
        // The name and properties come from the configuration stored under "DQObject-" plus the
        // serial.
        assertEquals("Unit " + serial, object.getName());
        assertTrue(object.getProperties().keySet().containsAll(List.of("speed", "odometer", "volume", "lights")));
        // Replacing "odometer" with "mileage" in the stored configuration renames that property.
        // applyConfiguration then reapplies the configuration to the object's unit.
        SdkManager.MAIN_INSTANCE.putPreference("DQObject-" + serial, unit.configuration().replace("\"odometer\"", "\"mileage\""));
        assertTrue(DQManager.MAIN_INSTANCE.applyConfiguration(object.units.get(0)));
        assertTrue(object.getProperties().containsKey("mileage"));
    }

    @Test
    public void connectionExchangesKeysAndConnectsTheObject() {
        DQObject object = recorder.connect();
        assertTrue(object.isConnected());
        // After connecting, the unit's session is an AesCipher, the result of the key exchange.
        assertTrue(object.units.get(0).session instanceof AesCipher);
        // The unit ends the connection, and the test waits for the object to report that it is no
        // longer connected.
        unit.hangUp();
        await(() -> !object.isConnected());
    }

    @Test
    public void readDeliversTheUnitsValueAndAck() {
        DQObject object = recorder.connect();
        assertTrue(object.requestRead("odometer", true));
        // The test waits for both the value and the READ acknowledgement, since the two arrive
        // through separate callbacks.
        await(() -> recorder.valuesOf("odometer").size() > 0 && recorder.acked.contains(OperationType.READ));
        assertTrue(recorder.valuesOf("odometer").get(0).getNumber() >= 12000);
    }

    @Test
    public void writeChangesTheUnitsValue() {
        DQObject object = recorder.connect();
        assertTrue(object.writeData(new DQData(21.0), "volume", true));
        // writesAcked counts write acknowledgements, so any value above zero means this write was
        // acknowledged.
        await(() -> recorder.writesAcked > 0);
        assertEquals(21, unit.value("volume"));
    }

    @Test
    public void subscriptionDeliversChangesUntilUnsubscribed() {
        DQObject object = recorder.connect();
        assertTrue(object.requestSubscribe("speed", true));
        await(() -> recorder.valuesOf("speed").size() >= 3);
        // The third value differing from the second shows the subscription delivers changes rather
        // than one value repeated.
        assertTrue(recorder.valuesOf("speed").get(2).getNumber() != recorder.valuesOf("speed").get(1).getNumber());
        assertTrue(object.requestUnsubscribe("speed", true));
        // The unsubscribe acknowledgement is awaited before the count is taken. A second of
        // running with no new values then shows the deliveries have stopped.
        await(() -> recorder.acked.contains(OperationType.UNSUBSCRIBE));
        int count = recorder.valuesOf("speed").size();
        runLooper(1000);
        assertEquals(count, recorder.valuesOf("speed").size());
    }

    @Test
    public void anObjectWhoseInfoCantBeFetchedIsReportedAsAnError() {
        // With the stored configuration removed, the object's info must be requested from the
        // configuration server on localhost port 1. The manager reports the timeout message
        // checked below.
        SdkManager.MAIN_INSTANCE.removePreference("DQObject-" + serial);
        SdkManager.MAIN_INSTANCE.putPreference("configurationServer", "http://localhost:1/");
        try {
            DQManager.MAIN_INSTANCE.startDiscovering();
            await(() -> recorder.errors.contains("Timeout: Requesting info for object " + serial));
        } finally {
            // The server preference is removed even if the wait fails, so later tests do not
            // inherit it.
            SdkManager.MAIN_INSTANCE.removePreference("configurationServer");
        }
    }

    /** The radio SDK's part: it listens to the manager and, through it, to the objects. */
    static class Recorder implements DQManagerListener, DQObjectListener {
        /**
         * These fields are written by listener callbacks and polled from the test thread, hence
         * volatile fields and copy-on-write lists.
         */
        volatile DQObject discovered, connected;
        final List<Map<BaseProperty, List<DQData>>> data = new CopyOnWriteArrayList<>();
        final List<OperationType> acked = new CopyOnWriteArrayList<>();
        volatile int writesAcked;
        final List<String> errors = new CopyOnWriteArrayList<>();

        /** A unit stand-in with its configuration stored, reached over the transports switched on. */
        UnitStandIn start(String serial, boolean bluetooth, boolean bluetoothLe, boolean mqtt) throws Exception {
            UnitStandIn unit = UnitStandIn.register(RuntimeEnvironment.getApplication(), serial);
            // Units from earlier tests are released before this recorder becomes the listener and
            // the unit's configuration is stored.
            DQManager.MAIN_INSTANCE.releaseUnits();
            DQManager.MAIN_INSTANCE.setListener(this);
            SdkManager.MAIN_INSTANCE.putPreference("DQObject-" + serial, unit.configuration());
            // The enabled flags are set on ConnectivityType values and persist until the next call
            // changes them, so each start sets all three.
            ConnectivityType.Bluetooth_2_1.enabled = bluetooth;
            ConnectivityType.Bluetooth_LE.enabled = bluetoothLe;
            ConnectivityType.Mqtt.enabled = mqtt;
            return unit;
        }

        DQObject discover() {
            DQManager.MAIN_INSTANCE.startDiscovering();
            // discover waits for onNewObjectDiscovered, which also stops discovery, so only the
            // first object found is kept.
            await(() -> discovered != null);
            return discovered;
        }

        DQObject connect() {
            DQObject object = discover();
            assertTrue(object.connect());
            // connect waits until onObjectConnected reports this same object, not just any object.
            await(() -> connected == object);
            return object;
        }

        List<DQData> valuesOf(String name) {
            // Values for the named property are gathered from every received map, in order of
            // arrival. The result is an empty list when none have arrived.
            List<DQData> values = new CopyOnWriteArrayList<>();
            for (Map<BaseProperty, List<DQData>> map : data)
                for (Map.Entry<BaseProperty, List<DQData>> e : map.entrySet())
                    if (e.getKey().getPropertyName().equals(name)) values.addAll(e.getValue());
            return values;
        }

        @Override public Context provideApplicationContext() { return RuntimeEnvironment.getApplication(); }
        @Override public void onNewObjectDiscovered(DQObject object) { discovered = object; DQManager.MAIN_INSTANCE.stopDiscovering(); }
        @Override public void onObjectConnected(DQObject object) { connected = object; }
        @Override public void onDataReceived(DQObject object, Map<BaseProperty, List<DQData>> map) { data.add(map); }
        @Override public void onCommandRequestACKed(DQObject object, OperationType type, Collection<? extends BaseProperty> c) { acked.add(type); }
        @Override public void onWriteRequestACKed(DQObject object, Map<? extends BaseProperty, ? extends DQData> map) { writesAcked++; }
        @Override public void onDiscoveryError(DQError error) { }
        /**
         * Only the error message is kept, because the tests match it as text.
         */
        @Override public void onErrorOccurred(DQError error) { errors.add(error.message); }
        @Override public void onObjectPropertiesUpdated(DQObject object) { }
        @Override public void onObjectConnectionFail(DQObject object, DQError error) { }
        @Override public void onObjectDisconnected(DQObject object) { }
        @Override public void onCommandRequestACKError(DQObject o, OperationType t, Collection<? extends BaseProperty> c, DQError e) { }
        @Override public void onWriteRequestACKError(DQObject o, Map<? extends BaseProperty, ? extends DQData> m, DQError e) { }
        @Override public void onConnectionEstablished() { }
        @Override public void onConnectionFailed(DQError error) { }
        @Override public void onDisconnection() { }
        @Override public void onPropertiesUpdated() { }
        @Override public void onDataReceived(Map<BaseProperty, List<DQData>> map) { }
        @Override public void onCommandRequestACKed(OperationType type, Collection<? extends BaseProperty> c) { }
        @Override public void onCommandRequestACKError(OperationType t, Collection<? extends BaseProperty> c, DQError e) { }
        @Override public void onWriteRequestACKed(Map<? extends BaseProperty, ? extends DQData> map) { }
        @Override public void onWriteRequestACKError(Map<? extends BaseProperty, ? extends DQData> m, DQError e) { }
    }
}

package com.belvanor.radiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static eu.jalvirix.dailycompanion.AppHost.await;

import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.jalvirix.dailycompanion.AppHost;
import standin.UnitStandIn;

/**
 * The radio SDK as the app drives it, against the radio's stand-in. The RadioManager is the
 * process's one instance: the first test's getInstance(2000) connects it, and after each test's
 * radio hangs up it connects again to the next test's radio by itself. The test with the radio
 * that fails the JSON check runs last: its connection is dropped at once, but the manager starts
 * retrying only when the app's 15 s connect timeout runs out, in the middle of any test after it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioManagerTest {
    /**
     * JUnit makes a fresh test instance per test, so each test counts with a new Recorder added to
     * the shared manager.
     */
    private final Recorder recorder = new Recorder();
    private UnitStandIn radio;
    private RadioManager manager;

    @After
    public void tearDown() {
        // Read before close, because closing the radio ends the connection; a manager that never
        // connected, as after the JSON failure, skips the wait.
        boolean connected = manager.isConnected();
        radio.close();
        // After the reconnect test, for example, two connections need two disconnections before
        // the next test's radio is registered.
        if (connected) await(() -> recorder.disconnections >= recorder.connections);
    }

    /** The manager outlives this class: it lets go of the last test's application. */
    @AfterClass
    public static void releaseApplication() {
        RadioManager.setContext(null);
    }

    @Test
    public void connectionIsReportedWithFirmwareAndSoftwareVersions() throws Exception {
        connect();
        // The version callbacks and the radio id come after onConnection, so they are awaited
        // separately.
        await(() -> recorder.software != null && recorder.firmware != null && !manager.getRadioId().isEmpty());
        assertTrue(manager.isConnected());
        // The software text is the version and the id joined by a space, so config_255's timestamp
        // must come with id 255.
        assertEquals(RadioConfigs.getTimestamp("config_255") + " 255", recorder.software);
        assertEquals(815, recorder.pin);
        assertEquals("RBT" + UnitStandIn.RADIO_SERIAL, manager.getRadioId());
    }

    @Test
    public void disconnectAndReconnectAreReported() throws Exception {
        connect();
        radio.hangUp();
        // The hang-up gives one disconnection, and the manager reconnecting by itself makes the
        // second connection.
        await(() -> recorder.disconnections == 1 && recorder.connections == 2);
        assertTrue(manager.isConnected());
    }

    @Test
    public void subscribersGetReadOnChangeAndOnTimeValues() throws Exception {
        connect();
        Subscriber read = new Subscriber(ReadType.Read, "radioID");
        Subscriber onChange = new Subscriber(ReadType.onChange, "CCVS1.WhBasedVehSpeed");
        Subscriber onTime = new Subscriber(ReadType.onTime, "EEC1.EngSpeed");
        for (Subscriber subscriber : Arrays.asList(read, onChange, onTime))
            assertEquals(ResultCode.SUCCEDED, manager.addPropertyListener(subscriber));
        // The read subscriber needs one value; the others need three, so that a change between
        // updates can be seen.
        await(() -> read.values.size() > 0 && onChange.values.size() >= 3 && onTime.values.size() >= 3);
        // The raw bytes of radioID are the ASCII text of the radio id.
        assertEquals("RBT" + UnitStandIn.RADIO_SERIAL, new String(read.values.get(0).getRaw(), StandardCharsets.US_ASCII));
        double speed = onChange.values.get(1).getNumber();
        assertTrue(speed >= 10 && speed <= 90);
        // Successive on-change speeds must differ by more than 0.001.
        assertNotEquals(speed, onChange.values.get(2).getNumber(), 0.001);
        assertTrue(onTime.values.get(2).getNumber() > 700);
        // Each value carries the property it belongs to.
        assertEquals("EEC1.EngSpeed", onTime.values.get(2).getProperty().getName());
    }

    @Test
    public void valueWrittenReachesTheRadio() throws Exception {
        connect();
        manager.addPropertyListener(new Subscriber(ReadType.onChange, "audioVolume"));
        assertEquals(ResultCode.SUCCEDED, manager.writeDouble("audioVolume", 21));
        await(() -> radio.value("audioVolume") == 21);
    }

    @Test
    public void versionWithoutConfigFailsTheJsonCheck() throws Exception {
        connect("1234567890");
        // Only the JSON-check failure is awaited, since this radio never yields a connection.
        await(() -> recorder.jsonFailures > 0);
        assertFalse(manager.isConnected());
    }

    /**
     * Waits for the first connection, unlike connect(String), which the JSON test calls directly
     * because its radio never connects.
     */
    private void connect() throws Exception {
        RadioManager.setContext(RuntimeEnvironment.getApplication());
        connect(RadioConfigs.getTimestamp("config_255"));
        await(() -> recorder.connections > 0);
    }

    /** Registers this test's radio and hands this test's application to the SDK. */
    private void connect(String apiVersion) throws Exception {
        RadioManager.setContext(RuntimeEnvironment.getApplication());
        radio = AppHost.registerRadio(RuntimeEnvironment.getApplication(), apiVersion);
        manager = RadioManager.getInstance(2000);
        // The manager is set as the DQManager's listener on every connect, since each test
        // registers its radio anew.
        DQManager.MAIN_INSTANCE.setListener(manager);
        manager.addListener(recorder);
    }

    private static class Recorder implements DDCConnectionListener {
        /**
         * Written from the SDK's callbacks and polled by await on the test thread, hence volatile.
         */
        volatile int connections, disconnections, jsonFailures, pin;
        volatile String firmware, software;

        @Override public void onConnection() { connections++; }
        @Override public void onDisconnection() { disconnections++; }
        @Override public void onFirmwareVersion(String version, int code) { firmware = version; pin = code; }
        @Override public void onSoftwareAboutInfo(String version, String app, int id, String beta) { software = version + " " + id; }
        @Override public void onJsonConfigVersionFailed() { jsonFailures++; }
    }

    private static class Subscriber implements PropertySubscriber {
        /**
         * Updates are appended while the test thread reads them, so the list is copy-on-write.
         */
        final List<TimedValue> values = new CopyOnWriteArrayList<>();
        final ReadType readType;
        final HashSet<String> properties;

        Subscriber(ReadType readType, String... properties) {
            this.readType = readType;
            this.properties = new HashSet<>(Arrays.asList(properties));
        }

        @Override public long getBufferSize() { return 0; }
        @Override public long getCurrentTimer() { return 300; }
        @Override public HashSet<String> getRequestedPropertiesName() { return properties; }
        @Override public void onPropertyUpdate(List<TimedValue> update) { values.addAll(update); }
        /**
         * Buffered updates and errors are dropped; the tests read only what onPropertyUpdate
         * delivers.
         */
        @Override public void onBufferedPropertyUpdate(List<TimedValue> update) { }
        @Override public void onError(DQError error) { }
        @Override public ReadType getReadType() { return readType; }
    }
}

/*
 * Runs the Bluetooth LE and MQTT transports through DQManager, using DQManagerBluetoothTest's
 * Recorder as listener. One broker process is started before the class's tests and destroyed after
 * them. Each test enables one transport through Recorder.start, binds that transport's service
 * with host before connecting, and closes its unit in a finally block.
 */
package com.dralelix.sdk.core;

import static eu.jalvirix.dailycompanion.AppHost.await;
import static eu.jalvirix.dailycompanion.AppHost.runLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.eclipse.paho.android.service.MqttService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import standin.UnitStandIn;

/**
 * The Bluetooth LE and MQTT transports through DQManager, against the unit stand-in; the MQTT
 * broker is Debian's mosquitto, started here on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class DQManagerBleMqttTest {
    /**
     * The broker process and its address are static, so both tests share the single broker that
     * startBroker launched.
     */
    private static Process broker;
    private static String brokerAddress;
    private final DQManagerBluetoothTest.Recorder recorder = new DQManagerBluetoothTest.Recorder();

    @BeforeClass
    public static void startBroker() throws Exception {
        int port;
        // Port 0 lets the system choose a free loopback port. The socket is closed at once, so the
        // broker can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        File config = File.createTempFile("mosquitto", ".conf");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        brokerAddress = "tcp://127.0.0.1:" + port;
        // Connection attempts are made every 50 ms for up to 10 s. The first one that succeeds
        // shows the broker is listening. After the deadline, the last IOException is rethrown.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (java.io.IOException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Test
    public void unitOverBluetoothLeIsFoundConnectedReadWrittenAndNotifies() throws Exception {
        // Only Bluetooth LE is enabled here, and the unit advertises over LE before the manager
        // starts discovering.
        UnitStandIn unit = recorder.start("0200000000000041", false, true, false).advertiseOverLe();
        // The service is bound before connect, so it exists by the time the manager binds it.
        host(BluetoothLEService.class);
        try {
            DQObject object = recorder.connect();
            assertTrue(object.units.get(0).hardwareModule instanceof BluetoothLEHardwareModule);
            assertTrue(object.requestRead("odometer", true));
            await(() -> recorder.valuesOf("odometer").size() > 0);
            // The first odometer reading is checked only to be at least 12000, not for an exact
            // value.
            assertTrue(recorder.valuesOf("odometer").get(0).getNumber() >= 12000);
            assertTrue(object.writeData(new DQData(21.0), "volume", true));
            // The write succeeds only once the unit itself holds the value 21.
            await(() -> unit.value("volume") == 21);
            assertTrue(object.requestSubscribe("speed", true));
            await(() -> recorder.valuesOf("speed").size() >= 3);
            object.disconnect();
        } finally {
            unit.close();
        }
    }

    @Test
    public void unitOverMqttIsFoundConnectedSubscribedAndWritten() throws Exception {
        UnitStandIn unit = recorder.start("0001000000000042", false, false, true).connectToBroker(brokerAddress);
        // Only MQTT is enabled. The broker address and the unit's serial are stored as
        // preferences, where they are read from when the manager discovers the unit.
        SdkManager.MAIN_INSTANCE.putPreference("mqttBroker", brokerAddress);
        SdkManager.MAIN_INSTANCE.putPreference("mqttUnits", "0001000000000042");
        host(MqttService.class);
        try {
            DQObject object = recorder.connect();
            assertTrue(object.requestSubscribe("speed", true));
            await(() -> recorder.valuesOf("speed").size() >= 3);
            assertTrue(object.writeData(new DQData(21.0), "volume", true));
            await(() -> unit.value("volume") == 21);
            assertTrue(object.requestUnsubscribe("speed", true));
            // The first 500 ms let frames already in flight arrive before the count is taken. A
            // further second with no new speed values shows the unsubscribe took effect.
            runLooper(500);
            int count = recorder.valuesOf("speed").size();
            runLooper(1000);
            assertEquals(count, recorder.valuesOf("speed").size());
            object.disconnect();
        } finally {
            unit.close();
        }
    }

    /** The system's part, which Robolectric leaves out: binding the service creates it. */
    private static void host(Class<? extends Service> service) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, service);
        // Binding the intent yields the binder returned by onBind of a service that Robolectric
        // has created and set up.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(service).onBind(intent));
    }
}

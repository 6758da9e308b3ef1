/*
 * Links a device unit to an MQTT broker through the Paho Android client. connect starts an
 * asynchronous broker connection for units that have an MqttChannel. The IMqttActionListener
 * callbacks, told apart by the user-context strings "connect" and "disconnect", then move the unit
 * from pending to connected and report to the listener. While connected, topics are subscribed,
 * unsubscribed and published under the unit's serial number, and each arriving message is passed
 * on to the listener as bytes. Raw byte sends through send are refused, so writes go through
 * publishCommands.
 */
package com.dralelix.sdk.core;

import android.os.Handler;

import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import com.dralelix.sdk.util.SdkLog;

class MqttHardwareDriver extends HardwareModule implements MqttCallback, IMqttActionListener {
    /**
     * Handler() binds to the Looper of the thread running the constructor, and that is where the
     * connect timeout runs.
     */
    private Handler handler;
    private ConnectivityType protocol;
    /**
     * This is the unit whose connection is under way: connect sets it, and a failed connect or a
     * lost connection clears it. connectedUnit takes its value only when the broker confirms.
     */
    private DeviceUnit unit;
    private MqttAndroidClient mqttClient;
    private DeviceUnit connectedUnit;


    private Runnable connectTimeoutRunnable;

    @Override
    public Integer getUnitType() {
        return 3;
    }

    MqttHardwareDriver() {
        this.unit = null;
        this.connectedUnit = null;
        this.protocol = ConnectivityType.Mqtt;
        this.handler = new Handler();
        this.connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Here unit is the driver's pending unit. disconnect ignores it and disconnects
                // the current client.
                disconnect(unit);
            }
        };
    }

    /**
     * Any previous client is disconnected and released before a new one, with a freshly generated
     * client id, replaces it. The connect is asynchronous, so true means it was issued, not that
     * it succeeded; the outcome arrives in onSuccess or onFailure.
     */
    private boolean connectClient() {
        try {
            // The broker's address is the SDK setting "mqttBroker", when there is one.
            String broker = SdkManager.MAIN_INSTANCE.getPreference("mqttBroker");
            if (this.mqttClient != null) {
                if (this.mqttClient.isConnected()) {
                    this.mqttClient.disconnect();
                }
                this.mqttClient.unregisterResources();
                this.mqttClient.close();
            }
            this.mqttClient = new MqttAndroidClient(SdkManager.MAIN_INSTANCE.getContext(), broker != null ? broker : "tcp://mqtt-broker.example:1883", MqttClient.generateClientId());
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setUserName("mqtt-client");
            connOpts.setPassword("<MQTT_PASSWORD>".toCharArray());
            connOpts.setCleanSession(true);
            connOpts.setKeepAliveInterval(10);
            this.mqttClient.setCallback(this);
            this.mqttClient.connect(connOpts, "connect", this);
            // If no connect outcome cancels it within 10,000 ms, the timeout runnable disconnects.
            // It is posted only after connect returns without throwing.
            this.handler.postDelayed(this.connectTimeoutRunnable, 10000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean disconnectClient() {
        if (this.mqttClient == null) {
            return false;
        }
        try {
            // Completion reaches onSuccess, which handles it like a lost connection.
            this.mqttClient.disconnect( "disconnect", this);
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }


    boolean unsubscribeTopics(String[] unsubscribeTopics) {
        if (this.mqttClient == null || this.connectedUnit == null || !this.mqttClient.isConnected()) {
            return false;
        }
        // Topics are namespaced by serial number: serial A1 and topic temp give A1/temp.
        String topicPrefix = this.connectedUnit.serialNumber + "/";
        String[] unsubscribeTopicsPrefixed = new String[unsubscribeTopics.length];
        for (int i = 0; i < unsubscribeTopics.length; i++) {
            unsubscribeTopicsPrefixed[i] = topicPrefix + unsubscribeTopics[i];
        }
        String TAG = "MqttHardwareModule";
        try {
            this.mqttClient.unsubscribe(unsubscribeTopicsPrefixed, "unsubscribe", this);
        } catch (MqttException e) {
            SdkLog.error(TAG,"Unubscribe error: " + e.getMessage());
            // Synchronous failures are reported to the listener with code Integer.MAX_VALUE and
            // the exception message.
            this.listener.onUnitError(this, this.connectedUnit, new DQError(Integer.MAX_VALUE, e.getMessage()));
            return false;
        }
        return true;
    }


    boolean subscribeTopics(String[] subscribeTopics) {
        if (this.mqttClient == null || this.connectedUnit == null || !this.mqttClient.isConnected()) {
            return false;
        }
        String topicPrefix = this.connectedUnit.serialNumber + "/";
        String[] subscribeTopicsPrefixed = new String[subscribeTopics.length];
        int[] qos = new int[subscribeTopics.length];
        for (int i = 0; i < subscribeTopics.length; i++) {
            subscribeTopicsPrefixed[i] = topicPrefix + subscribeTopics[i];
            // Every topic is subscribed at QoS 0.
            qos[i] = 0;
        }
        String TAG = "MqttHardwareModule";
        try {
            this.mqttClient.subscribe(subscribeTopicsPrefixed, qos, "subscribe", this);
        } catch (MqttException e) {
            SdkLog.error(TAG,"Subscribe error: " + e.getMessage());
            this.listener.onUnitError(this, this.connectedUnit, new DQError(Integer.MAX_VALUE, e.getMessage()));
            return false;
        }
        return true;
    }

    @Override
    public boolean disconnect(DeviceUnit unit) {
        return disconnectClient();
    }


    boolean publishCommands(DeviceUnit unit, Map<String, String> commands) {
        String TAG = "MqttHardwareModule";
        if (commands == null) {
            SdkLog.error(TAG,"Trying to write something null");
            return false;
        } else if (unit == this.connectedUnit) {
            for (String key : commands.keySet()) {
                String command = commands.get(key);
                try {
                    // Key led with value ON on unit A1 publishes the payload on to A1/led/command
                    // at QoS 1, not retained. The first failure stops the loop, and the commands
                    // before it have already been sent.
                    this.mqttClient.publish(unit.serialNumber + "/" + key + "/command", command.toLowerCase().getBytes(), 1, false);
                } catch (MqttException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        } else {
            SdkLog.error(TAG,"Trying to write to a unit different to the connected");
            return false;
        }
    }

    @Override
    public boolean connect(DeviceUnit unit) {
        // Refused for a unit that is already pending or connected, compared by reference, and for
        // units without an MqttChannel.
        if (this.unit == unit || this.connectedUnit == unit) {
            return false;
        }
        boolean found = false;
        for (ValueWrapper channel : unit.channels) {
            if (channel instanceof MqttChannel) {
                found = true;
                break;
            }
        }
        if (!found) {
            return false;
        }
        this.unit = unit;
        String serialNumber = unit.serialNumber;
        // IODriver builds and parses packets with unit.session, which here becomes a NullCrypter.
        this.unit.session = new NullCrypter();
        boolean started = connectClient();
        if (!started) {
            this.unit = null;
        }
        return started;
    }

    @Override
    public ConnectivityType getDeviceInfo() {
        return this.protocol;
    }

    @Override
    public boolean send(DeviceUnit unit, byte[] data) {
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * The outcome of connect and disconnect, named by the user context they were issued with.
     */
    @Override
    public void onSuccess(IMqttToken token) {
        if ("connect".equals(token.getUserContext())) {
            // Cancelling the timeout first keeps it from disconnecting a connection that has
            // succeeded. Successes for subscribe and unsubscribe need no action.
            this.handler.removeCallbacks(this.connectTimeoutRunnable);
            this.connectedUnit = this.unit;
            this.listener.onUnitConnected(this, this.connectedUnit);
        } else if ("disconnect".equals(token.getUserContext())) {
            connectionLost(null);
        }
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        // The error names the connected unit, or the pending one when none is connected yet. Only
        // a failed connect clears the pending unit.
        DeviceUnit failed = this.connectedUnit != null ? this.connectedUnit : this.unit;
        if ("connect".equals(token.getUserContext())) {
            this.handler.removeCallbacks(this.connectTimeoutRunnable);
            this.unit = null;
        }
        this.listener.onUnitError(this, failed,
                new DQError(Integer.MAX_VALUE, token.getUserContext() + " failed: " + exception));
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Called by Paho when the link drops and by onSuccess after a disconnect. Both unit fields
        // are cleared before the listener hears of the loss.
        DeviceUnit lost = this.connectedUnit != null ? this.connectedUnit : this.unit;
        this.connectedUnit = null;
        this.unit = null;
        this.listener.onUnitDisconnected(this, lost);
    }

    /**
     * A value on "<serialNumber>/<property>" goes to the protocol handler as
     * "<serialNumber>/<property>/<value>".
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Topic A1/temp with payload 21.5 reaches the listener as the bytes of A1/temp/21.5,
        // tagged with the connected unit.
        this.listener.onDataReceived(this, this.connectedUnit, (topic + "/" + new String(message.getPayload())).getBytes());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

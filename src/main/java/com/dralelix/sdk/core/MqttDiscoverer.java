package com.dralelix.sdk.core;

/**
 * Discovery over MQTT: the units reached through the broker are the serial numbers listed, comma
 * separated, in the SDK setting "mqttUnits"; each is reported with an {@link MqttChannel}.
 */
class MqttDiscoverer extends ConnectivityModule {
    MqttDiscoverer(DiscoveryListener listener) {
        super(listener);
    }

    @Override
    public Integer getIdentifier() {
        return 3;
    }

    @Override
    public ConnectivityType getDQConnectivityType() {
        return ConnectivityType.Mqtt;
    }

    @Override
    public void startDiscovering() {
        String serials = SdkManager.MAIN_INSTANCE.getPreference("mqttUnits");
        if (serials == null) return;
        for (String serial : serials.split(",")) {
            if (!serial.trim().isEmpty()) listener.onDeviceDiscovered(serial.trim(), new MqttChannel(serial.trim()));
        }
    }

    @Override
    public void stopDiscovering() {
    }
}

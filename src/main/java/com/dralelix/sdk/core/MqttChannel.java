package com.dralelix.sdk.core;

/**
 * Channel entry of a unit reached over MQTT; the value is the unit's serial number, the prefix of
 * its topics.
 */
class MqttChannel extends ValueWrapper {
    MqttChannel(String serialNumber) {
        super(serialNumber);
    }
}

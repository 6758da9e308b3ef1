/*
 * Empty base type for per-channel settings such as the CAN buffer count.
 */
package com.dralelix.sdk.core;

class ChannelConfiguration {

    ChannelConfiguration() {
    }
}

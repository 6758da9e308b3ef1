package com.dralelix.sdk.core;

/**
 * Channel of type code 255, whatever the caller passes; it takes no options.
 */
class GenericChannel extends Channel {
    GenericChannel(int id, int typeCode) {
        super(id, typeCode);
        this.typeCode = 255;
    }

    GenericChannel(int id, int typeCode, byte[] configurationBlob) {
        super(id, typeCode, configurationBlob);
        this.typeCode = 255;
    }
}

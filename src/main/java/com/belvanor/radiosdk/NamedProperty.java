/*
 * Wraps a property name; the constructor keeps only the name, not the BaseProperty passed in.
 */
package com.belvanor.radiosdk;

import com.dralelix.sdk.core.BaseProperty;

public class NamedProperty {
    String name;

    public NamedProperty(BaseProperty property, String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}

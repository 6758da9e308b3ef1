/*
 * Receives ServerRequestManager results: module and handler ids for a unit, and object-info
 * success or failure.
 */
package com.dralelix.sdk.core;

import java.util.List;

interface ServerRequestListener {
    void onRequestReady(String unitId, String unitKey, List<Integer> hardwareModuleIds, List<Integer> protocolHandlerIds);
    void onObjectLoaded(DQObject obj);
    void onObjectFailed(String unitId, DQError error);
}

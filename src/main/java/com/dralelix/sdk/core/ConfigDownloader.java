package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Fetches a unit's configuration from the configuration server, whose base address is the SDK
 * setting "configurationServer"; the unit's id is appended. The text goes to the listener's
 * cacheConfiguration; without a server, without an answer, or on an unreadable answer, the listener
 * gets onUnitEvent with error code 1.
 */
class ConfigDownloader implements RemoteRequestListener {
    private final DeviceUnit unit;
    private final ResultListener listener;

    ConfigDownloader(DeviceUnit unit, ResultListener listener) {
        this.unit = unit;
        this.listener = listener;
    }

    void start() {
        String server = SdkManager.MAIN_INSTANCE.getPreference("configurationServer");
        if (server == null) {
            listener.onUnitEvent(unit, new DQError(1, "No configuration server for unit " + unit.unitId));
            return;
        }
        new RemoteRequest(new HttpGet(server + unit.unitId), this).start();
    }

    @Override
    public void onHttpResponse(String url, HttpResponse httpResponse) {
        try {
            onTextResult(url, EntityUtils.toString(httpResponse.getEntity()));
        } catch (IOException e) {
            listener.onUnitEvent(unit, new DQError(1, e.getMessage()));
        }
    }

    @Override
    public void onTextResult(String url, String response) {
        if (response == null) listener.onUnitEvent(unit, new DQError(1, "No configuration received for unit " + unit.unitId));
        else listener.cacheConfiguration(unit, response);
    }
}

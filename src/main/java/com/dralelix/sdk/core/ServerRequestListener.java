package com.dralelix.sdk.core;

import java.util.List;

interface ServerRequestListener {
    /**
     * DelayedRequest passes the same id as unitId and unitKey.
     */
    void onRequestReady(String unitId, String unitKey, List<Integer> interfaces, List<Integer> sharedData);
    void onObjectLoaded(SdkObject obj);
    void onObjectFailed(String unitId, SdkError error);
}

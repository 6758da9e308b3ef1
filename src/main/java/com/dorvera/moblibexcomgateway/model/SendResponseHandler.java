package com.dorvera.moblibexcomgateway.model;

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants;
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse;
import com.dorvera.moblibexcomgateway.interfaces.ECGResult;

import d.r;
import d.y.c.b_2;
import d.y.d.k;
import d.y.d.l;
import d.y.d.p;

/**
 * The send handler. Moves from an asynchronous call to a synchronous one.
 * */
final class SendResponseHandler extends l implements b_2 {
    /**
     * This is the same slot that the blocked send() call polls.
     */
    final p<ECGResult<ECGConstants.Outcome, ECGResponse<?>>> responseRef;

    @Override
    public Object invoke(Object response) {
        // Untyped entry point; it stores the result through the typed overload and then returns
        // r.a.
        this.invoke((ECGResult) response);
        return r.a;
    }

    public final void invoke(ECGResult<ECGConstants.Outcome, ECGResponse<?>> result) {
        k.b(result, "result");
        // Only the outcome is kept, and any response payload is dropped before send() returns.
        this.responseRef.d = new ECGResult(result.getOutcome(), null);
    }

    SendResponseHandler(p<ECGResult<ECGConstants.Outcome, ECGResponse<?>>> responseRef) {
        super(1);
        this.responseRef = responseRef;
    }
}

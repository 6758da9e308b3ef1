/*
 * A one-argument function, given to the network layer as a response callback, that turns an
 * asynchronous reply into a value a waiting thread can poll. Each invocation writes a new result
 * into the shared reference. That result carries only the outcome, so a caller polling the
 * reference stops waiting.
 */
package com.dorvera.moblibexcomgateway.model;

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants;
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse;
import com.dorvera.moblibexcomgateway.interfaces.ECGResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The send handler. Moves from an asynchronous call to a synchronous one.
 * */
final class SendResponseHandler extends Lambda implements Function1 {
    final AtomicReference<ECGResult<ECGConstants.Outcome, ECGResponse<?>>> responseRef;

    @Override
    public Object invoke(Object response) {
        // The untyped entry point casts its argument and delegates, then always returns Unit.
        this.invoke((ECGResult) response);
        return Unit.INSTANCE;
    }

    public final void invoke(ECGResult<ECGConstants.Outcome, ECGResponse<?>> result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // The response payload is dropped; waiters see only the outcome.
        this.responseRef.set(new ECGResult(result.getOutcome(), null));
    }

    SendResponseHandler(AtomicReference<ECGResult<ECGConstants.Outcome, ECGResponse<?>>> responseRef) {
        // Declares an arity of 1 for the Kotlin function type.
        super(1);
        this.responseRef = responseRef;
    }
}

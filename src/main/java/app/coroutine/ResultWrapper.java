/*
 * Continuation with an empty coroutine context that passes a resumed value through unchanged.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

import kotlin.ResultKt;

public final class ResultWrapper extends RestrictedContinuationImpl {
    public ResultWrapper(Continuation completion) {
        super(completion);
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed Result is thrown here, so callers only ever see success values.
        ResultKt.throwOnFailure(obj);
        return obj;
    }
}

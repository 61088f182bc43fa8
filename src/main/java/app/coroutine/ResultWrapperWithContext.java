/*
 * Continuation that takes its context from the constructor and rethrows a failed result, passing a
 * success value through unchanged.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.ResultKt;

public final class ResultWrapperWithContext extends ContinuationImpl {
    public ResultWrapperWithContext(Continuation completion, CoroutineContext context) {
        super(completion, context);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return obj;
    }
}

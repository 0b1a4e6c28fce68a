/*
 * Converts between result values and the states a job stores. A failure becomes a DefaultScriptApi
 * holding its exception. A success stays as it is, or is paired with a callback in an
 * OcclusionRect.
 */
package coroutines;

import continuations.Continuation;
import core.ResultFailures;
import core.ResultWrapper;
import functions.Callback;

public abstract class CompletionStates {
    public static final Object toResult(Object obj, Continuation continuation) {
        Object result;
        // A stored failure is turned back into a result whose value is a failure object built from
        // its cause.
        if (obj instanceof DefaultScriptApi) {
            ResultWrapper.Companion companion = ResultWrapper.INSTANCE;
            result = ResultWrapper.success(ResultFailures.createFailure(((DefaultScriptApi) obj).cause));
        } else {
            result = ResultWrapper.success(obj);
        }
        return result;
    }

    public static final Object toResultCancelled(Object obj, CompletionList completionList) {
        Throwable exception = ResultWrapper.exceptionOrNull(obj);
        // Only a result carrying an exception becomes a DefaultScriptApi; any other value is
        // returned unchanged.
        return exception != null ? new DefaultScriptApi(exception, false, 2, null) : obj;
    }

    public static final Object toResultWithHandler(Object obj, Callback callback) {
        Throwable exception = ResultWrapper.exceptionOrNull(obj);
        if (exception == null) {
            // A null callback leaves a success value unwrapped; a non-null callback is paired with
            // the value in an OcclusionRect.
            if (callback != null) {
                obj = new OcclusionRect(obj, callback);
            }
        } else {
            obj = new DefaultScriptApi(exception, false, 2, null);
        }
        return obj;
    }

    public static Object toResultWithHandler$default(Object obj, Callback callback, int mask, Object marker) {
        // If bit 0 of mask is set, the callback was omitted and null is used. Other bits are
        // ignored.
        if ((mask & 1) != 0) {
            callback = null;
        }
        return toResultWithHandler(obj, callback);
    }
}

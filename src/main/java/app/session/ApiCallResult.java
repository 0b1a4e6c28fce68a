/*
 * Captures the outcome of one OkHttp call: the request, the response if any, its status code,
 * timing and a failure. The failure constructor leaves the response null and the code at -1. The
 * response constructor derives everything from the response and sets failure to a synthetic
 * Throwable for every status outside 200 to 299.
 */
package app.session;

import okhttp3.Request;
import okhttp3.Response;

public final class ApiCallResult {
    public final Throwable failure;
    public final TimeRange2 timing;
    public final Request request;
    public final Response response;
    public final int code;

    public ApiCallResult(Request request, Throwable failure, TimeRange2 timing) {
        this.failure = failure;
        this.timing = timing;
        this.request = request;
        this.response = null;
        this.code = -1;
    }

    @Override // java.lang.Object
    public String toString() {
        return "[ " + this.request.hashCode() + " ] CallPair{request=" + this.request.toString() + ", response=" + this.response + '}';
    }

    public ApiCallResult(Response response, TimeRange2 timing) {
        this.timing = timing;
        this.request = response.request();
        this.response = response;
        this.code = response.code();
        boolean successful = false;
        if (200 <= this.code && this.code <= 299) {
            successful = true;
        }
        // A 404 with message Not Found gives the text "404: Not Found. Call was successful but the
        // request was not."
        this.failure = !successful ? new Throwable(response.code() + ": " + response.message() + ". Call was successful but the request was not.") : null;
    }
}

package app.session;

import app.http.HttpRequest;
import app.http.HttpResponse;

/**
 * Pairs a request with its response or failure, plus timing.
 */
public final class ApiCallResult {
    public final Throwable failure;
    public final TimeRange2 timing;
    public final HttpRequest request;
    public final HttpResponse response;
    public final int code;

    public ApiCallResult(HttpRequest request, Throwable failure, TimeRange2 timing) {
        this.failure = failure;
        this.timing = timing;
        this.request = request;
        this.response = null;
        // -1 marks that no response was received.
        this.code = -1;
    }

    @Override // java.lang.Object
    public String toString() {
        return "[ " + this.request.hashCode() + " ] CallPair{request=" + this.request.toString() + ", response=" + this.response + '}';
    }

    public ApiCallResult(HttpResponse response, TimeRange2 timing) {
        this.timing = timing;
        this.request = response.getRequest();
        this.response = response;
        this.code = response.getCode();
        boolean successful = false;
        // Any status outside 200..299 becomes a failure even though the call completed. For
        // example, 404 yields "404: <message>. ...".
        if (200 <= this.code && this.code <= 299) {
            successful = true;
        }
        this.failure = !successful ? new Throwable(response.getCode() + ": " + response.getMessage() + ". Call was successful but the request was not.") : null;
    }
}

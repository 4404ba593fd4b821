// Stand-in for the InMobi ad SDK's InMobiAdRequestStatus (an ad service, not rebuilt). The
// stand-in's loads never fail, so nothing reports one; it is here for the callers' listeners.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_FILL,
        AD_NO_LONGER_AVAILABLE
    }

    final StatusCode statusCode;
    final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}

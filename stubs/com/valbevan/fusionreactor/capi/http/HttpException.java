// Stands in for the agent's HttpException: an HTTP request that failed or was answered wrongly.
package com.valbevan.fusionreactor.capi.http;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}

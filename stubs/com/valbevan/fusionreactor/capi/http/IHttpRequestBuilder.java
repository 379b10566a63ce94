// Stands in for the agent's HTTP request builder.
package com.valbevan.fusionreactor.capi.http;

public interface IHttpRequestBuilder {
    enum Auth {
        BASIC
    }

    enum Method {
        POST,
        PATCH
    }

    IHttpRequestBuilder withEntity(byte[] entity);

    IHttpRequestBuilder withContentType(String contentType);

    /** Sets the request's Content-Encoding. */
    IHttpRequestBuilder withEncoding(String encoding);

    /** Accepts compressed responses. */
    IHttpRequestBuilder withCompression();

    IHttpRequestBuilder enableAuth(Auth auth, String user, String password);

    /** Sends the credentials with the first request instead of after a challenge. */
    IHttpRequestBuilder withPreAuth();

    IHttpRequestBuilder withMethod(Method method);

    IHttpRequestBuilder followRedirects(boolean follow);

    /** Connect and read timeout in milliseconds. */
    IHttpRequestBuilder withTimeout(int timeout);

    /** Goes through the JVM's proxy settings (http.proxyHost and the like). */
    IHttpRequestBuilder enableProxy();

    IHttpRequest build();
}

// Stands in for the agent's HTTP response.
package com.valbevan.fusionreactor.capi.http;

import java.util.List;

public interface IHttpResponse {
    int statusCode();

    String statusLine();

    String entityToString();

    String getFirstHeader(String name);

    List<String> header(String name);

    void close();
}

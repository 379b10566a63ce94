// Stands in for the agent's HTTP client service.
package com.valbevan.fusionreactor.capi.http;

import java.net.URL;

public interface IHttpFetcherService {
    IHttpRequestBuilder builder(String url);

    IHttpRequestBuilder builder(URL url);

    IHttpResponse execute(IHttpRequest request) throws HttpException;
}

// Stands in for the agent's built HTTP request.
package com.valbevan.fusionreactor.capi.http;

public interface IHttpRequest {
}

/*
 * Marks a licensing notification as read by sending an authenticated PATCH request to the
 * licensing endpoint and turning the JSON reply into a NotificationReadResponse. send builds the
 * URL, patchData builds and runs the request through the HTTP fetcher, and parseResponse
 * deserializes the body and checks it. The HTTP fetcher, JSON serializer, reactor configuration
 * and log are injected by the OSGi component runtime through the bind and unbind methods, and
 * every request needs all four.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.ODLLog;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNotificationConnection;
import com.valbevan.fusionreactor.plugin.odl.internal.response.NotificationReadResponse;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Activated as soon as its references are satisfied, with no component configuration, and
 * published under the IODLNotificationConnection interface.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IODLNotificationConnection.class)
public class ODLNotificationConnection implements IODLNotificationConnection {

  /**
   * Mandatory unary, so the component is not activated until exactly one fetcher is bound.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IHttpFetcherService http;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IJsonSerializer jsonSerializer;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IConfiguration reactorConf;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ODLLog log;

  /**
   * Read once per instance, and true unless the property is set to something other than "true",
   * ignoring case.
   */
  private final boolean PRE_AUTH = Boolean.parseBoolean(System.getProperty("fr.license.preauth", "true"));

  /**
   * An explicit license endpoint wins; otherwise the licensing path is appended to the cloud
   * endpoint. The value must end with a slash, because request paths are concatenated directly
   * onto it.
   */
  protected String LICENSE_URL = System.getProperty("fr.license.endpoint", System.getProperty("fr.cloud.endpoint", "https://api.fusionreactor.io") + "/licensing-api/");

  /**
   * Integer.getInteger yields null when the property is absent or not a valid integer, and then no
   * timeout is set on the request.
   */
  private final Integer TIMEOUT = Integer.getInteger("fr.license.timeout");

  @Override
  public NotificationReadResponse send(String notificationId, String fruid, String licenseKey) throws IOException, HttpException {
    // For example, notificationId "abc" gives LICENSE_URL + "notifications/abc/read"; the id is
    // inserted without encoding, and a malformed result throws MalformedURLException, an
    // IOException.
    URL url = new URL(LICENSE_URL + "notifications/" + notificationId + "/read");
    log.log(Level.FINEST, "Sending notification read request with fruid=" + fruid + " url=" + url);

    IHttpResponse httpResponse = patchData(url, fruid, licenseKey);

    if (httpResponse != null) {
      String responseData = httpResponse.entityToString();

      // Any parse failure, including a missing id, is reported as an HttpException with the
      // response status line.
      try {
        return parseResponse(responseData);
      } catch (Exception e) {
        throw new HttpException("Invalid notification response from " + url + ", " + httpResponse.statusLine());
      }
    } else {
      throw new HttpException("Invalid notification response from " + url + ", No response.");
    }
  }

  /**
   * Uses fruid as the basic-auth user name and licenseKey as the password, with gzip compression
   * and redirects followed.
   */
  private IHttpResponse patchData(URL url, String fruid, String licenseKey) throws HttpException {
    IHttpRequestBuilder builder = http.builder(url)
        .withCompression()
        .withEncoding("gzip")
        .enableAuth(IHttpRequestBuilder.Auth.BASIC, fruid, licenseKey)
        .withMethod(IHttpRequestBuilder.Method.PATCH)
        .followRedirects(true);

    if (PRE_AUTH) {
      builder.withPreAuth();
    }

    if (TIMEOUT != null) {
      builder.withTimeout(TIMEOUT);
    }

    // Read from the configuration on every call, so a change applies to the next request.
    if (reactorConf.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
      builder.enableProxy();
    }

    IHttpRequest request = builder.build();
    return http.execute(request);
  }

  NotificationReadResponse parseResponse(String response) throws SerializationException {
    NotificationReadResponse readResponse = jsonSerializer.deserialize(response, IJsonSerializer.Type.Json,
        NotificationReadResponse.class);

    // A reply without an id counts as invalid even if the JSON parsed.
    if (readResponse.id == null) {
      throw new SerializationException("id should not be null");
    }

    return readResponse;
  }

  protected void bindHttp(IHttpFetcherService http) {
    this.http = http;
  }

  /**
   * Clears the field only when the departing service is the bound one, so a replacement bound
   * first is not erased.
   */
  protected void unbindHttp(IHttpFetcherService service) {
    if (this.http == service) {
      this.http = null;
    }
  }

  protected void bindJsonSerializer(IJsonSerializer jsonSerializer) {
    this.jsonSerializer = jsonSerializer;
  }

  protected void unbindJsonSerializer(IJsonSerializer serializer) {
    if (this.jsonSerializer == serializer) {
      this.jsonSerializer = null;
    }
  }

  protected void bindReactorConf(IConfiguration reactorConf) {
    this.reactorConf = reactorConf;
  }

  protected void unbindReactorConf(IConfiguration configuration) {
    if (this.reactorConf == configuration) {
      this.reactorConf = null;
    }
  }

  protected void bindLog(ODLLog log) {
    this.log = log;
  }

  protected void unbindLog(ODLLog log) {
    if (this.log == log) {
      this.log = null;
    }
  }
}

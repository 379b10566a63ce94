// Stands in for the agent's HTTP client service, handing on to Apache HttpClient 4.5.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpFetcherService implements IHttpFetcherService {

    @Override
    public IHttpRequestBuilder builder(String url) {
        return new Request(url);
    }

    @Override
    public IHttpRequestBuilder builder(URL url) {
        return new Request(url.toString());
    }

    @Override
    public IHttpResponse execute(IHttpRequest httpRequest) throws HttpException {
        Request r = (Request) httpRequest;
        HttpClientBuilder client = r.proxy ? HttpClients.custom().useSystemProperties() : HttpClients.custom();
        if (!r.compression) {
            client.disableContentCompression();
        }
        RequestConfig.Builder config = RequestConfig.custom().setRedirectsEnabled(r.redirects);
        if (r.timeout != null) {
            config.setConnectTimeout(r.timeout).setSocketTimeout(r.timeout);
        }
        RequestBuilder request = RequestBuilder.create(r.method == null ? "GET" : r.method.name()).setUri(r.url).setConfig(config.build());
        if (r.entity != null) {
            ByteArrayEntity entity = new ByteArrayEntity(r.entity);
            entity.setContentType(r.contentType);
            entity.setContentEncoding(r.encoding);
            request.setEntity(entity);
        }
        try {
            HttpUriRequest built = request.build();
            if (r.user != null) {
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(r.user, r.password);
                if (r.preAuth) {
                    built.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, built, null));
                } else {
                    BasicCredentialsProvider provider = new BasicCredentialsProvider();
                    provider.setCredentials(AuthScope.ANY, credentials);
                    client.setDefaultCredentialsProvider(provider);
                }
            }
            try (CloseableHttpClient httpClient = client.build()) {
                return new Response(httpClient.execute(built));
            }
        } catch (IOException | AuthenticationException e) {
            throw new HttpException(e.toString(), e);
        }
    }

    private static class Request implements IHttpRequestBuilder, IHttpRequest {
        private final String url;
        private byte[] entity;
        private String contentType;
        private String encoding;
        private boolean compression;
        private String user;
        private String password;
        private boolean preAuth;
        private Method method;
        private boolean redirects;
        private Integer timeout;
        private boolean proxy;

        Request(String url) {
            this.url = url;
        }

        public IHttpRequestBuilder withEntity(byte[] entity) {
            this.entity = entity;
            return this;
        }

        public IHttpRequestBuilder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public IHttpRequestBuilder withEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public IHttpRequestBuilder withCompression() {
            this.compression = true;
            return this;
        }

        public IHttpRequestBuilder enableAuth(Auth auth, String user, String password) {
            this.user = user;
            this.password = password;
            return this;
        }

        public IHttpRequestBuilder withPreAuth() {
            this.preAuth = true;
            return this;
        }

        public IHttpRequestBuilder withMethod(Method method) {
            this.method = method;
            return this;
        }

        public IHttpRequestBuilder followRedirects(boolean follow) {
            this.redirects = follow;
            return this;
        }

        public IHttpRequestBuilder withTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public IHttpRequestBuilder enableProxy() {
            this.proxy = true;
            return this;
        }

        public IHttpRequest build() {
            return this;
        }
    }

    /** The entity is read at once, which releases the connection. */
    private static class Response implements IHttpResponse {
        private final CloseableHttpResponse response;
        private final String entity;

        Response(CloseableHttpResponse response) throws IOException {
            this.response = response;
            this.entity = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }

        public int statusCode() {
            return response.getStatusLine().getStatusCode();
        }

        public String statusLine() {
            return response.getStatusLine().toString();
        }

        public String entityToString() {
            return entity;
        }

        public String getFirstHeader(String name) {
            Header header = response.getFirstHeader(name);
            return header == null ? null : header.getValue();
        }

        public List<String> header(String name) {
            List<String> list = new ArrayList<>();
            for (Header header : response.getHeaders(name)) {
                list.add(header.getValue());
            }
            return list;
        }

        public void close() {
            try {
                response.close();
            } catch (IOException ignored) {
                // already released when the entity was read
            }
        }
    }
}

/*
 * Decides whether the JVM runs on an approved AWS image by fetching the instance-metadata
 * product-codes URL and checking the trimmed reply against a configured product-code string. It
 * also reports that state as an info panel. The first check performs the HTTP request through the
 * bound fetcher service and caches the outcome, so later calls return it without network access.
 * getInfo reads the same volatile fields and shows null until a check has run. The OSGi container
 * injects the fetcher and log through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.plugin.api.IAwsAmiImageChecker;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.ODLLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IAwsAmiImageChecker.class, IODLInfo.class})
public class AwsAmiImageCheckerImpl implements IAwsAmiImageChecker, IODLInfo {
    // Read once at class load from a JVM system property; if the property is absent or is anything
    // other than "true" (case ignored), the check is disabled.
    private final static boolean AWS_AMI_CHECK_ENABLED = Boolean.getBoolean("fr.aws.ami.check.enabled");
    private final static String AWS_AMI_PRODUCT_CODES = null;
    // Defaults to the link-local instance metadata endpoint unless the system property overrides
    // it.
    private final static String AWS_AMI_PRODUCT_CODES_URL = System.getProperty("fr.aws.ami.url", "http://169.254.169.254/latest/meta-data/product-codes");

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHttpFetcherService http;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ODLLog log;

    // Null means the check has not run yet; once set, every later call reuses it.
    private volatile Boolean cachedValue = null;
    private volatile String lastResponse = null;

    @Override
    public boolean isRunningOnValidAWSAMIImage() {
        if ((AWS_AMI_CHECK_ENABLED) && (AWS_AMI_PRODUCT_CODES != null)) {
            if (cachedValue != null) {
                return cachedValue;
            }

            // Set before the request so that an exception or a bad status leaves a cached false,
            // and a failed check is not retried.
            cachedValue = false;
            try {
                IHttpRequestBuilder builder = this.http.builder(AWS_AMI_PRODUCT_CODES_URL).followRedirects(true);
                IHttpRequest request = builder.build();
                IHttpResponse response = this.http.execute(request);
                try {
                    int status = response.statusCode();
                    // Any status outside 2xx, such as 404, logs a warning and keeps the cached
                    // false.
                    if ((status < 200) || (status > 299)) {
                        log.log(Level.WARNING, "Cannot query AWS AMI product codes URL " + AWS_AMI_PRODUCT_CODES_URL + " statusCode=" + status);
                    } else {
                        lastResponse = response.entityToString();
                        // This is a substring test: the trimmed body counts as valid if it appears
                        // anywhere in the configured codes string.
                        if ((lastResponse != null) && AWS_AMI_PRODUCT_CODES.contains(lastResponse.trim())) {
                            cachedValue = true;
                        }
                    }
                } finally {
                    // Releases the response whether or not reading the body throws.
                    response.close();
                }
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Cannot query AWS AMI product codes URL", ex);
            }
            return cachedValue;
        }
        return false;
    }

    @Override
    public String getTitle() {
        return "AWS AMI Image";
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("Aws Check Enabled", AWS_AMI_CHECK_ENABLED);
        map.put("Aws URL", AWS_AMI_PRODUCT_CODES_URL);
        map.put("Last Response", lastResponse);
        map.put("Cached Value", cachedValue);
        return map;
    }

    protected void bindHttp(IHttpFetcherService http) {
        this.http = http;
    }

    protected void unbindHttp(IHttpFetcherService http) {
        // Clears the field only when the departing service is the one currently bound, so an
        // unbind that arrives after a replacement bind keeps the new service.
        if (this.http == http) {
            this.http = null;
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

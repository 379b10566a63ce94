/*
 * Sends license requests to a remote licensing endpoint over HTTP and turns the replies into
 * LicenseResponse objects, keeping connection state between calls. send builds a JSON request
 * through the message factory, gzips it and passes it to postData. postData applies basic
 * authentication, optional pre-auth, timeout and proxy settings, updates the success and failure
 * statistics, and may retry once over plain HTTP. A Retry-After header sets an embargo that blocks
 * later sends until it passes. A server session id is kept and sent with each request until the
 * license key changes. Endpoint and tuning values are read from system properties once per
 * instance, and getInfo exposes them with the statistics.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.LicenseEmbargoException;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.api.LicenseNotFoundException;
import com.valbevan.fusionreactor.plugin.api.ODLLog;
import com.valbevan.fusionreactor.plugin.internal.JSonPrettyStringWriter;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLConnection;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLMessageFactory;
import com.valbevan.fusionreactor.plugin.odl.internal.response.LicenseResponse;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.entity.ContentType;
import org.osgi.service.component.ComponentContext;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service( { IODLConnection.class, IODLInfo.class, ISessionProvider.class } )
public class ODLConnection implements IODLConnection, IODLInfo, ISessionProvider {
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IHttpFetcherService http;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IConfiguration reactorConf;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected ODLLog log;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IODLMessageFactory messageFactory;

    private ComponentContext context;

    // Pattern for the HTTP-date form of Retry-After, parsed with a US locale so that day and month
    // names match whatever the JVM default locale is.
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    private static final SimpleDateFormat RFC1123 = new SimpleDateFormat( RFC1123_PATTERN, Locale.US );

    // fr.license.endpoint is used exactly as given; otherwise "/licensing-api/" is appended to
    // fr.cloud.endpoint or to the built-in base.
    protected final String LICENSE_URL = System.getProperty( "fr.license.endpoint", System.getProperty( "fr.cloud.endpoint", "https://api.vendor.example" ) + "/licensing-api/" );
    private final boolean ALLOW_HTTP_FALLBACK =  Boolean.parseBoolean( System.getProperty( "fr.license.http.fallback", "false" ) );
    private final boolean LOG_JSON =  Boolean.parseBoolean( System.getProperty( "fr.license.log.json", "false" ) );
    // Null when the property is absent or not an integer, in which case no timeout is set on the
    // request builder.
    private final Integer TIMEOUT = Integer.getInteger( "fr.license.timeout" );
    private final boolean PRE_AUTH = Boolean.parseBoolean( System.getProperty( "fr.license.preauth", "true" ) );
    // Upper bound in milliseconds on any Retry-After embargo; the default of 21600000 is six
    // hours.
    private final long MAX_RETRY = Long.getLong( "fr.license.max.retry", 21600000 ); // 6 hours

    // Session id returned by the server; sent with each request and dropped as soon as a different
    // license key is used.
    private String sessionId = null;
    private String lastLicenseKey = null;
    // Absolute epoch milliseconds before which send refuses to contact the server; -1 means there
    // is no embargo.
    private long embargo = -1;
    // Reset to null by every completed HTTP exchange, then set again by any failure in the same
    // call.
    protected Throwable lastConnectionException = null;
    // The timestamps stay -1 until their first event. successes counts every response received,
    // including 401 and other error statuses. failures counts only transport errors for which no
    // fallback was taken.
    private long firstSuccessTs = -1;
    private long lastSuccessTs = -1;
    private long lastFailureTs = -1;
    private long successes = 0;
    private long failures = 0;

    @Activate
    protected void activate( ComponentContext context ) {
        this.context = context;
    }

    @Deactivate
    protected void deactivate( ComponentContext context ) {
    }

    // Builds and executes one POST carrying the already compressed body, with the fruid and
    // license key as basic credentials. Returns the response for any status except 401, which
    // becomes a LicenseNotFoundException. Transport failures surface as HttpException.
    protected IHttpResponse postData( URL url, byte[] postData, String fruid, String licenseKey ) throws LicenseException, HttpException, MalformedURLException, IOException {

        IHttpRequestBuilder builder = http.builder( url )
                                          .withEntity( postData )
                                          .withCompression()
                                          .withEncoding( "gzip" )
                                          .enableAuth( IHttpRequestBuilder.Auth.BASIC, fruid, licenseKey )
                                          .withContentType( "application/json" )
                                          .withMethod( IHttpRequestBuilder.Method.POST )
                                          .followRedirects( true );
        if ( PRE_AUTH ) {
            // send the credentials with the first request
            builder.withPreAuth();
        }
        if ( TIMEOUT != null ) {
            builder.withTimeout( TIMEOUT );
        }
        if ( reactorConf.getBooleanValueOrDefault( "fr.http.proxy.enabled", false ) ) {
            builder.enableProxy();
        }
        IHttpRequest request = builder.build();
        try {
            IHttpResponse response = http.execute( request );
            // Any response, even an error status, counts as a successful exchange here; status
            // handling happens afterwards.
            lastConnectionException = null;

            if ( firstSuccessTs == -1 ) {
                firstSuccessTs = System.currentTimeMillis();
            }

            lastSuccessTs = System.currentTimeMillis();

            successes++;

            int statusCode = response.statusCode();
            // The 401 is recorded as the last exception after the success counters were already
            // updated, and any body is logged for diagnosis.
            if ( statusCode == 401 ) {
                // an unauthorised response means the license key was not accepted
                log.log( "Unauthorized license response from " + url + ", " + response.statusLine() );
                String body = response.entityToString();
                if ( body != null && body.length() > 0 ) {
                    log.log( body );
                }
                LicenseNotFoundException licenseNotFoundException = new LicenseNotFoundException( licenseKey );
                this.lastConnectionException = licenseNotFoundException;
                throw licenseNotFoundException;
            }
            log.log( Level.FINE, response.statusLine() );
            return response;
        } catch ( HttpException httpException ) {
            // Retries once with the same host, port and path over http; the fallback URL is no
            // longer https, so the recursion cannot repeat. Only the failure of that final attempt
            // updates the failure counters.
            if ( url.getProtocol().equals( "https" ) && ALLOW_HTTP_FALLBACK ) {
                URL fallback = new URL( "http", url.getHost(), url.getPort(), url.getFile() );
                log.log( "Falling back to " + fallback.toString() );
                return postData( fallback, postData, fruid, licenseKey );
            }

            log.log( Level.SEVERE, "Failed to send to " + url, httpException );
            this.lastConnectionException = httpException;

            lastFailureTs = System.currentTimeMillis();
            failures++;

            throw httpException;
        }
    }

    @Override
    public LicenseResponse send( String fruid, String licenseKey ) throws SerializationException, IOException, LicenseException, HttpException {
        // A malformed endpoint value surfaces here as MalformedURLException, which is an
        // IOException.
        return send( new URL( LICENSE_URL ), fruid, licenseKey );
    }

    protected LicenseResponse send( URL url, String fruid, String licenseKey ) throws SerializationException, IOException, LicenseException, HttpException {
        try {
            // While the current time is before the embargo, the call fails with no network
            // traffic; once the embargo has passed, it is cleared. For example, a Retry-After of
            // 120 received at time T blocks sends until T+120000 ms.
            if ( embargo != -1 && System.currentTimeMillis() < embargo ) {
                log.log( Level.WARNING, "License request cannot be sent until " + new Date( embargo ) );
                throw new LicenseEmbargoException( embargo );
            } else {
                embargo = -1;
            }
            // Compares against the key of the previous call. The first call always differs,
            // because lastLicenseKey starts as null.
            if ( !licenseKey.equals( lastLicenseKey ) ) {
                log.log( "Forgetting sessionId=" + sessionId + " as license changed" );
                sessionId = null;
                lastLicenseKey = licenseKey;
            }

            String json = messageFactory.createRequest( fruid, licenseKey, sessionId, null );
            // getBytes encodes the JSON with the JVM default charset before it is gzipped.
            byte[] compressed = FileUtils.gzipCompress( json.getBytes() );
            log.log( Level.FINEST, "Sending with fruid=" + fruid + " sessionId=" + sessionId + " size=" + compressed.length + " url=" + url );
            if ( LOG_JSON ) {
                StringWriter str = new JSonPrettyStringWriter();
                str.append( json );
                log.log( "Request Data" );
                log.log( str.toString() );
            }
            IHttpResponse response = postData( url, compressed, fruid, licenseKey );

            // Read before the status check, so an error reply carrying Retry-After still embargoes
            // later calls, while a reply without the header resets the embargo to -1.
            embargo = getRetryAfterTime( response );

            if ( embargo != -1 ) {
                log.log( Level.WARNING, "License request embargoed until " + new Date( embargo ) );
            }

            int code = response.statusCode();
            // reject empty and error responses before parsing
            if ( code == 204 || code >= 400 ) {
                log.log( "Invalid license response from " + url + ", " + response.statusLine() );
                String body = response.entityToString();
                if ( body != null && body.length() > 0 ) {
                    log.log( body );
                }
                throw new HttpException( "Invalid license response from " + url + ", " + response.statusLine() );
            }

            String contentType = response.getFirstHeader( "Content-Type" );
            if ( contentType == null ) {
                // null content type - not great
                throw new HttpException( "Invalid license response, Content-Type is null." );
            }

            // Only the media type is compared, so a parameter such as "; charset=UTF-8" is
            // accepted, while a type such as text/html is rejected.
            ContentType ct = ContentType.parse( contentType );
            if ( !ct.getMimeType().equals( ContentType.APPLICATION_JSON.getMimeType() ) ) {
                // only JSON responses are accepted
                throw new HttpException( "Invalid license response, unsupported Content-Type='" + contentType + "'" );
            }

            String responseContent = response.entityToString();
            if ( LOG_JSON ) {
                StringWriter str = new JSonPrettyStringWriter();
                str.append( responseContent );
                log.log( "Response Data" );
                log.log( str.toString() );
            }
            LicenseResponse licenseResponse = messageFactory.parseResponse( responseContent );
            // Adopts the server's session id when none is held or when it differs; a response with
            // no session id leaves the current one in place.
            if ( ( sessionId == null && licenseResponse.session_id != null ) || ( licenseResponse.session_id != null && !sessionId.equals( licenseResponse.session_id ) ) ) {
                log.log( "Setting new sessionId=" + licenseResponse.session_id + ( sessionId != null ? " old sessionId=" + sessionId : "" ) );
                sessionId = licenseResponse.session_id;
            }
            return licenseResponse;
        } catch ( SerializationException e ) {
            lastConnectionException = e;
            throw e;
        } catch ( IOException e ) {
            lastConnectionException = e;
            throw e;
        } catch ( LicenseException e ) {
            lastConnectionException = e;
            throw e;
        } catch ( HttpException e ) {
            lastConnectionException = e;
            throw e;
        }
    }

    // Turns the first Retry-After header into an absolute epoch-millisecond deadline capped at now
    // plus MAX_RETRY, or -1 when the header is absent or unreadable. For example, "120" gives
    // now+120000. "30000" gives 30000000 ms, which exceeds 21600000, so a warning is logged and
    // now+21600000 is returned.
    public long getRetryAfterTime( IHttpResponse response ) {
        List<String> retryAfters = response.header( "Retry-After" );
        long retryAfterTime;
        long limited;
        if ( retryAfters != null && retryAfters.size() > 0 ) {
            String retryAfter = retryAfters.get( 0 );

            try {
                // The delay-seconds form is tried first; a value that does not parse as a long
                // falls through to the HTTP-date form.
                retryAfterTime = Long.parseLong( retryAfter );
                retryAfterTime *= 1000L;

                limited = Math.min( retryAfterTime, MAX_RETRY );

                if ( limited != retryAfterTime ) {
                    log.log( Level.WARNING, "Retry-After value " + retryAfterTime + " is over the allowed limit of " + MAX_RETRY );
                }

                return System.currentTimeMillis() + limited;
            } catch ( NumberFormatException nfe ) {
                try {
                    Date d = RFC1123.parse( retryAfter );
                    long t = d.getTime();
                    // The date form is capped without a warning. A date already in the past comes
                    // back as is, and send then treats it as an expired embargo and clears it.
                    return Math.min( System.currentTimeMillis() + MAX_RETRY, t );
                } catch ( ParseException pe ) {
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }

    public Throwable getLastConnectionException() {
        return lastConnectionException;
    }

    @Override
    public String getTitle() {
        return "Connection";
    }

    // TreeMap sorts the entries by label; an unset embargo or timestamp is shown as the string
    // "null".
    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put( "Endpoint ( -Dfr.license.endpoint / -Dfr.cloud.endpoint )", LICENSE_URL );
        map.put( "Timeout ( -Dfr.license.timeout )", TIMEOUT );
        map.put( "Allow HTTP fallback (- Dfr.license.http.fallback )", ALLOW_HTTP_FALLBACK );
        map.put( "Log Json ( -Dfr.license.log.json )", LOG_JSON );
        map.put( "Embargo", embargo != -1 ? new Date( embargo ) : "null" );
        map.put( "Session ID", sessionId );
        map.put( "Last Exception", lastConnectionException );
        map.put( "Last Failure At", lastFailureTs != -1 ? new Date( lastFailureTs ) : "null" );
        map.put( "Last Success At", lastSuccessTs != -1 ? new Date( lastSuccessTs ) : "null" );
        map.put( "First Success At", firstSuccessTs != -1 ? new Date( firstSuccessTs ) : "null" );
        map.put( "Success Count", successes );
        map.put( "Failure Count", failures );
        return map;
    }

    public String getSessionId() {
        return sessionId;
    }

    protected void bindHttp( IHttpFetcherService http ) {
        this.http = http;
    }

    // Clears the field only when the departing service is the one held, so a replacement that was
    // bound first is kept; the other unbind methods follow the same rule.
    protected void unbindHttp( IHttpFetcherService service ) {
        if ( http == service ) {
            http = null;
        }
    }

    protected void bindReactorConf( IConfiguration reactorConf ) {
        this.reactorConf = reactorConf;
    }

    protected void unbindReactorConf( IConfiguration configuration ) {
        if ( reactorConf == configuration ) {
            reactorConf = null;
        }
    }

    protected void bindLog( ODLLog log ) {
        this.log = log;
    }

    protected void unbindLog( ODLLog log ) {
        if ( this.log == log ) {
            this.log = null;
        }
    }

    protected void bindMessageFactory( IODLMessageFactory messageFactory ) {
        this.messageFactory = messageFactory;
    }

    protected void unbindMessageFactory( IODLMessageFactory factory ) {
        if ( messageFactory == factory ) {
            messageFactory = null;
        }
    }
}

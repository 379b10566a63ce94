/*
 * Sends an HTTP request to one fixed URL and returns the response body as text. Parameters
 * gathered through setPostParameter are form-encoded into a body, which turns fetchData from a
 * plain GET into a POST; with none set, no body is written. fetchData accepts only a 200 response
 * whose content type is exactly application/json, and reads the body as UTF-8. isOnline probes the
 * same URL with HEAD and reports any I/O failure as false. Both calls share the user agent and the
 * millisecond timeouts.
 */
package com.valbevan.fusionreactor.plugin.internal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class HTTPFetcher {
   public static final String UTF8 = "utf-8";
   private static final String ENCODING = "utf-8";
   /**
    * Read once at class load from a system property, defaulting to 5000 ms; Integer.getInteger
    * falls back to the default when the property is absent or not a number.
    */
   private static final int CONN_TIME_OUT = Integer.getInteger("frlicenseservice.socket.timeout", 5000);
   private static final int READ_TIME_OUT = Integer.getInteger("frlicenseservice.socket.read.timeout", 30000);
   private final URL url;
   /**
    * A HashMap keeps no insertion order, so the body's pair order can differ from call order, and
    * setting a key again replaces its earlier value.
    */
   private final Map<String, String> parameters = new HashMap<>();
   private String userAgent = "FusionReactor ODL";

   public HTTPFetcher(String iUrl) throws MalformedURLException {
      this.url = new URL(iUrl);
   }

   public final String fetchData() throws IOException {
      return this.fetchData(CONN_TIME_OUT, READ_TIME_OUT);
   }

   public void setUserAgent(String iUserAgent) {
      if (iUserAgent == null) {
         throw new IllegalArgumentException("userAgent cannot be null");
      } else {
         this.userAgent = iUserAgent;
      }
   }

   public boolean isOnline() {
      try {
         HttpURLConnection con = (HttpURLConnection)this.url.openConnection();

         try {
            con.setConnectTimeout(CONN_TIME_OUT);
            con.setReadTimeout(READ_TIME_OUT);
            con.setRequestMethod("HEAD");
            con.setRequestProperty("User-Agent", this.userAgent);
            // Only an exact 200 counts as online; any other code, such as 204 or an unfollowed
            // redirect, gives false.
            return con.getResponseCode() == 200;
         } finally {
            con.disconnect();
         }
      } catch (IOException e) {
         return false;
      }
   }

   public final String fetchData(int connectionTimeout, int readTimeout) throws IOException {
      HttpURLConnection conn = (HttpURLConnection)this.url.openConnection();

      try {
         conn.setConnectTimeout(connectionTimeout);
         conn.setReadTimeout(readTimeout);
         conn.setRequestProperty("User-Agent", this.userAgent);
         // parameters present: send them as a POST body
         if (!this.parameters.isEmpty()) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            try {
               wr.writeBytes(this.parametersAsString());
               wr.flush();
            } finally {
               wr.close();
            }
         }

         int responseCode = conn.getResponseCode();
         if (responseCode != 200) {
            throw new IOException("HTTP Response Code: " + responseCode);
         }

         String responseContentType = conn.getContentType();
         // Compared exactly, so a header carrying parameters such as a charset, or a null when the
         // header is missing, is rejected.
         if (!"application/json".equals(responseContentType)) {
            throw new IOException("Invalid ContentType '" + responseContentType + "'");
         }

         InputStream stream = conn.getInputStream();
         if (stream == null) {
            throw new IOException("InputStream is null");
         }

         return streamToString(stream);
      } finally {
         conn.disconnect();
      }
   }

   /**
    * Decodes the stream in 4096-char chunks until read returns -1, and closing the reader also
    * closes the stream.
    */
   private static String streamToString(InputStream stream) throws IOException {
      char[] buffer = new char[4096];
      StringBuilder out = new StringBuilder();

      try {
         Reader in = new InputStreamReader(stream, ENCODING);

         try {
            while(true) {
               int rsz = in.read(buffer, 0, buffer.length);
               if (rsz < 0) {
                  break;
               }

               out.append(buffer, 0, rsz);
            }
         } finally {
            in.close();
         }
      } catch (UnsupportedEncodingException ignored) {
      }

      return out.toString();
   }

   /**
    * Builds URL-encoded key=value pairs joined by '&', skipping null keys and sending null values
    * as empty; for example {"a b": "x&y"} becomes "a+b=x%26y".
    */
   private String parametersAsString() {
      StringBuilder post = new StringBuilder();

      for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
         String key = entry.getKey();
         String value = entry.getValue();
         if (key == null) {
            continue;
         }

         if (value == null) {
            value = "";
         }

         try {
            key = URLEncoder.encode(key, ENCODING);
            value = URLEncoder.encode(value, ENCODING);
         } catch (UnsupportedEncodingException e) {
            key = entry.getKey();
            value = entry.getKey();
            if (key == null) {
               continue;
            }

            if (value == null) {
               value = "";
            }

            key = URLEncoder.encode(key);
            value = URLEncoder.encode(value);
         }

         post.append(key).append("=").append(value).append("&");
      }

      // Empty when the map is empty or every key is null, so there is no trailing '&' to cut.
      if (post.length() == 0) {
         return post.toString();
      }

      // drop the trailing '&'
      return post.substring(0, post.length() - 1);
   }

   /**
    * HashMap accepts a null key here, and parametersAsString later skips it; a non-empty map still
    * makes fetchData POST even if nothing is written.
    */
   public final void setPostParameter(String key, String value) {
      this.parameters.put(key, value);
   }
}

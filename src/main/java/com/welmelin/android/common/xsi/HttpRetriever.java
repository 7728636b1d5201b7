/*
 * Sends GET, DELETE, PUT and POST requests through Apache HttpClient. It returns either a
 * character reader over the response body or, for DELETE, a success flag. Each public call builds
 * a fresh client with getNewHttpClient and attaches optional credentials; executeHttpRequest then
 * builds the request through createRequestForType and sends it again to the Location of any 302 or
 * 307 reply, sending at most three times. Response bodies are decoded by getResponseBody using the
 * charset that getContentCharSet reads from the Content-Type header. Failures are logged and
 * turned into null or false rather than thrown.
 */
package com.welmelin.android.common.xsi;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.CommonFunction;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP related function class implementation.
 */
public class HttpRetriever {

    /**
     * Read timeout: a socket that waits more than 10 s for data fails with an IOException, which
     * the retry handler then judges.
     */
    protected static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 10000;
    /**
     * Time allowed to open the TCP connection, 5 s.
     */
    protected static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 5000;

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Caps how many times executeHttpRequest sends a request, the first send included; a longer
     * redirect chain yields null.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * The retry handler lets one execution of a request be attempted at most this many times in
     * all.
     */
    protected static final int NUM_OF_RETRIES = 3;
    
    /**
     * Shared by every client that getNewHttpClient builds successfully; decides whether HttpClient
     * resends a request after an IOException.
     */
    private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
        public boolean retryRequest(
            IOException exception,
            int executionCount,
            HttpContext context) {
            // retry on NoHttpResponseException; no retry on
            // SSLHandshakeException or HttpEntityEnclosingRequest
        	boolean retry = false;
            // executionCount counts attempts already made, so with 3 the request is retried after
            // the first and second failures and the third failure is final.
            if (executionCount < NUM_OF_RETRIES) {
                if (exception instanceof NoHttpResponseException) {
                	retry = true;
                } else if (exception instanceof SSLHandshakeException) {
                    // A failed TLS handshake is never retried.
                    retry = false;
                } else {
                    HttpRequest request = (HttpRequest) context.getAttribute(
                            ExecutionContext.HTTP_REQUEST);
                    // True for requests that carry a body slot, such as POST and PUT, even when no
                    // body was set; so for other IOExceptions only GET and DELETE are resent.
                    boolean idempotent = (request instanceof HttpEntityEnclosingRequest);
                    if (!idempotent) {
                        retry = true;
                    }
                }
            }
            return retry;
        }
    };

    /**
     * Builds a new client on every call with HTTP/1.1, UTF-8 content charset, both timeouts, the
     * app user agent, and http/https on ports 80/443. If any step throws, a default client is
     * returned that has none of these settings, nor the redirect override or the retry handler.
     */
    private DefaultHttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT_MILLISECONDS);
            HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT_MILLISECONDS);
            HttpProtocolParams.setUserAgent(params, CommonFunction.getUserAgentString());
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe pooled manager, although each public method creates and uses its own
            // client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            DefaultHttpClient client = new DefaultHttpClient(ccm, params);
            client.setRedirectHandler(new DefaultRedirectHandler() {

                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    // Starts from the library's decision and only ever narrows it.
                    boolean isRedirect = super.isRedirectRequested(response, context);
                    if (isRedirect) {
                        int responseCode = response.getStatusLine().getStatusCode();
                        if (responseCode == HttpStatus.SC_TEMPORARY_REDIRECT
                                || responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                            HttpUriRequest origRequest = (HttpUriRequest)context.getAttribute(ExecutionContext.HTTP_REQUEST);
                            // For a 302 or 307 on a non-GET request the client does not follow;
                            // the response reaches executeHttpRequest, which resends the same
                            // method and body to the new location.
                            if (!"GET".equalsIgnoreCase(origRequest.getMethod())) {
                                isRedirect = false;
                            }
                        }
                    }
                    return isRedirect;
                }
            });

            client.setHttpRequestRetryHandler(requestRetryHandler);
            return client;

        } catch (Exception e) {
            return new DefaultHttpClient();
        }

    }

    /**
     * HTTP GET request
     * 
     * @param url
     *            - url parameter
     * @param username
     *            - username (may be null)
     * @param password
     *            - password (may be null)
     * @return response
     */
    public Reader get(String url, String username, String password) {
        // Stays null when an exception occurs, when no request is built, or when redirects exceed
        // the limit.
        Reader reader = null;

        Log.d(TAG, url);
        DefaultHttpClient newHttpClient = getNewHttpClient();

        setCredentials(newHttpClient, username, password);

        try {
            HttpResponse response = executeHttpRequest(newHttpClient, "GET", url, null);

            if (response != null) {
                HttpEntity responseEntity = response.getEntity();
                // The caller gets an open reader over the connection stream and is responsible for
                // reading and closing it.
                reader = getResponseBody(responseEntity);
            }
        } catch (IOException e) {
            // Errors are logged and swallowed; the caller only sees null.
            Log.e(Log.getTagClient(getClass()), "", e);
        } catch (IllegalArgumentException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return reader;
    }

    /**
     * HTTP DELETE request
     * 
     * @param url
     *            - url parameter
     * @param username
     *            - username (may be null)
     * @param password
     *            - password (may be null)
     * @return request was successful or not
     */
    public boolean delete(String url, String username, String password) {
        boolean success = false;

        Log.d(TAG, url);
        DefaultHttpClient newHttpClient = getNewHttpClient();

        setCredentials(newHttpClient, username, password);

        try {
            HttpResponse response = executeHttpRequest(newHttpClient, "DELETE", url, null);

            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, Integer.toString(statusCode));
                // Only 200 counts as success; for example, a 204 reply returns false.
                if (HttpStatus.SC_OK == statusCode) {
                    success = true;
                }
            }
        } catch (IOException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        } catch (IllegalArgumentException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return success;
    }

    /**
     * Make a HTTP PUT request
     * 
     * @param url
     *            - url parameter
     * @param username
     *            - username (may be null)
     * @param password
     *            - password (may be null)
     * @param body
     *            - body parameter (may be null)
     * @return response
     */
    public Reader put(String url, String username, String password, String body) {
        Log.d(TAG, url);

        try {
            DefaultHttpClient newHttpClient = getNewHttpClient();

            setCredentials(newHttpClient, username, password);

            HttpResponse response = executeHttpRequest(newHttpClient, "PUT", url, body);

            // A null response means no request was built or the redirect limit was reached;
            // control falls through to return null.
            if (response != null) {
                HttpEntity responseEntity = response.getEntity();
                return getResponseBody(responseEntity);
            }
        } catch (IOException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        } catch (IllegalArgumentException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return null;
    }

    /**
     * HTTP POST request
     * 
     * @param url
     *            - url parameter
     * @param username
     *            - username (may be null)
     * @param password
     *            - password (may be null)
     * @param body
     *            - body parameter (may be null)
     * @return response
     */
    public Reader post(String url, String username, String password, String body) {
        Log.d(TAG, url);

        try {
            DefaultHttpClient newHttpClient = getNewHttpClient();

            setCredentials(newHttpClient, username, password);

            HttpResponse response = executeHttpRequest(newHttpClient, "POST", url, body);

            // Same handling as put: a reader on a response, otherwise null.
            if (response != null) {
                HttpEntity responseEntity = response.getEntity();
                return getResponseBody(responseEntity);
            }
        } catch (IOException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        } catch (IllegalArgumentException e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return null;
    }

    private HttpResponse executeHttpRequest(DefaultHttpClient newHttpClient, String methodType,
            String uri, String body) throws ClientProtocolException, IOException {
        // Null for a method name createRequestForType does not know, in which case nothing is
        // sent.
        HttpRequestBase req = createRequestForType(methodType, uri, body);

        if (req != null) {
            // Each pass sends once; for example, 302 then 307 then 200 returns the 200 response on
            // the third pass, while three redirects in a row end the loop and return null.
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpResponse response = newHttpClient.execute(req);
                int statusCode = response.getStatusLine().getStatusCode();

                if (HttpStatus.SC_TEMPORARY_REDIRECT == statusCode
                        || HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
                    Header header = response.getFirstHeader("Location");
                    String value = header.getValue();
                    Log.d(TAG, "New location: " + value);
                    // Rebuilt from scratch so that POST and PUT send their body again to the new
                    // URL.
                    req = createRequestForType(methodType, value, body);
                } else {
                    return response;
                }
            }
        }
        return null;

    }

    /**
     * Matches the exact upper-case method name; a name such as "get" matches nothing and yields
     * null.
     */
    private HttpRequestBase createRequestForType(String methodType, String uri, String body)
            throws UnsupportedEncodingException {
        HttpRequestBase request = null;
        if ("GET".equals(methodType)) {
            request = new HttpGet(uri);
        } else if ("DELETE".equals(methodType)) {
            request = new HttpDelete(uri);
        } else if ("POST".equals(methodType)) {
            HttpPost postRequest = new HttpPost(uri);
            // A null body sends the POST with no entity.
            if (body != null) {
                Log.d(TAG, "POST: " + body);
                // Encodes the text as UTF-8 and labels it as XML, replacing the content type
                // StringEntity would otherwise carry.
                StringEntity se = new StringEntity(body, HTTP.UTF_8);
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                        "application/xml; charset=UTF-8"));
                postRequest.setEntity(se);
            }
            request = postRequest;
        } else if ("PUT".equals(methodType)) {
            HttpPut putRequest = new HttpPut(uri);
            if (body != null) {
                Log.d(TAG, "PUT: " + body);
                StringEntity se = new StringEntity(body, HTTP.UTF_8);
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                        "application/xml; charset=UTF-8"));
                putRequest.setEntity(se);
            }
            request = putRequest;
        }
        return request;
    }

    /** Set HTTP request credentials. */
    private void setCredentials(DefaultHttpClient client, String username, String password) {
        // Both values must be non-null; otherwise the client gets no credentials at all.
        if (null != username && null != password) {
            // Null host and -1 port match any host and port.
            client.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                    new UsernamePasswordCredentials(username, password));
        }
    }

    /**
     * Get the response entity as character input stream.
     * 
     * @param entity
     *            - HTTP entity.
     * @return stream reader for the entity
     * @throws IOException
     */
    private Reader getResponseBody(HttpEntity entity) throws IOException {
        // Stays null when the entity or its content stream is missing.
        InputStreamReader result = null;
        if (entity != null) {
            InputStream instream = entity.getContent();
            if (instream != null) {
                String charset = getContentCharSet(entity);
                if (charset == null) {
                    // HttpCore's default charset, used when the Content-Type header names none.
                    charset = HTTP.DEFAULT_CONTENT_CHARSET;
                }
                // An unknown charset name throws UnsupportedEncodingException here, an IOException
                // that the public methods log.
                result = new InputStreamReader(instream, charset);
            }
        }

        return result;
    }

    /**
     * Determines the character set of the HTTP entity from its content type.
     * 
     * @param entity
     *            - HTTP entity
     * @return character set of the HTTP entity, or null if not given
     * @throws ParseException
     */
    private String getContentCharSet(final HttpEntity entity) throws ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {

            // Only the first media type is inspected; for "text/xml; charset=UTF-8" this yields
            // "UTF-8".
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
}

/*
 * Implements the HTTP client on top of OkHttp. The constructors set timeouts, an in-memory
 * per-host cookie store, TLS settings and optional certificate pins, and every request then goes
 * through execute. execute parses the URL, buildCall adds headers, the body and optional basic
 * authentication, and parseResponse turns the reply into a status and a body. A failure in any
 * step, including a 503 reply, surfaces as HttpClientException.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.tsm.Environment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient implements HttpClient {

    public static final String JSON_CONTENT_TYPE = "application/json";

    public static final int CONNECT_TIMEOUT_MS = 6000;
    public static final int READ_TIMEOUT_MS = 15000;
    public static final int WRITE_TIMEOUT_MS = 5000;

    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final CookieJar cookieJar;

    public RestClient() {
        // With no environments passed in, no certificate pins are added.
        this(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, WRITE_TIMEOUT_MS, null, false);
    }

    public RestClient(List<Environment> environments) {
        this(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, WRITE_TIMEOUT_MS, environments, false);
    }

    public RestClient(boolean legacyTls) {
        this(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, WRITE_TIMEOUT_MS, null, legacyTls);
    }

    public RestClient(int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs, List<Environment> environments, boolean legacyTls) {
        // Cookies are kept in memory per host name. Each response replaces that host's whole list,
        // and a host with no stored cookies gets an empty list.
        this.cookieJar = new CookieJar() {

            private final HashMap<String, List<Cookie>> cookies = new HashMap<>();

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                cookies.put(httpUrl.host(), list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                List<Cookie> cks = cookies.get(httpUrl.host());
                if (cks != null) {
                    return cks;
                }
                return new ArrayList<>();
            }
        };
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build();
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cookieJar(this.cookieJar);

        // Without legacyTls only the MODERN_TLS spec is allowed; with it, OkHttp keeps its default
        // connection specs.
        if (!legacyTls) {
            okHttpBuilder.connectionSpecs(Collections.singletonList(spec));
        }

        if (environments != null) {
            // Pins each environment's public key to its host, so a connection to a listed host
            // fails unless the server's chain matches that key. Hosts that are not listed are not
            // pinned.
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            for (Environment environment : environments) {
                pinnerBuilder.add(environment.host(), environment.publicKey());
            }
            okHttpBuilder.certificatePinner(pinnerBuilder.build());
        }

        this.httpClient = okHttpBuilder.build();
    }

    @Override
    public HttpResponse fetch(String url, HttpMethod method) throws HttpClientException {
        // Uses JSON as the content type and sends no body.
        return execute(url, JSON_CONTENT_TYPE, null, method);
    }

    @Override
    public HttpResponse send(String url, String body, HttpMethod method) throws HttpClientException {
        return execute(url, JSON_CONTENT_TYPE, body, method);
    }

    @Override
    public HttpResponse execute(String urlString, String contentType, String body, HttpMethod method) throws HttpClientException {
        URL url;

        try {
            url = new URL(urlString);
            Call call = buildCall(method, url, contentType, body);
            Response response = call.execute();
            return parseResponse(response, url);
        } catch (Exception e) {
            throw new HttpClientException(e.getMessage(), e);
        }
    }

    private Call buildCall(HttpMethod method, URL url, String contentType, String body) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", contentType)
                .addHeader("Accept", contentType);

        RequestBody requestBody = null;
        // GET requests never carry a body, and a null body also means the request has none.
        if (!method.equals(HttpMethod.GET) && body != null) {
            // A non-empty JSON body gets the utf-8 charset media type. An empty body or any other
            // content type uses the content type exactly as given; for example, an empty body with
            // application/json is sent as plain application/json.
            if (!body.isEmpty() && contentType.equals(JSON_CONTENT_TYPE)) {
                requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
            } else {
                requestBody = RequestBody.create(MediaType.parse(contentType), body);
            }
        }

        builder.method(method.name(), requestBody);

        if (url.getUserInfo() != null) {
            byte[] encoded = Base64.encode(url.getUserInfo().getBytes(UTF_8));
            builder.addHeader("Authorization", "Basic " + new String(encoded, UTF_8));
        }

        Request request = builder.build();
        return httpClient.newCall(request);
    }

    private HttpResponse parseResponse(Response response, URL url) throws IOException, HttpClientException {
        int statusCode = response.code();
        // The whole body is read before the status check, which also consumes the response.
        String body = response.body().string();

        // Only 503 counts as an error here; every other status, including other 4xx and 5xx codes,
        // is returned for the caller to inspect.
        if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new HttpClientException("Seos TSM returned 503");
        }
        return new HttpResponse(statusCode, body);
    }
}

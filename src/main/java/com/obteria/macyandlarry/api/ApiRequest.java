/*
 * Wraps Volley so every request goes through one lazily started queue. That queue's network runs
 * over HttpURLConnection. The constructor folds GET parameters into the URL, while POST parameters
 * become either a URL-encoded form or, when files are given, a hand-built multipart body. On the
 * network thread the UTF-8 body text is turned into T by parse, which subclasses override. Volley
 * then delivers the result or the error to the listeners. Static helpers build URLs from the
 * current domain and chain a save-to-local step before a listener.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.Domain;
import com.vcom.common.http.listener.LocalProcessor;
import com.vcom.register.manager.DomainManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the region's servers: a GET with query parameters, a form POST, or a multipart POST
 * (when files are given). The body text goes through {@link #parse(String)} on the network thread.
 * All requests share one RequestQueue.
 */
public class ApiRequest<T> extends Request<T> {

    /**
     * Shared instance for subclasses' parse overrides.
     */
    public static final Gson GSON = new Gson();
    private static RequestQueue queue;

    private final Map<String, String> params;
    private final Map<String, File> files;
    private final Response.Listener<T> listener;
    /**
     * Derived from the construction time in nanoseconds, so each request has its own boundary
     * string.
     */
    private final String boundary = "----UxinBoundary" + System.nanoTime();

    public ApiRequest(int method, String url, Map<String, String> params, Map<String, File> files,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The URL must be final before super runs, so a static helper adds GET parameters as a
        // query string.
        super(method, method == Method.GET ? withQuery(url, params) : url, errorListener);
        // Copied into a new map with null values turned into "". Neither the form body nor the
        // multipart parts ever see a null, and the caller's map is left unchanged.
        this.params = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                this.params.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        this.files = files;
        this.listener = listener;
        setShouldCache(false);
        // 20-second timeout, 0 retries, backoff multiplier 1: each request is tried exactly once.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
    }

    /** The shared queue; its network speaks HTTP through HttpURLConnection. */
    public static synchronized RequestQueue queue(Context context) {
        // synchronized makes concurrent first calls share one queue. The queue is started once and
        // never stopped.
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new UrlNetwork());
            queue.start();
        }
        return queue;
    }

    /** The current region's server addresses (null before a domain is chosen). */
    public static Domain domain(Context context) {
        return DomainManager.getInstance().getDomain(context.getApplicationContext());
    }

    /** {api_url of the current domain}{path}. */
    public static String apiUrl(Context context, String path) {
        Domain domain = domain(context);
        // Plain concatenation, so path must begin with the separator the domain's api_url lacks.
        return (domain != null ? domain.getApi_url() : null) + path;
    }

    /** A listener that lets the processor save the answer first, then hands the same object on. */
    public static <R> Response.Listener<R> savingFirst(final Context context, final LocalProcessor<R> processor,
                                                       final Response.Listener<R> listener) {
        return new Response.Listener<R>() {
            @Override
            public void onResponse(R response) {
                // The processor saves the response before the caller's listener sees it. Both run
                // on the thread Volley delivers to.
                if (processor != null) {
                    processor.save2Local(context, response);
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        };
    }

    public ApiRequest<T> send(Context context) {
        // Returns this so the caller can keep a handle, for example to cancel it.
        queue(context).add(this);
        return this;
    }

    /** Turns the body text into the answer. The default hands the text on. */
    @SuppressWarnings("unchecked")
    protected T parse(String body) throws Exception {
        // Unchecked cast: without an override, T must be String or the caller's listener fails on
        // the cast.
        return (T) body;
    }

    private static String withQuery(String url, Map<String, String> params) {
        // A null URL or an empty map leaves the URL unchanged.
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getBodyContentType() {
        // Without files, Volley's default form content type is used.
        return files != null ? "multipart/form-data; boundary=" + boundary : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (files == null) {
            // A GET already carries its parameters in the URL. A POST without files gets Volley's
            // URL-encoded form built from getParams.
            return getMethod() == Method.GET ? null : super.getBody();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // All text fields are written first, then each file as its own part.
            for (Map.Entry<String, String> e : params.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                File file = e.getValue();
                // Each file part is sent as application/octet-stream under the file's own name.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter carries two trailing dashes to end the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            return out.toByteArray();
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a file read failure is reported that
            // way.
            throw new AuthFailureError("文件读取失败: " + e.getMessage());
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Always decoded as UTF-8, whatever charset the response declares. The null cache
            // entry matches setShouldCache(false).
            return Response.success(parse(new String(response.data, "UTF-8")), null);
        } catch (Exception e) {
            // Any exception from parse becomes a ParseError for the error listener rather than
            // escaping the network thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream. The > 0 test also stops on a read of zero bytes.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Volley's Network over HttpURLConnection. Only Content-Type is handed on as a header, and no
     * cache headers are parsed, so none of Volley's org.apache.http helpers are needed.
     */
    static class UrlNetwork implements Network {
        /**
         * Runs on Volley's network thread. Volley times it with the request's retry-policy
         * timeout, which is 20 s for ApiRequest.
         */
        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                conn.setConnectTimeout(request.getTimeoutMs());
                conn.setReadTimeout(request.getTimeoutMs());
                conn.setUseCaches(false);
                for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                // getBody is called for every method, but only a POST writes it. Any other method
                // goes out as HttpURLConnection's default GET.
                byte[] body = request.getBody();
                if (request.getMethod() == Method.POST) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = conn.getOutputStream();
                    out.write(body != null ? body : new byte[0]);
                    out.close();
                }
                int status = conn.getResponseCode();
                // Error statuses are read from the error stream, so their body reaches
                // VolleyError.networkResponse, for example for VolleyErrorParser's "msg".
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    copy(in, data);
                    in.close();
                }
                Map<String, String> headers = new HashMap<String, String>();
                if (conn.getContentType() != null) {
                    headers.put("Content-Type", conn.getContentType());
                }
                NetworkResponse response = new NetworkResponse(status, data.toByteArray(), headers, false);
                // 401 and 403 become AuthFailureError. Any other status outside 200–299, for
                // example 500, becomes ServerError. Both carry the response.
                if (status == 401 || status == 403) {
                    throw new AuthFailureError(response);
                }
                if (status < 200 || status > 299) {
                    throw new ServerError(response);
                }
                return response;
            } catch (SocketTimeoutException e) {
                throw new TimeoutError();
            } catch (ConnectException e) {
                throw new NoConnectionError(e);
            } catch (java.net.MalformedURLException e) {
                throw new VolleyError("服务器地址无效: " + request.getUrl(), e);
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}

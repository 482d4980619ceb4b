/*
 * Stand-in for a Cronet UrlRequest (see JavaCronetProvider): it sends the request over
 * java.net.HttpURLConnection on its engine's threads and calls its Callback as Cronet does
 * (onRedirectReceived or onResponseStarted, onReadCompleted for each read, then onSucceeded,
 * onFailed or onCanceled). Bodies in gzip, deflate or br are decoded, as Cronet decodes them. Once
 * done, it tells the engine's RequestFinishedInfo listeners, with Metrics of the request's start,
 * connection and end (no DNS times, and a reused socket is not seen). HttpURLConnection takes no
 * PATCH: such a request fails here (and the cronet interceptor falls back to OkHttp). Only the
 * members that cronet-okhttp and this project call do anything; the rest throw.
 */
package org.chromium.net.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import org.brotli.dec.BrotliInputStream;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

final class JavaUrlRequest extends ExperimentalUrlRequest {
    private final JavaCronetEngine engine;
    private final String url;
    private final Callback callback;
    private final Executor callbackExecutor;
    private final String method;
    private final List<Map.Entry<String, String>> headers;
    private final UploadDataProvider upload;
    private final Executor uploadExecutor;
    private final List<String> urlChain = new ArrayList<>();
    private final AtomicBoolean done = new AtomicBoolean();
    private volatile HttpURLConnection connection;
    private volatile String redirect;
    private byte[] uploaded;
    private InputStream body;
    private ResponseInfo info;
    private Date start;
    private Date connectStart;
    private Date connectEnd;

    private JavaUrlRequest(Builder builder) {
        engine = builder.engine;
        url = builder.url;
        callback = builder.callback;
        callbackExecutor = builder.executor;
        method = builder.method;
        headers = builder.headers;
        upload = builder.upload;
        uploadExecutor = builder.uploadExecutor;
    }

    /**
     * Cronet throws IllegalStateException when start is called a second time, and when a request
     * with upload data has no Content-Type header; this stub checks neither and just sends again.
     */
    @Override
    public void start() {
        start = new Date();
        engine.network.execute(() -> send(url, method));
    }

    /**
     * Cronet throws IllegalStateException when no redirect is pending, while this stub sends to
     * whatever redirect it last stored. On a 303, Chromium also turns any method but HEAD into
     * GET, while this stub keeps a PUT or DELETE as it was.
     */
    @Override
    public void followRedirect() {
        // As Chromium does, a POST that is redirected with 301, 302 or 303 goes on as a GET.
        int code = info.getHttpStatusCode();
        String next = method.equals("POST") && code >= 301 && code <= 303 ? "GET" : method;
        engine.network.execute(() -> send(redirect, next));
    }

    /**
     * Cronet rejects a buffer that is not direct or has no room left with
     * IllegalArgumentException, and a read before onResponseStarted or while another read is
     * pending with IllegalStateException. This stub checks none of these, and a full buffer reads
     * zero bytes and calls onReadCompleted again.
     */
    @Override
    public void read(ByteBuffer buffer) {
        engine.network.execute(() -> {
            try {
                byte[] chunk = new byte[buffer.remaining()];
                int count = body.read(chunk);
                if (count == -1) {
                    body.close();
                    if (done.compareAndSet(false, true)) {
                        post(() -> callback.onSucceeded(this, info));
                        finished(RequestFinishedInfo.SUCCEEDED);
                    }
                } else {
                    buffer.put(chunk, 0, count);
                    post(() -> callback.onReadCompleted(this, info, buffer));
                }
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Override
    public void cancel() {
        if (!done.compareAndSet(false, true)) return;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        post(() -> callback.onCanceled(this, info));
        finished(RequestFinishedInfo.CANCELED);
    }

    @Override
    public boolean isDone() {
        return done.get();
    }

    @Override
    public void getStatus(StatusListener listener) {
        throw new UnsupportedOperationException();
    }

    private void send(String target, String requestMethod) {
        try {
            urlChain.add(target);
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            connection = c;
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(requestMethod);
            for (Map.Entry<String, String> header : headers) {
                c.addRequestProperty(header.getKey(), header.getValue());
            }
            if (upload != null && uploaded == null && !requestMethod.equals("GET")) uploaded = readUpload();
            byte[] data = requestMethod.equals("GET") ? null : uploaded;
            connectStart = new Date();
            if (data != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(data.length);
            }
            c.connect();
            connectEnd = new Date();
            if (data != null) {
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = c.getResponseCode();
            info = new ResponseInfo(new ArrayList<>(urlChain), code, c);
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                redirect = new URL(new URL(target), location).toString();
                c.disconnect();
                post(() -> callback.onRedirectReceived(this, info, redirect));
                return;
            }
            body = decode(c.getContentEncoding(), code >= 400 ? c.getErrorStream() : c.getInputStream());
            post(() -> callback.onResponseStarted(this, info));
        } catch (IOException e) {
            fail(e);
        }
    }

    /** Reads the whole body from the UploadDataProvider on its executor. */
    private byte[] readUpload() throws IOException {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        UploadDataSink sink = new UploadDataSink() {
            @Override
            public void onReadSucceeded(boolean finalChunk) {
                results.add(finalChunk);
            }

            @Override
            public void onReadError(Exception exception) {
                results.add(exception);
            }

            @Override
            public void onRewindSucceeded() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onRewindError(Exception exception) {
                throw new UnsupportedOperationException();
            }
        };
        long length = upload.getLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
        while (length < 0 || out.size() < length) {
            uploadExecutor.execute(() -> {
                try {
                    upload.read(sink, buffer);
                } catch (Exception e) {
                    sink.onReadError(e);
                }
            });
            Object result;
            try {
                result = results.take();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (result instanceof Exception) throw new IOException((Exception) result);
            buffer.flip();
            byte[] chunk = new byte[buffer.remaining()];
            buffer.get(chunk);
            out.write(chunk);
            buffer.clear();
            if (length < 0 && (Boolean) result) break;
        }
        upload.close();
        return out.toByteArray();
    }

    private static InputStream decode(String encoding, InputStream in) throws IOException {
        if (in == null) return new ByteArrayInputStream(new byte[0]);
        if ("gzip".equalsIgnoreCase(encoding) || "x-gzip".equalsIgnoreCase(encoding)) return new GZIPInputStream(in);
        if ("deflate".equalsIgnoreCase(encoding)) return new InflaterInputStream(in);
        if ("br".equalsIgnoreCase(encoding)) return new BrotliInputStream(in);
        return in;
    }

    private void fail(Exception cause) {
        if (!done.compareAndSet(false, true)) return;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        Failure failure = new Failure(cause);
        post(() -> callback.onFailed(this, info, failure));
        finished(RequestFinishedInfo.FAILED);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a callback on its executor; a callback that throws fails the request. */
    private void post(Step step) {
        callbackExecutor.execute(() -> {
            try {
                step.run();
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    private void finished(int reason) {
        engine.reportFinished(new FinishedInfo(url, reason, new Metrics(start, connectStart, connectEnd, new Date())));
    }

    static final class Builder extends ExperimentalUrlRequest.Builder {
        private final JavaCronetEngine engine;
        private final String url;
        private final Callback callback;
        private final Executor executor;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String method = "GET";
        private UploadDataProvider upload;
        private Executor uploadExecutor;

        Builder(JavaCronetEngine engine, String url, Callback callback, Executor executor) {
            this.engine = engine;
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String value) {
            method = value;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String name, String value) {
            headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            upload = provider;
            uploadExecutor = executor;
            return this;
        }

        /** Callbacks are run on the engine's own threads through the given executor either way. */
        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            return new JavaUrlRequest(this);
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class ResponseInfo extends UrlResponseInfo {
        private final List<String> urlChain;
        private final int code;
        private final String message;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private final Map<String, List<String>> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        ResponseInfo(List<String> urlChain, int code, HttpURLConnection connection) throws IOException {
            this.urlChain = Collections.unmodifiableList(urlChain);
            this.code = code;
            String text = connection.getResponseMessage();
            message = text == null ? "" : text;
            // Field 0 is the status line, which has no name.
            for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                String name = connection.getHeaderFieldKey(i);
                String value = connection.getHeaderField(i);
                headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
                headerMap.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }

        @Override
        public List<String> getUrlChain() {
            return urlChain;
        }

        @Override
        public int getHttpStatusCode() {
            return code;
        }

        @Override
        public String getHttpStatusText() {
            return message;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            return Collections.unmodifiableList(headers);
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            return Collections.unmodifiableMap(headerMap);
        }

        @Override
        public String getNegotiatedProtocol() {
            return "http/1.1";
        }

        @Override
        public String getUrl() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getProxyServer() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class FinishedInfo extends RequestFinishedInfo {
        private final String url;
        private final int reason;
        private final Metrics metrics;

        FinishedInfo(String url, int reason, Metrics metrics) {
            this.url = url;
            this.reason = reason;
            this.metrics = metrics;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public int getFinishedReason() {
            return reason;
        }

        @Override
        public RequestFinishedInfo.Metrics getMetrics() {
            return metrics;
        }

        @Override
        public Collection<Object> getAnnotations() {
            throw new UnsupportedOperationException();
        }

        /**
         * Cronet gives the request's response info here, and the failure from getException below,
         * while this stub throws for both.
         */
        @Override
        public UrlResponseInfo getResponseInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CronetException getException() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Metrics extends RequestFinishedInfo.Metrics {
        private final Date start;
        private final Date connectStart;
        private final Date connectEnd;
        private final Date end;

        Metrics(Date start, Date connectStart, Date connectEnd, Date end) {
            this.start = start;
            this.connectStart = connectStart;
            this.connectEnd = connectEnd;
            this.end = end;
        }

        @Override
        public Date getConnectStart() {
            return connectStart;
        }

        @Override
        public Date getConnectEnd() {
            return connectEnd;
        }

        @Override
        public Date getDnsStart() {
            return null;
        }

        @Override
        public Date getDnsEnd() {
            return null;
        }

        @Override
        public boolean getSocketReused() {
            return false;
        }

        @Override
        public Long getTotalTimeMs() {
            return end.getTime() - start.getTime();
        }

        @Override
        public Date getRequestStart() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getSslStart() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getSslEnd() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getSendingStart() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getSendingEnd() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getPushStart() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getPushEnd() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getResponseStart() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getRequestEnd() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getTtfbMs() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getSentByteCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    /** What onFailed gets: the cause as Cronet's NetworkException would carry it. */
    private static final class Failure extends CronetException {
        /**
         * For network failures, Cronet passes a NetworkException that carries an error code, while
         * this is a plain CronetException, so a caller looking for an error code finds none.
         */
        Failure(Exception cause) {
            super("Exception in JavaUrlRequest: " + cause, cause);
        }
    }
}

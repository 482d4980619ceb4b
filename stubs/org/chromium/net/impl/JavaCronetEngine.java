/*
 * Stand-in for the Cronet engine (see JavaCronetProvider): it runs each UrlRequest over
 * java.net.HttpURLConnection on its own threads (JavaUrlRequest), keeps the public-key pins, the
 * storage path and the HTTP cache mode that its builder was given, and tells its RequestFinishedInfo
 * listeners of each finished request. It checks no pins and keeps no cache. Only the members that
 * cronet-okhttp and this project call do anything; the rest throw.
 */
package org.chromium.net.impl;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UrlRequest;

public final class JavaCronetEngine extends ExperimentalCronetEngine {

    /** The arguments of one addPublicKeyPins call. */
    public static final class Pins {
        public final String host;
        public final Set<byte[]> sha256;
        public final boolean includeSubdomains;
        public final Date expiry;

        Pins(String host, Set<byte[]> sha256, boolean includeSubdomains, Date expiry) {
            this.host = host;
            this.sha256 = sha256;
            this.includeSubdomains = includeSubdomains;
            this.expiry = expiry;
        }
    }

    public final List<Pins> pins;
    public final String storagePath;
    public final int httpCacheMode;
    public final long httpCacheMaxSize;
    final ExecutorService network = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JavaCronetEngine");
        thread.setDaemon(true);
        return thread;
    });
    private final List<RequestFinishedInfo.Listener> listeners = new CopyOnWriteArrayList<>();

    JavaCronetEngine(JavaCronetProvider.Builder builder) {
        pins = Collections.unmodifiableList(new ArrayList<>(builder.pins));
        storagePath = builder.storagePath;
        httpCacheMode = builder.httpCacheMode;
        httpCacheMaxSize = builder.httpCacheMaxSize;
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback,
                                                               Executor executor) {
        return new JavaUrlRequest.Builder(this, url, callback, executor);
    }

    @Override
    public void addRequestFinishedListener(RequestFinishedInfo.Listener listener) {
        listeners.add(listener);
    }

    void reportFinished(RequestFinishedInfo info) {
        for (RequestFinishedInfo.Listener listener : listeners) {
            listener.getExecutor().execute(() -> listener.onRequestFinished(info));
        }
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(
            String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException();
    }

    /**
     * Cronet returns its version text here, while this stub throws.
     */
    @Override
    public String getVersionString() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cronet shuts the engine down here, while this stub throws, so a caller that shuts down the
     * engine ends in UnsupportedOperationException.
     */
    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopNetLog() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cronet opens a URLConnection for the URL here, while this stub throws.
     */
    @Override
    public URLConnection openConnection(URL url) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Stand-in for Cronet's Java provider (its package, cronet-fallback, is not served, and the native
 * library of the real engine cannot load here). CronetEngine.Builder finds it under this name. Its
 * engine builder keeps what it is given (public-key pins, storage path, HTTP cache mode) and builds
 * a JavaCronetEngine, which runs each UrlRequest over java.net.HttpURLConnection. Only the members
 * that the served cronet-api and this project call do anything; the rest throw.
 */
package org.chromium.net.impl;

import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.chromium.net.ApiVersion;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

public final class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new Builder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return ApiVersion.getCronetVersion();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static final class Builder extends ICronetEngineBuilder {
        final List<JavaCronetEngine.Pins> pins = new ArrayList<>();
        String storagePath;
        int httpCacheMode;
        long httpCacheMaxSize;

        @Override
        public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pinsSha256,
                                                     boolean includeSubdomains, Date expirationDate) {
            pins.add(new JavaCronetEngine.Pins(host, pinsSha256, includeSubdomains, expirationDate));
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            storagePath = value;
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            httpCacheMode = cacheMode;
            httpCacheMaxSize = maxSize;
            return this;
        }

        /** HttpURLConnection has no QUIC: the setting is taken and has no effect. */
        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            return this;
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new JavaCronetEngine(this);
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDefaultUserAgent() {
            throw new UnsupportedOperationException();
        }
    }
}

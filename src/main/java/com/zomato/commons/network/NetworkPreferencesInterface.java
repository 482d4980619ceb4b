/*
 * Contract an app implements to supply the network layer's settings. These cover server and
 * staging selection, cookies, tokens and keys, and app version data. They also cover SSL pinning,
 * OkHttp interceptors, authenticator and timeouts, Retrofit call adapters and converters, and JSON
 * parsing switches. Most members are abstract, so each implementer must supply them; only
 * getClassDeserializerMap and shouldSendRuntimeHeaders have defaults.
 */
package com.zomato.commons.network;

import android.util.Pair;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Authenticator;
import okhttp3.Interceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public interface NetworkPreferencesInterface {
    boolean isStagingServerEnabled();

    void setStagingServerEnabled(boolean enabled);

    String getCookieName();

    void setStagingServerCookieValue(String cookieValue);

    String getCookieValue();

    void setNetworkLogging(boolean enabled);

    boolean isNetworkLoggingEnabled();

    int getNetworkLogLevel();

    void setNetworkLogLevel(int level);

    String getAPIEndPoint();

    void setAPIEndPoint(String endPoint);

    boolean isTestBuild();

    String getGuestAccessToken();

    void setGuestAccessToken(String access_token);

    String getApiKey();

    String getClientId();

    String getSource();

    int getAppVersion();

    void setAppVersion(int versionCode);

    void setBetaAppVersion(int versionCode);

    int getBetaAppVersion();

    String getServer();

    String getVersionString();

    Pair<String, String> getZDEVAuth();

    void setZDEVAuth(Pair<String, String> authData);

    String getServerWithoutVersion();

    boolean isBetaVariant();

    String getOauthApiBaseUrl();

    boolean getSSLPinningState();
    void setSSLPinningState(boolean state);

    HashMap<String, String> getHeaders();

    List<Interceptor> getInterceptors();

    List<Interceptor> getNetworkInterceptors();

    long getCallTimeOut();

    long getConnectionTimeOut();

    long getReadTimeOut();

    long getWriteTimeOut();

    void setBetaEnabled(Boolean state);

    boolean isBetaEnabled();

    List<CallAdapter.Factory> getAdapters();

    List<Converter.Factory> getConverterFactory();

    /**
     * Null by default; keys are target types and values are adapter objects of the kind
     * GsonBuilder.registerTypeAdapter accepts.
     */
    default Map<Type, Object> getClassDeserializerMap() {return null;}

    Authenticator getAuthenticator();

    boolean getZephyrEnabledState();

    void setZephyrEnabledState(boolean state);
    /**
     * Returns a shared mutable flag rather than a plain value, so callers can test and set it
     * atomically across threads.
     */
    AtomicBoolean getHasReInitClientHappenedBefore();

    AtomicBoolean getHasProcessedCertResponse();

    boolean shouldIncludeFieldsWithoutExposeAnnotation();

    boolean shouldEnableLongOrDoubleObjectToNumberStrategy();

    boolean isProtoEnabled();

    boolean shouldUseProtoGsonConverter();

    /**
     * Runtime headers are sent unless an implementer overrides this to return false.
     */
    default boolean shouldSendRuntimeHeaders() {
        return true;
    }
}

/*
 * Stand-in under the short name that the code uses for cronet-okhttp's CronetInterceptor: it serves
 * each call through the Cronet engine of its converter and hands the request and the response to
 * FirebasePerfLogging, whose finished-request listener reports them. A failure that is not an SSL
 * or pinning one is tracked and the call falls back to the rest of the OkHttp chain.
 */
package com.google.net.cronet.okhttptransport;

import com.zomato.commons.network.certificatePinning.PinningHelper;
import com.zomato.commons.network.utils.NetworkUtils;
import com.zomato.commons.perftrack.FirebasePerfLogging;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import org.chromium.net.CronetEngine;

public final class a implements Interceptor {
    private final f converter;
    private final FirebasePerfLogging logging;
    private final String tag;

    public a(f converter, FirebasePerfLogging logging, String tag) {
        this.converter = converter;
        this.logging = logging;
        this.tag = tag;
    }

    public static g b(CronetEngine engine) {
        return new g(engine);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (logging != null) {
            logging.startTrace(request);
        }
        Response response;
        try {
            RequestResponseConverter.CronetRequestAndOkHttpResponse call =
                    converter.converter.convert(request, chain.readTimeoutMillis(), chain.writeTimeoutMillis());
            call.getRequest().start();
            response = call.getResponse();
        } catch (IOException | RuntimeException e) {
            if (NetworkUtils.isSSLCronetException(e)) {
                throw e;
            }
            PinningHelper.INSTANCE.trackFallbackExceptionHandled(tag, request.url().toString(), e);
            return chain.proceed(request);
        }
        if (logging != null) {
            logging.enqueue(request, response);
        }
        return response;
    }
}

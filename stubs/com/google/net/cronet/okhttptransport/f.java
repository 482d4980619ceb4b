/*
 * Stand-in under the short name that the code uses for cronet-okhttp's RequestResponseConverter,
 * which it hands on to: it turns an OkHttp request into a Cronet UrlRequest and its response.
 */
package com.google.net.cronet.okhttptransport;

import java.util.concurrent.ExecutorService;
import org.chromium.net.CronetEngine;

public final class f {
    final RequestResponseConverter converter;

    public f(CronetEngine engine, ExecutorService uploadExecutor, d requestBodyConverter,
             h responseConverter, RedirectStrategy redirectStrategy) {
        this.converter = new RequestResponseConverter(engine, uploadExecutor,
                requestBodyConverter.converter, responseConverter.converter, redirectStrategy);
    }
}

/*
 * Stand-in under the short name that the code uses for cronet-okhttp's interceptor builder: the
 * engine (a) and the redirect strategy (b) that the request converter is built with.
 */
package com.google.net.cronet.okhttptransport;

import org.chromium.net.CronetEngine;

public final class g {
    public final CronetEngine a;
    public RedirectStrategy b;

    g(CronetEngine engine) {
        this.a = engine;
    }
}

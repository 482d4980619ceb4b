/*
 * Stand-in under the short name that the code uses for cronet-okhttp's ResponseConverter, which it
 * hands on to.
 */
package com.google.net.cronet.okhttptransport;

public final class h {
    final ResponseConverter converter = new ResponseConverter();
}

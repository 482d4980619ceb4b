/*
 * Stand-in under the short name that the code uses for cronet-okhttp's RedirectStrategy, which it
 * hands on to. c.a.a is the default strategy.
 */
package com.google.net.cronet.okhttptransport;

public final class c {
    final RedirectStrategy strategy;

    private c(RedirectStrategy strategy) {
        this.strategy = strategy;
    }

    public static final class a {
        public static final c a = new c(RedirectStrategy.defaultStrategy());
    }
}

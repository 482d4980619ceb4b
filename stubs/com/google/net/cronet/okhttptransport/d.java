/*
 * Stand-in under the short name that the code uses for cronet-okhttp's request body converter:
 * d(d.a(), d.b(executor)) hands on to RequestBodyConverterImpl, with bodies in memory or streamed
 * on the executor.
 */
package com.google.net.cronet.okhttptransport;

import java.util.concurrent.ExecutorService;

public final class d {
    final RequestBodyConverter converter;

    public d(InMemory inMemory, Streaming streaming) {
        this.converter = new RequestBodyConverterImpl(inMemory.converter, streaming.converter);
    }

    public static InMemory a() {
        return new InMemory();
    }

    public static Streaming b(ExecutorService executor) {
        return new Streaming(executor);
    }

    public static final class InMemory {
        final RequestBodyConverterImpl.InMemoryRequestBodyConverter converter =
                new RequestBodyConverterImpl.InMemoryRequestBodyConverter();
    }

    public static final class Streaming {
        final RequestBodyConverterImpl.StreamingRequestBodyConverter converter;

        Streaming(ExecutorService executor) {
            this.converter = new RequestBodyConverterImpl.StreamingRequestBodyConverter(executor);
        }
    }
}

/*
 * Retrofit converter factory that returns null for response bodies declaring zero length and hands
 * all other bodies to the next converter.
 */
package com.zomato.commons.network.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class NullOnEmptyConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, Object> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // contentLength is -1 when the length is unknown, so such bodies still reach the
                // delegate; only an explicit 0 yields null.
                if(value.contentLength() == 0) return null;
                return delegate.convert(value);
            }
        };
    }
}

/*
 * Wraps Gson's Retrofit converter to measure how long each response body takes to convert, and
 * reports that duration. responseBodyConverter builds the standard Gson converter for the type and
 * returns a wrapper whose convert times the delegate call. logParsingTime then sends the elapsed
 * milliseconds, the type and the current screen to Jumbo as a debug event, and to logcat.
 */
package com.zomato.commons.network.retrofit;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.library.zomato.jumbo2.tables.AppDebugEventsTracking;
import com.zomato.commons.network.BaseGsonParser;
import com.zomato.commons.network.NetworkConfigHolder;
import com.zomato.commons.network.utils.AdapterFactoryTypes;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ParsingTimeLoggerGsonConverterFactory extends Converter.Factory {
    public static final String PARSED_OBJECT = "parsed_object";

    public static final String PAGE_NAME = "page_name";

    public final GsonConverterFactory gsonConverterFactory;

    public final Gson gson;

    public ParsingTimeLoggerGsonConverterFactory(Gson gson) {
        this.gson = gson;
        this.gsonConverterFactory = GsonConverterFactory.create(gson);
    }

    /**
     * Builds the Gson configured with the NETWORK adapter factory type for the given app version.
     */
    public static ParsingTimeLoggerGsonConverterFactory create(String appVersion) {
        return create(BaseGsonParser.getGson(AdapterFactoryTypes.NETWORK, appVersion));
    }

    public static ParsingTimeLoggerGsonConverterFactory create(Gson gson) {
        return new ParsingTimeLoggerGsonConverterFactory(gson);
    }

    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, ?> delegate = gsonConverterFactory.responseBodyConverter(type, annotations, retrofit);
        // The returned adapter is discarded; the call only makes Gson resolve the adapter for this
        // type when the converter is created.
        this.gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // Wall-clock milliseconds. The finally block logs the time even when conversion
                // throws, and the exception still propagates.
                long startTime = System.currentTimeMillis();
                try {
                    return delegate.convert(value);
                } finally {
                    logParsingTime(startTime, type);
                }
            }
        };
    }

    /**
     * Elapsed time runs from startTime to now: a start of 1000 and an end of 1042 reports "42"
     * under the PARSING_TIME key. page_name is left out when there is no communicator, so the log
     * line then prints null.
     */
    public static void logParsingTime(long startTime, Type type) {
        long responseParsingTime = System.currentTimeMillis() - startTime;

        HashMap<String, String> metaData = new HashMap<>();
        if (NetworkConfigHolder.getNetworkCommunicator() != null) {
            metaData.put(PAGE_NAME,
                    NetworkConfigHolder.getNetworkCommunicator().getCurrentScreenInfo());
        }
        metaData.put(PARSED_OBJECT, type.toString());
        metaData.put(ParsingEventAnalysis.PARSING_TIME.name(),
                Long.toString(responseParsingTime));
        AppDebugEventsTracking
                .Companion.getBuilder()
                .setEventName(ParsingEventAnalysis.PARSING_TIME)
                .setMetaData(metaData)
                .sendToJumbo();

        Log.d("ParsingTime for screen: ",
                metaData.get(PAGE_NAME)
                        + " is " + responseParsingTime + "ms for type: " + type);
    }
}

/*
 * Builds and caches one Gson instance per network tag, configured from that tag's
 * NetworkConfigHolder settings, and adds JSON conversion helpers on top. On a cache miss, getGson
 * builds a lenient instance. It may add the invalid-type and proto adapter factories, any per-tag
 * custom type adapters, @Expose filtering and a number strategy. Both converters return null
 * instead of throwing when Gson reports an I/O error, and convertJsonToModel also does so on a
 * syntax error.
 */
package com.zomato.commons.network;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.zomato.commons.network.retrofit.InvalidTypeParserFactory;
import com.zomato.commons.network.utils.AdapterFactoryTypes;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BaseGsonParser {

    /**
     * Keyed only by tag, so the adapterFactoryType from the first getGson call for a tag is the
     * one built into the cached instance.
     */
    public static final HashMap<String, Gson> gsonCache = new HashMap<>();

    public static Gson getGson(String tag) {
        return getGson(AdapterFactoryTypes.APP, tag);
    }

    public static Gson getGson(AdapterFactoryTypes adapterFactoryType, String tag) {
        // Both flags are false when the tag has no config yet; they are read on every call but
        // only used when the cache has no instance.
        final boolean shouldIncludeFieldsWithoutExposeAnnotation = NetworkConfigHolder.isTagInitialized(tag) &&
                NetworkConfigHolder.getConfig(tag).getSHOULD_INCLUDE_WITHOUT_EXPOSE_ANNOTATION_FIELDS();

        final boolean shouldEnableLongOrDoubleObjectToNumberStrategy = NetworkConfigHolder.isTagInitialized(tag) &&
                NetworkConfigHolder.getConfig(tag).getSHOULD_ENABLE_LONG_OR_DOUBLE_OBJECT_TO_NUMBER_STRATEGY();

        Gson gson;
        if (gsonCache.get(tag) != null) {
            gson = gsonCache.get(tag);
        } else {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // On API 21 and below the InvalidTypeParserFactory is not registered; leniency is set
            // on both paths.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                gsonBuilder.setLenient();
            else gsonBuilder.registerTypeAdapterFactory(new InvalidTypeParserFactory(adapterFactoryType, tag)).setLenient();


            if (NetworkConfigHolder.isTagInitialized(tag) && NetworkConfigHolder.shouldUseProtoGsonConverter(tag)) {
                gsonBuilder.registerTypeAdapterFactory(new ZWireTypeAdapterFactory());
            }

            if(NetworkConfigHolder.isTagInitialized(tag)) {
                Map<Type, Object> classDeserializerMap = NetworkConfigHolder.getClassDeserializerMap(tag);
                if(classDeserializerMap != null) {
                    Set<Map.Entry<Type, Object>> entries = classDeserializerMap.entrySet();
                    for (Map.Entry<Type, Object> entry : entries) {
                        gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Unless the config opts out, only @Expose fields are serialized and deserialized, so
            // models must annotate each field they need.
            if(!shouldIncludeFieldsWithoutExposeAnnotation)
                gsonBuilder.excludeFieldsWithoutExposeAnnotation();

            // Untyped numbers then parse as Long when integral and Double otherwise, e.g. 3
            // becomes 3L and 3.5 stays 3.5, instead of Gson's default of always Double.
            if (shouldEnableLongOrDoubleObjectToNumberStrategy)
                gsonBuilder.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);

            gson = gsonBuilder.create();
            gsonCache.put(tag, gson);
        }
        return gson;
    }

    public static String convertObjectToJsonString(Object src, String tag) {
        String jsonInString = null;
        try {
            Gson gson = getGson(tag);
            //convert java object to JSON format,
            //and returned as JSON formatted string
            jsonInString = gson.toJson(src);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        return jsonInString;
    }

    public static <T> T convertJsonToModel(String jsonStr, Class<T> cls, String tag) {
        try {
            Gson gson = getGson(tag);
            return gson.fromJson(jsonStr, cls);
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}

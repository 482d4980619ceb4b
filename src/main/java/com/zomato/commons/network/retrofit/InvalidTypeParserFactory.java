/*
 * Wraps every Gson type adapter so that a value which fails to deserialize is reported and
 * replaced by null, instead of aborting the whole parse. create asks Gson for the next adapter
 * after this factory and returns a wrapper whose read calls that adapter. On any Throwable,
 * isParsingFailure decides whether the failure came from the JSON or from the network transport,
 * and the two kinds are reported to Jumbo as different events. The reader is then moved past the
 * rest of the current value and null is returned; the communicator's parsing-logic flag picks
 * Gson's own skipValue or the local one. Writing passes straight through.
 */
package com.zomato.commons.network.retrofit;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import com.google.net.cronet.okhttptransport.CronetTimeoutException;
import com.library.zomato.jumbo2.Jumbo;
import com.library.zomato.jumbo2.tables.AppErrorMetric;
import com.library.zomato.jumbo2.tables.JEvent;
import com.zomato.commons.helpers.StackTrace;
import com.zomato.commons.network.BaseGsonParser;
import com.zomato.commons.network.NetworkConfigHolder;
import com.zomato.commons.network.NetworkKitInitializer;
import com.zomato.commons.network.utils.AdapterFactoryTypes;
import com.zomato.commons.network.utils.NetworkUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import okhttp3.internal.http2.StreamResetException;

/**
 * Holds only the adapter type and app version used in reports; the adapters it creates keep no
 * state between reads.
 */
public class InvalidTypeParserFactory implements TypeAdapterFactory {
    /**
     * Its name() is sent as var3 in both exception events, identifying which Gson setup hit the
     * failure.
     */
    public final AdapterFactoryTypes adapterTypes;
    /**
     * Passed to NetworkConfigHolder.getVersionString and BaseGsonParser.getGson when the parsing
     * error metric is built.
     */
    public final String appVersion;

    public InvalidTypeParserFactory(AdapterFactoryTypes adapterTypes, String appVersion) {
        this.adapterTypes = adapterTypes;
        this.appVersion = appVersion;
    }

    /**
     * Returns false only for errors recognised as transport problems and true otherwise, so
     * anything unknown counts as a parsing failure. Order matters: MalformedJsonException and
     * EOFException are IOExceptions, but the first branch catches them before the IOException
     * message checks. For example, an IOException saying "timeout" matches none of its three
     * messages, so it falls to the else branch and returns true. A JsonIOException with the same
     * message returns false. exceptionMessage is only read for IOException and JsonIOException.
     */
    public static boolean isParsingFailure(Throwable throwable, String exceptionMessage) {
        boolean parsingFailure;

        if (throwable instanceof MalformedJsonException ||
                throwable instanceof EOFException ||
                throwable instanceof JsonSyntaxException ||
                throwable instanceof IllegalStateException ||
                throwable instanceof NumberFormatException ||
                throwable instanceof IllegalArgumentException) {
            // for all the conditions above the method will return true
            parsingFailure = true;
        } else if (throwable instanceof SSLException ||
                throwable instanceof InterruptedIOException ||
                throwable instanceof SocketException ||
                throwable instanceof CronetTimeoutException ||
                throwable instanceof StreamResetException ||
                throwable instanceof OutOfMemoryError ||
                (throwable instanceof IOException &&
                        (exceptionMessage.contains("The request was canceled!") ||
                                exceptionMessage.contains("Brotli stream decoding failed") ||
                                exceptionMessage.contains("Exception in CronetUrlRequest"))) ||
                (throwable instanceof JsonIOException &&
                        (exceptionMessage.contains("The request was canceled!") ||
                                exceptionMessage.contains("Brotli stream decoding failed") ||
                                exceptionMessage.contains("Exception in CronetUrlRequest") ||
                                exceptionMessage.contains("CronetTimeoutException") ||
                                exceptionMessage.contains("timeout") ||
                                exceptionMessage.contains("Connection reset") ||
                                exceptionMessage.contains("Software caused connection abort") ||
                                exceptionMessage.contains("stream was reset")))) {
            // for all the conditions above the method will return false
            parsingFailure = false;
        } else {
            // Reached by types in neither list, such as a NullPointerException thrown while
            // building a model, which is treated as a parsing failure.
            parsingFailure = true;
        }
        return parsingFailure;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // getDelegateAdapter skips this factory and returns the next adapter that handles the
        // type, so the wrapper never ends up wrapping itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter jsonWriter, T t) throws IOException {
                // Writing is never intercepted; errors from the delegate propagate to the caller.
                delegate.write(jsonWriter, t);
            }

            // Consumes the next token and, for arrays, objects and names, everything that belongs
            // to it, recursing once per nested value. When hasNext is false (end of the enclosing
            // array, object or document), nothing is consumed. Numbers are read with nextString,
            // so no numeric conversion can fail a second time here.
            public static void skipValue(JsonReader in) throws IOException {
                JsonToken next;
                if (in.hasNext()) {
                    next = in.peek();
                    if (next == JsonToken.STRING) {
                        in.nextString();
                    } else if (next == JsonToken.BEGIN_ARRAY) {
                        in.beginArray();
                        while (in.hasNext()) skipValue(in);
                        in.endArray();
                    } else if (next == JsonToken.BEGIN_OBJECT) {
                        in.beginObject();
                        while (in.hasNext()) skipValue(in);
                        in.endObject();
                    } else if (next == JsonToken.END_ARRAY) {
                        in.endArray();
                    } else if (next == JsonToken.END_OBJECT) {
                        in.endObject();
                    } else if (next == JsonToken.NUMBER) {
                        in.nextString();
                    } else if (next == JsonToken.BOOLEAN) {
                        in.nextBoolean();
                    } else if (next == JsonToken.NAME) {
                        // A name is consumed together with its value, so the reader lands on the
                        // next member.
                        in.nextName();
                        skipValue(in);
                    } else if (next == JsonToken.NULL) {
                        in.nextNull();
                    }
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                try {
                    // If the value is deserialized correctly we return it immediately
                    return delegate.read(in);
                } catch (Throwable t) {
                    // Throwable is caught, so errors such as OutOfMemoryError also land here, and
                    // isParsingFailure classifies them as network-side. causeStr stays empty when
                    // t has no cause.
                    String causeStr = "";
                    // All reporting sits inside this try, so a failure while reporting cannot stop
                    // the skip and null return below.
                    try {
                        String message = t.getMessage();
                        if(t.getCause() != null)
                            causeStr = t.getCause().getClass().getCanonicalName();
                        // A transport failure gets one PARSING_NETWORK_EXCEPTION event and nothing
                        // more; only parsing failures produce the error metric and the
                        // parsingFailureDetected callback.
                        if (!isParsingFailure(t, message)) {
                            Jumbo.sendToJumbo(JEvent.newBuilder()
                                    .withEname("PARSING_NETWORK_EXCEPTION")
                                    .withVar1(t.getLocalizedMessage())
                                    .withVar2(t.getMessage())
                                    .withVar3(adapterTypes.name())
                                    .withVar4(Log.getStackTraceString(t))
                                    .withVar5(t.getClass().getCanonicalName())
                                    .withVar6(causeStr)
                                    .withExtraVar(
                                            7,
                                            NetworkConfigHolder.getNetworkCommunicator().getCurrentScreenInfo()
                                    )
                                    .withExtraVar(
                                            8,
                                            String.valueOf(NetworkConfigHolder.getNetworkCommunicator().shouldUseParsingLogicV2())
                                    )
                                    .build());
                        } else {
                            // Stays empty unless the raw JSON is captured below; it is sent, with
                            // its length, as extra vars 8 and 9.
                            String jsonString = "";
                            // check if feature flag/configuration is enabled
                            Boolean shouldLogJsonResponse = NetworkConfigHolder.getNetworkCommunicator().shouldLogJsonResponse();
                            // A null flag counts as disabled, since only Boolean.TRUE passes this
                            // check.
                            if (!Boolean.TRUE.equals(shouldLogJsonResponse)) {
                                // Data created for analyzing if json logging is disabled
                                Jumbo.sendToJumbo(JEvent.newBuilder()
                                        .withEname("PARSING_EXCEPTION_JSON_LOGGING")
                                        .withVar1(in.getClass().getName())
                                        .withVar2("json_logging_disabled")
                                        .build());
                            } else {
                                try {
                                    Class<?> readerClass = in.getClass();
                                    // JsonTreeReader walks an already parsed JsonElement tree and
                                    // has no text buffer, so its stack field is read instead.
                                    if (in instanceof JsonTreeReader) {
                                        Jumbo.sendToJumbo(JEvent.newBuilder()
                                                .withEname("PARSING_EXCEPTION_JSON_LOGGING")
                                                .withVar1("JsonTreeReader")
                                                .build());
                                        // Fields are looked up by name through reflection. If the
                                        // name is absent, getDeclaredField throws, and the catch
                                        // below reports the reader class and the error.
                                        Field field = readerClass.getDeclaredField("stack");
                                        field.setAccessible(true);
                                        jsonString = Arrays.toString((Object[]) field.get(in));
                                        Object[] stack = (Object[]) field.get(in);
                                        // The whole stack is first rendered with Arrays.toString,
                                        // then replaced by only its first entry when the stack is
                                        // non-empty.
                                        if (stack != null && stack.length > 0) {
                                            jsonString = String.valueOf(stack[0]);
                                        }
                                    } else {
                                        Jumbo.sendToJumbo(JEvent.newBuilder()
                                                .withEname("PARSING_EXCEPTION_JSON_LOGGING")
                                                .withVar1("JsonReader")
                                                .build());
                                        // For a streaming JsonReader, the text comes from its char
                                        // buffer, so what is logged is the buffer's characters at
                                        // the moment of failure.
                                        Field field = readerClass.getDeclaredField("buffer");
                                        field.setAccessible(true);
                                        jsonString = new String((char[]) field.get(in)); // the reader's buffer is a char array
                                    }
                                } catch (Exception e) {
                                    // Reading the raw json from the reader failed
                                    Jumbo.sendToJumbo(JEvent.newBuilder()
                                            .withEname("PARSING_EXCEPTION_JSON_LOGGING")
                                            .withVar1(in.getClass().getName())
                                            .withVar2(Log.getStackTraceString(e))
                                            .withVar3(e.getMessage())
                                            .withVar4(t.getClass().getCanonicalName())
                                            .build());
                                    NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
                                }
                            }

                            // The metric carries device, OS, network and connectivity details,
                            // alongside the message and a JSON-serialized stack trace.
                            AppErrorMetric.Builder builder = new AppErrorMetric.Builder()
                                    .setEventName(AppErrorMetric.ErrorType.PARSING_ERROR.name())
                                    .setAppType(NetworkConfigHolder.getNetworkCommunicator().getAppType())
                                    .setPageName(NetworkConfigHolder.getNetworkCommunicator().getCurrentScreenInfo())
                                    .setAppVersion(NetworkConfigHolder.getVersionString(appVersion))
                                    .setDeviceName(Build.MANUFACTURER + " " + Build.MODEL)
                                    .setOSVersion(String.valueOf(Build.VERSION.SDK_INT))
                                    .setNetworkType(NetworkUtils.getNetworkType())
                                    .setNetworkOperator(NetworkUtils.getNetworkOperator())
                                    .setNetworkOperatorType(NetworkUtils.getNetworkOperatorType())
                                    .setErrorMessage(t.getMessage())
                                    .setErrorContext(BaseGsonParser.getGson(appVersion).toJson(new StackTrace(Log.getStackTraceString(t), "", 0)))
                                    .setConnected(NetworkUtils.isNetworkAvailable(NetworkKitInitializer.INSTANCE.getApplicationContext()))
                                    .setErrorType(AppErrorMetric.ErrorType.PARSING_ERROR);

                            Jumbo.sendToJumbo(builder.build(), null);

                            Jumbo.sendToJumbo(JEvent.newBuilder()
                                    .withEname("PARSING_EXCEPTION")
                                    .withVar1(t.getLocalizedMessage())
                                    .withVar2(t.getMessage())
                                    .withVar3(adapterTypes.name())
                                    .withVar4(Log.getStackTraceString(t))
                                    .withVar5(t.getClass().getCanonicalName())
                                    .withVar6(causeStr)
                                    .withExtraVar(
                                            7,
                                            NetworkConfigHolder.getNetworkCommunicator().getCurrentScreenInfo()
                                    )
                                    .withExtraVar(8, jsonString)
                                    .withExtraVar(9, jsonString != null ? String.valueOf(jsonString.length()) : "null")
                                    .withExtraVar(
                                            10,
                                            String.valueOf(NetworkConfigHolder.getNetworkCommunicator().shouldUseParsingLogicV2())
                                    )
                                    .build());
                            // Lets the communicator react to the parsing failure; this runs only
                            // after both reports have been sent.
                            NetworkConfigHolder.getNetworkCommunicator().parsingFailureDetected(t);
                        }
                    } catch (Exception e) {
                        // A failure inside reporting is logged and swallowed; the original error
                        // still goes through the skip and the return below.
                        if (NetworkConfigHolder.getNetworkCommunicator() != null) NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
                    }

                    // Local verbose Exception
                    if (NetworkConfigHolder.getNetworkCommunicator() != null) NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(t);
                    // The flag picks between Gson's built-in skipValue and the local one above.
                    // Either way the reader must be moved past the failed value, or the enclosing
                    // adapter would read its leftover tokens as the next field.
                    if (NetworkConfigHolder.getNetworkCommunicator() != null && NetworkConfigHolder.getNetworkCommunicator().shouldUseParsingLogicV2()) {
                        in.skipValue();
                    } else {
                        skipValue(in);
                    }

                    // The caller gets null in place of the value. For example, a model field whose
                    // JSON has the wrong type is left null while its sibling fields still parse.
                    return null;
                }
            }
        };
    }
}

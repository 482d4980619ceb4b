/*
 * Static helpers for the network layer. They build locale and device query fragments and maps,
 * label the connection and mobile carrier, rewrite URL query strings, and read or unzip OkHttp
 * response bodies. They also match pinned certificate hosts, detect VPN-blocked responses and find
 * a user agent. The shared static state is the three cached install flags, the cached
 * PackageManager and the operator lookup table. Overloads that take no Context get the application
 * context from NetworkKitInitializer or CoreKit, so those must be initialized before the overloads
 * are called.
 */
package com.zomato.commons.network.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.zomato.commons.common.CoreKit;
import com.zomato.commons.helpers.BasePreferencesManager;
import com.zomato.commons.helpers.ListUtils;
import com.zomato.commons.logging.ZLogger;
import com.zomato.commons.network.NetworkConfigHolder;
import com.zomato.commons.network.NetworkKitInitializer;
import com.zomato.commons.network.certificatePinning.PinningService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import kotlin.Pair;

import okhttp3.Headers;
import okhttp3.Response;

import okio.BufferedSource;

public class NetworkUtils {

    public static final String NETWORK_TYPE = "network_type";

    public static final String DEFAULT_API_END_POINT = "https://api.foodapp.example/";

    public static final long API_FAILURE_DELAY_MILLIS = 2500;

    public static String districtAppInstalled;
    public static String riderAppInstalled;
    public static String blinkitAppInstalled;

    /**
     * Reads the stream line by line and concatenates the lines without separators, because
     * readLine strips terminators, so "a\nb" becomes "ab". Decoding uses the platform default
     * charset. A null stream, any exception or an OutOfMemoryError yields "" instead of a partial
     * result. The finally block closes the stream on every path, so the caller must not reuse it.
     */
    public static String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Returns a fragment that starts with "&" so it can be appended to an existing query. Only
     * lang goes through getLocaleCode; android_language is the raw default language. For a pt_BR
     * default locale the result is "&lang=por&android_language=pt&android_country=BR".
     */
    public static String getVersionString() {
        String language = Locale.getDefault().getLanguage();
        String android_language =
                Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        language = getLocaleCode(language, country);
        return "&lang=" + language + "&android_language=" + android_language + "&android_country=" + country;
    }

    /**
     * Reads the system configuration rather than the app's default Locale, and returns the first
     * locale as a BCP 47 tag such as "en-US". An empty LocaleList on API 24 and above, or a
     * NullPointerException, gives "".
     */
    public static String getDeviceLanguage() {
        String device_language = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locale = Resources.getSystem().getConfiguration().getLocales();
                if (locale.size() != 0) {
                    device_language = locale.get(0).toLanguageTag();
                }
            } else {
                device_language = Resources.getSystem().getConfiguration().locale.toLanguageTag();
            }
        }catch (NullPointerException e) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
        }
        return device_language;
    }

    /**
     * Only three inputs produce a different code: pt with BR gives "por", in gives "id", and es
     * with CL gives "es_cl". The pt/PT, cs, sk, pl and it branches return the same letters,
     * lower-cased. Any other language comes back unchanged, so "es" with "MX" stays "es". A null
     * language throws NullPointerException.
     */
    public static String getLocaleCode(String language, String country) {
        if (language.equalsIgnoreCase("pt") && country.equalsIgnoreCase("PT"))
            language = "pt";
        else if (language.equalsIgnoreCase("pt") && country.equalsIgnoreCase("BR"))
            language = "por";
        else if (language.equalsIgnoreCase("in"))
            language = "id";
        else if (language.equalsIgnoreCase("es") && country.equalsIgnoreCase("CL"))
            language = "es_cl";
        else if (language.equalsIgnoreCase("cs"))
            language = "cs";
        else if (language.equalsIgnoreCase("sk"))
            language = "sk";
        else if (language.equalsIgnoreCase("pl"))
            language = "pl";
        else if (language.equalsIgnoreCase("it"))
            language = "it";
        return language;
    }

    /**
     * Holds the same locale values as getVersionString plus the saved city id, as map entries for
     * callers that need parameters rather than a string. The capacity of 4 matches the four keys.
     */
    public static Map<String, String> getVersionMap() {
        Map<String, String> version = new HashMap<String, String>(4);

        String language = Locale.getDefault().getLanguage();
        String android_language =
                Locale.getDefault().getLanguage();
        String android_country = Locale.getDefault().getCountry();
        // An unset preference falls back to -1, so city_id is the string "-1" rather than absent.
        String city_id = BasePreferencesManager.getInt(BasePreferencesManager.CITY_ID, -1) + "";

        version.put("lang", getLocaleCode(language, android_country));
        version.put("android_language", android_language);
        version.put("android_country", android_country);
        version.put("city_id", city_id);

        return version;
    }

    /**
     * Uses Java serialization, so obj and everything it references must be Serializable or
     * writeObject throws NotSerializableException.
     */
    public static byte[] serializeObject(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        // Closing flushes the ObjectOutputStream's buffered block data; calling toByteArray before
        // this could return truncated bytes.
        os.close();
        return out.toByteArray();
    }

    /**
     * The OS release is appended as it is, while manufacturer, brand and model are URL-encoded as
     * UTF-8, so a space becomes "+". If encoding throws, only the source and version part is
     * returned.
     */
    public static String getSource() {
        String source = "&source=android_market" + "&version=" +
                Build.VERSION.RELEASE;
        try {
            source +=
                    "&device_manufacturer=" + URLEncoder.encode(android.os.Build.MANUFACTURER, StandardCharsets.UTF_8.name())
                            + "&device_brand=" +
                            URLEncoder.encode(android.os.Build.BRAND, StandardCharsets.UTF_8.name()) + "&device_model=" +
                            URLEncoder.encode(android.os.Build.MODEL, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * The result is "wifi", "mobile_" followed by the getNetworkType label (for example
     * "mobile_LTE " with its trailing space), "Not connected" when there is no active network, or
     * "Unknown" for any other transport type. Unlike isNetworkAvailable, an active network that is
     * still connecting still gets a label here.
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile_" + getNetworkType(context);
            }
        } else {
            // not connected to the internet
            return "Not connected";
        }
        return "Unknown";
    }

    /**
     * Needs NetworkKitInitializer to hold an application context; otherwise the delegate's
     * getSystemService call fails.
     */
    public static String getNetworkType() {
        return getNetworkType(NetworkKitInitializer.INSTANCE.getApplicationContext());
    }

    /**
     * On API 30 and above this always returns "UNKNOWN " without asking the telephony service.
     * Below that, it maps the TelephonyManager constant to a label. Every label except "1xRTT" and
     * "CDMA" ends in a space, and callers receive that padded text. Any type not listed, including
     * NETWORK_TYPE_UNKNOWN, falls to "UNKNOWN ".
     */
    public static String getNetworkType(Context context) {
        String network_access = "UNKNOWN ";
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            network_access = "UNKNOWN ";
        } else {
            int type = manager.getNetworkType();

            switch (type) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    network_access = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    network_access = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    network_access = "EDGE ";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    network_access = "EVDO_0 ";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    network_access = "EVDO_A ";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    network_access = "GPRS ";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    network_access = "HSDPA ";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    network_access = "HSPA ";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    network_access = "HSUPA ";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    network_access = "UMTS ";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    network_access = "EHRPD ";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    network_access = "EVDO_B ";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    network_access = "HSPAP ";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    network_access = "IDEN ";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    network_access = "LTE ";
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    network_access = "UNKNOWN ";
                    break;
                default:
                    network_access = "UNKNOWN ";
                    break;
            }
        }
        return network_access;
    }

    public static String getNetworkOperator() {
        return getNetworkOperator(NetworkKitInitializer.INSTANCE.getApplicationContext());
    }

    public static String getNetworkOperatorType() {
        return getNetworkOperatorType(NetworkKitInitializer.INSTANCE.getApplicationContext());
    }

    /**
     * On API 24 and above this asks a TelephonyManager bound to the default data subscription, so
     * on dual-SIM phones the name matches the SIM carrying data. An invalid subscription id, an
     * empty name or any Throwable (a null name included) falls through to getNetworkOperatorName2.
     * The result is therefore never null or empty.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();

                // check that it is valid
                if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    // get a TelephonyManager for the default data subscription, then ask for the operator name
                    TelephonyManager dataSubscriptionManager = manager.createForSubscriptionId(subscriptionId);
                    String operatorName = dataSubscriptionManager.getNetworkOperatorName();
                    if (!operatorName.isEmpty()) {
                        return operatorName;
                    }
                }
            }
        } catch (Throwable t) {
            return getNetworkOperatorName2(context);
        }

        return getNetworkOperatorName2(context);
    }

    /**
     * Uses the default TelephonyManager. An empty name, or any failure including a null name,
     * becomes "UNKNOWN".
     */
    public static String getNetworkOperatorName2(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName = manager.getNetworkOperatorName();
            return operatorName.isEmpty() ? "UNKNOWN" : operatorName;
        } catch (Throwable t) {
            return "UNKNOWN";
        }
    }

    /**
     * Keys are lower-case fragments searched for inside the lower-cased operator name, and values
     * are carrier codes; several fragments share one code. Because HashMap iteration order is
     * unspecified, which entry wins when a name contains two keys is not fixed.
     */
    public static final HashMap<String, String> operatorNameMap = new HashMap<String, String>();

    static {
        operatorNameMap.put("jio","JIO");
        operatorNameMap.put("airtel","AIRTEL");
        operatorNameMap.put("v!","VODA_IDEA");
        operatorNameMap.put("voda","VODA_IDEA");
        operatorNameMap.put("idea","VODA_IDEA");
        operatorNameMap.put("vi","VODA_IDEA");
        operatorNameMap.put("!dea","VODA_IDEA");
        operatorNameMap.put("bsnl","BSNL");
        operatorNameMap.put("cellone","BSNL");
        operatorNameMap.put("docomo","TATA_DOCOMO");
        operatorNameMap.put("dolphin","DOLPHIN");
        operatorNameMap.put("wifi","WIFI");
    }

    /**
     * Returns the code of the first table key found anywhere in the operator name, or "UNKNOWN"
     * when none matches or the lookup throws.
     */
    public static String getNetworkOperatorType(Context context) {
        String operatorCode = "UNKNOWN";
        try {
            // Lower-casing with Locale.ENGLISH keeps matching independent of the device locale,
            // where a Turkish locale would otherwise turn "I" into a dotless i.
            String operator = getNetworkOperator(context).toLowerCase(Locale.ENGLISH);
            for (Map.Entry<String, String> operatorEntry : operatorNameMap.entrySet()) {
                if (operator.contains(operatorEntry.getKey())) {
                    return operatorEntry.getValue();
                }
            }
        } catch (Throwable t) {
            ZLogger.log("exception", t.getMessage());
        }
        return operatorCode;
    }

    /**
     * Check if there is any connectivity
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true only when an active network exists and reports isConnected. A network that
        // is still connecting counts as unavailable.
        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        return false;
    }

    /**
     * Same test as the Context overload, but uses CoreKit's application context, so CoreKit must
     * be initialized first.
     */
    public static boolean isNetworkAvailable() {
        Context context = CoreKit.getInstance().getApplicationContext();
        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * hostUrl must use the http or https scheme and have one of the two fixed hosts, compared
     * without regard to case. The uri argument is used only for the test-build branch: there, any
     * host passes when NetworkConfigHolder reports a test build whose API server contains
     * "devhost". An ftp scheme on the right host fails, and an empty hostUrl returns false before
     * parsing.
     */
    public static boolean isUrlZomatoAndValid(String uri, String hostUrl) {
        if (TextUtils.isEmpty(hostUrl) || Uri.parse(hostUrl) == null) {
            return false;
        }
        Uri parsedUri = Uri.parse(hostUrl);
        return (("http".equals(parsedUri.getScheme()) || "https".equals(parsedUri.getScheme()))
                &&
                ("www.foodapp.example".equalsIgnoreCase(parsedUri.getHost()) ||
                        "foodapp.example".equalsIgnoreCase(parsedUri.getHost())))
                ||
                (NetworkConfigHolder.isTestBuild(uri) && NetworkConfigHolder.getApiServer(uri).contains("devhost"));
    }

    public static final String ZOMATO_BASE_URL = "https://api.foodapp.example/v2/";
    public static final String HTTPS_IDENTIFIER = "https://";
    public static final String ZEPHYR_IDENTIFIER = "zephyr.eks.devhost.example";
    public static final String GATEWAY_BASE_URL = "api.eks.devhost.example";
    public static final String GATEWAY_IDENTIFIER_V2 = "/gateway/";
    public static final String GATEWAY_IDENTIFIER = "/gw/";

    public static String addOrUpdateUrlQuery(String url, List<Pair<String, String>> params) {
        try {
            if (TextUtils.isEmpty(url) || ListUtils.isNullOrEmpty(params))
                return url;

            // The whole URL is decoded once here; each key and value is re-encoded when the query
            // is rebuilt below.
            url = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
            String baseURL = url;
            Map<String, String> map = new HashMap<>();

            int paramIndex = url.indexOf("?");
            // The existing query is parsed only when a "?" exists and is not the last character;
            // otherwise the entire url, unchanged, is used as the base.
            if (paramIndex != -1 && paramIndex + 1 != url.length()) {
                baseURL = url.substring(0, paramIndex);
                map = UrlUtil.getQueryParams(url.substring(paramIndex + 1), true);
            }

            for (Pair<String, String> entry : params) {
                if (entry == null) {
                    continue;
                }
                map.put(entry.getFirst(), entry.getSecond());
            }
            StringBuilder queryUrl = new StringBuilder();
            // The counter i makes "&" go only between pairs, never after the last one. A null
            // value is written as the text "null" through String.valueOf.
            int size = map.entrySet().size(), i = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                queryUrl.append(URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8.name())).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8.name()));
                if (++i != size)
                    queryUrl.append("&");
            }
            return baseURL + "?" + queryUrl.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true when there was no response at all or the server returned 5xx. Client errors
     * such as 404 return false, while 503 returns true.
     */
    public static boolean shouldDelayFailure(retrofit2.Response response) {
        return response == null || response.code() >= 500;
    }

    /**
     * Same rule as the Retrofit overload, applied to a raw OkHttp response.
     */
    public static boolean shouldDelayFailure(Response response) {
        return response == null || response.code() >= 500;
    }

    // Empty query map should not be null
    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> queryMap = new HashMap<>();
        if (TextUtils.isEmpty(query)) return queryMap;
        String[] queries = query.split("&");
        for (String queryElement : queries) {
            int index = queryElement.indexOf("=");
            if (index == -1) continue;
            try {
                queryMap.put(URLDecoder.decode(queryElement.substring(0, index), StandardCharsets.UTF_8.name()), URLDecoder.decode(queryElement.substring(index + 1), StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return queryMap;
    }

    // Empty query map should not be null
    public static Map<String, String> getMapFromUri(Uri uri) {
        Map<String, String> queryMap = new HashMap<>();
        if (uri == null || TextUtils.isEmpty(uri.getQuery())) return queryMap;
        for (String paramName : uri.getQueryParameterNames()) {
            queryMap.put(paramName, uri.getQueryParameter(paramName));
        }
        return queryMap;
    }

    /**
     * The first call with a non-null context stores "true" or "false" in the static field, and
     * later calls return it without checking again, even if the context is null. A null context
     * before that first check returns null. The cache is never refreshed, so an install or
     * uninstall later in the process lifetime is not seen.
     */
    public static String isRiderAppInstalled(Context context) {
        if ((riderAppInstalled == null || riderAppInstalled.length() == 0) && context != null) {
            riderAppInstalled = String.valueOf(isPackageInstalled(context,"com.carthero.driver"));
        }
        return riderAppInstalled;
    }

    /**
     * Uses the same caching rule as isRiderAppInstalled, with its own static field.
     */
    public static String isBlinkitAppInstalled(Context context) {
        if ((blinkitAppInstalled == null || blinkitAppInstalled.length() == 0) && context != null) {
            blinkitAppInstalled = String.valueOf(isPackageInstalled(context,"com.grofers.customerapp"));
        }
        return blinkitAppInstalled;
    }

    /**
     * Uses the same caching rule as isRiderAppInstalled, with its own static field.
     */
    public static String isDistrictAppInstalled(Context context) {
        if ((districtAppInstalled == null || districtAppInstalled.length() == 0) && context != null) {
            districtAppInstalled = String.valueOf(isPackageInstalled(context,"com.application.zomato.district"));
        }
        return districtAppInstalled;
    }

    /**
     * Filled from the first context passed to isPackageInstalled and reused for every later
     * lookup.
     */
    public static PackageManager packageManager;

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that or any
     * other Throwable (such as a null context on the first call) yields false. On API 30 and
     * above, a package not visible to this app through manifest queries also reads as absent.
     */
    public static Boolean isPackageInstalled(Context context, String packageName) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }

            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Peeks at the body without consuming it. The whole body is buffered, then a clone of the
     * buffer is read, so the source still holds every byte for whoever reads the response next.
     * Text is decoded with the platform default charset, not the charset in Content-Type. A closed
     * source or any exception gives "".
     */
    public static String getBodyFromResponse(Response response) {
        try {
            BufferedSource source = response.body().source();
            if (!source.isOpen()) {
                return "";
            }

            source.request(Long.MAX_VALUE);
            return source.getBuffer().clone().readString(Charset.defaultCharset());
        } catch (Exception e) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
        }
        return "";
    }

    /**
     * Does a substring test across the whole URL, query included; a null url throws
     * NullPointerException.
     */
    public static Boolean isCdnCall(String url){
        return url.contains("foodappcdn.example");
    }

    /**
     * Wraps the body stream in GZIPInputStream when Content-Encoding is gzip, in any letter case.
     * The GZIPInputStream constructor reads the gzip header at once, so a bad header fails here
     * and the IOException is rethrown unchanged. The caller must close the returned stream.
     */
    public static InputStream getStream(Response response) {
        try {
            InputStream inputStream = response.body().byteStream();
            String contentEncoding = response.header(HttpManagerConsts.CONTENT_ENCODING);
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null, not "", when the asset cannot be opened or read; bytes are decoded as UTF-8.
     */
    public static String loadJSONFromFile(String fileName, Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns true for any SSLException subtype, or for any exception whose message contains the
     * fixed pinned-key error marker. A null e throws NullPointerException.
     */
    public static boolean isSSLCronetException(Exception e) {
        return (e instanceof SSLException ||
                (e.getMessage() != null && e.getMessage().contains("ERR_SSL_PINNED_KEY_NOT_IN_CERT_CHAIN")));
    }

    /**
     * Any domain that is not exactly one of the three PinningService certificate constants counts
     * as primary.
     */
    public static boolean isDomainFromPrimaryList(String domain) {
        return !isCertUrl(domain);
    }

    /**
     * Uses exact, case-sensitive equality against the three constants; a null domain throws
     * NullPointerException.
     */
    public static boolean isCertUrl(String domain) {
        if (domain.equals(PinningService.CERT1) ||
                domain.equals(PinningService.CERT2) ||
                domain.equals(PinningService.CERT3)) {
            return true;
        }
        return false;
    }

    /**
     * Containment runs the other way from isCertUrl: true when domain is a substring of a cert
     * URL, so "cert1.service.example" matches.
     */
    public static boolean isCertDomain(String domain) {
        boolean itContains = false;
        // A null domain throws NullPointerException from contains.
        if (PinningService.CERT1.contains(domain) || PinningService.CERT2.contains(domain) ||
                PinningService.CERT3.contains(domain)) {
            itContains = true;
        }

        return itContains;

    }

    /**
     * Builds a new SimpleDateFormat on each call and uses the default locale for month and day
     * names. Returns null after logging when parsing fails. parse(String) needs only a leading
     * match, so trailing text after the pattern is ignored.
     */
    public static Date getDateObject(String dateString, String pattern) {
        DateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date = null;
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
        }
        return date;
    }

    /**
     * Does a case-insensitive equality test against the connected marker; a null header gives
     * false.
     */
    public static boolean getVpnConnectedStatus(String headerValue) {
        return headerValue != null && headerValue.equalsIgnoreCase(HttpManagerConsts.X_VPN_ACTIVE_CONNECTED);
    }

    /**
     * Returns true only for a 403 where the VPN header in headers equals the connected marker and
     * the Server header in serverHeaders equals the fixed remote-server constant, both compared
     * without regard to case. OkHttp's Headers.get matches names without regard to case and
     * returns the last value. Either Headers object being null gives false.
     */
    public static boolean isVpnFailureError (Headers headers, Headers serverHeaders, int code) {
        if(headers != null && serverHeaders != null){
            String vpnApplied = headers.get(HttpManagerConsts.X_VPN_Active);
            String serverHeader = serverHeaders.get(HttpManagerConsts.RESPONSE_HEADER_SERVER);
            return code == 403 && vpnApplied != null && serverHeader != null &&
                    vpnApplied.equalsIgnoreCase(HttpManagerConsts.X_VPN_ACTIVE_CONNECTED) && serverHeader.equalsIgnoreCase(HttpManagerConsts.REMOTE_SERVER_AKAMAI_GHOST);
        }else{
            return false;
        }
    }

    /**
     * Returns WebView's default user agent. If that lookup throws, the exception is logged and the
     * http.agent system property is used instead; if that is null or also throws, the literal
     * "Android" is returned.
     */
    public static String getDefaultUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
            String agent = null;

            try {
                agent = System.getProperty("http.agent");
            } catch (Exception propertyException) {
                NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
            }

            return agent == null ? "Android" : agent;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the cast is erased at runtime.
        // The original checked Throwable therefore propagates unchanged without a throws clause.
        // Declaring a RuntimeException return lets callers write "throw sneakyThrow(t)" so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }

}

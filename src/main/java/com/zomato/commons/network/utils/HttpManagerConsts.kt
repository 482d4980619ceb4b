/*
 * Holds the string keys used by the network layer, most of them HTTP header names, plus a few
 * header values and one integer. As const vals they are inlined at each use site. HTTP header
 * names match regardless of case, so the mixed casing across entries does not change which header
 * a key selects.
 */
package com.zomato.commons.network.utils

object HttpManagerConsts {

    const val X_INSTALLER_PACKAGE_NAME = "X-Installer-Package-Name"
    const val X_ZOMATO_APP_VERSION_CODE = "X-Zomato-App-Version-Code"
    const val X_ZOMATO_API_KEY = "X-Zomato-API-Key"
    const val X_ACCESS_TOKEN = "X-Access-Token"
    const val X_ZOMATO_ACCESS_TOKEN = "X-Zomato-Access-Token"
    const val X_ZOMATO_REFRESH_TOKEN = "X-Zomato-Refresh-Token"
    const val X_ZOMATO_CLIENT_ID = "X-Zomato-Client-Id"
    const val X_CLIENT_ID = "X-Client-Id"
    const val USER_AGENT = "User-Agent"
    const val X_ZOMATO_APP_VERSION = "X-Zomato-App-Version"
    const val X_ZOMATO_BETA_APP_VERSION = "X-Zomato-Beta-App-Version"
    const val X_ZOMATO_UUID = "X-Zomato-UUID"
    const val X_NETWORK_TYPE = "X-Network-Type"
    const val X_DEVICE_WIDTH = "X-Device-Width"
    const val X_DEVICE_HEIGHT = "X-Device-Height"
    const val X_DEVICE_PIXEL_RATIO = "X-Device-Pixel-Ratio"
    const val X_CITY_ID = "X-City-Id"
    const val X_O2_CITY_ID = "X-O2-City-Id"
    const val X_ANDROID_ID = "X-Android-Id"
    const val X_ZOMATO_IS_METRIC = "X-Zomato-Is-Metric"
    const val X_JUMBO_SESSION_ID = "X-Jumbo-Session-Id"
    const val X_APP_LANGUAGE = "X-App-Language"
    const val X_DEVICE_LANGUAGE = "X-Device-Language"
    const val X_KEYBOARD_LANGUAGE = "X-Keyboard-Language"
    const val X_PRESENT_LAT = "X-Present-Lat"
    const val X_PRESENT_LONG = "X-Present-Long"
    const val X_PRESENT_HORIZONTAL_ACCURACY = "X-Present-Horizontal-Accuracy"
    const val AUTHORIZATION = "Authorization"
    const val ACCEPT = "Accept"
    const val ACCEPT_ENCODING = "Accept-Encoding"
    const val APPSFLYER_UID = "X-Appsflyer-UID"
    const val X_VPN_Active = "X-VPN-Active"
    /**
     * The name mentions TalkBack, but the value is the voice-over accessibility header, so search
     * by the value when tracing where this header is used.
     */
    const val X_TALKBACK_ACTIVE = "X-Accessibility-Voice-Over-Enabled"
    const val X_DYNAMIC_TEXT_SCALE_FACTOR = "X-Accessibility-Dynamic-Text-Scale-Factor"
    const val X_RIDER_INSTALLED = "X-RIDER-INSTALLED"
    const val X_BLINKIT_APP_INSTALLED = "X-BLINKIT-INSTALLED"
    const val X_DISTRICT_APP_INSTALLED = "X-DISTRICT-INSTALLED"
    const val X_USER_DEFINED_LAT = "X-User-Defined-Lat"
    const val X_USER_DEFINED_LONG = "X-User-Defined-Long"
    const val X_DV_TOKEN = "X-DV-Token"
    /**
     * The name says token, but the value is the error-code header name.
     */
    const val X_DV_ERROR_TOKEN = "X-DV-Error-Code"
    const val X_REQUEST_ID = "X-Request-Id"
    /**
     * These three are lowercase names, unlike their neighbours. Header lookups are
     * case-insensitive, so they still match replies that spell them with capitals.
     */
    const val X_GR_TRACE_ID = "x-gr-trace-id"
    const val X_AMAZON_TRACE_ID = "x-amzn-trace-id"
    const val CF_RAY = "cf-ray"
    const val X_AKAMAI_REQUEST_ID = "X-Akamai-Request-ID"
    const val PRAGMA = "pragma"
    const val PRAGMA_AKAMAI = "akamai-x-get-request-id"
    const val X_FIREBASE_INSTANCE_ID = "X-FIREBASE-INSTANCE-ID"
    const val X_BLUETOOTH_ON = "X-Bluetooth-On"
    const val X_PAGE_NAME = "X-Page-Name"
    const val X_SUBPAGE_NAME = "X-Subpage-Name"
    const val X_DISABLE_NON_IMAGE_MEDIA = "X-Disable-Non-Image-Media"
    /**
     * CurlBuilder looks for this header before adding the body's own content type, so the curl
     * command does not list the type twice.
     */
    const val CONTENT_TYPE = "Content-Type"
    const val CONTENT_ENCODING = "Content-Encoding"
    const val CONTENT_LENGTH = "Content-Length"
    /**
     * This is not in the Name-With-Dashes form used by the headers around it.
     */
    const val API_AUTHENTICATION_FAILED = "API_Authentication_failed"
    const val IS_CACHED_RESPONSE = "Is-Cached-Response"
    const val APP_THEME = "X-APP-THEME"
    const val APP_APPEARANCE = "X-APP-APPEARANCE"
    const val SYSTEM_THEME = "X-SYSTEM-APPEARANCE"
    const val X_LOCATION_TOKEN = "x-location-token"
    const val ROUTING_CONTEXT = "routing_context"
    /**
     * This is an integer, not a string key.
     */
    const val MAX_CURRENT_RUN_COUNT = 3
    /**
     * A media type, so it is a header value rather than a header name.
     */
    const val ACCEPT_X_PROTOBUF = "application/x-protobuf"
    const val RESPONSE_HEADER_SERVER = "server"
    /**
     * "1" and "0" are values rather than names. Their names pair them with X_VPN_Active.
     */
    const val X_VPN_ACTIVE_CONNECTED = "1"
    const val X_VPN_ACTIVE_NOT_CONNECTED = "0"
    /**
     * A value to compare against, not a header name.
     */
    const val REMOTE_SERVER_AKAMAI_GHOST = "AkamaiGHost"
}

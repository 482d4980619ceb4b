package com.zomato.commons.network.utils;

import android.text.TextUtils;

import com.zomato.commons.network.NetworkConfigHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.TreeMap;

final public class UrlUtil {

  public static final String UTF8 = "UTF8";

  /**
   * @param url    : String URLWithOutScheme
   * @param decode If this is true then both key and value pairs will be in decoded format else in
   *               encoded format
   * @return : Map<String, String>
   */
  public static TreeMap<String, String> getQueryParams(String url, boolean decode) {
    // Keys come back sorted, and a repeated key keeps its last value. A part that does not split
    // into exactly two pieces is stored with value "": "a", "a=" and "a=b=c" all give a="".
    TreeMap<String, String> params = new TreeMap<String, String>();
    if (url != null) {
      String[] urlParts = url.split("&");
      for (String urlPart : urlParts) {
        String keyValue[] = urlPart.split("=");
        if (keyValue.length == 2) {
          if (decode) {
            params.put(UrlUtil.urlDecode(keyValue[0]), UrlUtil.urlDecode(keyValue[1]));
          } else {
            params.put(keyValue[0], keyValue[1]);
          }
        } else {
          if (!TextUtils.isEmpty(keyValue[0])) {
            if (decode) {
              params.put(UrlUtil.urlDecode(keyValue[0]), "");
            } else {
              params.put(keyValue[0], "");
            }
          }
        }
      }
    }
    return params;
  }

  public static String urlDecode(final String urlPart) {
    try {
      if (urlPart == null) {
        return "";
      }
      // A malformed percent escape keeps the part as it stands. Only an unsupported charset name
      // is logged and turned into "".
      return URLDecoder.decode(urlPart, UTF8);
    } catch (IllegalArgumentException e) {
      return urlPart;
    } catch (UnsupportedEncodingException e) {
      NetworkConfigHolder
          .getNetworkCommunicator()
          .logAndPrintException(e);
    }
    return "";
  }

}

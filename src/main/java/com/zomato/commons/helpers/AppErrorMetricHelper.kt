/*
 * Builds an AppErrorMetric for one HTTP request and response. It combines device and OS details,
 * live network state, tracing headers from both request and response, and a JSON error context
 * taken from the calling thread's stack. That context holds at most five frames whose class name
 * contains an identifier, serialized as StackTrace entries by BaseGsonParser. A second overload
 * serializes a Throwable's whole trace instead.
 */
package com.zomato.commons.helpers

import android.os.Build
import android.util.Log
import com.library.zomato.jumbo2.tables.AppErrorMetric
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.network.BaseGsonParser
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.utils.HttpManagerConsts
import com.zomato.commons.network.utils.NetworkUtils
import okhttp3.Request
import okhttp3.Response

object AppErrorMetricHelper {
  val SOMETHING_WENT_WRONG: String = "something_went_wrong"

  val UNKNOWN: String = "unknown"

  val ERROR_CONTEXT_IDENTIFIER: String = "com.zomato"

  const val CRONET_FAILED_EVENT = "CRONET_FAILED_EVENT"

  /**
   * Component and page name come from the optional communicator, app type and version from global
   * config, and status and headers from the response; a null communicator leaves component empty
   * and page as UNKNOWN.
   */
  fun getAppErrorMetricData(networkCommunicator: NetworkCommunicator?, request: Request,
    response: Response, errorContextIdentifier: String?, TAG: String): AppErrorMetric =
    AppErrorMetric.Builder()
      .setComponent(networkCommunicator?.getComponentName() ?: "")
      .setAppType(NetworkConfigHolder.getNetworkCommunicator()?.appType)
      .setAppVersion(NetworkConfigHolder.getVersionString(TAG))
      .setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")
      .setOSVersion(Build.VERSION.SDK_INT.toString())
      .setNetworkType(NetworkUtils.getNetworkType())
      .setNetworkOperator(NetworkUtils.getNetworkOperator())
      .setNetworkOperatorType(NetworkUtils.getNetworkOperatorType())
      /* response success message is not important
       For failed responses set the error message from the server*/
      .setErrorMessage(if (response.isSuccessful) "" else response.message)
      .setRequestId(request.header(HttpManagerConsts.X_REQUEST_ID) ?: "")
      .setAkamaiRequestId(response.header(HttpManagerConsts.X_AKAMAI_REQUEST_ID) ?: "")
      .setAmazonTraceId(response.header(HttpManagerConsts.X_AMAZON_TRACE_ID) ?: "")
      .setConnected(NetworkUtils.isNetworkAvailable(NetworkKitInitializer.applicationContext))
      .setHttpStatusCode(response.code)
      .setErrorCode(response.code)
      .setEventName(SOMETHING_WENT_WRONG)
      .setErrorType(AppErrorMetric.ErrorType.API_ERROR)
      .setPageName(networkCommunicator?.getPageName(request.url) ?: UNKNOWN)
      .setErrorContext(
        getStackTrace(errorContextIdentifier ?: ERROR_CONTEXT_IDENTIFIER, TAG))
      .build()

  /**
   * Frames run from the innermost call outward, so this method's own frame and that of
   * getAppErrorMetricData both contain the default "com.zomato" identifier and take two of the
   * five slots.
   */
  fun getStackTrace(s: String, TAG: String): String {
    var count = 0
    val stackTraceList = ArrayList<StackTrace>()
    for (stack in Thread.currentThread().stackTrace) {
      if (count < 5 && stack.className.contains(s)) {
        stackTraceList.add(
          StackTrace(stack.fileName ?: "", stack.methodName ?: "", stack.lineNumber))
        count++
      }
    }

    return BaseGsonParser.convertObjectToJsonString(stackTraceList, TAG)
  }

  fun getStackTrace(ex: Throwable, TAG: String): String {
    return BaseGsonParser.convertObjectToJsonString(
      StackTrace(Log.getStackTraceString(ex), "", 0),
      TAG)
  }
}

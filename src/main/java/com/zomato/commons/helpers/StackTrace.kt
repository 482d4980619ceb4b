/*
 * Holds one stack frame as a Serializable record whose exposed fields map to snake_case JSON keys
 * when AppErrorMetricHelper serializes it.
 */
package com.zomato.commons.helpers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StackTrace

constructor(@Expose @SerializedName("file_path") val file_path: String,
  @Expose @SerializedName("function_name") val function_name: String,
  @Expose @SerializedName("line_number") val line_number: Int) :
  Serializable {
}

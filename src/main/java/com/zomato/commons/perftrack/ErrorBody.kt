/*
 * Serializable error payload whose type and message map to the JSON keys "type" and "message".
 */
package com.zomato.commons.perftrack

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ErrorBody(
    @SerializedName("type") @Expose val errorType: String,
    @SerializedName("message") @Expose val detailedMessage: String
): Serializable

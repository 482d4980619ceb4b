/*
 * Lets Retrofit service methods return LiveData<ApiResponse<X>> by building a LiveDataCallAdapter
 * for X. Other return types are declined, while a LiveData of anything else fails fast with an
 * exception. Retry is turned on only when the method carries the Retry annotation and the global
 * retry flag is also set.
 */
package com.zomato.commons.network.retrofit

import androidx.lifecycle.LiveData

import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.Retry

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import retrofit2.CallAdapter
import retrofit2.Retrofit

class LiveDataCallAdapterFactory(private val TAG: String) : CallAdapter.Factory() {
    override fun get(
        returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit
    ): CallAdapter<*, *>? {

        // Returning null lets Retrofit ask the next factory.
        if (getRawType(returnType) != LiveData::class.java) {
            return null
        }

        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        val rawObservableType = getRawType(observableType)
        if (rawObservableType != ApiResponse::class.java) {
            throw IllegalArgumentException("type must be a resource")
        }
        if (observableType !is ParameterizedType) {
            throw IllegalArgumentException("resource must be parameterized")
        }
        // For LiveData<ApiResponse<User>>, bodyType is User.
        val bodyType = getParameterUpperBound(0, observableType)
        val hasRetryAnnotation =
            OrionCallAdapterFactory.isAnnotationPresent(annotations, Retry::class.java)
        val isRetryEnabled = NetworkConfigHolder.retryEnabled

        return LiveDataCallAdapter(TAG, bodyType, hasRetryAnnotation && isRetryEnabled)
    }

}

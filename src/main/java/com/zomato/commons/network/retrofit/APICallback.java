/*
 * Base Retrofit callback that sorts each HTTP response into success, authentication failure or
 * error before subclasses see it. Successful bodies go to onResponseImpl. Error responses pass
 * through handleFailedResponse, sometimes after a delay, then into onFailure, or straight to
 * onFailureImpl for VPN failures. onFailure wraps each throwable with the request URL.
 */
package com.zomato.commons.network.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.zomato.commons.common.CoreKit;
import com.zomato.commons.network.HttpManagerUtils;
import com.zomato.commons.network.NetworkConfigHolder;
import com.zomato.commons.network.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class APICallback<T> implements Callback<T> {

    public abstract void onResponseImpl(Call<T> call, Response<T> response);
    public abstract void onFailureImpl(Call<T> call, Throwable t);

    @Override
    public void onResponse(final Call<T> call, final Response<T> response) {
        // In this branch neither Impl method is called.
        if (response.code() == 401 && !CoreKit.getInstance().isTestBuild()
                && !NetworkConfigHolder.isDynamicOAuthRenewTokenFlowEnabled()) {
            // A 401 is treated as an authentication failure unless the dynamic OAuth renew flow is enabled.
            HttpManagerUtils.onNetworkCallAuthenticationFailed();
        } else if (response.isSuccessful() && response.body() != null) {
            onResponseImpl(call, response);
        } else if (NetworkUtils.shouldDelayFailure(response)) {
            // Report the failure after a short delay on the main thread
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleFailedResponse(call, response);
                }
            }, NetworkUtils.API_FAILURE_DELAY_MILLIS);
        } else {
            handleFailedResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        String url = call.request().url().toString();
        // URLs over 100 characters keep only the first 99, e.g. a 150-character URL is cut to 99.
        if (url.length()>100) {
            url = url.substring(0,99);
        }
        Throwable networkThrowable = new Throwable("Call:"+url+", Error:"+throwable.getMessage(),throwable);
        // Copying the stack trace makes the wrapper point at where the original error arose, not
        // at this method.
        networkThrowable.setStackTrace(throwable.getStackTrace());
        onFailureImpl(call, networkThrowable);
    }

    public final void handleFailedResponse(final Call<T> call, final Response<T> response) {
        boolean isVPNFailedNewWay = false;
        if (HttpManagerUtils.shouldValidateVPNFailureError()) {
            try {
                // Any error during the check is logged and treated as not a VPN failure.
                isVPNFailedNewWay = NetworkUtils.isVpnFailureError(response.raw().request().headers(), response.headers(), response.code());
            } catch (Throwable e) {
                HttpManagerUtils.logAndPrintException(e);
            }
        }
        if (isVPNFailedNewWay) {
            onFailureImpl(call, new NetworkCallFailOnVPNException("API Failure with code " + response.code(), new NetworkCallFailOnVPNException("", null)));
        } else {
            // Going through onFailure adds the URL, giving messages like "Call:<url>, Error:API
            // Failure with code 500"; the VPN branch skips that wrapping.
            onFailure(call, new Throwable("API Failure with code " + response.code()));
        }
    }
}

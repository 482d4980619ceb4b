package com.zomato.commons.network.cronet

import com.zomato.commons.network.utils.NetworkUtils
import com.zomato.commons.perftrack.FirebasePerfLogging
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.RequestFinishedInfo

/**
 * Has no effect unless the engine is an ExperimentalCronetEngine. Each call adds another listener
 * backed by its own single-thread executor.
 */
internal fun CronetEngine.addMetrics(fbPerfLogging : FirebasePerfLogging? = null) {
    (this as? ExperimentalCronetEngine)?.addRequestFinishedListener(
        object : RequestFinishedInfo.Listener(Executors.newSingleThreadExecutor()) {
            override fun onRequestFinished(requestInfo: RequestFinishedInfo?) {
                requestInfo?.let {
                    // CDN requests are left out of performance logging.
                    if(!NetworkUtils.isCdnCall(it.url)){
                        fbPerfLogging?.execute(it)
                    }
                }
            }
        }
    )
}

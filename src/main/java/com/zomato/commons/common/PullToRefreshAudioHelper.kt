/*
 * Lifecycle-aware contract for binding a lifecycle and playing the pull-to-refresh sound.
 */
package com.zomato.commons.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

interface PullToRefreshAudioHelper : LifecycleObserver {
    fun attachAudioLifeCycleOwner(lifecycle: Lifecycle)
    fun playRefreshAudioClip()
}

/*
 * Plays a bundled raw sound clip through one lazily created MediaPlayer, and releases that player
 * when the observed lifecycle reaches ON_STOP. Call attachAudioLifeCycleOwner first, or the
 * release never runs. Any failure drops the player and is logged through the shared
 * NetworkCommunicator.
 */
package com.zomato.commons.common

import android.media.MediaPlayer
import android.media.MediaPlayer.create
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.OnLifecycleEvent
import com.zomato.commons.R
import com.zomato.commons.helpers.ResourceUtils
import com.zomato.commons.network.NetworkConfigHolder

class PullToRefreshAudioHelperImpl : PullToRefreshAudioHelper {
    private var mediaPlayer: MediaPlayer? = null

    override fun attachAudioLifeCycleOwner(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    override fun playRefreshAudioClip() {
        try {
            if (mediaPlayer == null) {
                // MediaPlayer.create returns null if creation fails, and then the safe calls below
                // skip playback.
                mediaPlayer = create(ResourceUtils.getContext(), R.raw.ui_refresh_feed)
            }
            mediaPlayer?.let {
                // A clip that is already playing is stopped and prepared again, because a
                // MediaPlayer must be prepared after stop before it can start. The clip then
                // restarts from the beginning.
                if (it.isPlaying) {
                    it.stop()
                    it.prepare()
                }
            }

            mediaPlayer?.start()
        } catch (exception: Throwable) {
            // Releasing and dropping the player makes the next call create a new one.
            mediaPlayer?.release()
            mediaPlayer = null
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(exception)
        }
    }

    @OnLifecycleEvent(ON_STOP)
    fun doOnStop() {
        try {
            mediaPlayer?.release()
            // Clearing the field makes the next play request create a fresh player.
            mediaPlayer = null
        } catch (exception: Throwable) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(exception)
        }
    }
}

/*
 * Drives the pull-to-refresh audio helper against Robolectric's shadow media player. Every created
 * player is captured, and every clip reports a one-second duration. A hand-built lifecycle owner
 * controls when the helper releases its player. The test expects one player to be reused while the
 * owner is resumed, released to END on ON_STOP, and replaced by a new player on the next play.
 */
package com.zomato.commons.common

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.zomato.commons.R
import com.zomato.commons.TestKit
import com.zomato.commons.helpers.ResourceUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class PullToRefreshAudioHelperImplTest {

    @Test
    fun clipPlaysRestartsAndIsReleasedOnStop() {
        ResourceUtils.initialize(TestKit.context)
        val players = mutableListOf<ShadowMediaPlayer>()
        // MediaInfo takes a duration and a preparation delay: 1000 ms long with no delay, so
        // playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread checks that LifecycleRegistry otherwise enforces.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        val helper = PullToRefreshAudioHelperImpl()
        helper.attachAudioLifeCycleOwner(owner.lifecycle)

        helper.playRefreshAudioClip()
        val player = players.single()
        assertEquals(R.raw.ui_refresh_feed, player.sourceResId)
        assertEquals(State.STARTED, player.state)
        // From here a call in the wrong state fails as on a device.
        player.invalidStateBehavior = InvalidStateBehavior.EMULATE
        // After 300 ms the one-second clip is still mid-play, so the second play must restart the
        // same player without a wrong-state call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        helper.playRefreshAudioClip()
        assertEquals(State.STARTED, player.state)

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(State.END, player.state)
        helper.playRefreshAudioClip()
        // A play after release builds a second player rather than touching the ended one.
        assertEquals(2, players.size)
    }
}

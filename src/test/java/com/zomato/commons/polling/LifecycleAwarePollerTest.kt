/*
 * Checks that LifecycleAwarePoller fetches on its 20 ms timer only while the lifecycle is started,
 * delivers each success to its callback, survives a fetch that throws and stops fetching after
 * ON_STOP.
 */
package com.zomato.commons.polling

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleAwarePollerTest {

    @Test
    fun fetchesOnTheTimerWhileStartedOnly() {
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread check, so the test thread can send lifecycle
            // events.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        val fetches = AtomicInteger()
        // Three deliveries after a first fetch that throws means at least four fetches.
        val delivered = CountDownLatch(3)
        // A failed fetch must not end the timer.
        val fetcher = { if (fetches.incrementAndGet() == 1) throw IOException("offline") else "data" }
        LifecycleAwarePoller(owner.lifecycle, 20, fetcher) { delivered.countDown() }
        Thread.sleep(100)
        assertEquals(0, fetches.get())

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(delivered.await(5, TimeUnit.SECONDS))
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The first wait lets a fetch already running finish. The count taken then must not grow
        // over the next 200 ms.
        Thread.sleep(200)
        val stoppedAt = fetches.get()
        Thread.sleep(200)
        assertEquals(stoppedAt, fetches.get())
    }
}

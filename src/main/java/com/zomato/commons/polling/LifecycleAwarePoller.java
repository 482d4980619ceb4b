/*
 * The constructor registers the poller as an observer, so ON_START and ON_STOP reach it with no
 * further calls. Each start makes a new Timer with its own thread, and each stop cancels and drops
 * it.
 */
package com.zomato.commons.polling;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.zomato.commons.common.NetworkCommunicator;
import com.zomato.commons.helpers.interfaces.Action;
import com.zomato.commons.network.NetworkConfigHolder;

import java.util.Timer;
import java.util.concurrent.Callable;

/**
 * Fetches data on a fixed timer while its lifecycle is started: the timer starts on ON_START, runs
 * a PollerFetchTask every period, and is cancelled on ON_STOP. Each fetch hands its data to
 * onData; a failed fetch is logged and the next one still runs.
 */
public class LifecycleAwarePoller<T> implements DefaultLifecycleObserver {

    private final long periodMillis;
    private final Callable<T> fetcher;
    private final Action<T> onData;
    private Timer timer;

    public LifecycleAwarePoller(Lifecycle lifecycle, long periodMillis, Callable<T> fetcher, Action<T> onData) {
        this.periodMillis = periodMillis;
        this.fetcher = fetcher;
        this.onData = onData;
        lifecycle.addObserver(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onStart(@NonNull LifecycleOwner owner) {
        timer = new Timer();
        // Delay 0 runs the first fetch at once. With a period of 5000, later fetches aim for 5000
        // and 10000 ms after start, and a late run is followed by catch-up runs. The unchecked
        // cast has no run-time effect; it fits the task's parameter type.
        timer.scheduleAtFixedRate(new PollerFetchTask((LifecycleAwarePoller<Object>) (LifecycleAwarePoller<?>) this), 0, periodMillis);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Null when stopped or never started, so a stray ON_STOP does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void fetchData() {
        try {
            onData.call(fetcher.call());
        } catch (Exception e) {
            NetworkCommunicator communicator = NetworkConfigHolder.getNetworkCommunicator();
            if (communicator != null) {
                communicator.logAndPrintException(e);
            }
        }
    }
}

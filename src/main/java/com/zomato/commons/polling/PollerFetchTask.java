/*
 * Wraps a LifecycleAwarePoller as a TimerTask so a java.util.Timer can trigger its fetchData.
 */
package com.zomato.commons.polling;

import java.util.TimerTask;

public final class  PollerFetchTask extends TimerTask {

    public final LifecycleAwarePoller<Object> poller;

    public PollerFetchTask(LifecycleAwarePoller<Object> poller) {
        this.poller = poller;
    }

    @Override
    public final void run() {
        // Runs on the Timer's thread at each scheduled execution.
        this.poller.fetchData();
    }
}

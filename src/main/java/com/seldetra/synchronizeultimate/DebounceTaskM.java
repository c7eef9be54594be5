/*
 * Timer task that, when it fires, passes its watcher's target and targetOptions to onTargetChanged
 * on that watcher's service.
 */
package com.seldetra.synchronizeultimate;

import java.util.TimerTask;

class DebounceTaskM extends TimerTask
{

    final DebouncedWatcherM watcher;

    DebounceTaskM(DebouncedWatcherM debouncedwatcherm)
    {
        watcher = debouncedwatcherm;
    }

    @Override
    public void run()
    {
        watcher.service.onTargetChanged(watcher.target, watcher.targetOptions);
    }
}

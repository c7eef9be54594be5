/*
 * Timer task that, when it fires, passes its watcher's target and targetOptions to onTargetChanged
 * on that watcher's service.
 */
package com.seldetra.synchronizeultimate;

import java.util.TimerTask;

class DebounceTaskL extends TimerTask
{

    final DebouncedWatcherL watcher;

    DebounceTaskL(DebouncedWatcherL debouncedwatcherl)
    {
        watcher = debouncedwatcherl;
    }

    @Override
    public void run()
    {
        watcher.service.onTargetChanged(watcher.target, watcher.targetOptions);
    }
}

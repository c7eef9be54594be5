/*
 * Watches what the superclass is given through s, i and flag, and collapses bursts of qualifying
 * file events into a single service.onTargetChanged call through DebounceTaskM.
 */
package com.seldetra.synchronizeultimate;

import com.seldetra.synchronizeultimate.classes.watchers.FileEventObserver;

import java.util.Timer;

class DebouncedWatcherM extends FileEventObserver
{

    final serviceAll service;

    DebouncedWatcherM(serviceAll serviceall, java.lang.String s, int i, boolean flag)
    {
        super(s, i, flag);
        service = serviceall;
    }

    @Override
    public void onEvent(int i, java.lang.String s)
    {
        // only modify, move, create and delete events restart the 4 second debounce timer
        if (i != 2 && i != 512 && i != 256 && i != 64 && i != 128)
        {
            return;
        }
        try
        {
            // Cancelling the previous Timer drops its pending task and restarts the 4000 ms wait;
            // for example, events at 0 ms and 3000 ms give one callback near 7000 ms.
            Timer timer = debounceTimer;
            if (timer != null)
            {
                debounceTimer.cancel();
                debounceTimer = null;
            }
        }
        catch (java.lang.Exception exception) { }
        // Each qualifying event creates a fresh Timer.
        debounceTimer = new Timer();
        debounceTimer.schedule(new DebounceTaskM(this), 4000L);
    }
}

/*
 * Keeps a list of call event listeners and passes start, stop and frame events to each of them in
 * the order they were added. Every access takes the list's own monitor, so adding, removing and
 * dispatching from different threads do not interleave. Listeners are called while that lock is
 * held.
 */
package com.e1c.mobile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.webrtc.VideoFrame;

public abstract class VideoFrameDispatcher implements DisplayManager
{
    public final List<CallEventListener> listeners = new ArrayList<>();

    @Override
    public void addListener(CallEventListener listener)
    {
        synchronized (listeners)
        {
            // Duplicates are ignored, so a listener gets each event at most once.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(CallEventListener listener)
    {
        synchronized (listeners)
        {
            // Removing a listener that is not in the list does nothing.
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    public void dispatchStart()
    {
        synchronized (listeners)
        {
            Iterator<CallEventListener> iterator = listeners.iterator();
            while (iterator.hasNext())
            {
                CallEventListener listener = iterator.next();
                listener.onStart();
            }
        }
    }

    public void dispatchStop()
    {
        synchronized (listeners)
        {
            Iterator<CallEventListener> iterator = listeners.iterator();
            while (iterator.hasNext())
            {
                CallEventListener listener = iterator.next();
                listener.onStop();
            }
        }
    }

    public void dispatchFrame(VideoFrame frame)
    {
        synchronized (listeners)
        {
            Iterator<CallEventListener> iterator = listeners.iterator();
            while (iterator.hasNext())
            {
                CallEventListener listener = iterator.next();
                // The same frame object goes to every listener in turn.
                listener.onFrame(frame);
            }
        }
    }

}

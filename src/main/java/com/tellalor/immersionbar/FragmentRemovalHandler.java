/*
 * Holds four maps and a main-thread Handler that removes an entry from one of them when a message
 * arrives: what 1 to 4 picks the map and obj is the key. Because removal runs as a queued message,
 * a key sent for removal stays in its map until the main looper reaches that message.
 */
package com.tellalor.immersionbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

public final class FragmentRemovalHandler implements Handler.Callback {
    public final String keyPrefix = ImmersionBar.class.getName() + ".";

    public final HashMap appFragments = new HashMap<>();
    public final HashMap supportFragments = new HashMap<>();
    public final HashMap tagsByName = new HashMap<>();
    public final HashMap tagsByKey = new HashMap<>();
    /**
     * Built on the main looper with this as its callback, so messages sent to it are handled on
     * the main thread, whichever thread sent them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                appFragments.remove((android.app.FragmentManager) msg.obj);
                return true;
            }
            case 2: {
                supportFragments.remove((FragmentManager) msg.obj);
                return true;
            }
            case 3: {
                tagsByName.remove((String) msg.obj);
                return true;
            }
            case 4: {
                tagsByKey.remove((String) msg.obj);
                return true;
            }
            // Returning false for any other what lets the Handler pass the message on to its own
            // handleMessage.
            default: {
                return false;
            }
        }
    }
}

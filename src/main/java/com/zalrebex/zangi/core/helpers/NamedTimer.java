package com.zalrebex.zangi.core.helpers;

import java.util.Timer;

/**
 * A Timer whose thread carries the given name. The thread is a daemon, so a timer that is never
 * cancelled does not keep the process alive.
 */
public class NamedTimer extends Timer {

    public NamedTimer(String name) {
        super(name, true);
    }
}

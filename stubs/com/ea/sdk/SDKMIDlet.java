package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's SDK base MIDlet, which can't be had: only the two static calls the
 * game makes. a(key) reads an application property of the running MIDlet; c() ends it the way the
 * host would, through destroyApp and notifyDestroyed.
 */
public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    public static String a(String key) {
        return running.getAppProperty(key);
    }

    public static void c() {
        try {
            running.destroyApp(true);
        } catch (Exception ignored) {
        }
        running.notifyDestroyed();
    }
}

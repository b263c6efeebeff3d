package com.obteria.macyandlarry.util;

/**
 * The link to the classroom teaching machine. The teaching-machine module here is a plain
 * stand-in that never connects, so the link is always down.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return false;
    }
}

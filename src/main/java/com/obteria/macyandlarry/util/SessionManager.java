package com.obteria.macyandlarry.util;

import com.vcom.teachHelper.TeachHelper;

/**
 * The link to the classroom teaching machine. The teaching-machine module here is a plain
 * stand-in that never connects, so the link is always down.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private final DeviceNotifyHandler deviceHandler = new DeviceNotifyHandler();

    public static SessionManager getInstance() {
        return instance;
    }

    /** Hands the teaching-machine library the callbacks that post its news (PCEventEntity) on EventBus. */
    public void register() {
        TeachHelper.setCallBack(deviceHandler);
    }

    public boolean isConnected() {
        return false;
    }
}

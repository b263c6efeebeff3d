package com.obteria.macyandlarry.entity;

/** A share target of the share popup: where it shares to, its icon and name. */
public class UxinShareItem {
    public enum ShareType { ToFriend, ToFriendCircle }

    public ShareType type;
    public int icon;
    public String name;

    public UxinShareItem(ShareType type, int icon, String name) {
        this.type = type;
        this.icon = icon;
        this.name = name;
    }
}

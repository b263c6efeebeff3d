package com.obteria.macyandlarry.entity;

/** A leave request state and its name. */
public class LeaveInfo {
    public int status;
    public String name;

    public LeaveInfo(int status, String name) {
        this.status = status;
        this.name = name;
    }
}

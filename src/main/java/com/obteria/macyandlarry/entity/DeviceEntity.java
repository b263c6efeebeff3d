package com.obteria.macyandlarry.entity;

/** A teaching machine (PC) found on the local network. */
public class DeviceEntity {
    public String uuid;
    public String name;
    public String ip;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setName(String name) { this.name = name; }
    public void setIp(String ip) { this.ip = ip; }
}

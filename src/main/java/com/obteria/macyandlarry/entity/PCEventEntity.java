package com.obteria.macyandlarry.entity;

/**
 * EventBus event from the teaching machine. type: 0 PPT opened, 1 display, 2 device found,
 * 3 device deleted, 4 PPT page index, 5 login, 6 upload progress, 8 call failed.
 */
public class PCEventEntity {
    public int type;
    public int code;
    public String message;
    public Object data;

    public PCEventEntity(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public PCEventEntity(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }
}

package com.obteria.macyandlarry.config;

/** The send states of a message (Message.send_state), stored in the database as text. */
public class SendStatus {
    public static final Integer SENT = 1;
    public static final Integer SENDING = 2;
    public static final Integer FAILED = 3;
    public static final Integer DRAFT = 4;
}

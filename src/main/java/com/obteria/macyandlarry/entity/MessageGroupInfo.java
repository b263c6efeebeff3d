package com.obteria.macyandlarry.entity;

/** The sync times the server returns with a batch of messages. */
public class MessageGroupInfo {
    public String public_message_sync_at;
    public String p2p_message_sync_at;
    public String group_message_sync_at;
    public String school_no_msg_sync_at;
    public String send_record_sync_at;
}

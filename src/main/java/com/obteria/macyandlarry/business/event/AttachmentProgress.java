package com.obteria.macyandlarry.business.event;

/**
 * EventBus event: upload progress of a message's attachments.
 */
public class AttachmentProgress {
    public int total;
    public int current;
    public boolean finished;
}

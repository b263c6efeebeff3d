package com.obteria.macyandlarry.entity;

/** The actions of a chat message's long-press menu; toString is the menu label. */
public enum Action {
    COPY("复制"), DELETE("删除"), RESEND("重发"), FORWARD("转发");

    private final String label;

    Action(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
}

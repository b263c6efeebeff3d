package com.obteria.macyandlarry.entity;

/** A node of the contact tree (a group or a person) with its shown text. */
public class Node {
    private String text;

    public String getText() { return text; }
}

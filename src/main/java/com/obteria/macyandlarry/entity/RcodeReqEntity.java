package com.obteria.macyandlarry.entity;

/** A resource asked for by a page: its type and rcode. */
public class RcodeReqEntity {
    public String rsType;
    public String rcode;
}

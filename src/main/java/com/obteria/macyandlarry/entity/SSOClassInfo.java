package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/** A class of the cloud platform's school information. */
public class SSOClassInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String classId;
    public String className;
    public String gradeCode;
}

package com.obteria.macyandlarry.entity;

import java.util.List;

/** The server's list of a student card's family numbers. */
public class FamilyCodeAllResult {
    private boolean success;
    private String message;
    private List<FamilyNumAllEntity> data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<FamilyNumAllEntity> getData() { return data; }
}

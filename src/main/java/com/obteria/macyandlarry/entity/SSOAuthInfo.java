/*
 * Serializable sign-on result holding the token, school, student, family and tip fields. The
 * scalar fields have getters only and nothing in this class assigns them, while schoolClasses is a
 * public list.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The cloud platform's sign-on information of the user: token (ut), school, classes, area,
 * registration and authorisation flags, phone balance tip.
 */
public class SSOAuthInfo implements Serializable {
    /**
     * Keep this value fixed so that stored copies still deserialize; the nested AreaInfo declares
     * its own.
     */
    private static final long serialVersionUID = 1L;

    private String ut;
    private String schoolId;
    private String schoolName;
    private String regFlg;
    private String authFlg;
    private String phoneLeftMoneyTip;
    private String phonePayUrl;
    private String studentId;
    private String familyCode;
    /**
     * A primitive, so it reads 0 when absent rather than null.
     */
    private int familyNumCount;
    private String changeClassTip;
    private AreaInfo areaInfo;
    /**
     * Public and may be null when the answer carries no classes.
     */
    public List<SSOClassInfo> schoolClasses;

    /**
     * Must itself be Serializable, or serializing the parent throws NotSerializableException
     * whenever areaInfo is set.
     */
    public static class AreaInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String areaId;
        public String areaName;
    }

    public String getUt() { return ut; }
    public String getSchoolId() { return schoolId; }
    public String getSchoolName() { return schoolName; }
    public String getRegFlg() { return regFlg; }
    public String getAuthFlg() { return authFlg; }
    public String getPhoneLeftMoneyTip() { return phoneLeftMoneyTip; }
    public String getPhonePayUrl() { return phonePayUrl; }
    public AreaInfo getAreaInfo() { return areaInfo; }
    public String getStudentId() { return studentId; }
    public String getFamilyCode() { return familyCode; }
    public int getFamilyNumCount() { return familyNumCount; }
    public String getChangeClassTip() { return changeClassTip; }
}

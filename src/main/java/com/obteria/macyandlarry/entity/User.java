/*
 * Serializable signed-in account whose role is a string type code tested by isStudent, isParent
 * and isTeacher. Only the password, the update flag, the session id and the domain have setters.
 * AccountHelper stores the whole object as Gson JSON, so the field names are the stored keys.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * The signed-in account. type: "1" student, "2" parent, "3" teacher (the group types of AppConfig).
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user_id;
    private String register_name;
    private String real_name;
    private String type;
    private String mobile;
    /**
     * The password is carried inside the object, so it is part of both the serialized form and the
     * JSON that AccountHelper saves.
     */
    private String password;
    private String header_image_url;
    private String yjt_response;
    private String flag_of_updating;
    private String session_id;
    private Domain domain;

    public String getUserId() { return user_id; }
    public String getRegisterName() { return register_name; }
    public String getRealName() { return real_name; }
    public String getType() { return type; }
    public String getMobile() { return mobile; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getHeader_image_url() { return header_image_url; }
    public String getYjt_response() { return yjt_response; }
    public String getFlag_of_updating() { return flag_of_updating; }
    public void setFlag_of_updating(String flag) { this.flag_of_updating = flag; }
    public String getSessionId() { return session_id; }
    public void setSessionId(String sessionId) { this.session_id = sessionId; }
    public Domain getDomain() { return domain; }
    public void setDomain(Domain domain) { this.domain = domain; }

    /**
     * Comparing against the literal keeps these checks false rather than throwing when type is
     * null; a type outside "1" to "3" makes all three false.
     */
    public boolean isStudent() { return "1".equals(type); }
    public boolean isParent() { return "2".equals(type); }
    public boolean isTeacher() { return "3".equals(type); }
}

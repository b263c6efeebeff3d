/*
 * Serializable contact record whose snake_case fields hold the server's key names, read and
 * written through accessors named partly in camelCase and partly with underscores. With a fixed
 * serialVersionUID, instances can be written out and read back as long as the set of fields stays
 * the same.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * A contact, or a linked account of the same person. type as in User.
 */
public class Friend implements Serializable {
    /**
     * Keep this value fixed: changing it makes Friend objects serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Field-based serializers such as Gson read the field names, not the accessor names, so
     * renaming a field changes the key it maps to.
     */
    private String user_id;
    private String register_name;
    private String real_name;
    private String type;
    private String mobile;
    private String header_image_url;
    private String student_number;
    private String pwd;

    public String getUserId() { return user_id; }
    public void setUserId(String userId) { this.user_id = userId; }
    public String getRegisterName() { return register_name; }
    public void setRegisterName(String registerName) { this.register_name = registerName; }
    public String getRealName() { return real_name; }
    public void setRealName(String realName) { this.real_name = realName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getHeader_image_url() { return header_image_url; }
    public void setHeader_image_url(String url) { this.header_image_url = url; }
    public String getStudent_number() { return student_number; }
    public void setStudent_number(String studentNumber) { this.student_number = studentNumber; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
}

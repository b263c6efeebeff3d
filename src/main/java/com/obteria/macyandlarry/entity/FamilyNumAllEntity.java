/*
 * One family number slot of a student card, held as a serializable bean with an id, order, name,
 * parent mobile and remark.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/** One family number slot of a student card: its order (from 1), name, mobile and remark. */
public class FamilyNumAllEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private int order;
    private String name;
    private String parent_mobile;
    private String remark;

    /**
     * Only id, mobile and name are set here; order stays 0 and remark stays null until their
     * setters are called.
     */
    public FamilyNumAllEntity(String id, String parentMobile, String name) {
        this.id = id;
        this.parent_mobile = parentMobile;
        this.name = name;
    }

    public String getId() { return id; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public String getName() { return name; }
    public String getParent_mobile() { return parent_mobile; }
    public void setParent_mobile(String parentMobile) { this.parent_mobile = parentMobile; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
}

/*
 * Serializable group record that pairs an id and a name with its Friend members. setMembers stores
 * the given list by reference, so changes made through getMembers are seen by every holder.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;
import java.util.List;

/** A class or chat group of the contacts, with its members. */
public class GroupInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String group_id;
    private String group_name;
    /**
     * Null until setMembers is called, so callers must check it before iterating.
     */
    private List<Friend> members;

    public String getGroupId() { return group_id; }
    public void setGroupId(String groupId) { this.group_id = groupId; }
    public String getGroupName() { return group_name; }
    public void setGroupName(String groupName) { this.group_name = groupName; }
    public List<Friend> getMembers() { return members; }
    public void setMembers(List<Friend> members) { this.members = members; }
}

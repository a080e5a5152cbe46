package com.beldetro.pro.models;

/**
 * A user with a scope in one group, as BeldeTro.addMembersToGroup takes them. The scopes are
 * "admin", "moderator" and "participant"; the add-members request and reply group the members
 * under the plural of each ("admins", "moderators", "participants").
 */
public class GroupMember extends User {

    private String scope;

    public GroupMember(String uid, String scope) {
        setUid(uid);
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}

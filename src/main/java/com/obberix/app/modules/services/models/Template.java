/*
 * Mutable model of a service template: identity fields, an alert flag and three parameter arrays
 * for admin, user and membership data. Chainable setters store their arguments directly, so
 * ServiceFabric.loadTemplate fills one instance in sequence.
 */
package com.obberix.app.modules.services.models;

import java.util.Date;

public class Template {
    /**
     * The three parameter arrays start empty, so their getters return a zero-length array rather
     * than null until a setter stores null.
     */
    private TemplateParameter[] adminData = new TemplateParameter[0];
    /**
     * loadTemplate does not set this, so templates it builds keep a null creation date.
     */
    private Date dateCreated;
    private String gid;
    private int id;
    private TemplateParameter[] membershipData = new TemplateParameter[0];
    private String name;
    private TemplateParameter[] userData = new TemplateParameter[0];
    private boolean activateAlert = false;

    public TemplateParameter[] getAdminData() {
        return adminData;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public TemplateParameter[] getMembershipData() {
        return membershipData;
    }

    public String getName() {
        return name;
    }

    public TemplateParameter[] getUserData() {
        return userData;
    }

    public boolean isActivateAlert() {
        return activateAlert;
    }

    public Template setActivateAlert(boolean activateAlert) {
        this.activateAlert = activateAlert;
        return this;
    }

    /**
     * Keeps the caller's array itself, so later writes to that array show through getAdminData.
     */
    public Template setAdminData(TemplateParameter[] adminParameters) {
        this.adminData = adminParameters;
        return this;
    }

    public Template setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    public Template setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Template setId(int id) {
        this.id = id;
        return this;
    }

    public Template setMembershipData(TemplateParameter[] membershipData) {
        this.membershipData = membershipData;
        return this;
    }

    public Template setName(String name) {
        this.name = name;
        return this;
    }

    public Template setUserData(TemplateParameter[] userData) {
        this.userData = userData;
        return this;
    }
}

/*
 * Mutable model of a service offer, holding identity, text, price, status flags, an optional
 * template and a type. Every setter stores its argument and returns the same instance, so one
 * object can be built through chained calls, as ServiceFabric.loadService does.
 */
package com.obberix.app.modules.services.models;

import java.util.Date;

public class Service {
    private String alert;
    private Date created;
    private String description;
    private boolean enabled;
    private String gid;
    private int id;
    /**
     * setPurchased requires a non-null argument, because it is unboxed into this primitive and
     * null throws a NullPointerException; getPurchased boxes the value back into a Boolean.
     */
    private boolean isPurchased;
    private String name;
    private double price;
    private Template template;
    /**
     * Stays null unless setType is called; TARIFF is the only value the enum offers.
     */
    private Type type;

    public enum Type {
        TARIFF
    }

    public String getAlert() {
        return alert;
    }

    /**
     * Returns the stored Date instance itself, so changing that object changes this service's
     * creation date.
     */
    public Date getDateCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public String getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public Boolean getPurchased() {
        return isPurchased;
    }

    public Template getTemplate() {
        return template;
    }

    public Type getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Service setAlert(String alert) {
        this.alert = alert;
        return this;
    }

    public Service setDateCreated(Date dateCreated) {
        this.created = dateCreated;
        return this;
    }

    public Service setDescription(String description) {
        this.description = description;
        return this;
    }

    public Service setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Service setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Service setId(int id) {
        this.id = id;
        return this;
    }

    public Service setName(String name) {
        this.name = name;
        return this;
    }

    public Service setPrice(double amount) {
        this.price = amount;
        return this;
    }

    public Service setPurchased(Boolean purchased) {
        this.isPurchased = purchased;
        return this;
    }

    public Service setTemplate(Template template) {
        this.template = template;
        return this;
    }

    public Service setType(Type type) {
        this.type = type;
        return this;
    }
}

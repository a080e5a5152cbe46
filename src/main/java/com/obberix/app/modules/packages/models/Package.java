/*
 * Holds one purchasable package as filled by PackageFabric: ids, name, price, length in days,
 * enabled flag, allowed payment types and included services. Each setter returns this so calls can
 * be chained.
 */
package com.obberix.app.modules.packages.models;

import com.obberix.app.modules.payments.models.PaymentType;
import com.obberix.app.modules.services.models.Service;

public class Package {
    private int id;
    private int availableDays;
    private String gid;
    private String name;
    /**
     * Null when pay_type was missing or was not 1, 2 or 3, so callers must check for null before
     * iterating.
     */
    private PaymentType[] paymentTypes;
    private float price;
    /**
     * Null when services_list was absent, was not a list, or failed to load.
     */
    private Service[] services;
    private boolean enabled;

    public int getAvailableDays() {
        return availableDays;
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
    public PaymentType[] getPaymentTypes() {
        return paymentTypes;
    }
    public float getPrice() {
        return price;
    }
    public Service[] getServices() {
        return services;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public Package setAvailableDays(int availableDays) {
        this.availableDays = availableDays;
        return this;
    }
    public Package setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
    public Package setGid(String gid) {
        this.gid = gid;
        return  this;
    }
    public Package setId(int id) {
        this.id = id;
        return this;
    }
    public Package setName(String name) {
        this.name = name;
        return this;
    }
    public Package setPaymentTypes(PaymentType[] paymentTypes) {
        this.paymentTypes = paymentTypes;
        return this;
    }
    public Package setPrice(float price) {
        this.price = price;
        return this;
    }
    public Package setServices(Service[] services) {
        this.services = services;
        return this;
    }
}

/*
 * Builds Package objects from the reply maps of the packages API. loadPackage fills each field
 * from its key and falls back to 0, an empty string or false when the key is absent. loadPackages
 * applies loadPackage to every item of a list.
 */
package com.obberix.app.modules.packages.models;

import com.obberix.app.modules.payments.models.PaymentType;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.services.models.ServiceFabric;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class PackageFabric {
    public static Package loadPackage(Map<String, Object> data) throws Exception {
        // A null or empty map throws instead of yielding a blank package. PackagesApiClient hands
        // the exception message to onFailure.
        if (data == null || data.isEmpty()) { throw new Exception("Invalid package data"); }

        Package object = new Package();

        // data[id]
        if (data.containsKey("id")) { object.setId(Utils.toInt(data.get("id"))); }
        else { object.setId(0); }

        if (data.containsKey("gid")) { object.setGid(Utils.toString(data.get("gid"))); }
        else { object.setGid(""); }

        if (data.containsKey("name")) { object.setName(Utils.toString(data.get("name"))); }
        else { object.setName(""); }

        if (data.containsKey("price")) { object.setPrice(Utils.toFloat(data.get("price"))); }
        else { object.setPrice(0f); }

        if (data.containsKey("available_days")) { object.setAvailableDays(Utils.toInt(data.get("available_days"))); }
        else { object.setAvailableDays(0); }

        if (data.containsKey("status")) { object.setEnabled(Utils.toBoolean(data.get("status"))); }
        else { object.setEnabled(false); }

        // Maps pay_type as follows: 1 gives account only, 2 gives account and payment system, and
        // 3 gives payment system only. Any other value, including the 0 used when the key is
        // absent, leaves paymentTypes null.
        int paymentType = data.containsKey("pay_type") ? Utils.toInt(data.get("pay_type")) : 0;
        switch (paymentType) {
            case 1: object.setPaymentTypes(new PaymentType[]{ PaymentType.ACCOUNT }); break;
            case 2: object.setPaymentTypes(new PaymentType[]{ PaymentType.ACCOUNT, PaymentType.PAYMENT_SYSTEM }); break;
            case 3: object.setPaymentTypes(new PaymentType[]{ PaymentType.PAYMENT_SYSTEM });
        }

        // data[services_list]
        if (data.containsKey("services_list") && data.get("services_list") instanceof ArrayList) {
            // Only a list is accepted. If ServiceFabric throws, the exception is dropped and
            // services stays null.
            try {
                Service[] services = ServiceFabric.loadServices((ArrayList<Map<String, Object>>) data.get("services_list"));
                object.setServices(services);
            } catch (Exception e) {}
        }
        return object;
    }

    public static Package[] loadPackages(ArrayList<Map<String, Object>> data) throws Exception {
        // A null or empty list gives an empty array. Any single item that loadPackage rejects,
        // such as an empty map, makes the whole method throw.
        if (data == null || data.isEmpty()) { return new Package[0]; }

        ArrayList<Package> objects = new ArrayList<>();
        for (Map<String, Object> item : data) {
            Package object = loadPackage(item);
            objects.add(object);
        }
        return objects.toArray(new Package[0]);
    }
}

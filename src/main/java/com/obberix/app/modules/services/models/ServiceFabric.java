/*
 * Turns Gson-parsed JSON maps into Service objects with their Template. loadServices hands each
 * list entry to loadService, which copies scalar fields, parses the creation date and then calls
 * loadTemplate. That call gets the nested template map plus the whole service map, since admin
 * parameter values sit on the service under data_admin. Failures stay local: loadServices skips
 * entries that throw, and loadService drops template errors, leaving the template null.
 */
package com.obberix.app.modules.services.models;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ServiceFabric {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Throws on null or empty input. Otherwise every field is assigned from its key through the
     * Utils converters, and only the type, date and template steps can leave a field unset.
     */
    public static Service loadService(Map<String, Object> json) throws Exception {
        if (json == null || json.isEmpty()) {
            throw new Exception("Invalid service data");
        }

        Service service = new Service();
        service.setId(Utils.toInt(json.get("id")));
        service.setGid(Utils.toString(json.get("gid")));
        service.setName(Utils.toString(json.get("name")));
        service.setDescription(Utils.toString(json.get("description")));
        service.setPrice(Utils.toDouble(json.get("price")));
        service.setEnabled(Utils.toBoolean(json.get("status")));
        service.setAlert(Utils.toString(json.get("alert")));
        service.setPurchased(Utils.toBoolean(json.get("is_purchased")));

        // Only the exact text "tariff" sets a type; "Tariff" or any other value leaves the type
        // null.
        if (Utils.toString(json.get("type")).equals("tariff")) {
            service.setType(Service.Type.TARIFF);
        }

        // A missing or malformed date_add is reported through Base.reportCrash and leaves the date
        // null, but the service is still returned.
        try {
            service.setDateCreated(dateFormat.parse(Utils.toString(json.get("date_add"))));
        } catch (Exception e) {
            Base.reportCrash(e);
        }

        // If template is absent or null, the first lookup inside loadTemplate throws, and if it is
        // not a map the cast throws; either exception is dropped and the template stays null.
        try {
            service.setTemplate(loadTemplate((Map<String, Object>) json.get("template"), json));
        } catch (Exception ignore) {

        }

        return service;
    }

    /**
     * Null or empty input gives an empty array. Entries that are not maps, or that loadService
     * rejects, are skipped, so three entries with an empty map in the middle yield two services.
     */
    public static Service[] loadServices(ArrayList<?> services) throws Exception {
        if (services == null || services.isEmpty()) {
            return new Service[0];
        }

        ArrayList<Service> list = new ArrayList<>();
        for (Object object : services) {
            try {
                list.add(loadService((Map<String, Object>) object));
            } catch (Exception ignore) {

            }
        }

        return list.toArray(new Service[0]);
    }

    /**
     * Builds the admin, user and membership parameter arrays. A section that is missing or not a
     * LinkedTreeMap gives an empty array, and json must not be null because its fields are read
     * first.
     */
    @SuppressWarnings("unchecked")
    public static Template loadTemplate(Map<String, Object> json, Map<String, Object> serviceData) {
        Template template = new Template();
        template.setId(Utils.toInt(json.get("id")));
        template.setGid(Utils.toString(json.get("gid")));
        template.setName(Utils.toString(json.get("name")));
        template.setActivateAlert(Utils.toBoolean(json.get("alert_activate")));

        ArrayList<TemplateParameter> list = new ArrayList<>();
        if (json.containsKey("data_admin_array")) {
            if (json.get("data_admin_array") instanceof LinkedTreeMap) {
                Map<String, Object> admins = null;
                try {
                    admins = (Map<String, Object>) json.get("data_admin_array");
                } catch (Exception ignore) {

                }

                // Admin values come from the service map, not the template. If data_admin is
                // missing or not a map, data stays null and every admin value stays null.
                Map<String, Object> data = null;
                try {
                    data = (Map<String, Object>) serviceData.get("data_admin");
                } catch (Exception ignore) {

                }

                if (admins != null) {
                    for (Map.Entry<String, Object> admin : admins.entrySet()) {
                        // This cast is unguarded, so an admin entry whose value is null or not a
                        // map throws out of loadTemplate, and through loadService the whole
                        // template is lost.
                        Map<String, Object> params = (Map<String, Object>) admin.getValue();

                        TemplateParameter parameter = new TemplateParameter();
                        parameter.setGid(Utils.toString(params.get("gid")));
                        parameter.setName(Utils.toString(params.get("name")));

                        if (data != null) {
                            // Looks the value up under the parameter's gid, so an entry with gid
                            // "limit" reads data_admin["limit"]; an absent key leaves the value
                            // null.
                            parameter.setValue(data.get(Utils.toString(params.get("gid"))));
                        }

                        // Parameters whose type is not "int" keep the String default.
                        if (Utils.toString(params.get("type")).equals("int")) {
                            parameter.setType(TemplateParameter.Type.Integer);
                        }

                        list.add(parameter);
                    }
                }
            }
        }
        // Assigned even when empty, so the getter yields a zero-length array.
        template.setAdminData(list.toArray(new TemplateParameter[0]));

        list = new ArrayList<>();
        if (json.containsKey("data_user_array")) {
            if (json.get("data_user_array") instanceof LinkedTreeMap) {
                Map<String, Object> users = null;
                try {
                    users = (Map<String, Object>) json.get("data_user_array");
                } catch (Exception ignore) {

                }

                if (users != null) {
                    for (Map.Entry<String, Object> user : users.entrySet()) {
                        // An entry whose value is null or not a map leaves params null and is
                        // skipped below instead of failing the template.
                        Map<String, Object> params = null;
                        try {
                            params = (Map<String, Object>) user.getValue();
                        } catch (Exception ignore) {

                        }

                        TemplateParameter parameter = new TemplateParameter();

                        if (params != null) {
                            if (params.containsKey("gid")) {
                                parameter.setGid(Utils.toString(params.get("gid")));
                            }

                            parameter.setName(Utils.toString(params.get("name")));
                            if (Utils.toString(params.get("type")).equals("int")) {
                                parameter.setType(TemplateParameter.Type.Integer);
                            }

                            // User parameters carry metadata only; no value is assigned to them
                            // here.
                            list.add(parameter);
                        }
                    }
                }
            }
        }
        template.setUserData(list.toArray(new TemplateParameter[0]));

        list = new ArrayList<>();
        if (json.containsKey("data_membership_array")) {
            if (json.get("data_membership_array") instanceof LinkedTreeMap) {
                Map<String, Object> members = null;
                try {
                    members = (Map<String, Object>) json.get("data_membership_array");
                } catch (Exception ignore) {

                }

                if (members != null) {
                    for (Map.Entry<String, Object> member : members.entrySet()) {
                        Map<String, Object> params = null;
                        try {
                            params = (Map<String, Object>) member.getValue();
                        } catch (Exception ignore) {

                        }

                        TemplateParameter parameter = new TemplateParameter();

                        // Each key is checked before use, so a missing gid, name or type keeps the
                        // TemplateParameter defaults: empty strings and the String type.
                        if (params != null) {
                            if (params.containsKey("gid")) {
                                parameter.setGid(Utils.toString(params.get("gid")));
                            }

                            if (params.containsKey("name")) {
                                parameter.setName(Utils.toString(params.get("name")));
                            }

                            if (params.containsKey("type")) {
                                if (Utils.toString(params.get("type")).equals("int")) {
                                    parameter.setType(TemplateParameter.Type.Integer);
                                }
                            }

                            list.add(parameter);
                        }
                    }
                }
            }
        }
        template.setMembershipData(list.toArray(new TemplateParameter[0]));

        return template;
    }
}

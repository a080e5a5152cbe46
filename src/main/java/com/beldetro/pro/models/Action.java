package com.beldetro.pro.models;

import com.beldetro.pro.core.MessageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that reports something done: category "action", type "groupMember" (joined, left,
 * kicked, banned, unbanned, scopeChanged, added) or "message" (edited, deleted). Its data names
 * the action and who did it to what, in which group:
 * "data": {"action": "scopeChanged", "oldScope": "participant", "newScope": "moderator",
 *          "entities": {"by":  {"entityType": "user",    "entity": {user}},
 *                       "on":  {"entityType": "user" | "message", "entity": {...}},
 *                       "for": {"entityType": "group",   "entity": {group}}}}
 * Each entity comes back as the User, Group or BaseMessage its entityType names.
 */
public class Action extends BaseMessage {

    public static final String KEY_ACTION = "action";
    public static final String KEY_OLD_SCOPE = "oldScope";
    public static final String KEY_NEW_SCOPE = "newScope";
    public static final String KEY_ENTITIES = "entities";
    public static final String KEY_BY = "by";
    public static final String KEY_ON = "on";
    public static final String KEY_FOR = "for";
    public static final String KEY_ENTITY_TYPE = "entityType";
    public static final String KEY_ENTITY = "entity";

    public static final String TYPE_GROUP_MEMBER = "groupMember";
    public static final String TYPE_MESSAGE = "message";

    public static final String ENTITY_TYPE_USER = "user";
    public static final String ENTITY_TYPE_GROUP = "group";
    public static final String ENTITY_TYPE_MESSAGE = "message";

    private String action;
    private String oldScope;
    private String newScope;
    private Object actionBy;
    private Object actionOn;
    private Object actionFor;

    private Action() {
    }

    public static Action fromJson(JSONObject jsonObject) throws JSONException {
        Action action = new Action();
        action.readJson(jsonObject);
        JSONObject dataObject = jsonObject.optJSONObject(KEY_DATA);
        if (dataObject != null) {
            action.action = dataObject.optString(KEY_ACTION, null);
            action.oldScope = dataObject.optString(KEY_OLD_SCOPE, null);
            action.newScope = dataObject.optString(KEY_NEW_SCOPE, null);
            JSONObject entitiesObject = dataObject.optJSONObject(KEY_ENTITIES);
            if (entitiesObject != null) {
                action.actionBy = entityFromJson(entitiesObject.optJSONObject(KEY_BY));
                action.actionOn = entityFromJson(entitiesObject.optJSONObject(KEY_ON));
                action.actionFor = entityFromJson(entitiesObject.optJSONObject(KEY_FOR));
            }
        }
        return action;
    }

    private static Object entityFromJson(JSONObject entityObject) throws JSONException {
        if (entityObject == null || entityObject.optJSONObject(KEY_ENTITY) == null) {
            return null;
        }
        JSONObject entity = entityObject.getJSONObject(KEY_ENTITY);
        String entityType = entityObject.optString(KEY_ENTITY_TYPE);
        if (ENTITY_TYPE_USER.equalsIgnoreCase(entityType)) {
            return User.fromJson(entity);
        } else if (ENTITY_TYPE_GROUP.equalsIgnoreCase(entityType)) {
            return Group.fromJson(entity);
        } else if (ENTITY_TYPE_MESSAGE.equalsIgnoreCase(entityType)) {
            return MessageHelper.processMessage(entity);
        }
        return null;
    }

    public String getAction() {
        return action;
    }

    public String getOldScope() {
        return oldScope;
    }

    public String getNewScope() {
        return newScope;
    }

    public Object getActioBy() {
        return actionBy;
    }

    public Object getActionOn() {
        return actionOn;
    }

    public Object getActionFor() {
        return actionFor;
    }
}

/*
 * Reads the account amount held by the AuthUser singleton, as a Double.
 */
package com.obberix.app.modules.users_payments.models;

import com.obberix.app.modules.users.models.AuthUser;

public class Account {
    public static Double getValue() {
        return AuthUser.getInstance().getAccount();
    }
}

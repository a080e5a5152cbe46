/*
 * Inflates the menu resource matching the given id into the menu: main_menu_account or
 * main_menu_services, and nothing for any other id.
 */
package com.obberix.app.modules.users_payments.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.obberix.app.modules.users_payments.R;

public class Module {
    public static void buildMenu(String id, Menu menu, MenuInflater menuInflater) {
        if (id.equals("main_menu_account"))
            menuInflater.inflate(R.menu.main_menu_account, menu);
        else if (id.equals("main_menu_services"))
            menuInflater.inflate(R.menu.main_menu_services, menu);
    }
}

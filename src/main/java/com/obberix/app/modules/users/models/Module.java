/*
 * Inflates the menu resource that matches a menu name into the given menu; any other name leaves
 * the menu unchanged.
 */
package com.obberix.app.modules.users.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.obberix.app.modules.users.R;

public class Module {

    public static void buildMenu(String menuName, Menu menu, MenuInflater menuInflater)
    {
        // menuName must be non-null, because equals is called on it.
        if(menuName.equals("nearest_users"))
            menuInflater.inflate(R.menu.nearest_users, menu);
        else if(menuName.equals("main_menu_uploads"))
            menuInflater.inflate(R.menu.main_menu_uploads, menu);
        else if(menuName.equals("main_menu_tickets"))
            menuInflater.inflate(R.menu.main_menu_tickets, menu);

    }
}

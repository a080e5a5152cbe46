package com.obberix.app.modules.my_guests;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * Module class contains event handlers for specific module, e.q. return menu for particular location of current module.
 */
public class Module {

    /**
     * Build and fill menu for specific location of current module.
     *
     * @param location Location of menu we required
     * @param menu A menu instance, uses to inflate menu for specific Activity
     * @param inflater A menu inflater instance
     */
    static public void buildMenu(String location, Menu menu, MenuInflater inflater) {

        // Only the "main_menu_my_guests" location inflates a menu. Any other location, including
        // an unknown one, leaves the menu untouched.
        switch (location){
            case "main_menu_my_guests":
                inflater.inflate(R.menu.main_menu_my_guests, menu);
                break;
            default:
                break;
        }
    }
}

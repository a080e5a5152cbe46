/*
 * Inflates the virtual gifts main menu into the given menu only when the name is
 * "main_menu_virtual_gifts"; any other name leaves the menu unchanged.
 */
package com.obberix.app.modules.virtual_gifts;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * Virtual gifts module.
 */
public class Module {

    public static void buildMenu(String menuName, Menu menu, MenuInflater menuInflater) {

        if (menuName.equals("main_menu_virtual_gifts")) {
            menuInflater.inflate(R.menu.main_menu_virtual_gifts, menu);
        }
    }
}

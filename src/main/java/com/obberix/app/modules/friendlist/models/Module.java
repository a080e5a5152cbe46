/*
 * Inflates the friends menu resource into the given menu only when asked for main_menu_friends;
 * any other name leaves the menu unchanged.
 */
package com.obberix.app.modules.friendlist.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.obberix.app.modules.friendlist.R;

public class Module {
    public static void buildMenu(String menuName, Menu menu, MenuInflater inflater) {
        if (menuName.equals("main_menu_friends")) {
            inflater.inflate(R.menu.main_menu_friends, menu);
        }
    }
}

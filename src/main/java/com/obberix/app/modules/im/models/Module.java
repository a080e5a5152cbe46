/*
 * Inflates the module's messages menu into the given menu only when the type is
 * main_menu_messages; any other type adds nothing.
 */
package com.obberix.app.modules.im.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.obberix.app.modules.im.R;

public class Module {

    public static void buildMenu(String type, Menu menu, MenuInflater inflater) {
        if (type.equals("main_menu_messages")) {
            inflater.inflate(R.menu.main_menu_messages, menu);
        }
    }
}

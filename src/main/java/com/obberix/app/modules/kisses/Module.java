/*
 * Inflates the kisses menu into the given menu only when act is "main_menu_kisses"; any other
 * value leaves the menu unchanged, and act must not be null.
 */
package com.obberix.app.modules.kisses;

import android.view.Menu;
import android.view.MenuInflater;

public class Module {
    public static void buildMenu(String act, Menu menu, MenuInflater menuInflater){
        if (act.equals("main_menu_kisses")) {
            menuInflater.inflate(R.menu.main_menu_kisses, menu);
        }
    }
}

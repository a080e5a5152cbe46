/*
 * Inflates the like-me main menu into the given Menu only when the menu name is main_menu_like_me.
 */
package com.obberix.app.modules.like_me.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.obberix.app.modules.like_me.R;

public class Module {
    public static void buildMenu(String menuName, Menu menu, MenuInflater inflater)
    {
        if ( menuName.equals("main_menu_like_me") ) {
            inflater.inflate(R.menu.main_menu_like_me, menu);
        }
    }
}

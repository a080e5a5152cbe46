/*
 * Inflates the blacklist menu only when asked for "main_menu_blacklist"; other keys add nothing.
 */
package com.obberix.app.modules.blacklist;

import android.view.Menu;
import android.view.MenuInflater;

public class Module
{
	public static void buildMenu(String jsonStringMenu, Menu menu, MenuInflater inflater)
	{
		if (jsonStringMenu.equals("main_menu_blacklist"))
		{
			inflater.inflate(R.menu.main_menu_blacklist, menu);
		}
	}
	
}

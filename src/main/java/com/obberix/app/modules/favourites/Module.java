/*
 * Static entry points for favourites: each action wraps the user id in a new Favourite and hands
 * the caller's handler to that object, while buildMenu inflates the favourites menu for its one
 * known menu id.
 */
package com.obberix.app.modules.favourites;

import android.view.Menu;
import android.view.MenuInflater;

import com.obberix.application.handlers.GeneralResponseHandler;

/**
 * Модуль избранных контактов
 */
public class Module {

    public static void buildMenu(String menuId, Menu menu, MenuInflater inflater) {
        // Any other menuId matches no case and leaves the menu unchanged.
        switch (menuId) {
            case "main_menu_favourites":
                inflater.inflate(R.menu.main_menu_favourites, menu);
                break;
        }
    }

    /**
     * Добавить в избранное
     */
    public static void create(int userId, final GeneralResponseHandler handler) {
        Favourite favourite = new Favourite().setDestId(userId);
        favourite.save(handler);
    }

    /**
     * Удалить из избранного
     */
    public static void delete(int userId, final GeneralResponseHandler handler) {
        Favourite favourite = new Favourite().setDestId(userId);
        favourite.delete(handler);
    }

    /**
     * Проверить есть ли пользователь в избранном
     */
    public static void getStatus(int userId, GeneralResponseHandler handler) {
        Favourite favourite = new Favourite().setDestId(userId);
        favourite.status(handler);
    }
}

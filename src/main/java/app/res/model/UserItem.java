package app.res.model;

import android.graphics.drawable.Drawable;

/**
 * One row of UserListAdapter: the user's name, status text and picture.
 */
public class UserItem {
    private String name;
    private String status;
    private Drawable image;

    public UserItem(String name, String status, Drawable image) {
        this.name = name;
        this.status = status;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public Drawable getImage() {
        return image;
    }
}

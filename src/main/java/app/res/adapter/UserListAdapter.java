/*
 * Turns a list of UserItem values into list rows. Count, item and id come straight from the held
 * list by position. getView inflates the given row layout, finds the name, status and image views
 * through ViewIds constants, and fills them from the item at that position.
 */
package app.res.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.inscripts.cometchatpulse.demo.CustomView.CircleImageView;

import app.res.ViewIds;
import app.res.model.UserItem;

import java.util.List;

public class UserListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private int layoutResource;
    /**
     * Stored as the caller passed it, and the same list is handed to the ArrayAdapter superclass.
     * getCount, getItem and getView read this list directly, so its size limits every valid
     * position.
     */
    private List<UserItem> items;

    public UserListAdapter(Context context, int layoutResource, List<UserItem> items) {
        super(context, layoutResource, items);
        this.items = items;
        this.layoutResource = layoutResource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a row only until the list changes. For example,
        // removing item 0 gives the old item 1 the id 0.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call. Passing false for attachToRoot lets the list add
        // the returned view to parent itself, while parent still supplies the layout parameters.
        View inflatedView = this.inflater.inflate(this.layoutResource, parent, false);
        UserItem item = this.items.get(position);
        TextView userName = (TextView) inflatedView.findViewById(ViewIds.nameText);
        TextView status = (TextView) inflatedView.findViewById(ViewIds.statusText);
        CircleImageView userImage = (CircleImageView) inflatedView.findViewById(ViewIds.userImage);
        // If the row layout lacks any of the three ids, findViewById returns null and the matching
        // call in these three lines throws NullPointerException.
        status.setText(item.getStatus());
        userName.setText(item.getName());
        userImage.setImageDrawable(item.getImage());
        return inflatedView;
    }
}

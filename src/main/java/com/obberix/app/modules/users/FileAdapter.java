/*
 * List adapter for File items that uses the platform's single-line layout and shows each file's
 * name instead of the default text; a null item keeps whatever text the base adapter set.
 */
package com.obberix.app.modules.users;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class FileAdapter extends ArrayAdapter<File> {
    public FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);

        File file = getItem(position);
        if (file != null) {
            tv.setText(file.getName());
        }

        return tv;
    }
}

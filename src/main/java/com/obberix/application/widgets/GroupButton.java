/*
 * Fills a RadioGroup with one styled button per entry of an ordered key-to-label map. setOptions
 * remembers the position of the checked child, rebuilds every child through addOption, then
 * re-checks that position through setSelectedIndex. Each button's own listener swaps its text
 * color and background when it is checked or unchecked.
 */
package com.obberix.application.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.obberix.application.Base;
import com.obberix.application.R;
import com.obberix.application.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupButton {
    private RadioGroup mRadioGroupView;

    public GroupButton(RadioGroup view) {
        mRadioGroupView = view;
    }

    /**
     * The key goes in the tag and the label in the text, and an empty StateListDrawable replaces
     * the radio circle so only background and text show.
     */
    private RadioButton addOption(String value, String name, LinearLayout.LayoutParams params, int textDefaultColor) {
        final Context context = Base.getInstance().getApplicationContext();
        final RadioButton radioButton = new RadioButton(context);

        radioButton.setBackground(ContextCompat.getDrawable(context, R.drawable.imate_button));
        radioButton.setLayoutParams(params);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setTextColor(textDefaultColor);
        radioButton.setTag(value);
        radioButton.setText(name);
        radioButton.setButtonDrawable(new StateListDrawable());

        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Runs on uncheck too, so the button the group clears goes back to the default
                // look.
                compoundButton.setTextColor(ContextCompat.getColor(context, isChecked ? R.color.background_contrast : R.color.background_main));
                compoundButton.setBackground(ContextCompat.getDrawable(context, isChecked ? R.drawable.imate_button2 : R.drawable.imate_button));
            }
        });

        return radioButton;
    }

    public void setOptions(LinkedHashMap<String, String> options) {
        View selectedView = mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId());
        // Selection is kept by position, not by key: if the third option was checked and the new
        // map has two entries, the first is checked instead.
        int selectedIndex = mRadioGroupView.indexOfChild(selectedView);

        mRadioGroupView.removeAllViews();

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(5, 4, 5, 4);
        // Every button shares this params object with width 0 and the same weight, so the row is
        // split evenly; margins are in pixels.
        params.weight = options.size();

        int textDefaultColor = ContextCompat.getColor(Base.getInstance().getApplicationContext(), R.color.background_main);

        for (Map.Entry<String, String> it : options.entrySet()) {
            mRadioGroupView.addView(addOption(it.getKey(), Utils.toString(it.getValue()), params, textDefaultColor));
        }
        
        Log.d("selectedIndex", "selectedIndex="+selectedIndex);

        setSelectedIndex(selectedIndex);
    }

    public void setSelectedIndex(int selectedIndex) {
        int childCount = mRadioGroupView.getChildCount();

        if (childCount == 0) {
            return;
        }

        // Any out-of-range index, including -1 when nothing was checked, falls back to the first
        // child; checking it fires that button's style listener.
        if (selectedIndex < 0 || selectedIndex >= childCount) {
            selectedIndex = 0;
        }

        RadioButton radioView = (RadioButton) mRadioGroupView.getChildAt(selectedIndex);
        radioView.setChecked(true);
    }
}

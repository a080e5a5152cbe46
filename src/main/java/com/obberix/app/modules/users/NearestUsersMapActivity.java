/*
 * Hosts a MapFragment for the nearest-users search, with its own toolbar and back arrow, because
 * it extends AppCompatActivity rather than BaseActivity. onCreate reads lat, lon and range from
 * the intent and passes them on to the fragment as arguments under the same keys. The fragment is
 * added to the container only on a first creation, and the screen then records itself in History
 * with no_finish set.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.obberix.application.Base;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;

public class NearestUsersMapActivity extends AppCompatActivity {

    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * The 20 here is replaced in onCreate, where a missing "range" extra gives 0.
     */
    private Integer range = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.background_contrast));
        setSupportActionBar(toolbar);

        // The back arrow simply finishes this activity, returning to whatever started it.
        toolbar.setNavigationIcon(com.obberix.application.R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LanguagePages lang = LanguagePages.getInstance();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("title_nearest_users", getTitle().toString()));
        }

        try {
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon");
            range = getIntent().getIntExtra("range", 0);
        } catch (Exception e) {
            Base.reportCrash(e);
            Messages.getInstance().add("Parameters not defined!");
            finish();
        }

        // Create a new fragment and pass the search parameters to it
        MapFragment fragment = new MapFragment();

        // The fragment receives the same keys and types as the intent extras: "lat" and "lon" as
        // strings and "range" as an int.
        Bundle args = new Bundle();
        args.putString("lat", latitude);
        args.putString("lon", longitude);
        args.putInt("range", range);
        fragment.setArguments(args);

        // Put the fragment into the map container, unless a recreation has restored it already
        if (savedInstanceState == null) {
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.add(R.id.mapContainer, fragment);
            fragmentManager.commit();
        }

        setHistoryNoFinish();
    }

    /**
     * Adds no_finish to the intent and stores the class name with the intent extras in History, as
     * the list screen does in setHistory.
     */
    public void setHistoryNoFinish() {
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(getClass().getCanonicalName(), getIntent().getExtras());
    }

}

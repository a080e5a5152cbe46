/*
 * Shows the device's current position from the GPS and network providers, lets the user enter a
 * search radius, and hands both to the nearest-users list screen. onResume checks the location
 * permissions, then either registers locationListener on each available provider at once or asks
 * for the missing permissions with a callback that does the same registration; onPause unregisters
 * the listener. showLocation keeps the latest fix in mLocation and writes it to the text view of
 * its provider, while checkEnabled refreshes the enabled flags. findPeople needs a non-null
 * mLocation and a radius from 1 to 500, then starts NearestUsersListActivity and closes this
 * screen.
 */
package com.obberix.app.modules.users;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class NearestUsersActivity extends BaseActivity {

    private LocationManager locationManager;
    private Location mLocation = null;
    private Button mLocationSettings;
    private Button mBtnFind;
    TextView tvEnabledGPS;
    TextView tvStatusGPS;
    TextView tvLocationGPS;
    TextView tvEnabledNet;
    TextView tvStatusNet;
    TextView tvLocationNet;
    EditText editRange;

    /**
     * Starts true and is reassigned in onResume's permission-request branch: true when fine
     * location was missing and is being requested, false when it was already granted. The
     * permission callback, onPause and onProviderEnabled read it to decide whether the GPS
     * provider counts.
     */
    private Boolean gpsChecked = true;

    /**
     * Shared localized text source; each lang.get(key, fallback) call below passes a resource
     * string as the fallback for its key.
     */
    LanguagePages lang = LanguagePages.getInstance();

    @Override
    protected int getActiveMenuItemId() { return R.id.nav_nearest_users; }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users;
    }

    /**
     * Sets the action bar title and the static labels and button texts from localized strings. It
     * dereferences mLocationSettings and mBtnFind, so it relies on onCreate having assigned them
     * first.
     */
    @Override
    protected LanguagePages setLanguages() {

        LanguagePages lang = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("title_nearest_users", getTitle().toString()));
        }

        // сообщения
        TextView title;

        title = (TextView) findViewById(R.id.tvTitleRadius);
        title.setText(lang.get("text_radius", getString(R.string.text_radius)));

        title = (TextView) findViewById(R.id.tvTitleNet);
        title.setText(lang.get("text_network", getString(R.string.text_network)));

        mLocationSettings.setText(lang.get("btn_gps_settings", getString(R.string.btn_gps_settings)));
        mBtnFind.setText(lang.get("find_people", getString(R.string.find_people)));

        return lang;
    }

    /**
     * Opens the system location source settings so the user can switch providers on; on return
     * onResume runs again, re-registers the listener and refreshes the enabled flags through
     * checkEnabled.
     */
    public void onClickLocationSettings(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tvEnabledGPS = (TextView) findViewById(R.id.tvEnabledGPS);
        tvStatusGPS = (TextView) findViewById(R.id.tvStatusGPS);
        tvLocationGPS = (TextView) findViewById(R.id.tvLocationGPS);
        tvEnabledNet = (TextView) findViewById(R.id.tvEnabledNet);
        tvStatusNet = (TextView) findViewById(R.id.tvStatusNet);
        tvLocationNet = (TextView) findViewById(R.id.tvLocationNet);

        editRange = (EditText) findViewById(R.id.editRange);

        // Get a reference to the LocationManager object.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mLocationSettings = (Button) findViewById(R.id.btn_location_settings);
        mLocationSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickLocationSettings(view);
            }
        });

        mBtnFind = (Button) findViewById(R.id.btn_find_people_near);
        mBtnFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                findPeople();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Returns early unless either fine location (with gpsChecked set) or coarse location is
        // granted; otherwise it removes locationListener so updates stop while the screen is not
        // in the foreground.
        if (!(gpsChecked && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && !(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) return;
        // Remove the listener you previously added
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With both permissions granted, each provider that getAllProviders reports is registered
        // with a 10000 ms minimum interval and a 10 m minimum distance. Its last known fix is then
        // shown right away, and showLocation ignores a null fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                showLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
                showLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
            checkEnabled();
        } else {
            // Collects only the permissions that are still missing, so getPermissions asks for
            // just those.
            final ArrayList<String> permissions = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                gpsChecked = true;
            } else gpsChecked = false;
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            // Hands the missing permissions to getPermissions along with a Runnable that repeats
            // the provider registration. In that Runnable, GPS is registered only when gpsChecked
            // is true, while the network provider is registered whenever it exists.
            getPermissions(permissions, new Runnable() {
                @Override
                @SuppressLint("MissingPermission")
                public void run() {
                    // получение последней позиции и начало их обновления
                    if (gpsChecked && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                        showLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    }
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
                        showLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                    }
                    checkEnabled();
                }
            });
        }
    }

    /**
     * Returns an empty string for a null location. Otherwise it prefixes the localized coordinates
     * label and prints latitude and longitude with six decimals (55.7512441 becomes 55.751244).
     * The fix time, taken from getTime milliseconds, is printed as a year-month-day date followed
     * by hours:minutes:seconds.
     */
    private String formatLocation(Location location) {
        if (location == null) return "";
        return String.format(
                lang.get("text_coordinates", getString(R.string.text_coordinates)) + ": lat = %1$.6f, lon = %2$.6f, time = %3$tF %3$tT",
                location.getLatitude(), location.getLongitude(), new Date(
                        location.getTime()));
    }

    /**
     * A null fix returns without touching mLocation, so the previous position survives. Whichever
     * provider delivered the most recent fix sets mLocation, so it may be a GPS or a network
     * position. A fix from any other provider updates mLocation but no text view.
     */
    private void showLocation(Location location) {
        if (location == null) return;
        mLocation = location;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            tvLocationGPS.setText(formatLocation(location));
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            tvLocationNet.setText(formatLocation(location));
        }
    }

    /**
     * One listener instance serves both providers; onPause passes it to removeUpdates, so
     * registration and removal must use this same object.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
            mLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            checkEnabled();
        }

        @Override
        public void onProviderEnabled(String provider) {
            checkEnabled();
            // Shows the provider's last known fix only when the permission check passes; otherwise
            // it logs and returns after the enabled flags have been refreshed.
            if (!((gpsChecked && ContextCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(NearestUsersActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                Log.d("APP", "permissions onProviderEnabled");
                return;
            }
            showLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Builds the localized status label followed by the provider status number converted
            // with Utils.toString, and writes it only to the GPS or network status view.
            String statusText = lang.get("text_status", getString(R.string.text_status)) + ": " + Utils.toString(status);
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                tvStatusGPS.setText(statusText);
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                tvStatusNet.setText(statusText);
            }
        }
    };

    /**
     * Writes the localized "enabled" label followed by the localized true or false text for each
     * provider, based on isProviderEnabled at the moment of the call.
     */
    private void checkEnabled() {
        // проверка на включение GPS
        String text_enabled = lang.get("text_enabled", getString(R.string.text_enabled));
        String text_true = lang.get("text_true", getString(R.string.text_true));
        String text_false = lang.get("text_false", getString(R.string.text_false));
        String stat = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                (text_enabled + text_true) : (text_enabled + text_false);
        tvEnabledGPS.setText(stat);
        stat = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?
                (text_enabled + text_true) : (text_enabled + text_false);
        tvEnabledNet.setText(stat);
    }

    /**
     * Refuses to search until some fix has arrived. The radius text must parse as an integer from
     * 1 to 500. For example, "abc" or an empty field throws during parsing and is reported, "0" or
     * "501" fails the range check, and both show error_range; "25" goes on to the list screen.
     */
    private void findPeople() {
        if (mLocation == null) {
            showMessage(lang.get("error_coordinates", getString(R.string.error_coordinates)));
            return;
        }
        Integer radius;
        try {
            radius = Integer.parseInt(editRange.getText().toString());
        } catch (Exception e) {
            Base.reportCrash(e);
            showMessage(lang.get("error_range", getString(R.string.error_range)));
            return;
        }
        if (radius < 1 || radius > 500) {
            showMessage(lang.get("error_range", getString(R.string.error_range)));
            return;
        }
        // Start an intent to launch the list screen.
        Intent intent = new Intent(NearestUsersActivity.this, NearestUsersListActivity.class);
        // Latitude and longitude travel as strings under "lat" and "lon", and the radius as an int
        // under "range"; the list screen reads them back with getStringExtra and getIntExtra.
        String lat = Utils.toString(mLocation.getLatitude());
        String lon = Utils.toString(mLocation.getLongitude());
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("range", radius);
        startActivity(intent);
        // Closes this screen once the list activity has been started.
        finish();
    }

}

/*
 * Shows users near a given point on a Google map, grouped by location. onCreateView reads the
 * "lat", "lon" and "range" arguments, inflates the layout once, and asks the child
 * SupportMapFragment for the map. onMapReady stores the map, applies the map type and only then
 * calls populateMarkers, so mMap is set before any marker is added. populateMarkers posts a
 * nearest-users search, adds one marker per distinct coordinate pair and positions the camera.
 * Tapping a marker lists the users at that spot; picking one opens ProfileActivity with that
 * user's id. An empty result, a failed request or unreadable arguments finish the host activity.
 */
package com.obberix.app.modules.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private boolean mEditable = false;
    /**
     * Map type code read in onMapReady: "1" normal, "2" satellite, "3" hybrid, "4" terrain; any
     * other value falls back to normal.
     */
    private String mMapType = "1";
    /**
     * When "1" and more than one user is returned, the camera is fitted to all markers; otherwise
     * it centres on the search point at mDefaultZoom.
     */
    private String mUseSmartZoom = "1";
    private Double mLatitudePos = 0.0;
    private Double mLongitudePos = 0.0;
    /**
     * Search radius from the "range" argument. It is multiplied by 1000 before being sent as
     * circle_radius, so the default 10 is sent as 10000.
     */
    private Integer mRange = 10;
    private GoogleMap mMap;

    /**
     * Zoom applied after the camera move when there is a single user, or when smart zoom is off.
     */
    private float mDefaultZoom = 10;
    /**
     * Cached root view, so a repeated onCreateView returns the same layout and does not request
     * the map a second time.
     */
    private View view;

    /**
     * Starts empty and is replaced by the server's "users" list when that list is present.
     */
    private ArrayList<Map<String, Object>> dataArray = new ArrayList<>();

    /**
     * The method, sort field, direction and page together form the request path built in
     * populateMarkers.
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created";
    private String orderDirection = "DESC";
    private int page = 1;


    private void populateMarkers() {

        RequestParams rp = new RequestParams();

        rp.put("circle_center_lat", mLatitudePos);
        rp.put("circle_center_lon", mLongitudePos);
        rp.put("circle_radius", mRange*1000);


        // With the defaults the path is
        // "nearest_users/searchNearestUsers/date_created/DESC/1/true". The circle center and
        // radius travel as POST parameters.
        ApiClient.getInstance().post(getNearestUsersMethod + order + "/" + orderDirection + "/" + page + "/true", rp, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {


                Map<String, Object> data = null;
                int totalCount = 0;

                // Only a "data" value of type LinkedTreeMap is used. Anything else leaves data null and the
                // count at 0, which ends the host activity below.
                if (response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        data = null;
                    }
                }


                // A missing or unparsable "count" leaves totalCount at 0, which takes the no-users
                // branch below.
                if (data != null && data.containsKey("count")) {
                    try {
                        totalCount = Utils.toInt(data.get("count"));
                    } catch (Exception e) {
                        totalCount = 0;
                    }
                }

                if (totalCount == 0) {

                    Messages.getInstance().add("No users found!");

                    Activity parent = getActivity();
                    if(parent!=null)
                        parent.finish();

                    return;
                }

                // If "users" is absent or not a list, dataArray keeps its earlier value.
                if (data.containsKey("users") && data.get("users") instanceof ArrayList) {
                    try {
                        dataArray = (ArrayList<Map<String, Object>>) data.get("users");
                    } catch (Exception e) {

                    }
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                final Map<Marker, ArrayList<Map<String, Object>>> markerMap = new HashMap<>();
                // Indexes of users already placed under a marker, so the outer loop can skip them.
                // With users at A, B, A, the pass for index 0 groups indexes 0 and 2, the pass for
                // index 1 groups index 1, and index 2 is skipped.
                ArrayList<Integer> currentMarkers = new ArrayList<>();

                Integer i = 0, j;

                // Users sharing the same coordinates are grouped under one marker
                for (Map<String, Object> mapData : dataArray) {

                    if (currentMarkers.contains(i)) {
                        i++;
                        continue;
                    }

                    ArrayList<Map<String, Object>> currentPersons = new ArrayList<>();

                    // A user without "lat" or "lon" is treated as being at 0.0 on that axis, so
                    // such users group together.
                    Double lat = 0.0, lon = 0.0;

                    if (mapData.containsKey("lat")) {
                        lat = Utils.toDouble(mapData.get("lat"));
                    }
                    if (mapData.containsKey("lon")) {
                        lon = Utils.toDouble(mapData.get("lon"));
                    }

                    j = 0;

                    // The inner scan includes the outer user itself, so each group always contains
                    // at least that user. Coordinates must match exactly through Double.equals;
                    // nearby but unequal points get separate markers.
                    for (Map<String, Object> otherData : dataArray) {

                        Double otherLat = 0.0, otherLon = 0.0;

                        if (otherData.containsKey("lat")) {

                            otherLat = Utils.toDouble(otherData.get("lat"));
                        }
                        if (otherData.containsKey("lon")) {

                            otherLon = Utils.toDouble(otherData.get("lon"));
                        }

                        String personName = "";
                        String id = "";

                        if (otherData.containsKey("gid"))
                            id = Utils.toString(otherData.get("gid"));

                        if (otherData.containsKey("info"))
                            personName = Utils.toString(otherData.get("info"));

                        // Only the "gid" and "info" values are carried into the group, as "id" and
                        // "name" for the selection dialog.
                        if (lat.equals(otherLat) && lon.equals(otherLon)) {

                            Map<String, Object> person = new HashMap<>();
                            person.put("id", id);
                            person.put("name", personName);

                            currentPersons.add(person);
                            currentMarkers.add(j);
                        }

                        j++;
                    }

                    LatLng coords = new LatLng(lat, lon);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(coords);
                    // Every marker position is added to the bounds used for the camera fit after
                    // the loop.
                    builder.include(coords);

                    if (mEditable) {
                        markerOptions.draggable(true);
                    }

                    Marker currentMark = mMap.addMarker(markerOptions);
                    markerMap.put(currentMark, currentPersons);

                    // getMarkerIcon keeps only the hue. White has hue 0, so every marker gets the
                    // default marker drawn at hue 0.
                    currentMark.setIcon(getMarkerIcon("#" +"FFFFFF"));

                    // The listener is set again on each pass, and the last one set is the one
                    // kept. All of them read the same markerMap, so that one listener handles
                    // every marker.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {

                            final FragmentActivity activity;

                            activity = getActivity();

                            if (activity == null)
                                return false;

                            ArrayList<Map<String, Object>> personsToSelect = null;

                            if (markerMap.containsKey(marker)) {
                                personsToSelect = markerMap.get(marker);
                            }

                            final Dialog dialog = new Dialog(activity);
                            dialog.setTitle(LanguagePages.getInstance().get("text_select", getString(R.string.text_select)));
                            dialog.setContentView(R.layout.marker_dialog_content);
                            ListView listView = (ListView) dialog.findViewById(R.id.usersListView);

                            // A marker missing from markerMap gives an empty array, so the dialog
                            // shows an empty list.
                            String[] values = new String[personsToSelect != null ? personsToSelect.size() : 0];
                            // Maps a list row position to the user id string, so the item click
                            // can find the user without going back to the person maps.
                            final Map<Integer, String> listRelations = new HashMap<>();

                            int index = 0;

                            if (personsToSelect != null) {
                                for (Map<String, Object> pers : personsToSelect) {
                                    values[index] = (String) pers.get("name");
                                    listRelations.put(index, pers.containsKey("id") ? Utils.toString(pers.get("id")) : "");
                                    index++;
                                }
                            }


                            ArrayAdapter<String> adapter = new ArrayAdapter<>(Base.getInstance().getApplicationContext(),
                                    android.R.layout.simple_list_item_1, values);
                            listView.setAdapter(adapter);
                            dialog.show();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

                        // Converts the stored id string to an int for the "id" extra that
                        // ProfileActivity receives.
                        int user_id = Utils.toInt(listRelations.get(i));

                        Intent settingsIntent = new Intent(getContext(), ProfileActivity.class);
                        settingsIntent.putExtra("id", user_id);
                        startActivity(settingsIntent);
                            }
                            });
                            // Returning true consumes the tap, so the map's default marker
                            // behaviour does not run after the dialog opens.
                            return true;
                        }
                    });

                    i++;
                }

                LatLngBounds bounds=builder.build();

                // This tests the number of users, not markers. Several users at one spot still
                // take the fitted-bounds branch when smart zoom is on.
                if(dataArray.size() == 1) {

                    // Fits the bounds into a 100 by 100 pixel area with no padding, then replaces
                    // that zoom with mDefaultZoom, keeping the centre.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,100,100,0));
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));

                } else if (mUseSmartZoom.equals("1")) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,100,100,0));

                } else {
                    LatLng coords = new LatLng(mLatitudePos, mLongitudePos);
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(coords));
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                }

            }

            @Override
            public void onFailure(Map<String, Object> response) {

                Messages.getInstance().add("Users could not be loaded!");

                Activity parent = getActivity();
                if(parent!=null)
                    parent.finish();
            }
        });

    }

    /**
     * Parses a color string such as "#FFFFFF", converts it to HSV and builds a default marker
     * tinted with the hue alone. Saturation and brightness are dropped. An unparsable string makes
     * Color.parseColor throw IllegalArgumentException.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Missing arguments or values Utils cannot convert land in the catch. The catch reports
        // the error, queues a message and finishes the activity, but the layout is still inflated
        // and returned.
        try {
            mLatitudePos = Utils.toDouble(getArguments().get("lat"));
            mLongitudePos = Utils.toDouble(getArguments().get("lon"));
            mRange = Utils.toInt(getArguments().get("range"));
        } catch (Exception e) {
            Base.reportCrash(e);

            Messages.getInstance().add("Coordinates not defined!");

            Activity parent = getActivity();
            if(parent!=null)
                parent.finish();
        }

        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_map, null);
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }

        return view;
    }


    /**
     * Runs once the async map is ready. This is the only place populateMarkers is called, so
     * markers are only requested after the map exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        switch (mMapType) {
            case "1":
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case "2":
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "3":
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case "4":
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        populateMarkers();

    }

    /**
     * Needs a view with id content_edit in the host activity's layout. It returns quietly when the
     * fragment is detached.
     */
    public void showMessage(String message) {

        Activity parent = getActivity();
        if (parent == null)
            return;

        final Snackbar snackbar = Snackbar.make(parent.findViewById(R.id.content_edit), message, Snackbar.LENGTH_LONG);
        // The "X" action lets the user dismiss the long snackbar early.
        snackbar.setAction("X", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }
    /**
     * Joins several messages into one snackbar, separated by ", ".
     */
    public void showMessages(String[] messages) {
        showMessage(TextUtils.join(", ", messages));
    }

}

/*
 * Shows three cascading spinners for country, region and city, and keeps the chosen country code,
 * region id and city id in fields that the getters expose; an empty code or a zero id means
 * nothing is chosen. onCreateView reads any preselection from the arguments and calls
 * populateData, which asks CountriesApiClient for the countries, and setCountries fills the
 * country spinner. Each country pick requests that country's regions for setRegions, and each
 * region pick requests that region's cities for setCities. A level hides the spinners below it
 * while their data loads, and clears their ids when its own choice changes.
 */
package com.obberix.app.modules.countries;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.obberix.app.R;
import com.obberix.app.modules.countries.api.CountriesApiClient;
import com.obberix.app.modules.countries.handlers.CountriesResponseHandler;
import com.obberix.app.modules.countries.models.City;
import com.obberix.app.modules.countries.models.Country;
import com.obberix.app.modules.countries.models.Region;
import com.obberix.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

public class SelectCountryFragment extends Fragment {

    /**
     * Argument keys read in onCreateView to preselect a country, region and city; the two id keys
     * are read as ints, defaulting to 0.
     */
    public static final String COUNTRY_CODE_KEY = "country_code";
    public static final String REGION_ID_KEY = "region_id";
    public static final String CITY_ID_KEY = "city_id";

    /**
     * Looked up with a key and the please_select string resource to title the leading entry of
     * every spinner.
     */
    LanguagePages languagePages = LanguagePages.getInstance();

    /**
     * Current selection: it starts as the preselection from the arguments, is overwritten by
     * spinner picks, and is reset by the set methods when the preselected value is not in the
     * loaded list.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;

    private Spinner spCountry;
    private Spinner spRegion;
    private Spinner spCity;

    public int getCityId() {
        return cityId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getRegionId() {
        return regionId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        View view = inflater.inflate(R.layout.select_country, container, false);

        // Without arguments the fields keep their defaults, so nothing is preselected. A bundle
        // without the country key gives a null code, which setCountries turns into an empty one
        // because no country matches it.
        if (bundle != null) {
            countryCode = bundle.getString(COUNTRY_CODE_KEY);
            regionId = bundle.getInt(REGION_ID_KEY, 0);
            cityId = bundle.getInt(CITY_ID_KEY, 0);
        }

        // The spinners must be looked up before populateData, because its response callback fills
        // them.
        spCountry = view.findViewById(R.id.spCountry);
        spRegion = view.findViewById(R.id.spRegion);
        spCity = view.findViewById(R.id.spCity);

        populateData();

        return view;
    }

    public void populateData() {

        CountriesApiClient.getInstance().getCountries(new CountriesResponseHandler() {

            @Override
            public void onSuccess(int resultCount, Country[] records) {
                // The response can arrive after the fragment has left its activity, and without
                // one there is no context for the adapter.
                if (getActivity() == null) return;
                setCountries(records);
            }
        });

    }

    /**
     * Fills the city spinner with a please-select entry followed by the city names, and preselects
     * the city whose id equals cityId. With cities A (id 5) and B (id 9) and cityId 9, the match
     * sets selectedItem to index 1, shifted to spinner position 2, the entry for B; with no match
     * it stays -1, becomes position 0, and cityId is reset to 0.
     */
    public void setCities(final City[] cities) {

        Activity activity = getActivity();

        if (activity == null) return;

        ArrayList<String> titles = new ArrayList<>();
        titles.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        int selectedItem =  -1;

        ListIterator<City> iterator = Arrays.asList(cities).listIterator();
        while (iterator.hasNext()) {

            City item = iterator.next();

            titles.add(item.getName());

            // After next(), previousIndex is the index of the item just read; a later duplicate id
            // overwrites an earlier match.
            if (item.getId() == cityId) {
                selectedItem = iterator.previousIndex();
            }
        }

        if (selectedItem == -1) {
            cityId = 0;
        }

        // Shift by one for the leading "please select" entry
        selectedItem++;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCity.setAdapter(adapter);
        spCity.setVisibility(View.VISIBLE);
        // Position 0 is the please-select entry, so position n maps to cities[n - 1].
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    cityId = cities[position - 1].getId();
                } else {
                    cityId = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Set after the listener is registered so the preselected position reaches it and cityId
        // follows what is shown.
        spCity.setSelection(selectedItem);

    }

    /**
     * Builds and preselects the region list the same way setCities does, matching against
     * regionId; a region pick also loads that region's cities.
     */
    public void setRegions(final Region[] regions) {

        Activity activity = getActivity();

        if (activity == null) return;

        ArrayList<String> titles = new ArrayList<>();
        titles.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        int selectedItem =  -1;

        ListIterator<Region> iterator = Arrays.asList(regions).listIterator();
        while (iterator.hasNext()) {

            Region item = iterator.next();

            titles.add(item.getName());

            if (item.getId() == regionId) {
                selectedItem = iterator.previousIndex();
            }
        }

        if (selectedItem == -1) {
            regionId = 0;
        }

        // Shift by one for the leading "please select" entry
        selectedItem++;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRegion.setAdapter(adapter);
        spRegion.setVisibility(View.VISIBLE);
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {

                    // Only a change of region clears cityId. When the preselected region is
                    // restored the ids match, so the preselected city is kept until setCities
                    // checks it against the loaded cities.
                    if (regionId != regions[position-1].getId()) {
                        cityId = 0;
                    }

                    regionId = regions[position-1].getId();

                    // Hidden while the cities load; setCities makes it visible again.
                    spCity.setVisibility(View.GONE);

                    CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {

                        @Override
                        public void onSuccess(int resultCount, City[] records) {
                            if (getActivity() == null) return;
                            setCities(records);
                        }
                    });

                } else {
                    // Clearing the region also clears the city and hides its spinner, since no
                    // city list applies.
                    regionId = 0;
                    cityId = 0;
                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spRegion.setSelection(selectedItem);

    }

    /**
     * Same pattern for countries, matching codes with equals against countryCode, so an empty or
     * null code matches nothing and leaves the please-select entry chosen.
     */
    public void setCountries(final Country[] countries) {

        Activity activity = getActivity();

        if (activity == null) return;

        ArrayList<String> titles = new ArrayList<>();
        titles.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        int selectedItem =  -1;

        ListIterator<Country> iterator = Arrays.asList(countries).listIterator();
        while (iterator.hasNext()) {

            Country item = iterator.next();

            titles.add(item.getName());

            if (item.getCode().equals(countryCode)) {
                selectedItem = iterator.previousIndex();
            }

        }

        if (selectedItem == -1) {
            countryCode = "";
        }

        // Shift by one for the leading "please select" entry
        selectedItem++;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(adapter);
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {

                    // A different country invalidates both inner ids. The same country, as when
                    // the preselection is restored, keeps them so setRegions and setCities can
                    // preselect them.
                    if (!countryCode.equals(countries[position-1].getCode())) {
                        regionId = 0;
                        cityId = 0;
                    }

                    countryCode = countries[position-1].getCode();
                    // Both inner spinners stay hidden while the regions load; setRegions shows the
                    // region spinner again, and the city spinner waits for a region pick.
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);

                    CountriesApiClient.getInstance().getRegions(countryCode, new CountriesResponseHandler() {

                        @Override
                        public void onSuccess(int resultCount, Region[] records) {
                            if (getActivity() == null) return;
                            setRegions(records);
                        }
                    });

                } else {

                    // Choosing please-select clears the whole selection and hides both inner
                    // spinners.
                    countryCode = "";
                    regionId = 0;
                    cityId = 0;
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spCountry.setSelection(selectedItem);

    }

}

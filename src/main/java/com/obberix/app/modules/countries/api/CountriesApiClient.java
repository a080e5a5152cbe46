/*
 * Sends the three location lookups through the shared ApiClient as POST requests, and turns each
 * map-shaped response into a Country, Region or City array for a CountriesResponseHandler. Each
 * response is walked key by key: API errors, a missing key, or a positive count without items end
 * in handler.onFailure. A value of the wrong type is passed to Base.reportCrash and replaced by an
 * empty container, so parsing goes on without throwing. Cities arrive in pages, and the public
 * getCities chains single-page requests and delivers one combined array. The client is a lazily
 * created singleton.
 */
package com.obberix.app.modules.countries.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.countries.handlers.CountriesResponseHandler;
import com.obberix.app.modules.countries.models.City;
import com.obberix.app.modules.countries.models.Country;
import com.obberix.app.modules.countries.models.Region;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class CountriesApiClient {

    /**
     * Endpoint paths passed to ApiClient.post.
     */
    private static final String getCountriesMethod = "countries/get_countries";
    private static final String getRegionsMethod = "countries/get_regions";
    private static final String getCitiesMethod = "countries/get_cities";

    private static CountriesApiClient instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CountriesApiClient getInstance() {

        if (instance == null) {
            instance = new CountriesApiClient();
        }

        return instance;
    }

    /**
     * Requests every country with no parameters. The handler gets either onSuccess with the
     * reported count and the parsed countries, or onFailure with message texts.
     */
    public void getCountries(final CountriesResponseHandler handler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getCountriesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {

                // Errors inside an otherwise successful response take precedence over any data:
                // their texts go to onFailure and nothing is parsed.
                if (!errors.isEmpty()) {

                    ArrayList<String> texts = new ArrayList<>();

                    for (ApiMessage error : errors) {
                        texts.add(error.getText());
                    }

                    handler.onFailure(texts.toArray(new String[0]));

                    texts.clear();

                } else {

                    // Expected shape is data.countries holding a count and, when that count is
                    // above zero, an items list. Each missing level ends in onFailure with
                    // Base.getApiError().
                    if (!result.containsKey("data")) {
                        handler.onFailure(Base.getApiError());

                    } else {

                        Map<String, Object> data = null;

                        // A non-map value makes the cast throw; it is reported and replaced by an
                        // empty map, so the containsKey check below sends onFailure.
                        try {
                            data = (Map<String, Object>) result.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (data == null) {
                            data = new LinkedTreeMap<>();
                        }

                        if (!data.containsKey("countries")) {
                            handler.onFailure(Base.getApiError());

                        } else {

                            Map<String, Object> countries = null;

                            try {
                                countries = (Map<String, Object>) data.get("countries");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            if (countries == null) {
                                countries = new LinkedTreeMap<>();
                            }

                            if (!countries.containsKey("count")) {
                                handler.onFailure(Base.getApiError());

                            } else {

                                ArrayList<Country> records = new ArrayList<>();

                                boolean failed = false;

                                // Stays 0 if the conversion throws, which skips item parsing and
                                // reports success with no countries.
                                Integer resultCount = 0;

                                try {
                                    resultCount = Utils.toInt(countries.get("count"));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }

                                // A zero or negative count needs no items key and yields an empty
                                // array.
                                if (resultCount > 0) {

                                    // Here the items value must also be an ArrayList; the region
                                    // and city parsers only check that the key exists.
                                    if (!countries.containsKey("items") || !(countries.get("items") instanceof ArrayList)) {
                                        handler.onFailure(Base.getApiError());
                                        failed = true;

                                    } else {

                                        ArrayList<Map<String, Object>> items = null;

                                        try {
                                            items = (ArrayList<Map<String, Object>>) countries.get("items");
                                        } catch (Exception e) {
                                            Base.reportCrash(e);
                                        }

                                        if (items == null) {
                                            items = new ArrayList<>();
                                        }

                                        // An item that fails to load is reported and skipped, so
                                        // the array can be shorter than the count passed with it.
                                        for (Map<String, Object> item : items) {

                                            try {
                                                records.add(new Country().load(item));
                                            } catch (Exception e) {
                                                Base.reportCrash(e);
                                            }
                                        }

                                        items.clear();
                                    }
                                }

                                if (!failed) {
                                    // toArray returns a new array, so the clear below does not
                                    // empty what the handler received.
                                    handler.onSuccess(resultCount, records.toArray(new Country[0]));
                                }

                                records.clear();
                            }

                            countries.clear();
                        }

                        data.clear();
                    }
                }

                // The base handler runs after the caller's handler in every branch.
                super.onSuccess(result, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {

                ArrayList<String> texts = new ArrayList<>();

                for (ApiMessage error : errors) {
                    texts.add(error.getText());
                }

                handler.onFailure(texts.toArray(new String[0]));

                super.onFailure(result, errors, warnings);
            }

        });

    }

    /**
     * Same parsing as getCountries, but under data.regions, and the country code is sent as
     * country_code.
     */
    public void getRegions(String countryCode, final CountriesResponseHandler handler) {

        RequestParams params = new RequestParams();

        params.put("country_code", countryCode);

        ApiClient.getInstance().post(getRegionsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {

                if (!errors.isEmpty()) {

                    ArrayList<String> texts = new ArrayList<>();

                    for (ApiMessage error : errors) {
                        texts.add(error.getText());
                    }

                    handler.onFailure(texts.toArray(new String[0]));

                    texts.clear();

                } else {

                    if (!result.containsKey("data")) {
                        handler.onFailure(Base.getApiError());

                    } else {

                        Map<String, Object> data = null;

                        try {
                            data = (Map<String, Object>) result.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (data == null) {
                            data = new LinkedTreeMap<>();
                        }

                        // A missing regions key and a regions value that is not a map both end
                        // here, the latter through the empty map substituted above.
                        if (!data.containsKey("regions")) {
                            handler.onFailure(Base.getApiError());

                        } else {

                            Map<String, Object> regions = null;

                            try {
                                regions = (Map<String, Object>) data.get("regions");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            if (regions == null) {
                                regions = new LinkedTreeMap<>();
                            }

                            if (!regions.containsKey("count")) {
                                handler.onFailure(Base.getApiError());

                            } else {

                                ArrayList<Region> records = new ArrayList<>();

                                boolean failed = false;

                                Integer resultCount = 0;

                                try {
                                    resultCount = Utils.toInt(regions.get("count"));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }

                                if (resultCount > 0) {

                                    // Only presence is checked. A non-list items value makes the
                                    // cast below throw; it is reported and leaves an empty list,
                                    // so success is sent with no regions.
                                    if (!regions.containsKey("items")) {
                                        handler.onFailure(Base.getApiError());
                                        failed = true;

                                    } else {

                                        ArrayList<Map<String, Object>> items = null;

                                        try {
                                            items = (ArrayList<Map<String, Object>>) regions.get("items");
                                        } catch (Exception e) {
                                            Base.reportCrash(e);
                                        }

                                        if (items == null) {
                                            items = new ArrayList<>();
                                        }

                                        for (Map<String, Object> item : items) {

                                            try {
                                                records.add(new Region().load(item));
                                            } catch (Exception e) {
                                                Base.reportCrash(e);
                                            }
                                        }

                                        items.clear();
                                    }
                                }

                                if (!failed) {
                                    // The count sent is the one reported by the server, not the
                                    // number of regions that loaded.
                                    handler.onSuccess(resultCount, records.toArray(new Region[0]));
                                }

                                records.clear();

                            }

                            regions.clear();

                        }

                        data.clear();

                    }
                }

                // Runs in every branch, after the caller's handler has been notified.
                super.onSuccess(result, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {

                ArrayList<String> texts = new ArrayList<>();

                for (ApiMessage error : errors) {
                    texts.add(error.getText());
                }

                handler.onFailure(texts.toArray(new String[0]));

                super.onFailure(result, errors, warnings);
            }

        });

    }

    /**
     * Fetches one page of a region's cities, sending region_id and page. Unlike the other lookups,
     * count sits beside cities in data rather than inside it, and a missing key at either place
     * sends onFailure.
     */
    private void getCities(int regionId, final int page, final CountriesResponseHandler handler) {

        RequestParams params = new RequestParams();

        params.put("region_id", regionId);
        params.put("page", page);

        ApiClient.getInstance().post(getCitiesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {

                if (!errors.isEmpty()) {

                    ArrayList<String> texts = new ArrayList<>();

                    for (ApiMessage error : errors) {
                        texts.add(error.getText());
                    }

                    handler.onFailure(texts.toArray(new String[0]));

                    texts.clear();

                } else {

                    if (!result.containsKey("data")) {
                        handler.onFailure(Base.getApiError());

                    } else {

                        Map<String, Object> data = null;

                        try {
                            data = (Map<String, Object>) result.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (data == null) {
                            data = new LinkedTreeMap<>();
                        }

                        if (!data.containsKey("cities") || !data.containsKey("count")) {
                            handler.onFailure(Base.getApiError());

                        } else {

                            Map<String, Object> cities = null;

                            try {
                                cities = (Map<String, Object>) data.get("cities");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            if (cities == null) {
                                cities = new LinkedTreeMap<>();
                            }

                            ArrayList<City> records = new ArrayList<>();

                            boolean failed = false;

                            Integer resultCount = 0;

                            try {
                                // count is read from data, one level above the cities map that
                                // holds the items.
                                resultCount = Utils.toInt(data.get("count"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            if (resultCount > 0) {

                                // A positive count with no items key fails the page; a zero count
                                // gives an empty page, which ends the paged walk.
                                if (!cities.containsKey("items")) {
                                    handler.onFailure(Base.getApiError());
                                    failed = true;

                                } else {

                                    ArrayList<Map<String, Object>> items = null;

                                    try {
                                        items = (ArrayList<Map<String, Object>>) cities.get("items");
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }

                                    if (items == null) {
                                        items = new ArrayList<>();
                                    }

                                    for (Map<String, Object> item : items) {

                                        try {
                                            records.add(new City().load(item));
                                        } catch (Exception e) {
                                            Base.reportCrash(e);
                                        }
                                    }

                                    items.clear();
                                }

                            }

                            cities.clear();

                            if (!failed) {
                                // Exactly one of onSuccess or onFailure reaches the handler for a
                                // page that got this far.
                                handler.onSuccess(resultCount, records.toArray(new City[0]));
                            }

                            records.clear();
                        }

                        data.clear();

                    }
                }

                super.onSuccess(result, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {

                ArrayList<String> texts = new ArrayList<>();

                for (ApiMessage error : errors) {
                    texts.add(error.getText());
                }

                handler.onFailure(texts.toArray(new String[0]));

                // The base handler still runs after the failure is passed on.
                super.onFailure(result, errors, warnings);
            }

        });

    }

    /**
     * Entry point for cities: starts the paged walk at page 1 with nothing collected, so the
     * handler receives either the combined cities of every fetched page or the error texts of the
     * page that failed.
     */
    public void getCities(final int regionId, final CountriesResponseHandler handler) {
        getCities(regionId, 1, new City[0], handler);
    }

    // Loads page after page, accumulating cities until the reported total is reached
    private void getCities(final int regionId, final int page, final City[] records, final CountriesResponseHandler handler) {

        // Each step wraps a single-page request. records holds the cities gathered from earlier
        // pages and is never modified; a fresh combined array goes to the next step.
        getCities(regionId, page, new CountriesResponseHandler() {

            @Override
            public void onSuccess(int resultCount, City[] pageRecords) {

                ArrayList<City> newRecords = new ArrayList<>();

                newRecords.addAll(Arrays.asList(records));
                newRecords.addAll(Arrays.asList(pageRecords));

                // Another page is requested while the last page brought cities and the reported
                // total exceeds what was gathered. With a count of 250 and pages of 100, the
                // totals 100 and 200 request pages 2 and 3, and 250 ends the walk; a count the
                // pages never reach stops at the first empty page.
                if (pageRecords.length > 0 && resultCount > newRecords.size()) {
                    getCities(regionId, page + 1, newRecords.toArray(new City[0]), handler);
                } else {
                    // resultCount is the count from the last page fetched, which can differ from
                    // the array length when items were skipped or an empty page ended the walk.
                    handler.onSuccess(resultCount, newRecords.toArray(new City[0]));
                }

                newRecords.clear();
            }

            @Override
            public void onFailure(String[] errors) {
                // A failure on any page drops the cities gathered so far and passes only the error
                // texts on.
                handler.onFailure(errors);
            }

        });
    }

}

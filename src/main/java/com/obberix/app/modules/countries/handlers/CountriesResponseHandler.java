package com.obberix.app.modules.countries.handlers;

import com.obberix.app.modules.countries.models.City;
import com.obberix.app.modules.countries.models.Country;
import com.obberix.app.modules.countries.models.Region;

/**
 * Countries response handler for structuring how to respond to various outcomes from the API
 *
 */
public class CountriesResponseHandler {

    /**
     * onFailure this method is called when the request fails
     *
     * @param messages    String[] of error messages
     */
    public void onFailure(String[] messages){}

    /**
     * onSuccess override this method to handle success response from API
     *
     */
    public void onSuccess(){}

    /**
     * onSuccess override this method to handle success response from API
     *
     * @param count    int number of cities
     * @param cities    City[] list cities
     */
    public void onSuccess(int count, City[] cities){}

    /**
     * onSuccess override this method to handle success response from API
     *
     * @param count    int number of countries
     * @param countries    Country[] list countries
     */
    public void onSuccess(int count, Country[] countries){}

    /**
     * onSuccess override this method to handle success response from API
     *
     * @param count    int number of regions
     * @param regions     Region[] list regions
     */
    public void onSuccess(int count, Region[] regions){}

}

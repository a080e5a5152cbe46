/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the countries module. */
package com.obberix.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The countries module: the site's countries, their regions and the regions' cities, which
 * SelectCountryFragment offers in three cascading pickers. A member's id_country is a country's code,
 * id_region and id_city are ids of a region and a city. Names come in the caller's language.
 * countries/get_cities is paged (CITIES_ON_PAGE) and sends the region's total as data.count; the
 * app asks for page after page until it has them all.
 */
public class Countries {

	/** Small, so that the app's paging of cities is used even with this little data. */
	static final int CITIES_ON_PAGE = 2;

	static class Country {
		final int id;
		final String code;
		/** English, Russian */
		final String[] names;

		Country(int id, String code, String... names) {
			this.id = id;
			this.code = code;
			this.names = names;
		}
	}

	static class Region {
		final int id;
		final String countryCode;
		final String code;
		final String[] names;

		Region(int id, String countryCode, String code, String... names) {
			this.id = id;
			this.countryCode = countryCode;
			this.code = code;
			this.names = names;
		}
	}

	static class City {
		final int id;
		final int regionId;
		final String code;
		final String latitude;
		final String longitude;
		final String[] names;

		City(int id, int regionId, String code, String latitude, String longitude, String... names) {
			this.id = id;
			this.regionId = regionId;
			this.code = code;
			this.latitude = latitude;
			this.longitude = longitude;
			this.names = names;
		}
	}

	static final List<Country> COUNTRIES = new ArrayList<>();
	static final List<Region> REGIONS = new ArrayList<>();
	/** Each region's cities in the order the site lists them (their priority). */
	static final List<City> CITIES = new ArrayList<>();

	static {
		COUNTRIES.add(new Country(1, "FR", "France", "Франция"));
		COUNTRIES.add(new Country(2, "DE", "Germany", "Германия"));
		COUNTRIES.add(new Country(3, "RU", "Russia", "Россия"));
		COUNTRIES.add(new Country(4, "US", "United States", "США"));

		REGIONS.add(new Region(1, "FR", "IDF", "Île-de-France", "Иль-де-Франс"));
		REGIONS.add(new Region(2, "FR", "PAC", "Provence-Alpes-Côte d'Azur", "Прованс — Альпы — Лазурный Берег"));
		REGIONS.add(new Region(3, "DE", "BY", "Bavaria", "Бавария"));
		REGIONS.add(new Region(4, "DE", "BE", "Berlin", "Берлин"));
		REGIONS.add(new Region(5, "DE", "HH", "Hamburg", "Гамбург"));
		REGIONS.add(new Region(6, "RU", "MOW", "Moscow", "Москва"));
		REGIONS.add(new Region(7, "RU", "NVS", "Novosibirsk Oblast", "Новосибирская область"));
		REGIONS.add(new Region(8, "RU", "SPE", "Saint Petersburg", "Санкт-Петербург"));
		REGIONS.add(new Region(9, "US", "CA", "California", "Калифорния"));
		REGIONS.add(new Region(10, "US", "NY", "New York", "Нью-Йорк"));

		CITIES.add(new City(1, 1, "paris", "48.8566", "2.3522", "Paris", "Париж"));
		CITIES.add(new City(2, 1, "versailles", "48.8049", "2.1204", "Versailles", "Версаль"));
		CITIES.add(new City(3, 2, "marseille", "43.2965", "5.3698", "Marseille", "Марсель"));
		CITIES.add(new City(4, 2, "nice", "43.7102", "7.2620", "Nice", "Ницца"));
		CITIES.add(new City(5, 3, "munich", "48.1374", "11.5755", "Munich", "Мюнхен"));
		CITIES.add(new City(6, 3, "nuremberg", "49.4521", "11.0767", "Nuremberg", "Нюрнберг"));
		CITIES.add(new City(7, 3, "augsburg", "48.3705", "10.8978", "Augsburg", "Аугсбург"));
		CITIES.add(new City(8, 4, "berlin", "52.5200", "13.4050", "Berlin", "Берлин"));
		CITIES.add(new City(9, 5, "hamburg", "53.5511", "9.9937", "Hamburg", "Гамбург"));
		CITIES.add(new City(10, 6, "moscow", "55.7558", "37.6173", "Moscow", "Москва"));
		CITIES.add(new City(11, 6, "zelenograd", "55.9825", "37.1814", "Zelenograd", "Зеленоград"));
		CITIES.add(new City(12, 7, "novosibirsk", "55.0084", "82.9357", "Novosibirsk", "Новосибирск"));
		CITIES.add(new City(13, 7, "berdsk", "54.7586", "83.1072", "Berdsk", "Бердск"));
		CITIES.add(new City(14, 8, "saint_petersburg", "59.9343", "30.3351", "Saint Petersburg", "Санкт-Петербург"));
		CITIES.add(new City(15, 8, "kolpino", "59.7500", "30.5900", "Kolpino", "Колпино"));
		CITIES.add(new City(16, 9, "los_angeles", "34.0522", "-118.2437", "Los Angeles", "Лос-Анджелес"));
		CITIES.add(new City(17, 9, "san_francisco", "37.7749", "-122.4194", "San Francisco", "Сан-Франциско"));
		CITIES.add(new City(18, 9, "san_diego", "32.7157", "-117.1611", "San Diego", "Сан-Диего"));
		CITIES.add(new City(19, 10, "new_york", "40.7128", "-74.0060", "New York", "Нью-Йорк"));
		CITIES.add(new City(20, 10, "buffalo", "42.8864", "-78.8784", "Buffalo", "Буффало"));
	}

	static void register(DatingApiServer server) {
		server.route("countries/get_countries", DatingApiServer.Access.TOKEN, Countries::getCountries);
		server.route("countries/get_regions", DatingApiServer.Access.TOKEN, Countries::getRegions);
		server.route("countries/get_cities", DatingApiServer.Access.TOKEN, Countries::getCities);
	}

	/** data.countries: count and items [{id, code, name}]. */
	static Reply getCountries(Call call) {
		List<Object> items = new ArrayList<>();
		for (Country country : COUNTRIES) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(country.id));
			item.put("code", country.code);
			item.put("name", name(call, country.names));
			items.add(item);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("countries", list(items));
		return Reply.data(data);
	}

	/** data.regions: count and items [{id, code, name, country_code}] of the country with country_code. */
	static Reply getRegions(Call call) {
		String countryCode = call.param("country_code");
		List<Object> items = new ArrayList<>();
		for (Region region : REGIONS) {
			if (region.countryCode.equals(countryCode)) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("id", String.valueOf(region.id));
				item.put("code", region.code);
				item.put("name", name(call, region.names));
				item.put("country_code", region.countryCode);
				items.add(item);
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("regions", list(items));
		return Reply.data(data);
	}

	/**
	 * One page (from 1) of the cities of region_id: data.count is the region's total, data.cities.items
	 * the page's cities; a page past the end has none.
	 */
	static Reply getCities(Call call) {
		int regionId = Mobile.toInt(call.param("region_id"));
		int page = Math.max(1, Mobile.toInt(call.param("page")));
		List<City> found = new ArrayList<>();
		for (City city : CITIES) {
			if (city.regionId == regionId) {
				found.add(city);
			}
		}
		List<Object> items = new ArrayList<>();
		for (int i = (page - 1) * CITIES_ON_PAGE; i < found.size() && i < page * CITIES_ON_PAGE; i++) {
			City city = found.get(i);
			Region region = region(city.regionId);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(city.id));
			item.put("code", city.code);
			item.put("name", name(call, city.names));
			item.put("country_code", region.countryCode);
			item.put("region_code", region.code);
			item.put("id_region", String.valueOf(region.id));
			item.put("latitude", city.latitude);
			item.put("longitude", city.longitude);
			item.put("priority", String.valueOf(i + 1));
			item.put("sorted", String.valueOf(i + 1));
			items.add(item);
		}
		Map<String, Object> cities = new LinkedHashMap<>();
		cities.put("items", items);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", String.valueOf(found.size()));
		data.put("cities", cities);
		return Reply.data(data);
	}

	/** Puts a member in the city with this code, and so in its region and country. */
	static void place(State.Member member, String cityCode) {
		for (City city : CITIES) {
			if (city.code.equals(cityCode)) {
				Region region = region(city.regionId);
				member.idCountry = region.countryCode;
				member.idRegion = region.id;
				member.idCity = city.id;
				return;
			}
		}
		throw new IllegalArgumentException("no city " + cityCode);
	}

	private static Region region(int id) {
		for (Region region : REGIONS) {
			if (region.id == id) {
				return region;
			}
		}
		return null;
	}

	private static Map<String, Object> list(List<Object> items) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("count", String.valueOf(items.size()));
		result.put("items", items);
		return result;
	}

	/** The name in the caller's language (the languages of Texts: English, Russian). */
	private static String name(Call call, String[] names) {
		return "ru".equals(call.lang()) ? names[1] : names[0];
	}
}

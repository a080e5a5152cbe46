/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the nearest_users module. */
package com.obberix.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The nearest_users module: nearest_users/searchNearestUsers/{order}/{dir}/{page}[/true] finds the
 * members within circle_radius metres of (circle_center_lat, circle_center_lon). A member stands at
 * the coordinates of their city (Countries). order is date_created (the app's default) or distance,
 * dir ASC or DESC; the list pages ITEMS_ON_PAGE at a time, the map (a trailing true) gets them all.
 * data {count (all found), users [{gid, info, lat, lon, logo, location}]}.
 */
public class Nearby {

	static final int ITEMS_ON_PAGE = 10;
	/** The mean radius of the Earth, in metres. */
	static final double EARTH_RADIUS = 6371000;

	static void register(DatingApiServer server) {
		server.route("nearest_users/searchNearestUsers", DatingApiServer.Access.MEMBER, Nearby::search);
	}

	static Reply search(Call call) {
		String order = call.arg(0).isEmpty() ? "date_created" : call.arg(0);
		boolean ascending = "ASC".equalsIgnoreCase(call.arg(1));
		int page = Math.max(1, Mobile.toInt(call.arg(2)));
		boolean all = Users.isTrue(call.arg(3));
		double lat = toDouble(call.param("circle_center_lat"));
		double lon = toDouble(call.param("circle_center_lon"));
		double radius = toDouble(call.param("circle_radius"));
		State.Member me = call.user();

		Map<State.Member, Double> distances = new LinkedHashMap<>();
		for (State.Member member : call.state.members.values()) {
			Countries.City city = city(member.idCity);
			if (member == me || !member.confirmed || !member.activity || city == null) {
				continue;
			}
			double distance = distance(lat, lon, toDouble(city.latitude), toDouble(city.longitude));
			if (distance <= radius) {
				distances.put(member, distance);
			}
		}
		List<State.Member> found = new ArrayList<>(distances.keySet());
		Comparator<State.Member> by = "distance".equals(order)
				? Comparator.comparing(distances::get)
				: Comparator.comparing((State.Member m) -> m.dateCreated).thenComparing(m -> m.id);
		found.sort(ascending ? by : by.reversed());

		int from = all ? 0 : (page - 1) * ITEMS_ON_PAGE;
		int to = all ? found.size() : Math.min(found.size(), page * ITEMS_ON_PAGE);
		List<Object> users = new ArrayList<>();
		for (int i = from; i < to; i++) {
			State.Member member = found.get(i);
			Countries.City city = city(member.idCity);
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("gid", String.valueOf(member.id));
			user.put("info", member.nickname);
			user.put("lat", city.latitude);
			user.put("lon", city.longitude);
			// the site's default picture for a member without a photo (the stand-in has none to serve)
			user.put("logo", call.state.siteUrl + "uploads/default/" + member.userType + "-logo.png");
			user.put("location", Users.location(call, member));
			users.add(user);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", String.valueOf(found.size()));
		data.put("users", users);
		return Reply.data(data);
	}

	/** The great-circle distance between two points, in metres (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	private static Countries.City city(int id) {
		for (Countries.City city : Countries.CITIES) {
			if (city.id == id) {
				return city;
			}
		}
		return null;
	}

	private static double toDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

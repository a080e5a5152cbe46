/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): services, packages, memberships and payments. */
package com.obberix.stub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The paid side of the site: services (services/*), packages of services (packages/*), membership
 * groups with their periods (access_permissions/*), card payments (payments/send) and the Google
 * Play products (mobile/productList, mobile/verifyPurchase/android). Everything bought here is paid
 * from the member's account balance (State.Member.account); a price higher than the balance is
 * refused. Nothing adds to the balance but DatingApiServer.addMoney (a setting for runs and tests):
 * no payment system takes money in this stand-in, so a card payment is refused and no store
 * purchase verifies as paid. What a member owns is kept in State.money: bought services (activated
 * later or at once), packages till their date, and membership groups till their date.
 * paywall(call, permission) answers info.access_denied for what only a membership grants.
 */
public class Money {

	/** A service on sale: activating it does its work for the member (for days, 0: at once). */
	static class Service {
		final int id;
		final String gid;
		final String name;
		final String description;
		final double price;
		final int days;

		Service(int id, String gid, double price, int days, String name, String description) {
			this.id = id;
			this.gid = gid;
			this.price = price;
			this.days = days;
			this.name = name;
			this.description = description;
		}
	}

	static class Package {
		final int id;
		final String gid;
		final String name;
		final double price;
		final int days;
		final String[] services;

		Package(int id, String gid, String name, double price, int days, String... services) {
			this.id = id;
			this.gid = gid;
			this.name = name;
			this.price = price;
			this.days = days;
			this.services = services;
		}
	}

	/** A membership group: periods {id, days, price} and the permissions it grants. */
	static class Group {
		final int id;
		final String gid;
		final String name;
		final String description;
		final boolean isDefault;
		final int[][] periods;
		final String[] grants;

		Group(int id, String gid, boolean isDefault, String name, String description, int[][] periods, String... grants) {
			this.id = id;
			this.gid = gid;
			this.isDefault = isDefault;
			this.name = name;
			this.description = description;
			this.periods = periods;
			this.grants = grants;
		}
	}

	/** A service a member has bought; active: waiting to be activated. */
	public static class UserService {
		public int id;
		public String serviceGid;
		public int packageId;
		public boolean active = true;
		public LocalDateTime created = LocalDateTime.now();
		public LocalDateTime modified = LocalDateTime.now();
		public LocalDateTime expires;
	}

	public static class UserPackage {
		public int id;
		public String packageGid;
		public LocalDateTime till;
	}

	/** What one member owns. */
	public static class Owned {
		public final List<UserService> services = new ArrayList<>();
		public final List<UserPackage> packages = new ArrayList<>();
		/** group gid -> paid till */
		public final Map<String, LocalDateTime> groups = new LinkedHashMap<>();
	}

	static final List<Service> SERVICES = new ArrayList<>();
	static final List<Package> PACKAGES = new ArrayList<>();
	static final List<Group> GROUPS = new ArrayList<>();
	/** The permissions a membership may grant, with their names. */
	static final String[][] PERMISSIONS = {
		{"my_guests", "My guests", "See who viewed your profile"},
		{"like_me", "Like me", "Play the Like me game"},
	};

	static {
		SERVICES.add(new Service(1, "user_activate_in_search", 2, 0, "Activate in search", "Your profile is shown in search"));
		SERVICES.add(new Service(2, "highlight_in_search", 3, 7, "Highlight in search", "Your profile stands out in search for a week"));
		PACKAGES.add(new Package(1, "starter", "Starter package", 4, 30, "user_activate_in_search", "highlight_in_search"));
		GROUPS.add(new Group(1, "default", true, "Free", "What every member has", new int[0][]));
		GROUPS.add(new Group(2, "premium", false, "Premium", "See your guests and play Like me",
				new int[][] {{1, 30, 10}, {2, 90, 25}}, "my_guests", "like_me"));
	}

	static void register(DatingApiServer server) {
		server.route("services/buy_list", DatingApiServer.Access.MEMBER, Money::buyList);
		server.route("services/get", DatingApiServer.Access.MEMBER, Money::getService);
		server.route("services/form", DatingApiServer.Access.MEMBER, Money::buyService);
		server.route("services/my", DatingApiServer.Access.MEMBER, Money::myServices);
		server.route("services/user_service_activate", DatingApiServer.Access.MEMBER, Money::activate);
		server.route("packages/index", DatingApiServer.Access.MEMBER, Money::packages);
		server.route("packages/get", DatingApiServer.Access.MEMBER, Money::getPackage);
		server.route("packages/package", DatingApiServer.Access.MEMBER, Money::buyPackage);
		server.route("packages/my", DatingApiServer.Access.MEMBER, Money::myPackages);
		server.route("access_permissions/index", DatingApiServer.Access.MEMBER, Money::groups);
		server.route("access_permissions/groupPage", DatingApiServer.Access.MEMBER, Money::groupPage);
		server.route("access_permissions/payment", DatingApiServer.Access.MEMBER, Money::buyGroup);
		server.route("payments/send", DatingApiServer.Access.MEMBER, Money::send);
		server.route("mobile/productList", DatingApiServer.Access.MEMBER, Money::productList);
		server.route("mobile/verifyPurchase/android", DatingApiServer.Access.MEMBER, Money::verifyPurchase);
	}

	/** What this member owns (made on first use). */
	public static Owned owned(State state, State.Member member) {
		return state.money.computeIfAbsent(member.id, id -> new Owned());
	}

	/**
	 * The paywall: null when the member's membership grants this permission (or no membership
	 * grants it), else the reply with info.access_denied that sends the app to the memberships tab.
	 */
	public static Reply paywall(Call call, String permission) {
		Owned owned = owned(call.state, call.user());
		boolean granted = false;
		for (Group group : GROUPS) {
			for (String grant : group.grants) {
				if (grant.equals(permission)) {
					LocalDateTime till = owned.groups.get(group.gid);
					if (till != null && till.isAfter(LocalDateTime.now())) {
						return null;
					}
					granted = true;
				}
			}
		}
		if (!granted) {
			return null;
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("access_denied", "This needs a membership: " + permissionName(permission));
		return new Reply().with("info", info);
	}

	// ---- services ----

	static Reply buyList(Call call) {
		List<Object> list = new ArrayList<>();
		for (Service service : SERVICES) {
			list.add(service(call, service));
		}
		return Reply.data(list);
	}

	static Reply getService(Call call) {
		Service service = service(call.param("gid"));
		if (service == null) {
			return Reply.error("gid", "No such service");
		}
		return Reply.data(service(call, service));
	}

	/** Pays a service from the balance; activate_immediately also activates it. */
	static Reply buyService(Call call) {
		Service service = service(call.param("service_gid"));
		if (service == null) {
			return Reply.error("service_gid", "No such service");
		}
		State.Member user = call.user();
		if (user.account < service.price) {
			return Reply.error("account", "Not enough money in your account");
		}
		user.account -= service.price;
		UserService bought = addService(call.state, user, service.gid, 0);
		List<String> messages = new ArrayList<>();
		messages.add("Service bought: " + service.name);
		if ("true".equals(call.param("activate_immediately")) || "1".equals(call.param("activate_immediately"))) {
			activate(user, bought);
			messages.add("Service activated: " + service.name);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("price", Users.money(service.price));
		return Reply.data(data).messages(messages.toArray(new String[0]));
	}

	/** data: {id -> user service} of the member's services outside packages. */
	static Reply myServices(Call call) {
		Map<String, Object> data = new LinkedHashMap<>();
		for (UserService bought : owned(call.state, call.user()).services) {
			if (bought.packageId == 0) {
				data.put(String.valueOf(bought.id), userService(bought));
			}
		}
		return Reply.data(data);
	}

	static Reply activate(Call call) {
		int id = Mobile.toInt(call.param("id_user_service"));
		State.Member user = call.user();
		for (UserService bought : owned(call.state, user).services) {
			if (bought.id == id) {
				if (!bought.active) {
					return Reply.error("id_user_service", "The service is already activated");
				}
				activate(user, bought);
				return new Reply().messages("Service activated: " + service(bought.serviceGid).name);
			}
		}
		return Reply.error("id_user_service", "No such service of yours");
	}

	// ---- packages ----

	static Reply packages(Call call) {
		List<Object> list = new ArrayList<>();
		for (Package pack : PACKAGES) {
			list.add(pack(call, pack));
		}
		return Reply.data(list);
	}

	static Reply getPackage(Call call) {
		Package pack = pack(call.param("gid"));
		if (pack == null) {
			return Reply.error("gid", "No such package");
		}
		return Reply.data(pack(call, pack));
	}

	/** Pays a package from the balance: its services wait to be activated till the package ends. */
	static Reply buyPackage(Call call) {
		Package pack = pack(call.param("package_gid"));
		if (pack == null) {
			return Reply.error("package_gid", "No such package");
		}
		State.Member user = call.user();
		if (user.account < pack.price) {
			return Reply.error("account", "Not enough money in your account");
		}
		user.account -= pack.price;
		Owned owned = owned(call.state, user);
		UserPackage bought = new UserPackage();
		bought.id = owned.packages.size() + 1;
		bought.packageGid = pack.gid;
		bought.till = LocalDateTime.now().plusDays(pack.days);
		owned.packages.add(bought);
		for (String gid : pack.services) {
			addService(call.state, user, gid, bought.id).expires = bought.till;
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("price", Users.money(pack.price));
		return Reply.data(data).with("messages", "Package bought: " + pack.name);
	}

	/** data: {id -> {id, till_date, is_active, package_info, user_services}}. */
	static Reply myPackages(Call call) {
		Owned owned = owned(call.state, call.user());
		Map<String, Object> data = new LinkedHashMap<>();
		for (UserPackage bought : owned.packages) {
			Package pack = pack(bought.packageGid);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(bought.id));
			item.put("till_date", bought.till.format(State.DATE_TIME));
			item.put("is_active", String.valueOf(bought.till.isAfter(LocalDateTime.now())));
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("gid", pack.gid);
			info.put("name", pack.name);
			info.put("price", Users.money(pack.price));
			item.put("package_info", info);
			Map<String, Object> services = new LinkedHashMap<>();
			for (UserService service : owned.services) {
				if (service.packageId == bought.id) {
					services.put(String.valueOf(service.id), userService(service));
				}
			}
			item.put("user_services", services);
			data.put(String.valueOf(bought.id), item);
		}
		return Reply.data(data);
	}

	// ---- memberships ----

	/** data.groups: {gid -> group} with name_<lang id>, description_<lang id> and the first period's price. */
	static Reply groups(Call call) {
		Owned owned = owned(call.state, call.user());
		String langId = String.valueOf(call.session.langId);
		Map<String, Object> groups = new LinkedHashMap<>();
		for (Group group : GROUPS) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(group.id));
			item.put("gid", group.gid);
			item.put("is_purchased", isMember(owned, group) ? "1" : "0");
			item.put("is_default", group.isDefault ? "1" : "0");
			item.put("name_" + langId, group.name);
			item.put("description_" + langId, group.description);
			item.put("price", group.periods.length == 0 ? "0" : String.valueOf(group.periods[0][2]));
			item.put("period_count", group.periods.length == 0 ? "0" : String.valueOf(group.periods[0][1]));
			item.put("period_type", "days");
			groups.put(group.gid, item);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("groups", groups);
		return Reply.data(data);
	}

	/** access_permissions/groupPage/{gid}: name, description, periods and what it grants. */
	static Reply groupPage(Call call) {
		Group group = group(call.arg(0));
		if (group == null) {
			return Reply.error("gid", "No such membership");
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("name", group.name);
		data.put("description", group.description);
		List<Object> periods = new ArrayList<>();
		for (int[] period : group.periods) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(period[0]));
			item.put("period_str", period[1] + " days");
			item.put("price", String.valueOf(period[2]));
			periods.add(item);
		}
		data.put("periods", periods);
		Map<String, Object> access = new LinkedHashMap<>();
		for (String[] permission : PERMISSIONS) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("is_available", grants(group, permission[0]) ? "1" : "0");
			item.put("name", permission[1]);
			item.put("description", permission[2]);
			access.put(permission[0], item);
		}
		data.put("access", access);
		return Reply.data(data);
	}

	/** Pays a period of a group from the balance (pay_system_gid=account); it adds to a running one. */
	static Reply buyGroup(Call call) {
		Group group = group(call.param("group_gid"));
		int[] period = null;
		for (int i = 0; group != null && i < group.periods.length; i++) {
			if (String.valueOf(group.periods[i][0]).equals(call.param("period_id"))) {
				period = group.periods[i];
			}
		}
		if (period == null) {
			return Reply.error("period_id", "No such membership period");
		}
		if (!"account".equals(call.param("pay_system_gid"))) {
			return Reply.error("pay_system_gid", "This payment system takes no payments here");
		}
		State.Member user = call.user();
		if (user.account < period[2]) {
			return Reply.error("account", "Not enough money in your account");
		}
		user.account -= period[2];
		Owned owned = owned(call.state, user);
		LocalDateTime from = isMember(owned, group) ? owned.groups.get(group.gid) : LocalDateTime.now();
		owned.groups.put(group.gid, from.plusDays(period[1]));
		return new Reply().messages("Membership bought: " + group.name + " till "
				+ owned.groups.get(group.gid).format(State.DATE_TIME));
	}

	// ---- payment systems: none takes money here ----

	/** A card payment (Stripe): no payment system is connected, so it is refused. */
	static Reply send(Call call) {
		return Reply.error("system_gid", "The payment system " + call.param("system_gid") + " takes no payments here");
	}

	/** data: the store's products for model (account, service, subscription; "" is all). */
	static Reply productList(Call call) {
		String model = call.param("model");
		List<Object> list = new ArrayList<>();
		if (model.isEmpty() || model.equals("account")) {
			list.add(product("Add $10 to your account", "account_10", "account", "", ""));
		}
		if (model.isEmpty() || model.equals("service")) {
			for (Service service : SERVICES) {
				list.add(product(service.name, "service_" + service.gid, "service", "", service.gid));
			}
		}
		if (model.isEmpty() || model.equals("subscription")) {
			for (Group group : GROUPS) {
				for (int[] period : group.periods) {
					list.add(product(group.name + ", " + period[1] + " days", "group_" + group.gid + "_" + period[0],
							"subscription", String.valueOf(period[0]), ""));
				}
			}
		}
		return Reply.data(list);
	}

	/** The store stand-in never sells, so no purchase token is one it has paid. */
	static Reply verifyPurchase(Call call) {
		return Reply.error("purchaseToken", "The store has no paid purchase " + call.param("productId"));
	}

	// ---- helpers ----

	private static Map<String, Object> product(String name, String sku, String model, String periodId, String serviceGid) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("name", name);
		item.put("sku", sku);
		item.put("model", model);
		item.put("group_period_id", periodId);
		item.put("service_gid", serviceGid);
		return item;
	}

	private static UserService addService(State state, State.Member user, String gid, int packageId) {
		Owned owned = owned(state, user);
		UserService bought = new UserService();
		bought.id = owned.services.size() + 1;
		bought.serviceGid = gid;
		bought.packageId = packageId;
		owned.services.add(bought);
		return bought;
	}

	/** Does the service's work: activity in search, or the highlight. */
	private static void activate(State.Member user, UserService bought) {
		Service service = service(bought.serviceGid);
		bought.active = false;
		bought.modified = LocalDateTime.now();
		if (service.days > 0) {
			bought.expires = LocalDateTime.now().plusDays(service.days);
		}
		if (service.gid.equals("user_activate_in_search")) {
			user.activity = true;
		} else if (service.gid.equals("highlight_in_search")) {
			user.highlightInSearch = true;
		}
	}

	private static Map<String, Object> service(Call call, Service service) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", String.valueOf(service.id));
		item.put("gid", service.gid);
		item.put("name", service.name);
		item.put("description", service.description);
		item.put("price", Users.money(service.price));
		item.put("status", "1");
		item.put("alert", "");
		boolean purchased = false;
		for (UserService bought : owned(call.state, call.user()).services) {
			purchased |= bought.serviceGid.equals(service.gid) && bought.active;
		}
		item.put("is_purchased", purchased ? "1" : "0");
		item.put("type", "tariff");
		item.put("date_add", "2020-01-01 00:00:00");
		Map<String, Object> template = new LinkedHashMap<>();
		template.put("id", String.valueOf(service.id));
		template.put("gid", service.gid);
		template.put("name", service.name);
		template.put("alert_activate", "0");
		Map<String, Object> admin = new LinkedHashMap<>();
		Map<String, Object> days = new LinkedHashMap<>();
		days.put("gid", "period");
		days.put("name", "Period, days");
		days.put("type", "int");
		admin.put("period", days);
		template.put("data_admin_array", admin);
		template.put("data_user_array", new LinkedHashMap<>());
		template.put("data_membership_array", new LinkedHashMap<>());
		item.put("template", template);
		Map<String, Object> adminData = new LinkedHashMap<>();
		adminData.put("period", String.valueOf(service.days));
		item.put("data_admin", adminData);
		return item;
	}

	private static Map<String, Object> userService(UserService bought) {
		Service service = service(bought.serviceGid);
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", String.valueOf(bought.id));
		item.put("date_created", bought.created.format(State.DATE_TIME));
		item.put("date_modified", bought.modified.format(State.DATE_TIME));
		if (bought.expires != null) {
			item.put("date_expires", bought.expires.format(State.DATE_TIME));
		}
		item.put("service_gid", bought.serviceGid);
		item.put("name", service.name);
		item.put("description", service.description);
		item.put("is_active", bought.active ? "1" : "0");
		return item;
	}

	private static Map<String, Object> pack(Call call, Package pack) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", String.valueOf(pack.id));
		item.put("gid", pack.gid);
		item.put("name", pack.name);
		item.put("price", Users.money(pack.price));
		item.put("available_days", String.valueOf(pack.days));
		item.put("status", "1");
		item.put("pay_type", "1");
		List<Object> services = new ArrayList<>();
		for (String gid : pack.services) {
			services.add(service(call, service(gid)));
		}
		item.put("services_list", services);
		return item;
	}

	private static boolean isMember(Owned owned, Group group) {
		LocalDateTime till = owned.groups.get(group.gid);
		return till != null && till.isAfter(LocalDateTime.now());
	}

	private static boolean grants(Group group, String permission) {
		for (String grant : group.grants) {
			if (grant.equals(permission)) {
				return true;
			}
		}
		return false;
	}

	private static String permissionName(String permission) {
		for (String[] known : PERMISSIONS) {
			if (known[0].equals(permission)) {
				return known[1];
			}
		}
		return permission;
	}

	private static Service service(String gid) {
		for (Service service : SERVICES) {
			if (service.gid.equals(gid)) {
				return service;
			}
		}
		return null;
	}

	private static Package pack(String gid) {
		for (Package pack : PACKAGES) {
			if (pack.gid.equals(gid)) {
				return pack;
			}
		}
		return null;
	}

	private static Group group(String gid) {
		for (Group group : GROUPS) {
			if (group.gid.equals(gid)) {
				return group;
			}
		}
		return null;
	}
}

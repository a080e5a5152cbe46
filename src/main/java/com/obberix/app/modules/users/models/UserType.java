package com.obberix.app.modules.users.models;

/**
 * guid is what getCode() returns. The no-argument form gives two empty strings.
 */
public class UserType {
	public String guid;
	public String name;

	public UserType() {
		this.guid = "";
		this.name = "";
	}

	public UserType(String guid, String name) {
		this.guid = guid;
		this.name = name;
	}

	public String getCode() {
		return this.guid;
	}

	public String getName() {
		return this.name;
	}

}

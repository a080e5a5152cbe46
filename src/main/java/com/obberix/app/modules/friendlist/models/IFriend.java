/*
 * Read-only view shared by Friend and Request, which both fill it from server maps.
 */
package com.obberix.app.modules.friendlist.models;

import com.obberix.app.modules.users.models.User;

import java.util.Date;

public interface IFriend {
	String getComment();
	Date getDateCreated();
	Date getDateModified();
	int getId();
	boolean getNotified();
	boolean getStatus();
	User getUser();
}

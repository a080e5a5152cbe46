/*
 * Base callback for user requests whose methods all do nothing, so callers override only the
 * outcomes they expect. The onSuccess overloads cover each shape of result, and onFailure receives
 * the errors.
 */
package com.obberix.app.modules.users.handlers;

import com.obberix.app.modules.users.models.User;
import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.fieldeditor.Section;

public class UsersResponseHandler {
	public void onFailure(String[] errors) {}
	public void onFinish() {}
	public void onSuccess() {}
	public void onSuccess(User user) {}
	public void onSuccess(User user, Section[] sections) {}
	public void onSuccess(String message, String[] imageColors) {}
	public void onSuccess(boolean existsInCollection) {}
	public void onSuccess(User[] users) {}
	public void onSuccess(User[] users, int pagesCount) {}
	public void onSuccess(BaseField[] fields) {}
	public void onSuccess(String[] values) {}
}

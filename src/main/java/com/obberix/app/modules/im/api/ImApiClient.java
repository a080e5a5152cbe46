/*
 * Wraps three instant-messaging calls around the shared ApiClient singleton: fetching the contact
 * list, fetching a contact's message history and posting a message. Each call posts RequestParams
 * and reads the reply in an anonymous ApiResponseHandler. The success handlers check the errors
 * list first, then the shape of the "data" map. They then load an ImStatus from "im_status", build
 * model objects and pass them to the caller's ImResponseHandler through onSuccess or onFailure.
 * Maps and lists taken from the response are cleared once read, so later code that looks at the
 * same response finds them empty.
 */
package com.obberix.app.modules.im.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.im.handlers.ImResponseHandler;
import com.obberix.app.modules.im.models.ChatMessage;
import com.obberix.app.modules.im.models.Contact;
import com.obberix.app.modules.im.models.ImStatus;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.models.Notifications;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class ImApiClient{

	/**
	 * Created lazily on first use; getInstance is synchronized so two threads cannot both see null
	 * and build two clients.
	 */
	private static ImApiClient instance = null;

	/**
	 * Endpoint paths passed to ApiClient.post, one for each public operation.
	 */
	private static final String getContactsMethod = "im/get_contact_list";

	private static final String getMessagesMethod = "im/get_messages";

	private static final String postMessageMethod = "im/post_message";

	public static synchronized ImApiClient getInstance() {

		if(instance == null)
			instance = new ImApiClient();

		return instance;
	}

	public void getContacts(final ImResponseHandler handler){

		RequestParams params = new RequestParams();
		// The success handler below reads an optional "im_messages" map, keyed by user id,
		// alongside the contact "list".
		params.put("with_messages", Boolean.TRUE);

		ApiClient.getInstance().post(getContactsMethod, params, new ApiResponseHandler(){

			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

				// Error texts are flattened to a String array; an empty errors list yields an
				// empty array. The caller's handler is notified before the base handler runs.
				ArrayList<String> errors_array = new ArrayList<String>();
				for(ApiMessage msg : errors)
					errors_array.add(msg.getText());
				handler.onFailure(errors_array.toArray(new String[0]));

				super.onFailure(response, errors, notices);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

				// A reply can reach onSuccess and still carry errors. These go to
				// handler.onFailure and all parsing is skipped, but super.onSuccess still runs at
				// the end.
				if(errors.isEmpty() == false) {
					ArrayList<String> errors_array = new ArrayList<String>();
					for(ApiMessage msg : errors)
						errors_array.add(msg.getText());
					handler.onFailure(errors_array.toArray(new String[0]));
					errors_array.clear();
				} else

				if( !response.containsKey("data") )
					handler.onFailure(Base.getApiError());

				else {

					Map<String, Object> data = null;

					// If "data" is not a map, the cast throws ClassCastException, which is
					// reported. data stays null and becomes an empty map, which has no
					// "im_status", so the caller gets onFailure(Base.getApiError()).
					try {
						data = (Map<String, Object>)response.get("data");
					} catch(Exception e) {
						Base.reportCrash(e);
					}

					if(data == null)
						data = new LinkedTreeMap<String, Object>();

					// "im_status" is required: without it the whole reply fails, even when "list"
					// is present.
					if(data.containsKey("im_status") && (data.get("im_status") instanceof LinkedTreeMap<?, ?>)) {

						Map<String, Object> im = new LinkedTreeMap<String, Object>();
						{

							try {
								im = (Map<String, Object>)data.get("im_status");
							} catch(Exception e) {
								Base.reportCrash(e);
							}

						}

						Map<String, Object> msgs = new LinkedTreeMap<String, Object>();

						// "im_messages" is optional; when it is absent msgs stays empty and no
						// contact gets a last message.
						if(data.containsKey("im_messages") && (data.get("im_messages") instanceof LinkedTreeMap<?, ?>)) {

							try {
								msgs = (Map<String, Object>)data.get("im_messages");
							} catch(Exception e) {
								Base.reportCrash(e);
							}

						}

						ImStatus im_status = new ImStatus();

						try {
							im_status.load(im);
						} catch(Exception e) {
							Base.reportCrash(e);
						}

						// The status map is emptied only after load, so ImStatus has to take what
						// it needs during load.
						if(im != null)
							im.clear();

						ArrayList<Object> rows = new ArrayList<Object>();

						// A missing or non-list "list" leaves rows empty, which gives onSuccess
						// with zero contacts rather than a failure.
						if(data.containsKey("list") && (data.get("list") instanceof ArrayList<?>)) {

							try {
								rows = (ArrayList<Object>)data.get("list");
							} catch(Exception e) {
								Base.reportCrash(e);
							}

						}

						if( rows != null ) {

							ArrayList<Contact> result = new ArrayList<Contact>();

							for(Object row : rows){

								Contact contact = new Contact();

								// A row that fails to load is reported, but the partly filled
								// Contact is still added to the result.
								try {
									contact.load((Map<String, Object>)row);
								} catch(Exception e) {
									Base.reportCrash(e);
								}

								User user = contact.getUser();
								if(user != null){

									// Message entries are keyed by the user id in string form, so
									// the id is converted before lookup.
									String user_id = Utils.toString(user.getId());

									if(msgs != null && msgs.containsKey(user_id) && (msgs.get(user_id) instanceof LinkedTreeMap<?, ?>)) {

										Map<String, Object> msg = (Map<String, Object>)msgs.get(user_id);
										if(msg != null) {

											if(msg.containsKey("text")) {

												String text = Utils.toString(msg.get("text"));
												contact.setLastMessage(text);
											}

											if(msg.containsKey("dir")) {

												// Any direction value is stored as is; only "o" also
												// sets the icon, and other values leave
												// lastMessageIcon untouched.
												String dir = Utils.toString(msg.get("dir"));
												contact.messageDirection = dir;

												// outgoing message
												if(dir.equals("o"))
													contact.lastMessageIcon = Settings.mUserLogoBitmap;
											}

										}

									}

								}

								result.add(contact);
							}

							// rows is the list held inside data; the contacts were already moved
							// into result, so emptying it loses nothing the handler receives.
							rows.clear();

							// toArray copies into a new array before result.clear(), so the array
							// passed to the handler keeps its contacts.
							handler.onSuccess(result.toArray(new Contact[0]), im_status);
							result.clear();

						} else
							handler.onFailure(Base.getApiError());

					} else
						handler.onFailure(Base.getApiError());

					// data is the same map held in response, so clearing it empties response's "data"
					// before super.onSuccess runs.
					data.clear();
				}

				// Runs after every branch above, by which point the response's "data" map has
				// already been emptied.
				super.onSuccess(response, errors, notices);
			}
		});
	}

	/**
	 * from_id and count are sent only when positive; 0 or a negative value leaves the parameter
	 * out. For example, getMessages(7, handler) sends only id_contact=7.
	 */
	private void returnMessages(int id_contact, int from_id, int count, final ImResponseHandler handler){

		RequestParams params = new RequestParams();
		params.put("id_contact", id_contact);
		if(from_id > 0)
			params.put("from_id", from_id);
		if(count > 0)
			params.put("count", count);

		ApiClient.getInstance().post(getMessagesMethod, params, new ApiResponseHandler(){

			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

				ArrayList<String> errors_array = new ArrayList<String>();
				for(ApiMessage msg : errors)
					errors_array.add(msg.getText());
				handler.onFailure(errors_array.toArray(new String[0]));

				super.onFailure(response, errors, notices);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

				if(errors.isEmpty() == false) {
					ArrayList<String> errors_array = new ArrayList<String>();
					for(ApiMessage msg : errors)
						errors_array.add(msg.getText());
					handler.onFailure(errors_array.toArray(new String[0]));
					errors_array.clear();
				} else

				if( !response.containsKey("data") || !(response.get("data") instanceof LinkedTreeMap<?, ?>) )
					handler.onFailure(Base.getApiError());

				else {

					Map<String, Object> data = null;

					try {
						data = (Map<String, Object>)response.get("data");
					} catch(Exception e) {
						Base.reportCrash(e);
					}

					if(data == null)
						data = new LinkedTreeMap<String, Object>();

					if(data.containsKey("im_status") && (data.get("im_status") instanceof LinkedTreeMap<?, ?>)) {						

						Map<String, Object> im = null;

						try {
							im = (Map<String, Object>)data.get("im_status");
						} catch(Exception e) {
							Base.reportCrash(e);
						}

						if(im == null)
							im = new LinkedTreeMap<String, Object>();

						ImStatus im_status = new ImStatus();

						try {
							im_status.load(im);
						} catch(Exception e) {
							Base.reportCrash(e);
						}

						im.clear();

						ArrayList<Object> rows = null;

						// A missing "msg" list gives an empty rows list, so the handler gets
						// onSuccess with an empty array.
						if(data.containsKey("msg") && (data.get("msg") instanceof ArrayList<?>)) {

							try {
								rows = (ArrayList<Object>)data.get("msg");
							} catch(Exception e) {
								Base.reportCrash(e);
							}

						}

						if( rows == null )
							rows = new ArrayList<Object>();

						ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();

						for(Object row : rows){

							ChatMessage contact = new ChatMessage();

							try {
								// Inserting at index 0 reverses the server order: rows m1, m2, m3
								// become m3, m2, m1. If load throws, add never runs, so that row
								// is left out.
								result.add(0, contact.load((Map<String, Object>)row));
							} catch(Exception e) {
								Base.reportCrash(e);
							}
						}

						rows.clear();

						handler.onSuccess(result.toArray(new ChatMessage[0]), im_status);
						result.clear();

					} else
						handler.onFailure(Base.getApiError());

					data.clear();
				}

				super.onSuccess(response, errors, notices);
			}
		});
	}

	/**
	 * Omits from_id and count; both become 0, so neither parameter is sent.
	 */
	public void getMessages(int id_contact, final ImResponseHandler handler){

		returnMessages(id_contact, 0, 0, handler);
	}

	public void getMessages(int id_contact, int from_id, final ImResponseHandler handler){

		returnMessages(id_contact, from_id, 0, handler);
	}

	public void getMessages(int id_contact, int from_id, int count, final ImResponseHandler handler){

		returnMessages(id_contact, from_id, count, handler);
	}

	@SuppressWarnings("unchecked")
	public void postMessage(int id_contact, String text, int from_id, final ImResponseHandler handler){

		RequestParams params = new RequestParams();
		params.put("id_contact", id_contact);
		params.put("text", text);
		// from_id is always sent, under the name "max_id", even when it is 0.
		params.put("max_id", from_id);

		ApiClient.getInstance().post(postMessageMethod, params, new ApiResponseHandler(){

			@Override
			public void onFailure(Map<String, Object> response,
					ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

				ArrayList<String> errors_array = new ArrayList<String>();
				for(ApiMessage msg : errors)
					errors_array.add(msg.getText());
				handler.onFailure(errors_array.toArray(new String[0]));

				super.onFailure(response, errors, notices);
			}

			// Only postMessage forwards onFinish, so this caller learns that the request ended on
			// both the success and failure paths.
			@Override
			public void onFinish() {

				handler.onFinish();
				super.onFinish();
			}

			@Override
			public void onSuccess(Map<String, Object> response,
					ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

				if(errors.isEmpty() == false) {
					ArrayList<String> errors_array = new ArrayList<String>();
					for(ApiMessage msg : errors)
						errors_array.add(msg.getText());
					handler.onFailure(errors_array.toArray(new String[0]));
					errors_array.clear();
				} else

				if( !response.containsKey("data") || !(response.get("data") instanceof LinkedTreeMap<?, ?>) )
					handler.onFailure(Base.getApiError());

				else {

					Map<String, Object> data = null;

					try {
						data = (Map<String, Object>)response.get("data");
					} catch(Exception e) {
						Base.reportCrash(e);
					}

					if(data == null)
						data = new LinkedTreeMap<String, Object>();

					// Errors nested in "data" are shown as toasts, one per entry. If there is at
					// least one, the method returns at once: the handler gets neither onSuccess
					// nor onFailure, data is not cleared and super.onSuccess is skipped. An empty
					// list falls through to normal parsing.
					if(data.containsKey("errors") && (data.get("errors") instanceof ArrayList<?>)) {

						ArrayList<Object> errors_array = null;

						// A failed cast here is swallowed without reportCrash, and errors_array
						// stays null.
						try {
							errors_array = (ArrayList<Object>)data.get("errors");
						} catch(Exception e) {

						}

						if(errors_array != null) {
							for(Object error : errors_array)
								Notifications.getInstance().toast(Utils.toString(error));

							if( errors_array.size() > 0 )
								return;
						}
					}

					// Notices are toasted the same way but never stop processing.
					if(data.containsKey("notices") && (data.get("notices") instanceof ArrayList<?>)) {

						ArrayList<Object> notices_array = null;

						try {
							notices_array = (ArrayList<Object>)data.get("notices");
						} catch(Exception e) {

						}

						if(notices_array != null) {
							for(Object error : notices_array)
								Notifications.getInstance().toast(Utils.toString(error));
						}
					}

					// Both "im_status" and a "messages" map are required; if either is missing or
					// has the wrong type, the caller gets onFailure(Base.getApiError()).
					if(data.containsKey("im_status") && (data.get("im_status") instanceof LinkedTreeMap<?, ?>) &&
							data.containsKey("messages") && (data.get("messages") instanceof LinkedTreeMap<?, ?>)) {						

						Map<String, Object> im = null;

						try {
							im = (Map<String, Object>)data.get("im_status");
						} catch(Exception e) {
							Base.reportCrash(e);
						}

						if(im == null)
							im = new LinkedTreeMap<String, Object>();

						ImStatus im_status = new ImStatus();

						try {
							im_status.load(im);
						} catch(Exception e) {
							Base.reportCrash(e);
						}

						im.clear();

						Map<String, Object> messages = null;

						try {
							messages = (Map<String, Object>)data.get("messages");
						} catch(Exception e) {
							Base.reportCrash(e);
						}

						if(messages == null)
							messages = new LinkedTreeMap<String, Object>();

						ArrayList<Object> rows = null;

						// The nested "messages" map carries the same "msg" list shape as the
						// get_messages reply's data.
						if(messages.containsKey("msg") && (messages.get("msg") instanceof ArrayList<?>)) {

							try {
								rows = (ArrayList<Object>)messages.get("msg");
							} catch(Exception e) {
								Base.reportCrash(e);
							}

						}

						if( rows == null )
							rows = new ArrayList<Object>();

						ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();

						for(Object row : rows){

							ChatMessage contact = new ChatMessage();

							try {
								// As in returnMessages, inserting at 0 reverses the row order, and
								// rows that fail to load are dropped.
								result.add(0, contact.load((Map<String, Object>)row));
							} catch(Exception e) {
								Base.reportCrash(e);
							}
						}

						// Both the nested map and its row list belong to data. They are emptied
						// only after every ChatMessage has been built.
						messages.clear();
						rows.clear();

						handler.onSuccess(result.toArray(new ChatMessage[0]), im_status);
						result.clear();

					} else
						handler.onFailure(Base.getApiError());

					data.clear();
				}

				super.onSuccess(response, errors, notices);
			}
		});
	}
}

package com.obberix.app.modules.favourites;

import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.handlers.GeneralResponseHandler;
import com.obberix.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Favourite model class, stores the favourite data, provides getter methods to get the data
 * and forwards add, delete and status requests to the FavouritesApiClient
 *
 */
public class Favourite {

    private Date dateCreated;
    private Integer destId;
    private Integer id;
    private User user;

    /**
     * Builds the string form of this favourite. Null fields are left out, so a favourite holding
     * only destId gives a single id_dest_user entry.
     */
    public HashMap<String, String> data() {
        HashMap<String, String> data = new HashMap<>();

        if (id != null) {
            data.put("id", String.valueOf(id));
        }

        if (dateCreated != null) {
            // Uses the same pattern and default locale as load(), so text written here parses back
            // there.
            data.put("date_add", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(dateCreated));
        }

        if (destId != null) {
            data.put("id_dest_user", String.valueOf(destId));
        }

        return data;
    }

    /**
     * Removes by destination user id, not by this favourite's id. The result goes to the handler
     * as onFailure with the messages or as a no-argument onSuccess.
     */
    public void delete(final GeneralResponseHandler handler) {
        FavouritesApiClient.getInstance().delete(destId,
                new FavouritesResponseHandler() {
                    /**
                     * onFailure this method is called when the request fails
                     *
                     * @param messages    String[] of error messages
                     */
                    @Override
                    public void onFailure(String[] messages) {
                        handler.onFailure(messages);
                    }

                    /**
                     * onSuccess override this method to handle success response from API
                     *
                     */
                    @Override
                    public void onSuccess() {
                        handler.onSuccess(new boolean[]{true});
                    }

                }
        );
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public Integer getDestId() {
        return this.destId;
    }

    public Integer getId() {
        return this.id;
    }

    public User getUser() {
        return this.user;
    }

    public Favourite load(Map<String, Object> data) {
        if (data.containsKey("id"))
            this.setId(Utils.toInt(data.get("id")));

        // A date that does not match the pattern is reported, and dateCreated keeps its previous
        // value. The rest of the map is still loaded.
        if (data.containsKey("date_add")) {
            try {
                this.setDateCreated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .parse(Utils.toString(data.get("date_add"))));
            } catch (ParseException e) {
                Base.reportCrash(e);
            }
        }

        if (data.containsKey("id_dest_user"))
            this.setDestId(Utils.toInt(data.get("id_dest_user")));

        // The nested user must be a Map. If the cast or the load throws, setUser is not called, so
        // user keeps its previous value (null on a new instance) and nothing is reported.
        if (data.containsKey("user")) {
            try {
                this.setUser(new User().load((Map<String, Object>) data.get("user")));
            } catch (Exception ignored) {}
        }

        return this;
    }

    /**
     * Sends only destId. This favourite's own id and date are not part of the request.
     */
    public void save(final GeneralResponseHandler handler) {
        FavouritesApiClient.getInstance().add(destId,
                new FavouritesResponseHandler() {
                    /**
                     * onFailure this method is called when the request fails
                     *
                     * @param messages    String[] of error messages
                     */
                    @Override
                    public void onFailure(String[] messages) {
                        handler.onFailure(messages);
                    }

                    /**
                     * onSuccess override this method to handle success response from API
                     *
                     */
                    @Override
                    public void onSuccess() {
                        handler.onSuccess(new boolean[]{true});
                    }

                }
        );
    }

    public Favourite setDateCreated(Date date) {
        this.dateCreated = date;
        return this;
    }

    public Favourite setDestId(Integer id) {
        this.destId = id;
        return this;
    }

    public Favourite setId(Integer id) {
        this.id = id;
        return this;
    }

    public Favourite setUser(User user) {
        this.user = user;
        return this;
    }

    /**
     * Asks about destId and passes the Boolean answer to handler.onSuccess as a one-element array.
     */
    public void status(final GeneralResponseHandler handler) {
        FavouritesApiClient.getInstance().getStatus(destId,
                new FavouritesResponseHandler() {
                    /**
                     * onFailure this method is called when the request fails
                     *
                     * @param messages    String[] of error messages
                     */
                    @Override
                    public void onFailure(String[] messages) {
                        handler.onFailure(messages);
                    }

                    /**
                     * onSuccess override this method to handle success response from API
                     *
                     */
                    @Override
                    public void onSuccess(Boolean status) {
                        handler.onSuccess(new boolean[]{status});
                    }

                }
        );
    }
}

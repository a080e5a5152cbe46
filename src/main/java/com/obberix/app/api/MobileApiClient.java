/*
 * Sends the app's mobile start-up, language-change and push-token requests through the shared
 * ApiClient and copies the server's answers into the Settings and Languages singletons. Each
 * request's reply comes back in an anonymous ApiResponseHandler, which turns server errors into a
 * string array for the caller's MobileResponseHandler. On success it stores the "data" map before
 * notifying the caller, so the caller can read the new settings at once. A successful init also
 * passes the user id to setFcmRegToken, which posts the stored push token.
 */
package com.obberix.app.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.ApplicationDating;
import com.obberix.application.Base;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.Language;
import com.obberix.application.models.Languages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class MobileApiClient
{
    private static final String initMethod = "mobile/init";
    private static final String changeLanguageMethod = "mobile/change_lang";
    private static final String setFcmTokenMethod = "mobile/setFcmRegistrationToken";

    /**
     * Posts the chosen language id and, once the server confirms, saves the returned settings and
     * makes that language active before the caller hears of it.
     */
    public void changeLanguage(final int langId, final MobileResponseHandler mh) 
    {
        RequestParams rp = new RequestParams();
        rp.put("lang_id", langId);
        rp.put("is_app", true);

        ApiClient.getInstance().post(changeLanguageMethod, rp, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) 
            {
                // A reply can arrive as a success yet still carry errors; these take the failure
                // path, and nothing is saved.
                if (!errors.isEmpty()) 
                {
                    ArrayList<String> messagesList = new ArrayList<>();
                    for (ApiMessage error : errors) 
                    {
                        messagesList.add(error.getText());
                    }
                    mh.onFailure(messagesList.toArray(new String[messagesList.size()]));
                    messagesList.clear();
                } 
                else 
                {
                    Map<String, Object> mData = Utils.getMapItem(response, "data");
                    if (mData != null) 
                    {
                        Settings.getInstance().save(mData);
                        Languages.getInstance().setActiveLanguage(langId);
                        // Both callback overloads are fired, the one with the raw response first,
                        // so a caller may override either.
                        mh.onSuccess(response);
                        mh.onSuccess();
                    } 
                    else 
                    {
                        // A success with no "data" map is reported as the generic API error, and
                        // the active language is left unchanged.
                        mh.onFailure(Base.getApiError());
                    }
                }
                // The base handler gets the same arguments only after the caller has been told.
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) 
            {
                ArrayList<String> messagesList = new ArrayList<>();
                for (ApiMessage error : errors) 
                {
                    messagesList.add(error.getText());
                }
                // If errors is empty, the caller receives an empty array.
                mh.onFailure(messagesList.toArray(new String[0]));
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Uses the id of the stored language if one is known. Otherwise it passes 0, which init(int,
     * ...) treats as "no language" and so leaves off the URL suffix.
     */
    public void init(final MobileResponseHandler mobileResponseHandler) 
    {
        Map<String, String> lang = Language.getInstance().get();
        if (lang.containsKey("id")) 
        {
            init(Integer.parseInt(lang.get("id")), mobileResponseHandler);
        } 
        else 
        {
            init(0, mobileResponseHandler);
        }
    }

    /**
     * The user id is only checked here, not sent: the request carries just the stored token. With
     * no token or no user, nothing is posted. The plain ApiResponseHandler means the reply isn't
     * acted on here.
     */
    public void setFcmRegToken(String userId) 
    {
        String mToken = Settings.getInstance().getFcmRegToken();
        if (mToken != null && !mToken.equals("") && userId != null && !userId.equals("")) 
        {
            RequestParams rp = new RequestParams();
            rp.put("registration_id", mToken);
            ApiClient.getInstance().post(setFcmTokenMethod, rp, new ApiResponseHandler());
        }
    }

    public void init(int langId, final MobileResponseHandler mh) 
    {
        RequestParams rp = new RequestParams();
        rp.put("is_app", true);

        // A positive id is appended as a path segment, e.g. langId 3 gives "mobile/init/3"; 0 or
        // less posts to "mobile/init" alone.
        ApiClient.getInstance().post(initMethod + ((langId > 0) ? "/" + Utils.toString(Integer.valueOf(langId)) : ""), rp, new ApiResponseHandler()
        {
            
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) 
            {
                if (!errors.isEmpty()) 
                {
                    ArrayList<String> messagesList = new ArrayList<>();
                    for (ApiMessage error : errors) 
                    {
                        messagesList.add(error.getText());
                    }
                    mh.onFailure(messagesList.toArray(new String[messagesList.size()]));
                    messagesList.clear();
                } 
                else 
                {
                    Map<String, Object> mData = Utils.getMapItem(response, "data");
                    if (mData != null) 
                    {
                        // Save Settings
                        Settings.getInstance().save(mData);

                        // User logo, name and FCM token
                        Map<String, Object> mUserData = Utils.getMapItem(mData, "userData");
                        if (mUserData != null) 
                        {
                            Map<String, Object> mMedia = Utils.getMapItem(mUserData, "media");

                            if (mMedia != null) 
                            {
                                // The logo is stored only when the full path media -> user_logo ->
                                // thumbs -> "great" is present; a gap anywhere leaves the saved
                                // logo as it was.
                                Map<String, Object> mDataUserLogo = Utils.getMapItem(mMedia, "user_logo");
                                if (mDataUserLogo != null) {
                                    Map<String, Object> mDataUserLogoThumbs = Utils.getMapItem(mDataUserLogo, "thumbs");
                                    if (mDataUserLogoThumbs != null && mDataUserLogoThumbs.containsKey("great")) {
                                        Settings.getInstance().setUserLogo(Utils.toString(mDataUserLogoThumbs.get("great")));
                                    }
                                }
                            }
                            if (mUserData.containsKey("output_name")) 
                            {
                                Settings.getInstance().setUserName(Utils.toString(mUserData.get("output_name")));
                            }
                            if (mUserData.containsKey("id")) 
                            {
                                String currentUserId = Utils.toString(mUserData.get("id"));
                                // MobileApiClient.this names the outer client, since this code
                                // runs inside the anonymous handler.
                                MobileApiClient.this.setFcmRegToken(currentUserId);
                            }
                        }
                        // AdMob app id
                        if (mData.containsKey("admob_appid")) 
                        {
                            Settings.getInstance().setAdMobAppId(Utils.toString(mData.get("admob_appid")));
                        }
                        // Interstitial count
                        if (mData.containsKey("interstitial_count")) 
                        {
                            Settings.getInstance().setInterstitialCount(Utils.toInt(mData.get("interstitial_count")));
                        }
                        // AdMob Banners
                        if (mData.containsKey("admob_banners")) 
                        {
                            try {
                                // If the value isn't an ArrayList, the exception is swallowed and
                                // the saved banners stay as before. Element types aren't checked
                                // by this raw cast.
                                ArrayList<Map<String, String>> mBanners = (ArrayList) mData.get("admob_banners");
                                Settings.getInstance().setAdMobBanners(mBanners);
                            } catch (Exception e) {
                            }
                        }
                        // The callbacks run after every setting above is saved, so the caller sees
                        // the updated values.
                        mh.onSuccess(response);
                        mh.onSuccess();
                    } 
                    else 
                    {
                        mh.onFailure(Base.getApiError());
                    }
                    // Runs after any errorless reply, whether or not "data" was present.
                    ApplicationDating.getInstance().beldetroLogin();
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) 
            {
                ArrayList<String> messagesList = new ArrayList<>();
                for (ApiMessage error : errors) 
                {
                    messagesList.add(error.getText());
                }
                mh.onFailure(messagesList.toArray(new String[0]));
                super.onFailure(response, errors, messages);
            }

        });
    }
}

/*
 * Shows one user's profile as a RecyclerView list: a header card, edit and upload buttons, a photo
 * slider, each profile section with its fields, and a send-message row. setData flattens the
 * sections into mFieldEditor and turns on edit mode when the shown user is the logged-in one.
 * getItemViewType and onBindViewHolder map adapter positions onto fixed slots, and they skip both
 * button slots when the profile is someone else's. The card reads friendship flags kept on the
 * ProfileActivity; the friend methods update those flags and the card's buttons once the
 * friendlist module, reached by reflection, reports success. Notifications from the observed user
 * or slider redraw the whole list.
 */
package com.obberix.app.modules.users.adapters;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users.MyProfileActivity;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.app.modules.users.R;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.OnSectionClickListener;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.dialog.Dialog;
import com.obberix.application.dialog.DialogOption;
import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.fieldeditor.Section;
import com.obberix.application.handlers.GeneralResponseHandler;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Slider;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;

import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that the User given to setData and every slider created in
 * onCreateViewHolder can call update, which rebinds every row.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> implements Observer {

    /**
     * Item view types. Slots 1 and 3 and every per-section edit entry all use TYPE_EDIT and so
     * share one layout. Any type not matched in onCreateViewHolder falls to the header card.
     */
    private static final int TYPE_GENERAL   =  0;
    private static final int TYPE_SECTION   =  1;
    private static final int TYPE_FIELD     =  2;
    private static final int TYPE_EDIT      =  3;
    /**
     * The trailing send-message row, returned for any logical slot past the end of mFieldEditor.
     */
    private static final int TYPE_MSG_BUTTON = -1;
    private static final int TYPE_MEDIA = 4;

    /**
     * Host screen. It also holds the canFriend* flags and canRequestDelete, which decide which
     * friendship buttons the card shows. Edit-mode clicks cast it to MyProfileActivity, so in edit
     * mode it must be one.
     */
    private ProfileActivity mActivity;
    /**
     * True when the shown user is the logged-in user. Only setData sets it, and it changes the row
     * count, the position mapping and which controls appear.
     */
    private boolean mEdit = false;
    /**
     * Null until setData and again after clearData; getItemCount returns 0 while it is null, so no
     * row is ever bound without a user.
     */
    private User mUser;
    /**
     * Holder of the header card, captured when row 0 is bound. The friend callbacks change its
     * buttons directly, so they rely on row 0 having been bound first.
     */
    private UserViewHolder mHolder;
    /**
     * Flat list of everything after the fixed rows: each Section, then its BaseField items, then,
     * in edit mode only, a one-element Section[] that stands for that section's edit button.
     * Typing it as Object lets the three kinds share one list; instanceof tells them apart.
     */
    private ArrayList<Object> mFieldEditor = new ArrayList<>();
    /**
     * Starts as an empty anonymous listener, so edit clicks made before setOnSectionClickListener
     * reach the interface's default methods instead of a null reference.
     */
    private OnSectionClickListener mOnSectionClickListener;

    public ProfileAdapter(ProfileActivity activity) {
        this.mActivity = activity;

        mOnSectionClickListener = new OnSectionClickListener() {};
    }

    /**
     * Looks up the friendlist module's Friendlist class by name and calls its static accept(int,
     * GeneralResponseHandler) with the shown user's id; invoke gets null as its target because the
     * method is static. Any failure to find or call the method, such as the class being absent
     * from the build, only goes to Base.reportCrash, and the screen stays as it was.
     */
    public void acceptFriend() {
        try {
            Class<?> clazz = Class.forName("com.obberix.app.modules.friendlist.models.Friendlist");
            Method method = clazz.getDeclaredMethod("accept", int.class, GeneralResponseHandler.class);
            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onFailure(String[] errors) {
                    // Server errors are shown and no flag or button changes, so the accept
                    // controls remain for another try.
                    mActivity.showMessages(errors);
                }

                @Override
                public void onSuccess() {
                    // After accepting, only canFriendDelete is true. onBindViewHolder reads these
                    // same flags, so a later rebind of the card shows the state that the lines
                    // below set by hand.
                    mActivity.canFriendRequest = false;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = true;
                    mActivity.canRequestDelete = false;
                    // Updates the live card at once instead of waiting for a rebind: the accept
                    // FAB and banner go away and the delete-friend FAB appears.
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);

                    mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);

                    // The delete FAB may have no listener yet, because onBindViewHolder wires it
                    // only when canFriendDelete was already true at bind time. It gets the same
                    // confirm dialog used there.
                    mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                            builder.setMessage(LanguagePages.getInstance().get("text_remove_friend",
                                    mActivity.getString(R.string.text_remove_friend)));

                            String ok = LanguagePages.getInstance().get("btn_ok",
                                    mActivity.getString(R.string.ok));
                            String cancel = LanguagePages.getInstance().get("action_cancel",
                                    mActivity.getString(R.string.action_cancel));

                            // Only the positive button calls deleteFriend; Cancel, back press and
                            // tapping outside just dismiss the dialog.
                            builder.setPositiveButton(ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            deleteFriend();
                                        }
                                    });
                            builder.setNegativeButton(cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setCancelable(true);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }
                    });
                    // Asks the activity to rebuild its options menu, so menu items that depend on
                    // the flags can follow the new state.
                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_accepted",
                            mActivity.getString(R.string.friend_request_accepted)));
                }
            });
        } catch (Exception e) {
            // Reflection failures and anything thrown inside accept end up here; the user sees no
            // message.
            Base.reportCrash(e);
        }
    }

    /**
     * Drops the user and the flattened sections, so getItemCount returns 0. It does not notify the
     * adapter, so the caller has to refresh the list itself.
     */
    public void clearData() {
        mUser = null;
        mFieldEditor.clear();
    }

    /**
     * Takes the same reflective route as acceptFriend but calls Friendlist.decline. On success
     * only canFriendRequest remains true, and the card swaps the accept controls for the
     * add-friend FAB.
     */
    public void declineFriend() {
        try {
            Class<?> clazz = Class.forName("com.obberix.app.modules.friendlist.models.Friendlist");
            Method method = clazz.getDeclaredMethod("decline", int.class, GeneralResponseHandler.class);
            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onFailure(String[] errors) {
                    // On failure the flags and the banner are left unchanged.
                    mActivity.showMessages(errors);
                }

                @Override
                public void onSuccess() {
                    mActivity.canFriendRequest = true;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = false;
                    mActivity.canRequestDelete = false;

                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);

                    // The add FAB opens the friendlist module's RequestActivity with the user's id
                    // and name. It is wired here because onBindViewHolder wires it only when
                    // canFriendRequest was true at bind time.
                    mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle b = new Bundle();

                            b.putInt("user_id", mUser.getId());
                            b.putString("user_name", mUser.getName());

                            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", b);
                        }
                    });
                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_declined",
                            mActivity.getString(R.string.action_add_to_blacklist)));

                }
            });
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }

    /**
     * Calls Friendlist.delete by reflection. On success every flag except canFriendRequest is
     * cleared, and every friendship FAB except add-friend is hidden, whichever of them was
     * showing.
     */
    public void deleteFriend() {
        try {
            Class<?> clazz = Class.forName("com.obberix.app.modules.friendlist.models.Friendlist");
            Method method = clazz.getDeclaredMethod("delete", int.class, GeneralResponseHandler.class);
            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onFailure(String[] errors) {
                    mActivity.showMessages(errors);
                }

                @Override
                public void onSuccess() {
                    // The same end state as declineFriend and deleteRequest, so the card shows
                    // only the add-friend FAB.
                    mActivity.canFriendRequest = true ;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = false;
                    mActivity.canRequestDelete = false;

                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabDeleteRequest.setVisibility(View.GONE);

                    mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle b = new Bundle();

                            b.putInt("user_id", mUser.getId());
                            b.putString("user_name", mUser.getName());

                            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", b);
                        }
                    });

                    // Rebuilds the menu and confirms with the friend_request_deleted text.
                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_deleted",
                            mActivity.getString(R.string.friend_request_deleted)));
                }
            });
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }

    /**
     * Cancels an outgoing request through the same Friendlist.delete call as deleteFriend and ends
     * in the same flag and button state; only the message key differs.
     */
    public void deleteRequest() {
        try {
            Class<?> clazz = Class.forName("com.obberix.app.modules.friendlist.models.Friendlist");
            Method method = clazz.getDeclaredMethod("delete", int.class, GeneralResponseHandler.class);
            method.invoke(null, mUser.getId(), new GeneralResponseHandler() {
                @Override
                public void onFailure(String[] errors) {
                    mActivity.showMessages(errors);
                }

                @Override
                public void onSuccess() {
                    mActivity.canFriendRequest = true ;
                    mActivity.canFriendAccept = false;
                    mActivity.canFriendDecline = false;
                    mActivity.canFriendDelete = false;
                    mActivity.canRequestDelete = false;

                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.VISIBLE);
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabDeleteRequest.setVisibility(View.GONE);

                    mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle b = new Bundle();

                            b.putInt("user_id", mUser.getId());
                            b.putString("user_name", mUser.getName());

                            Base.getInstance().startModuleActivity("friendlist", "RequestActivity", b);
                        }
                    });

                    mActivity.invalidateOptionsMenu();
                    mActivity.showMessage(LanguagePages.getInstance().get("friend_request_canceled",
                            mActivity.getString(R.string.friend_request_canceled)));
                }
            });
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }

    /**
     * The fixed rows plus the flattened sections plus the send-message row: 5 fixed rows in edit
     * mode (card, edit, media, upload, bottom) and 3 otherwise (card, media, bottom). For one
     * section with two fields, another user's profile has 3 + 3 = 6 rows, and one's own has 4 + 5
     * = 9 because the Section[] edit entry is added.
     */
    @Override
    public int getItemCount() {
        return mUser != null ? (mEdit ? mFieldEditor.size() + 5 : mFieldEditor.size() + 3) : 0;
    }

    /**
     * Must use the same position mapping as onBindViewHolder, because the holder type chosen here
     * is cast there. The logical slots are 0 card, 1 edit, 2 media, 3 upload, then mFieldEditor
     * from 4 on, then the bottom row.
     */
    @Override
    public int getItemViewType(int position) {
        // Without edit rights the edit button (1) and upload button (3) rows are skipped
        if (!mEdit && position > 0) ++position;
        // The two shifts are applied one after the other. Without edit rights, adapter position 1
        // becomes 2 (media), and adapter position 3 becomes 4 after the first check and 5 after
        // the second, which is mFieldEditor index 1.
        if (!mEdit && position > 2) ++position;

        if (position == 0) return TYPE_GENERAL;
        // Slot 1 (profile edit) and slot 3 (upload) both use the edit-button layout; they differ
        // only in how they are bound.
        if (position == 1) return TYPE_EDIT;
        if (position == 2) return TYPE_MEDIA;
        if (position == 3) return TYPE_EDIT;

        // Past the fixed slots the value becomes an index into mFieldEditor. With 3 entries,
        // logical slot 7 gives index 3, which is out of range and so TYPE_MSG_BUTTON.
        position -= 4;

        if (position >= 0 && position < mFieldEditor.size()) {
            Object object = mFieldEditor.get(position);

            // A Section[] is neither a Section nor a BaseField, so the per-section edit marker
            // falls through to TYPE_EDIT.
            if (object instanceof Section) return TYPE_SECTION;
            else if (object instanceof BaseField) return TYPE_FIELD;
            else return TYPE_EDIT;
        }
        else return TYPE_MSG_BUTTON;
    }

    /**
     * Replaces the user and rebuilds mFieldEditor from the given sections in their order, then
     * redraws everything. The section array must not be null; an empty one leaves only the fixed
     * rows.
     */
    public void setData(User user, Section[] section) {
        mUser = user;
        // Subscribes to the user, so any notification from it reaches update, which redraws the
        // list.
        mUser.addObserver(this);

        // Edit mode means the logged-in user, loaded through AuthUser, has the same id as the
        // shown user.
        mEdit = AuthUser.getInstance().load().getId() == mUser.getId();

        // Clearing first keeps entries from a previous setData from piling up.
        mFieldEditor.clear();

        for (Section item : section) {
            mFieldEditor.add(item);

            // Each section's fields follow it directly, in the order getFields returns them.
            Collections.addAll(mFieldEditor, item.getFields());

            // The one-element array wraps the section, so the row can be typed as TYPE_EDIT and
            // still carry the section its button edits.
            if (mEdit) {
                Section[] array = { item };
                mFieldEditor.add(array);
            }
        }

        // A full refresh is needed because both the row count and the edit mode may have changed.
        notifyDataSetChanged();
    }

    /**
     * Must be set before any edit button is tapped, or the clicks reach only the listener's
     * default methods.
     */
    public void setOnSectionClickListener(OnSectionClickListener onSectionClickListener) {
        mOnSectionClickListener = onSectionClickListener;
    }

    /**
     * Called by the user or by any slider this adapter observes. It rebinds every row instead of
     * working out which one changed.
     */
    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    /**
     * Applies the same position shift as getItemViewType, then fills the holder for the matching
     * slot. Every holder cast below depends on the two methods agreeing; for the mFieldEditor rows
     * a mismatch is caught and reported.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(!mEdit && position>0)++position;
        if(!mEdit && position>2)++position;

        // Header card. It first stores the holder in mHolder for the friend methods, then fills in
        // name, age, looking-for, location and logo, and the controls that depend on edit mode and
        // the friendship flags.
        if (position == 0) {
            mHolder = (UserViewHolder) holder;

            // The name goes through Html.fromHtml, so HTML entities and tags in it are rendered
            // instead of shown as text.
            mHolder.mUserName.setText(Html.fromHtml(mUser.getName()));

            // Age text is the number, a space and the LanguagePages suffix; age 29 gives "29 "
            // followed by the suffix.
            String age = mUser.getAge() + " " + LanguagePages.getInstance().get("y_o", mActivity.getString(R.string.y_o));

            mHolder.mUserAge.setText(age);

            String lookingFo = LanguagePages.getInstance().get("field_looking_for",
                    mActivity.getString(R.string.field_looking_for)) + ": ";
            mHolder.lbLookingFor.setText(lookingFo);

            // Joins the looking-for name with the age range: ageMin 25 and ageMax 35 give "<name>,
            // <label> 25-35".
            String lookingForAgeRange = mUser.getLookingFor().getName() +
                    ", " + LanguagePages.getInstance().get("field_age_range", mActivity.getString(R.string.field_age))
                    + " " + mUser.getAgeMin() + "-" + mUser.getAgeMax();
            mHolder.mLookingFor.setText(lookingForAgeRange);

            // On someone else's profile: show the online dot, hide activation, and let the logo
            // open at full size.
            if (!mEdit) {
                // Only the exact code "online" picks the online drawable; every other code shows
                // offline.
                if (mUser.getOnlineStatusCode().equals("online"))
                    mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(),
                            R.drawable.online));
                else
                    mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(),
                            R.drawable.offline));

                mHolder.mUserStatus.setVisibility(View.VISIBLE);
                mHolder.mActivate.setVisibility(View.GONE);

                mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = mUser.getUserLogoUrl();
                        // No viewer opens when the logo URL is null or empty.
                        if(url==null || (url!=null && url.isEmpty())) return;

                        Bundle b = new Bundle();
                        b.putString("image_url", url);
                        b.putString("media_type", "gallery_image");
                        // Opens the media module's image viewer by name, passing the URL and the
                        // gallery_image type.
                        Base.getInstance().startModuleActivity("media", "ViewImageActivity", b);
                    }
                });
            } else {
                // On one's own profile there is no status dot. The activate button shows only
                // while the account is inactive, and the moderation note only while the logo
                // awaits moderation.
                mHolder.mUserStatus.setVisibility(View.GONE);
                if(!mUser.getActivity()) {
                    LanguagePages pages = LanguagePages.getInstance();
                    mHolder.mActivate.setText(pages.get("btn_activate", mActivity.getString(R.string.btn_activate)));
                    mHolder.mActivate.setVisibility(View.VISIBLE);
                } else
                    mHolder.mActivate.setVisibility(View.GONE);

                // The note text is set each time it is shown, so it always uses the current
                // LanguagePages value.
                if (mUser.getIsLogoOnModeration()) {
                    String message = LanguagePages.getInstance().get("text_logo_on_moderation",
                            mActivity.getString(R.string.text_logo_on_moderation));
                    mHolder.mTvLogoOnModeration.setText(message);

                    mHolder.mLogoOnModeration.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mLogoOnModeration.setVisibility(View.GONE);
                }

            }
            // Location is set in both modes.
            mHolder.mUserLocation.setText(mUser.getLocation());

            // Makes the logo square using its measured width, waiting for the first layout when
            // it has none yet, then requests a layout so the new height takes effect.
            if (mHolder.mUserLogo.getWidth() > 0) {
                mHolder.mUserLogo.getLayoutParams().height = mHolder.mUserLogo.getWidth();
                mHolder.mUserLogo.requestLayout();
            } else {
                final ImageView logo = mHolder.mUserLogo;
                logo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        logo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        logo.getLayoutParams().height = logo.getWidth();
                        logo.requestLayout();
                    }
                });
            }

            // Uses first name and surname, not the display name shown as the card title.
            String accept_dialog_text = mUser.getFirstName() + " " + mUser.getSurname() + " " + LanguagePages.getInstance().get("text_accept_friend",
                    mActivity.getString(R.string.text_accept_friend));
            mHolder.mAcceptFriendMessage.setText(accept_dialog_text);
            mHolder.mAcceptFriend.setText(LanguagePages.getInstance().get("friends_btn_accept",
                    mActivity.getString(R.string.friends_btn_accept)));
            mHolder.mDeclineFriend.setText(LanguagePages.getInstance().get("friends_btn_decline",
                    mActivity.getString(R.string.friends_btn_decline)));

            // On one's own profile the logo opens the avatar-change dialog. From Android 6 on,
            // runtime permissions are checked: only the missing ones among camera and external
            // storage are requested, and the dialog opens when getPermissions runs the callback.
            // Older versions open it at once.
            if (mEdit) {
                mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {

                                // Lists only what is still missing, so a granted permission is
                                // never requested again.
                                ArrayList<String> permissions = new ArrayList<>();

                                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.CAMERA);
                                }
                                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                }

                                mActivity.getPermissions(permissions, new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MyProfileActivity) mActivity).changeAvatarDialog();
                                    }
                                });

                            } else {
                                ((MyProfileActivity) mActivity).changeAvatarDialog();
                            }
                        } else {
                            ((MyProfileActivity) mActivity).changeAvatarDialog();
                        }
                    }
                });
            } else {
                // youBlocked is a static flag on ProfileActivity, shared by all its instances;
                // while it is set, neither messaging nor a friend request is offered.
                if (!ProfileActivity.youBlocked)
                {
                    mHolder.mFabMessage.setVisibility(View.VISIBLE);
                    mHolder.mFabMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The message FAB hands the activity and user id to
                            // Base.beldetroLaunch.
                            Base.getInstance().beldetroLaunch(mActivity, mUser.getId());
                        }
                    });
                    // The add FAB is wired only while a request is allowed; otherwise it is
                    // hidden.
                    if (mActivity.canFriendRequest) {
                        mHolder.mFabAddFriend.setVisibility(View.VISIBLE);

                        mHolder.mFabAddFriend.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Bundle b = new Bundle();

                                b.putInt("user_id", mUser.getId());
                                b.putString("user_name", mUser.getName());

                                Base.getInstance().startModuleActivity("friendlist", "RequestActivity", b);
                            }
                        });
                    } else {
                        mHolder.mFabAddFriend.setVisibility(View.GONE);
                    }
                } else {
                    mHolder.mFabMessage.setVisibility(View.GONE);
                    mHolder.mFabAddFriend.setVisibility(View.GONE);
                }

                // Incoming request: the banner with accept and decline is shown together with the
                // accept FAB, and both accept controls call acceptFriend.
                if (mActivity.canFriendAccept) {
                    mHolder.mAcceptFriendBlock.setVisibility(View.VISIBLE);
                    mHolder.mFabAcceptFriend.setVisibility(View.VISIBLE);
                    mHolder.mFabAcceptFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            acceptFriend();
                        }
                    });
                    mHolder.mAcceptFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            acceptFriend();
                        }
                    });
                } else {
                    mHolder.mAcceptFriendBlock.setVisibility(View.GONE);
                    mHolder.mFabAcceptFriend.setVisibility(View.GONE);
                }

                // Decline is only wired here; its visibility follows the banner, which
                // canFriendAccept controls.
                if (mActivity.canFriendDecline) {
                    mHolder.mDeclineFriend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            declineFriend();
                        }
                    });
                }
                // Removing a friend goes through a confirm dialog; only OK calls deleteFriend.
                if (mActivity.canFriendDelete) {
                    mHolder.mFabDeleteFriend.setVisibility(View.VISIBLE);

                    mHolder.mFabDeleteFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                            builder.setMessage(LanguagePages.getInstance().get("text_remove_friend",
                                    mActivity.getString(R.string.text_remove_friend)));

                            String ok = LanguagePages.getInstance().get("btn_ok",
                                    mActivity.getString(R.string.ok));
                            String cancel = LanguagePages.getInstance().get("action_cancel",
                                    mActivity.getString(R.string.action_cancel));

                            builder.setPositiveButton(ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            deleteFriend();
                                        }
                                    });
                            builder.setNegativeButton(cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setCancelable(true);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }
                    });
                } else {
                    mHolder.mFabDeleteFriend.setVisibility(View.GONE);
                }

                // Withdrawing one's own pending request, also behind a confirm dialog, which calls
                // deleteRequest.
                if (mActivity.canRequestDelete) {
                    mHolder.mFabDeleteRequest.setVisibility(View.VISIBLE);

                    mHolder.mFabDeleteRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                            builder.setMessage(LanguagePages.getInstance().get("text_cancel_friendship_request",
                                    mActivity.getString(R.string.text_cancel_friendship_request)));

                            String ok = LanguagePages.getInstance().get("btn_ok",
                                    mActivity.getString(R.string.ok));
                            String cancel = LanguagePages.getInstance().get("action_cancel",
                                    mActivity.getString(R.string.action_cancel));

                            builder.setPositiveButton(ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            deleteRequest();
                                        }
                                    });
                            builder.setNegativeButton(cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setCancelable(true);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }
                    });
                } else mHolder.mFabDeleteRequest.setVisibility(View.GONE);
            }
            mActivity.showProgress(true);

            RequestCreator requestCreator;
            // Loads the "great" size of the user's icon.
            requestCreator = Picasso.get().load(mUser.getIcon().getImagePath("great"));

            // NO_CACHE makes Picasso skip its memory-cache lookup, so each bind loads the image
            // again. The dummy logo shows while loading and on error, and the image is scaled to
            // 300 by 300 pixels.
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.placeholder(R.drawable.user_logo_dummy);
            requestCreator.error(R.drawable.user_logo_dummy);
            requestCreator.resize(300,300);

            // into() returns before the image arrives; the callback runs later on completion.
            requestCreator.into(mHolder.mUserLogo, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    // A failed load while offline sends the user to the base ConnectActivity; any
                    // other failure just leaves the dummy image.
                    if (!Utils.isConnectedToInternet())
                        Base.getInstance().startBaseActivity("ConnectActivity");
                }
            });
            mActivity.showProgress(false);
            // Resets the card's container to full width and content height on each bind, as every
            // other row does for its own container.
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (position == 1) {
            EditViewHolder holder_c = (EditViewHolder) holder;

            // Own-profile edit button. Its click calls the listener's no-argument onClick, while
            // per-section buttons call onClick with a Section.
            holder_c.mEdit.setText(LanguagePages.getInstance().get("btn_edit",
                    holder_c.mEdit.getContext().getString(R.string.btn_edit)));
            holder_c.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnSectionClickListener.onClick();
                }
            });
            holder_c.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (position == 2) {
            MediaViewHolder mediaHolder = (MediaViewHolder) holder;

            // The Photos header shows on one's own profile even with no photos, and otherwise only
            // once the slider holds items. Because the slider is observed, a change in it triggers
            // update and this row is bound again.
            if (mEdit || mediaHolder.mSlider.getCount() > 0) {
                mediaHolder.mPhotos.setText(LanguagePages.getInstance().get("photos",
                        mediaHolder.mPhotos.getContext().getString(R.string.header_photos)));

                mediaHolder.mPhotos.setVisibility(View.VISIBLE);
            } else
                mediaHolder.mPhotos.setVisibility(View.GONE);
            mediaHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        } else if (position == 3) {
            EditViewHolder holder_c = (EditViewHolder) holder;

            // Upload button, with the same permission flow as the logo, ending in
            // MyProfileActivity.uploadPhoto.
            holder_c.mEdit.setText(
                LanguagePages.getInstance().get("gallery_btn_upload",
                    holder_c.mEdit.getContext().getString(R.string.btn_upload)
                )
            );

            holder_c.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ArrayList<String> permissions = new ArrayList<>();

                            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.CAMERA);
                            }
                            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }

                            mActivity.getPermissions(permissions, new Runnable() {
                                @Override
                                public void run() {
                                    ((MyProfileActivity) mActivity).uploadPhoto();
                                }
                            });
                        } else {
                            ((MyProfileActivity) mActivity).uploadPhoto();
                        }
                    } else {
                        ((MyProfileActivity) mActivity).uploadPhoto();
                    }
                }
            });
            holder_c.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // Past the four fixed slots: an index into mFieldEditor, or the bottom row once the
            // index reaches its size.
            position -= 4;

            if (position >= 0 && position < mFieldEditor.size()) {
                try {
                    final Object object = mFieldEditor.get(position);

                    if (object instanceof Section) {
                        Section section = (Section) object;

                        SectionViewHolder holder_c = (SectionViewHolder) holder;

                        holder_c.mName.setText(section.getName());

                        // A section with no fields keeps its heading only in edit mode, where its
                        // edit button follows it; on another user's profile an empty section shows
                        // nothing.
                        if (section.getFields().length > 0 || mEdit) {
                            holder_c.mName.setVisibility(View.VISIBLE);
                        } else {
                            holder_c.mName.setVisibility(View.GONE);
                        }
                        holder_c.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else if (object instanceof BaseField) {
                        BaseField field = (BaseField) object;

                        FieldViewHolder holder_c = (FieldViewHolder) holder;

                        holder_c.mName.setText(field.getName());
                        // The value text comes from getStringValue, the field's own text form.
                        holder_c.mValue.setText(field.getStringValue());
                        holder_c.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        // The only other kind of entry is the Section[] marker, so this row is a
                        // per-section edit button.
                        EditViewHolder holder_c = (EditViewHolder) holder;
                        holder_c.mEdit.setText(LanguagePages.getInstance().get("btn_edit", holder_c.mEdit
                                .getContext().getString(R.string.btn_edit)));
                        holder_c.mEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The marker array holds exactly one section, the one this button
                                // edits.
                                Section[] _section = (Section[]) object;
                                mOnSectionClickListener.onClick(_section[0]);
                            }
                        });
                        holder_c.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                } catch (Exception e) {
                    // A bad cast or any other error in these rows is reported, and the row keeps
                    // whatever it showed before.
                    Base.reportCrash(e);
                }
            } else {
                // Send-message row. The button shows only when viewing another user while
                // ProfileActivity.youBlocked is false, and it opens the im module's ChatActivity
                // with the contact id and name.
                BottomViewHolder holder_c = (BottomViewHolder) holder;

                if (!ProfileActivity.youBlocked && !mEdit) {
                    holder_c.mSendMsgBtn.setText(LanguagePages.getInstance().get("action_im_chat",
                            mActivity.getString(R.string.bt_send)));
                    holder_c.mSendMsgBtn.setVisibility(View.VISIBLE);

                    holder_c.mSendMsgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putInt("contact_id", mUser.getId());
                            b.putString("contact_name", mUser.getName());

                            Base.getInstance().startModuleActivity("im", "ChatActivity", b);
                        }
                    });
                } else {
                    holder_c.mSendMsgBtn.setVisibility(View.GONE);
                }
                holder_c.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Inflates each type's layout with attachToRoot false, because RecyclerView attaches item
     * views itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        switch(viewType) {
            case TYPE_MEDIA:
                    // The media holder is built with mUser, which is set here because no rows
                    // exist without it. The adapter observes its slider, so changes in the slider
                    // redraw the list.
                    MediaViewHolder mediaHolder = new MediaViewHolder(mUser, LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.profile_slider, parent, false));
                    mediaHolder.mSlider.addObserver(this);
                    holder =  mediaHolder;
                break;
            case TYPE_SECTION:
                holder = new SectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_section, parent, false));
                break;
            case TYPE_FIELD:
                holder = new FieldViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_field, parent, false));
                break;
            case TYPE_EDIT:
                holder = new EditViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_edit, parent, false));
                break;
            case TYPE_MSG_BUTTON:
                holder = new BottomViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.send_message_btn, parent, false));
                break;
            case TYPE_GENERAL:
            default:
                // Lollipop and later use profile_card; older devices get profile_card_kitkat.
                // TYPE_GENERAL and any unknown type both land here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder = new UserViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.profile_card, parent, false), mActivity);
                } else {
                    holder = new UserViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.profile_card_kitkat, parent, false), mActivity);
                }
                break;
        }
        return holder;
    }

    /**
     * Common base, so one adapter can hand out all six holder kinds; onBindViewHolder casts to the
     * subclass for each slot.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the header card's views. The constructor wires the activate button once per holder,
     * because what the button does depends on the logged-in user and not on the bound data.
     */
    public class UserViewHolder extends ViewHolder {
        private TextView mUserName;
        private TextView mUserAge;
        private TextView lbLookingFor;
        private TextView mLookingFor;
        private ImageView mUserStatus;
        private TextView mUserLocation;
        private ImageView mUserLogo;
        private LinearLayout mLogoOnModeration;
        private TextView mTvLogoOnModeration;
        private ImageView mFabMessage;
        private ImageView mFabAddFriend;
        private ImageView mFabAcceptFriend;
        private ImageView mFabDeleteFriend;
        private ImageView mFabDeleteRequest;
        private Button mActivate;
        private FrameLayout mAcceptFriendBlock;
        private Button mAcceptFriend;
        private Button mDeclineFriend;
        private TextView mAcceptFriendMessage;
        /**
         * Host activity kept here so the activate listener can check whether it is a
         * MyProfileActivity.
         */
        private ProfileActivity pActivity;
        private LinearLayout mLayout;

        UserViewHolder(View view, ProfileActivity activity) {
            super(view);
            this.pActivity = activity;

            mUserName = (TextView) view.findViewById(R.id.user_name);
            mUserAge = (TextView) view.findViewById(R.id.user_age);
            lbLookingFor = (TextView) view.findViewById(R.id.lbLookingFor);
            mLookingFor = (TextView) view.findViewById(R.id.looking_for);
            mUserStatus = (ImageView) view.findViewById(R.id.user_status);
            mUserLocation = (TextView) view.findViewById(R.id.user_location);
            mUserLogo = (ImageView) view.findViewById(R.id.user_logo);
            mLogoOnModeration = (LinearLayout) view.findViewById(R.id.logo_moderation_container);
            mTvLogoOnModeration = (TextView) view.findViewById(R.id.tvLogoOnModeration);

            mFabMessage = (ImageView) view.findViewById(R.id.fabMessage);
            mFabAddFriend = (ImageView) view.findViewById(R.id.fabAddFriend);
            mFabAcceptFriend = (ImageView) view.findViewById(R.id.fabAcceptFriend);
            mFabDeleteFriend = (ImageView) view.findViewById(R.id.fabDeleteFriend);
            mFabDeleteRequest = (ImageView) view.findViewById(R.id.fabDeleteRequest);
            mActivate = (Button) view.findViewById(R.id.activate_user);
            mAcceptFriendBlock = (FrameLayout) view.findViewById(R.id.acceptFriendDialogContainer);
            mAcceptFriend = (Button) view.findViewById(R.id.btnAccept);
            mDeclineFriend = (Button) view.findViewById(R.id.btnCancel);
            mAcceptFriendMessage = (TextView) view.findViewById(R.id.messageText);
            mLayout = (LinearLayout) view.findViewById(R.id.profile_card_layout);

            // Activation first checks the logged-in user's required data, collecting a message for
            // each gap and a tag naming what to edit. Only when nothing is missing does it ask the
            // server or activate.
            mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Activation exists only on one's own profile screen; on any other activity
                    // the click does nothing.
                    if(!(pActivity instanceof MyProfileActivity)) return;

                    final MyProfileActivity activity = ((MyProfileActivity) pActivity);

                    // Checks AuthUser, the logged-in user, not the user bound to the card.
                    User __user = AuthUser.getInstance();

                    final ArrayList<String> messages = new ArrayList<>();
                    final ArrayList<String> tags = new ArrayList<>();

                    // A region id of zero counts as missing.
                    if(__user.getRegionId().intValue() == 0) {
                        messages.add(
                            LanguagePages.getInstance().get("error_region_empty",
                            activity.getString(R.string.error_region_empty))
                        );
                        tags.add("location");
                    }
                    // A missing region and a missing country give two messages but only one
                    // "location" tag, so the dialog offers one location option: region 0 plus an
                    // empty country gives 2 messages and the tags ["location"].
                    if(__user.getCountryCode().isEmpty()) {
                        messages.add(
                            LanguagePages.getInstance().get("error_country_empty",
                            activity.getString(R.string.error_country_empty))
                        );
                        if(!tags.contains("location"))
                            tags.add("location");
                    }

                    if(__user.getNickname().isEmpty()) {
                        messages.add(
                            LanguagePages.getInstance().get("error_nickname_empty",
                            activity.getString(R.string.error_nickname_empty))
                        );
                        tags.add("nickname");
                    }

                    if(!__user.getIsLogo()) {
                        messages.add(
                            LanguagePages.getInstance().get("error_logo_empty",
                            activity.getString(R.string.error_logo_empty))
                        );
                        tags.add("logo");
                    }

                    // Every check adds a message and, unless "location" is already present, a tag,
                    // so messages is non-empty exactly when tags is.
                    if(__user.getUserType().getCode().isEmpty()){
                        messages.add(
                                LanguagePages.getInstance().get("error_usertype_empty",
                                        activity.getString(R.string.error_usertype_empty))
                        );
                        tags.add("user_type");
                    }

                    // When all data is present but the logo is still on moderation, the server
                    // decides whether activation may go ahead. The return below keeps the local
                    // path from also running.
                    if(__user.getIsLogoOnModeration() && tags.isEmpty()) {
                        RequestParams params = new RequestParams();
                        // Posts with empty params; the answer is read from data.fields.
                        ApiClient.getInstance().post("users/checkAvailableUserActivation", params, new ApiResponseHandler() {
                            @Override
                            public void onFailure(Map<String, Object> object) {
                                activity.showMessage("Error");
                            }

                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                Map<String, Object> data = null;
                                // Gson maps JSON objects to LinkedTreeMap, so only an object under
                                // "data" is read; anything else leaves data null and ends in the
                                // generic error.
                                if(response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {
                                    try {
                                        data = (Map<String, Object>) response.get("data");
                                    } catch (Exception e) {
                                        data = null;
                                    }
                                }
                                if(data != null) {
                                    // A JSON array of fields: an empty one means nothing blocks
                                    // activation, while entries mean something is still under
                                    // moderation, and the moderation text is shown.
                                    if(data.containsKey("fields") && data.get("fields") instanceof ArrayList) {
                                        ArrayList<String> fields = null;
                                        if(data.containsKey("fields") && data.get("fields")  instanceof ArrayList) {
                                            try {
                                                fields = (ArrayList<String>) data.get("fields");
                                            } catch (Exception e) {
                                                fields = null;
                                            }
                                        }
                                        if(fields==null || fields.isEmpty()) {
                                            activateUser(activity);
                                        } else {
                                            activity.showMessage(
                                                LanguagePages.getInstance().get("text_logo_on_moderation",
                                                    activity.getString(R.string.text_logo_on_moderation))
                                            );
                                        }
                                        return;
                                    }
                                    // A JSON object of fields is handled the same way, with empty
                                    // meaning go ahead. Only a LinkedTreeMap is cast, so any other
                                    // Map leaves fields null and falls through to the error below.
                                    if(data.containsKey("fields") && data.get("fields") instanceof Map) {
                                        Map<String, Object> fields = null;
                                        if(data.containsKey("fields") && data.get("fields") instanceof LinkedTreeMap) {
                                            try {
                                                fields = (Map<String, Object>) data.get("fields");
                                            } catch (Exception e) {
                                                fields = null;
                                            }
                                        }
                                        if(fields !=null) {
                                            if(fields.isEmpty())
                                                activateUser(activity);
                                            else
                                                activity.showMessage(
                                                    LanguagePages.getInstance().get("text_logo_on_moderation",
                                                        activity.getString(R.string.text_logo_on_moderation))
                                                );
                                            return;
                                        }
                                    }
                                }
                                // Reached when data is missing or its fields are neither an array
                                // nor a Gson object.
                                activity.showMessage("Error");
                            }
                        });
                        return;
                    }

                    // Shows every problem, then a dialog with one option per tag, each leading to
                    // where that gap can be filled. With no problems and no moderation, activation
                    // runs at once.
                    if(messages.size()>0) {
                        activity.showMessages(messages.toArray(new String[0]));

                        Dialog dialog = new Dialog(activity);
                        dialog.setTitle(LanguagePages.getInstance().get("text_fill_fields",
                            activity.getString(R.string.text_fill_fields)));

                        DialogOption option;

                        for(String tag : tags) {
                            option = null;
                            // Each tag maps to one option; an unknown tag leaves option null and
                            // it is skipped.
                            switch(tag) {
                                case "location":
                                    option = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Bundle b = new Bundle();

                                            // Passes focus_on=location to EditActivity; the
                                            // nickname and user-type options open it without
                                            // extras.
                                            b.putString("focus_on", "location");

                                            Base.getInstance().startModuleActivity("users", "EditActivity", b);
                                        }
                                    };
                                    option.setText(
                                        LanguagePages.getInstance().get("field_location",
                                            activity.getString(R.string.field_location))
                                    );
                                    break;
                                case "nickname":
                                    option = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Base.getInstance().startModuleActivity("users", "EditActivity");
                                        }
                                    };
                                    option.setText(LanguagePages.getInstance().get("field_nickname",
                                        activity.getString(R.string.field_name)));
                                    break;
                                case "logo":
                                    option = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The same permission flow as the card's logo, ending
                                            // in the avatar dialog.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                                        != PackageManager.PERMISSION_GRANTED ||
                                                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                                != PackageManager.PERMISSION_GRANTED) {

                                                    ArrayList<String> permissions = new ArrayList<>();

                                                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                                            != PackageManager.PERMISSION_GRANTED) {
                                                        permissions.add(Manifest.permission.CAMERA);
                                                    }
                                                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                            != PackageManager.PERMISSION_GRANTED) {
                                                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                                    }

                                                    activity.getPermissions(permissions, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.changeAvatarDialog();
                                                        }
                                                    });

                                                } else {
                                                    activity.changeAvatarDialog();
                                                }
                                            } else {
                                                activity.changeAvatarDialog();
                                            }
                                        }
                                    };
                                    option.setText(
                                        LanguagePages.getInstance().get("field_logo",
                                            activity.getString(R.string.field_logo))
                                    );
                                    break;
                                case "user_type":
                                    option = new DialogOption() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Base.getInstance().startModuleActivity("users","EditActivity");
                                        }
                                    };
                                    // This label is a fixed string, not looked up through
                                    // LanguagePages like the others.
                                    option.setText(
                                        "User type"
                                    );
                                    break;
                            }
                            if(option != null)
                                dialog.addOption(option);
                        }

                        dialog.show();
                    } else {
                        activateUser(activity);
                    }
                }
            });
        }

        /**
         * Two server steps. availableUserActivateInSearch reports whether activation is allowed;
         * if it is, users/isActiveService is posted with the user_activate_in_search gid, and on
         * success the card hides its activate and moderation views and AuthUser is marked active.
         * If it is not allowed, the services module's PaymentActivity opens for that gid. Every
         * path turns the progress indicator off.
         */
        private void activateUser(final MyProfileActivity activity) {
            activity.showProgress(true);
            UsersApiClient.getInstance().availableUserActivateInSearch(new UsersResponseHandler() {
                @Override
                public void onFailure(String[] errors) {
                    activity.showProgress(false);
                    activity.showMessages(errors);
                }

                @Override
                public void onSuccess(boolean success) {
                    if(success) {
                        RequestParams params = new RequestParams();
                        params.put("gid", "user_activate_in_search");
                        ApiClient.getInstance().post("users/isActiveService", params, new ApiResponseHandler() {
                            @Override
                            public void onFailure(Map<String, Object> object) {
                                // When the second step fails, only the progress indicator is
                                // cleared, and the activate button stays visible.
                                activity.showProgress(false);
                            }

                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                // Hides the controls on this holder directly, without a rebind.
                                mActivate.setVisibility(View.GONE);
                                mLogoOnModeration.setVisibility(View.GONE);

                                activity.showProgress(false);
                                // Marks the cached logged-in user active, so later getActivity
                                // checks on it see the change.
                                AuthUser.getInstance().setActivity(true);
                                activity.showMessage(
                                    LanguagePages.getInstance().get("text_user_activated",
                                        activity.getString(R.string.success_user_activated))
                                );
                            }
                        });
                    } else {
                        activity.showProgress(false);
                        Bundle b = new Bundle();
                        b.putString("service_gid", "user_activate_in_search");
                        // Passes the same gid as service_gid, so the payment screen deals with the
                        // activation service.
                        Base.getInstance().startModuleActivity("services", "PaymentActivity", b);
                    }
                }
            });
        }

        /**
         * Clears the logo's drawable when the holder is finalized.
         */
        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }


    /**
     * Row holding the photo slider for one user. It is built with the user, so Base creates the
     * slider for that user's id and name, using the ViewStub from profile_slider.
     */
    public static class MediaViewHolder extends ViewHolder {
        private Slider mSlider;
        private TextView mPhotos;
        private LinearLayout mLayout;

        MediaViewHolder(User user, View view) {
            super(view);
            ViewStub stub = (ViewStub) view.findViewById(R.id.slider_stub);

            mSlider = Base.getInstance().getMediaSlider(user.getId(), user.getName(), stub);

            mPhotos = (TextView) view.findViewById(R.id.text_photos);

            mLayout = (LinearLayout) view.findViewById(R.id.profile_slider_layout);
        }
    }

    /**
     * Section heading row.
     */
    public static class SectionViewHolder extends ViewHolder {
        TextView mName;
        LinearLayout mLayout;

        SectionViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.text_section);
            mLayout = (LinearLayout) view.findViewById(R.id.profile_section_layout);
        }
    }

    /**
     * One field row, showing the field's name and its value.
     */
    public static class FieldViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;
        LinearLayout mLayout;

        FieldViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.tv_name);
            mValue = (TextView) view.findViewById(R.id.tv_value);
            mLayout = (LinearLayout) view.findViewById(R.id.profile_field_layout);
        }
    }

    /**
     * Shared by the profile edit button, the upload button and every per-section edit button;
     * onBindViewHolder sets its text and click handler each time.
     */
    public static class EditViewHolder extends ViewHolder {
        Button mEdit;
        LinearLayout mLayout;

        EditViewHolder(View view) {
            super(view);
            mEdit = (Button) view.findViewById(R.id.bt_edit);
            mLayout = (LinearLayout) view.findViewById(R.id.profile_edit_layout);
        }
    }

    /**
     * Trailing row with the send-message button.
     */
    public static class BottomViewHolder extends ViewHolder {
        Button mSendMsgBtn;
        LinearLayout mLayout;

        BottomViewHolder(View view) {
            super(view);
            mSendMsgBtn = (Button) view.findViewById(R.id.send_msg_btn);
            mLayout = (LinearLayout) view.findViewById(R.id.profile_submit_layout);
        }
    }
}

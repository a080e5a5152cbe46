/*
 * Shows either a list of users or one conversation, depending on whether the launching intent
 * carries a uid. In conversation mode, openConversation sets up the list adapter and send button,
 * looks up the partner's name, and loads earlier messages. A message listener is added in onResume
 * and removed in onPause; it feeds onMessageReceived. Every path that displays a message goes
 * through showMessage, which drops ids already shown. UsersFragment keeps users and items as
 * parallel lists, so a row's position is also its user's index.
 */
package com.inscripts.cometchatpulse.demo.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.beldetro.pro.core.BeldeTro;
import com.beldetro.pro.core.MessagesRequest;
import com.beldetro.pro.exceptions.BeldeTroException;
import com.beldetro.pro.models.BaseMessage;
import com.beldetro.pro.models.CustomMessage;
import com.beldetro.pro.models.MediaMessage;
import com.beldetro.pro.models.TextMessage;
import com.beldetro.pro.models.User;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.res.adapter.TabPagerAdapter;
import app.res.adapter.UserListAdapter;
import app.res.model.UserItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat screen. Opened without extras it shows a "Users" tab: the users of the logged-in
 * user's conversations, and the users whose presence changes while it is shown. Tapping one opens
 * this screen again with EXTRA_UID, as the conversation with that user: its latest messages, the
 * messages that arrive, and a field to send text messages; arriving messages are marked read.
 *
 * Layout LayoutIds.layout7f030001 holds the tab strip (ViewIds.id7f09011f, a PagerSlidingTabStrip),
 * the pager (ViewIds.id7f090127) and the conversation (ViewIds.id7f090150) with its message list
 * (ViewIds.id7f090164, a ListView), text field (ViewIds.id7f090165, an EditText) and send button
 * (ViewIds.id7f090172). Each user row is LayoutIds.layout7f030003, as UserListAdapter reads it.
 */
public class BeldeTroActivity extends AppCompatActivity {

    public static final String EXTRA_UID = "uid";
    /**
     * The message listener and the fragment's user listener are both registered under this key,
     * and each is removed by it in onPause.
     */
    private static final String LISTENER_ID = "BeldeTroActivity";

    /**
     * Stays null in users mode. It is set once in onCreate and decides every branch on mode.
     */
    private String conversationUid;
    /**
     * Starts as the uid and becomes the user's name once getUser returns one. It is the fallback
     * sender label in showMessage.
     */
    private String conversationName;
    /**
     * Set only by openConversation, so it stays null in users mode. There, no listener or send
     * button can reach the code that uses it.
     */
    private ArrayAdapter<String> messagesAdapter;
    private EditText messageInput;
    // Ids of the messages shown, so a message that arrives twice is shown once.
    private final Set<Integer> shownMessageIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layout7f030001);
        conversationUid = getIntent().getStringExtra(EXTRA_UID);

        ViewPager pager = (ViewPager) findViewById(ViewIds.id7f090127);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(ViewIds.id7f09011f);
        View conversation = findViewById(ViewIds.id7f090150);
        // No extra means the users list. The conversation views are hidden, and only the pager and
        // tabs are shown.
        if (conversationUid == null) {
            setTitle(StringIds.string7f12000b);
            conversation.setVisibility(View.GONE);
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(new UsersFragment(), "Users");
            pager.setAdapter(pagerAdapter);
            tabs.setViewPager(pager);
        } else {
            // Conversation mode hides the tabs and pager and leaves the conversation views
            // visible.
            tabs.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            openConversation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only conversation mode listens for messages. In users mode, the fragment registers its
        // own user listener.
        if (conversationUid != null) {
            BeldeTro.addMessageListener(LISTENER_ID, new BeldeTro.MessageListener() {
                @Override
                public void onTextMessageReceived(TextMessage textMessage) {
                    onMessageReceived(textMessage);
                }

                @Override
                public void onMediaMessageReceived(MediaMessage mediaMessage) {
                    onMessageReceived(mediaMessage);
                }

                @Override
                public void onCustomMessageReceived(CustomMessage customMessage) {
                    onMessageReceived(customMessage);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs in both modes, even when no message listener was added under this key.
        BeldeTro.removeMessageListener(LISTENER_ID);
    }

    private void openConversation() {
        // Until getUser answers, the uid is both the title and the fallback label. The title is
        // set on success and on error.
        conversationName = conversationUid;
        ListView messagesList = (ListView) findViewById(ViewIds.id7f090164);
        messageInput = (EditText) findViewById(ViewIds.id7f090165);
        // Each row is one string of the form "label: content", built by showMessage.
        messagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        messagesList.setAdapter(messagesAdapter);
        findViewById(ViewIds.id7f090172).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        BeldeTro.getUser(conversationUid, new BeldeTro.CallbackListener<User>() {
            @Override
            public void onSuccess(User user) {
                // A user without a name leaves the uid as the title.
                if (user.getName() != null) {
                    conversationName = user.getName();
                }
                setTitle(conversationName);
            }

            @Override
            public void onError(BeldeTroException e) {
                setTitle(conversationName);
            }
        });

        // Asks for up to 30 messages with this uid. They are shown in the order the list gives
        // them.
        new MessagesRequest.MessagesRequestBuilder().setUID(conversationUid).setLimit(30).build().fetchPrevious(new MessagesRequest.MessagesFetchedListener() {
            @Override
            public void onMessagesFetched(final List<BaseMessage> messages, String json, final BeldeTroException e) {
                // Moves to the main thread before touching the adapter or showing a Toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            Toast.makeText(BeldeTroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only the last message in the list that isn't from the logged-in user is
                        // marked read. For example, with partner messages 5 and 7 and an own
                        // message 6, the loop ends with message 7, so only 7 is marked.
                        BaseMessage lastReceived = null;
                        for (BaseMessage message : messages) {
                            showMessage(message);
                            // isFromMe is false for a message with no sender, so such a message
                            // can become lastReceived.
                            if (!isFromMe(message)) {
                                lastReceived = message;
                            }
                        }
                        if (lastReceived != null) {
                            BeldeTro.markAsRead(lastReceived.getId(), conversationUid, "user");
                        }
                    }
                });
            }
        });
    }

    private void sendMessage() {
        // Trimming means input that is only whitespace sends nothing.
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The receiver type "user" is the same one that onMessageReceived accepts.
        BeldeTro.sendMessage(new TextMessage(conversationUid, text, "user"), new BeldeTro.CallbackListener<TextMessage>() {
            @Override
            public void onSuccess(TextMessage textMessage) {
                // The field is cleared only on success, so after an error the text is still there.
                // If the listener later delivers the same message, its id is already in
                // shownMessageIds and it is not added again.
                messageInput.setText("");
                showMessage(textMessage);
            }

            @Override
            public void onError(BeldeTroException e) {
                Toast.makeText(BeldeTroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called on the main thread. Only one-to-one messages between the two users of this
     * conversation are shown.
     */
    private void onMessageReceived(BaseMessage message) {
        // Drops messages whose receiver type isn't "user", and messages with no sender.
        if (!"user".equalsIgnoreCase(message.getReceiverType()) || message.getSender() == null) {
            return;
        }
        String senderUid = message.getSender().getUid();
        String myUid = BeldeTro.getLoggedInUser().getUid();
        // Example with the conversation set to "bob" and the logged-in user "ann". Bob to ann
        // counts as received: it is shown and marked read. Ann to bob counts as sent: it is shown
        // but not marked. Carl to ann is neither, so it is ignored.
        boolean received = conversationUid.equals(senderUid) && myUid.equals(message.getReceiverUid());
        boolean sent = myUid.equals(senderUid) && conversationUid.equals(message.getReceiverUid());
        if (received || sent) {
            showMessage(message);
            if (received) {
                BeldeTro.markAsRead(message.getId(), conversationUid, "user");
            }
        }
    }

    private void showMessage(BaseMessage message) {
        // Set.add returns false for an id already present, so repeats stop here. The id is
        // recorded before the type check, so unsupported types are remembered too.
        if (!shownMessageIds.add(message.getId())) {
            return;
        }
        String content;
        if (message instanceof TextMessage) {
            content = ((TextMessage) message).getText();
        } else if (message instanceof MediaMessage) {
            content = "[" + message.getType() + "] " + ((MediaMessage) message).getUrl();
        } else if (message instanceof CustomMessage) {
            content = "[" + message.getType() + "] " + ((CustomMessage) message).getCustomData();
        } else {
            // Message types other than these three are not shown.
            return;
        }
        // The label is "Me" for the logged-in user's own messages. Otherwise it is the sender's
        // name, or conversationName if the sender has none.
        messagesAdapter.add((isFromMe(message) ? "Me" : message.getSender() != null && message.getSender().getName() != null ? message.getSender().getName() : conversationName) + ": " + content);
    }

    private boolean isFromMe(BaseMessage message) {
        // A message with no sender counts as not from the logged-in user.
        return message.getSender() != null && message.getSender().getUid().equals(BeldeTro.getLoggedInUser().getUid());
    }

    /**
     * The "Users" tab.
     */
    public static class UsersFragment extends Fragment {

        /**
         * Kept parallel to items: items.get(i) is the row for users.get(i). Both only grow or are
         * updated in place, in showUser.
         */
        private final List<User> users = new ArrayList<>();
        private final List<UserItem> items = new ArrayList<>();
        /**
         * Null until onCreateView runs. Until then, showUser does nothing.
         */
        private UserListAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = new ListView(getContext());
            adapter = new UserListAdapter(getContext(), LayoutIds.layout7f030003, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), BeldeTroActivity.class);
                    // A row's position indexes users directly because the two lists stay aligned.
                    intent.putExtra(EXTRA_UID, users.get(position).getUid());
                    startActivity(intent);
                }
            });
            // Loading starts again each time the view is created.
            loadConversationUsers();
            return listView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Presence changes for any user pass through showUser. An unknown user gets a new row;
            // a known user's row is updated.
            BeldeTro.addUserListener(LISTENER_ID, new BeldeTro.UserListener() {
                @Override
                public void onUserOnline(User onlineUser) {
                    showUser(onlineUser);
                }

                @Override
                public void onUserOffline(User offlineUser) {
                    showUser(offlineUser);
                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();
            BeldeTro.removeUserListener(LISTENER_ID);
        }

        /**
         * The other user of each of the latest one-to-one messages: the sender as the message
         * carries it, or the receiver as the service knows it.
         */
        private void loadConversationUsers() {
            // No uid is set, so the request isn't limited to one conversation; it asks for up to
            // 100 messages.
            new MessagesRequest.MessagesRequestBuilder().setLimit(100).build().fetchPrevious(new MessagesRequest.MessagesFetchedListener() {
                @Override
                public void onMessagesFetched(final List<BaseMessage> messages, String json, BeldeTroException e) {
                    // A reply that comes after the fragment has left its activity, or that carries
                    // an error, is dropped.
                    if (e != null || getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String myUid = BeldeTro.getLoggedInUser().getUid();
                            // Within this reply, each unlisted receiver is looked up only once.
                            // For example, three messages to "bob", who isn't listed yet, cause
                            // one getUser call.
                            Set<String> requested = new HashSet<>();
                            for (BaseMessage message : messages) {
                                if (!"user".equalsIgnoreCase(message.getReceiverType()) || message.getSender() == null) {
                                    continue;
                                }
                                if (!myUid.equals(message.getSender().getUid())) {
                                    // For a message from someone else, the sender object it
                                    // carries is added as it is.
                                    showUser(message.getSender());
                                } else if (indexOf(message.getReceiverUid()) < 0 && requested.add(message.getReceiverUid())) {
                                    // If the lookup fails, that receiver simply stays off the
                                    // list.
                                    BeldeTro.getUser(message.getReceiverUid(), new BeldeTro.CallbackListener<User>() {
                                        @Override
                                        public void onSuccess(User user) {
                                            showUser(user);
                                        }

                                        @Override
                                        public void onError(BeldeTroException e) {
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * Adds the user, or updates the row of a user already shown (a presence change carries the
         * new status but may lack the name).
         */
        private void showUser(User user) {
            // itemFor needs a context, so nothing is added before the view exists or after the
            // fragment is detached.
            if (user.getUid() == null || adapter == null || getContext() == null) {
                return;
            }
            int index = indexOf(user.getUid());
            if (index < 0) {
                users.add(user);
                items.add(itemFor(user));
            } else {
                User shown = users.get(index);
                // Only non-null fields overwrite the user already shown. This is how a presence
                // update without a name keeps the existing name.
                if (user.getStatus() != null) {
                    shown.setStatus(user.getStatus());
                }
                if (user.getName() != null) {
                    shown.setName(user.getName());
                }
                // The row is rebuilt from the merged user.
                items.set(index, itemFor(shown));
            }
            adapter.notifyDataSetChanged();
        }

        private int indexOf(String uid) {
            // A linear scan over the shown users; the first matching uid wins.
            for (int i = 0; i < users.size(); i++) {
                if (uid.equals(users.get(i).getUid())) {
                    return i;
                }
            }
            return -1;
        }

        private UserItem itemFor(User user) {
            Drawable image = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_myplaces);
            // Uses the uid when there is no name and an empty status when there is none. Every row
            // gets the same stock icon.
            return new UserItem(user.getName() != null ? user.getName() : user.getUid(), user.getStatus() != null ? user.getStatus() : "", image);
        }
    }
}

/*
 * Chat-style support ticket screen that lists the user's ticket messages and lets them post a new
 * one. populateData posts to "tickets/get_messages", takes the "data" list from the reply,
 * reverses it, hands it to TicketsListAdapter and scrolls to the last row. Sending empties the
 * input, shows progress and posts to "tickets/send_messages". When that reply has no errors, it
 * calls populateData again so the new message appears. Each row shows a sender label (admin or
 * you), the message text and the formatted creation date in parentheses.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class TicketsActivity extends BaseActivity {

    private EditText mMessage;
    private ListView ticketsListView;
    /**
     * Starts as an empty list so the adapter has something to count before the first reply;
     * populateData later points it at the list received from the server.
     */
    private ArrayList<Map<String, Object>> ticketsList = new ArrayList<>();
    /**
     * Built during field initialization around the initial empty list; updateData swaps in each
     * new list.
     */
    private TicketsListAdapter adapter = new TicketsListAdapter(ticketsList);




    @Override
    protected int getActiveMenuItemId() { return R.id.nav_tickets; }

    @Override
    public int getActivityLayout() {
        return R.layout.tickets_content;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ticketsListView = (ListView) findViewById(R.id.lvTicketsList);
        ticketsListView.setAdapter(adapter);
        // Called right after the adapter is attached, so rows appear as soon as the reply arrives.
        populateData();

        Button sendTiket = (Button) findViewById(R.id.send);

        mMessage = (EditText) findViewById(R.id.message);

        sendTiket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = mMessage.getText().toString();

                // Validation
                if (message.equals("")) {
                    showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
                    return;
                }

                // Prepare to send
                mMessage.setText("");
                showProgress(true);

                RequestParams params = new RequestParams();
                params.put("message", message);

                ApiClient.getInstance().post("tickets/send_messages", params, new ApiResponseHandler() {
                    /**
                     * Hides progress and shows a generic error message.
                     * @param response Response from server
                     */
                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                        showMessage("Error");
                    }

                    /**
                     * Handling response.
                     * @param response server response to your request
                     */
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Map<String, Object> response) {
                        showProgress(false);
                        String errors = (String) response.get("errors");
                        // An absent or empty errors value counts as success, and the whole list is
                        // reloaded from the server instead of the sent text being appended
                        // locally.
                        if (errors==null || errors.equals("")) {
                            populateData();
                        }
                        else {
                            showMessage(errors);
                        }

                    }
                });
            }
        });
    }

    /**
     * Fetches all ticket messages with an empty parameter set; onFailure is empty, so a failed
     * request leaves the current rows as they are.
     */
    private void populateData() {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post("tickets/get_messages", params, new ApiResponseHandler() {
            /**
             * Not handled in case of failure.
             *
             * @param response Response from server
             */
            @Override
            public void onFailure(Map<String, Object> response) {

            }

            /**
             * Handling response.
             *
             * @param response server response to your request
             */
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Map<String, Object> response) {
                // Only a reply whose "data" value is an ArrayList updates the rows; any other
                // shape is ignored.
                if (response.containsKey("data") && (response.get("data") instanceof ArrayList)) {

                    try {
                        ticketsList = (ArrayList<Map<String, Object>>) response.get("data");
                    } catch (Exception ignored) {
                    }

                    if (ticketsList == null) {
                        return;
                    }
                    // The list is reversed in place before display. For example, server order A,
                    // B, C is shown as C, B, A, and setSelection(getCount() - 1) then scrolls to
                    // A, the first entry the server sent.
                    Collections.reverse(ticketsList);
                    adapter.updateData(ticketsList);
                    ticketsListView.setSelection(adapter.getCount() - 1);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return false; }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the separate send screen through Base, naming it by module and class name.
        if (item.getItemId() == R.id.action_send_ticket) {
            Base.getInstance().startModuleActivity("users", "SendTicketActivity");
            invalidateOptionsMenu();

            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Set label values to language set
     */
    @Override
    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(languages.get("tickets", getTitle().toString()));

        return languages;

    }


    /**
     * Adapter over the message maps; each map is read for "message" and "date_created" strings and
     * an "is_admin_sender" value.
     */
    public class TicketsListAdapter extends BaseAdapter {

        private ArrayList<Map<String, Object>> items;


        TicketsListAdapter(ArrayList<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TicketsListAdapter.ViewHolder holder;

            // A recycled row already carries its ViewHolder as a tag, so the three findViewById
            // calls run only when a row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ticket_list_item, parent, false);
                holder = new TicketsListAdapter.ViewHolder();

                holder.itemText = (TextView) convertView.findViewById(R.id.tvMessageText);
                holder.dateText = (TextView) convertView.findViewById(R.id.tvDateText);
                holder.tvSender = (TextView) convertView.findViewById(R.id.tvSender);

                convertView.setTag(holder);

            } else {
                holder = (TicketsListAdapter.ViewHolder) convertView.getTag();
            }

            Map<String, Object> item = items.get(position);
            String messageText = (String) item.get("message");
            // The date string is cast and passed through formatDateAndTime, then wrapped in
            // parentheses for display.
            String messageDate = "(" + formatDateAndTime((String) item.get("date_created")) + ")";
            // Utils.toBoolean chooses between the admin label and the you label; a trailing space
            // is appended to either.
            if (Utils.toBoolean(item.get("is_admin_sender"))) {
                String adminSender = LanguagePages.getInstance().get("text_admin", getString(R.string.text_admin)) + " ";
                holder.tvSender.setText(adminSender);
            } else {
                String youSender = LanguagePages.getInstance().get("text_you", getString(R.string.text_you)) + " ";
                holder.tvSender.setText(youSender);
            }

            holder.itemText.setText(messageText);
            holder.dateText.setText(messageDate);

            return convertView;
        }

        /**
         * Replaces the backing list reference without copying it, then tells the ListView to
         * redraw.
         */
        public void updateData(ArrayList<Map<String, Object>> items) {
            this.items = items;
            notifyDataSetChanged();
        }


        class ViewHolder {
            TextView itemText;
            TextView dateText;
            TextView tvSender;
        }
    }

}

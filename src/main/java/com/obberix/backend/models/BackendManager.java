/*
 * Runs a repeating backend call on an Android Handler, bundling every registered ARequest into one
 * payload keyed by name. Each reply's onFinish posts the next execute timeout seconds later, and
 * handleResponse gives each request the entry under its name. start, setTimeout and stop steer the
 * loop through the active flag, the timeout and the pending runnable.
 */
package com.obberix.backend.models;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obberix.application.Base;
import com.obberix.backend.api.BackendApiClient;
import com.obberix.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackendManager {
    private static final int DEFAULT_TIMEOUT = 60; // in seconds
    public Handler handler;
    protected ArrayList<ARequest> requests = new ArrayList<>();
    private boolean active = false;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean isRunning = false;
    private static BackendManager instance;

    private Runnable runnable = new Runnable() {
        public void run() {
            execute();
        }
    };

    public static void addRequests(ARequest[] requests) {
        for (ARequest r: requests) {
            addRequest(r);
        }
    }

    public static void addRequest(ARequest request) {
        BackendManager instance = getInstance();

        instance.requests.add(request);
    }

    private BackendManager() {
        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so posted runs of execute happen on that thread.
        handler = new Handler();
    }

    private void execute() {
        if (!active) {
            // While inactive, execute only re-posts itself, e.g. every 60000 ms at the default 60
            // s timeout.
            handler.postDelayed(runnable, timeout * 1000);
            return;
        }

        Map<String, Object> data = new HashMap<>();

        for (ARequest r: requests) {
            // Two requests with the same name share one key, and the later one's data wins.
            data.put(r.getName(), r.getData());
        }

        // Set only when a call is sent; start and setTimeout check it so they send nothing more
        // while this call is outstanding.
        isRunning = true;

        BackendApiClient.getInstance().backend(data, new BackendResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                try {
                    handleResponse(data);
                } catch (Exception e){
                    Base.reportCrash(e);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                Log.e("Heartbeat show", TextUtils.join(", ", errors));
            }

            @Override
            public void onFinish() {
                isRunning = false;
                handler.postDelayed(runnable, timeout * 1000);

                super.onFinish();
            }
        });
    }

    public void handleResponse(Map<String, Object> data) {
        for (ARequest r: requests) {
            if (data.containsKey(r.getName())) {
                // A value that is not a map throws here, which onSuccess above reports, and later
                // requests in the list then get nothing.
                r.handler((Map<String, Object>) data.get(r.getName()));
            }
        }
    }

    public static synchronized BackendManager getInstance() {
        if (instance == null) {
            instance = new BackendManager();
        }

        return instance;
    }

    public static void removeRequest(ARequest request) {
        BackendManager instance = getInstance();

        instance.requests.remove(request);
    }


    public static void removeRequests(ARequest[] requests) {
        for (ARequest r: requests) {
            removeRequest(r);
        }
    }

    public void start() {
        active = true;

        if (!isRunning) {
            handler.removeCallbacks(runnable);
            execute();
        }
    }

    public void setTimeout(int seconds) {
        timeout = seconds;

        if (!isRunning) {
            handler.removeCallbacks(runnable);
            execute();
        }
    }

    public void resetTimeout() {
        timeout = DEFAULT_TIMEOUT;
    }

    /**
     * A call already out still posts one more run from its onFinish, which then finds the loop
     * inactive.
     */
    public void stop() {
        active = false;
        timeout = DEFAULT_TIMEOUT;
        handler.removeCallbacks(runnable);
    }

    public static void setRequests(ArrayList<ARequest> requests) {
        // The given list itself becomes the registry, so changes through either reference affect
        // the same list.
        getInstance().requests = requests;
    }
}

package com.beldetro.pro.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beldetro.pro.helpers.Logger;
import com.beldetro.pro.models.User;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * Call signalling state of the SDK. Status changes go to the server through
 * ApiConnection.updateCallStatus and reach the other side as "call" messages; BeldeTro then tells
 * this class what happened, by the on* methods for what the other side did and by the other
 * methods for what this side did once the server agreed.
 *
 * It holds the active call in {@link #call}: set when an outgoing call is initiated or an incoming
 * one is accepted, cleared when the call ends or stops ringing. An outgoing call rings for
 * UNANSWERED_TIMEOUT at most; if nobody answered by then the CallEventListener hears of it, and
 * BeldeTro reports the call unanswered to the server.
 *
 * The media part of a call (camera, microphone and the conference server) can't be had here, so
 * startCall runs a plain stand-in session: it joins at once, shows an "End call" button in the
 * given layout, and leaves when the call ends on either side. No audio or video is carried.
 */
public class CallManager {

    private static final String TAG = "CallManager";
    private static final long UNANSWERED_TIMEOUT = 45000;

    static Call call;
    private static CallManager callManager;
    private static CallEventListener callEventListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Listener and view of the running session; both are null while no session runs.
    private CallListener sessionListener;
    private RelativeLayout sessionLayout;
    private View sessionView;

    private final Runnable unansweredRunnable = new Runnable() {
        @Override
        public void run() {
            if (call != null && "initiated".equalsIgnoreCase(call.getCallStatus()) && callEventListener != null) {
                Logger.error(TAG, "Call unanswered : " + call.getSessionId());
                callEventListener.onCallUnanswered(call);
            }
        }
    };

    private CallManager() {
    }

    public static CallManager getInstance() {
        if (callManager == null) {
            callManager = new CallManager();
        }
        return callManager;
    }

    static void setCallEventListener(CallEventListener listener) {
        callEventListener = listener;
    }

    ///////////////////////////////////////////
    //  This side, after the server agreed
    //////////////////////////////////////////

    /**
     * An outgoing call was created on the server: it becomes the active call and starts ringing.
     */
    void initiateCall(Call initiatedCall) {
        call = initiatedCall;
        handler.removeCallbacks(unansweredRunnable);
        handler.postDelayed(unansweredRunnable, UNANSWERED_TIMEOUT);
    }

    /**
     * An incoming call was accepted: it becomes the active call.
     */
    void joinCall(Call joinedCall) {
        handler.removeCallbacks(unansweredRunnable);
        call = joinedCall;
    }

    /**
     * The outgoing call was cancelled before anybody answered.
     */
    void cancelCall() {
        handler.removeCallbacks(unansweredRunnable);
        call = null;
    }

    /**
     * The outgoing call was reported unanswered.
     */
    void unanswerCall() {
        handler.removeCallbacks(unansweredRunnable);
        call = null;
    }

    /**
     * An incoming call was rejected. It never became the active call, so a call already running
     * goes on.
     */
    void rejectCall() {
        Logger.error(TAG, "Incoming call rejected");
    }

    /**
     * An incoming call was answered busy, which is sent while another call is active; that call
     * goes on.
     */
    void sendBusyResponse() {
        Logger.error(TAG, "Busy response sent");
    }

    /**
     * This side ended the call: the session is left if it still runs, and no call is active any
     * more. With disconnect the media part would also close its connection to the conference
     * server; the stand-in session has none, so both end the same way.
     */
    void endCall(AbstractXMPPConnection connection, boolean disconnect) {
        handler.removeCallbacks(unansweredRunnable);
        leaveSession();
        call = null;
    }

    ///////////////////////////////////////////
    //  The other side
    //////////////////////////////////////////

    /**
     * A call was initiated: an incoming call, or the server's echo of this side's own call. The
     * active call only changes once it is accepted or initiated here.
     */
    void onCallInitiated() {
        Logger.error(TAG, "onCallInitiated");
    }

    /**
     * The receiver accepted the outgoing call: it stops ringing and is ongoing.
     */
    void onCallJoined() {
        handler.removeCallbacks(unansweredRunnable);
        if (call != null) {
            call.setCallStatus("ongoing");
        }
    }

    void onCallCancelled(Call notice) {
        stopRinging(notice);
    }

    void onCallUnanswered(Call notice) {
        stopRinging(notice);
    }

    void onCallBusy(Call notice) {
        stopRinging(notice);
    }

    void onCallRejected(Call notice) {
        stopRinging(notice);
    }

    /**
     * The other side ended the call: the session is left and no call is active any more.
     */
    void onCallEnded(AbstractXMPPConnection connection) {
        handler.removeCallbacks(unansweredRunnable);
        leaveSession();
        call = null;
    }

    /**
     * A ringing call ended without a session. Only the active call's own notice ends it: another
     * incoming call's notice, or a call whose session runs (this side is busy in it), leaves it going.
     */
    private void stopRinging(Call notice) {
        if (sessionListener == null && call != null && call.getSessionId().equalsIgnoreCase(notice.getSessionId())) {
            handler.removeCallbacks(unansweredRunnable);
            call = null;
        }
    }

    ///////////////////////////////////////////
    //  Call session (stand-in for the media part)
    //////////////////////////////////////////

    /**
     * Starts the session of the active call in fragmentLayout. The stand-in joins at once (the
     * joined time is kept for the "ended" status) and adds an "End call" button; pressing it ends
     * the call through listener.onCallEnded, as the media part's own hang-up would.
     */
    void startCall(final Activity activity, String sessionID, final RelativeLayout fragmentLayout, AbstractXMPPConnection connection, final CallListener listener) {
        if (call == null || !call.getSessionId().equalsIgnoreCase(sessionID) || connection == null) {
            listener.onError();
            return;
        }
        handler.removeCallbacks(unansweredRunnable);
        sessionListener = listener;
        call.setCallStatus("ongoing");
        call.setJoinedAt(System.currentTimeMillis() / 1000);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != listener) {
                    return;
                }
                Button endButton = new Button(activity);
                endButton.setText("End call");
                endButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sessionListener != null && call != null) {
                            sessionListener.onCallEnded(call);
                        }
                    }
                });
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                fragmentLayout.addView(endButton, params);
                sessionLayout = fragmentLayout;
                sessionView = endButton;
            }
        });
        listener.onYouJoined();
    }

    private void leaveSession() {
        if (sessionListener == null) {
            return;
        }
        final CallListener listener = sessionListener;
        final RelativeLayout layout = sessionLayout;
        final View view = sessionView;
        sessionListener = null;
        sessionLayout = null;
        sessionView = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (layout != null && view != null) {
                    layout.removeView(view);
                }
            }
        });
        listener.onYouLeft();
    }

    public interface CallEventListener {
        void onCallUnanswered(Call call);
    }

    public interface CallListener {
        void onCallEnded(Call call);
        void onYouJoined();
        void onYouLeft();
        void onUserJoined(User user);
        void onUserDisconnected(User user);
        void onError();
    }
}

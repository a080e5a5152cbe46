/*
 * Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is not served
 * here). There is no Firebase connection on this machine: a push is delivered by starting the
 * service with an intent whose extras are the message data (as FCM does with its
 * com.google.firebase.MESSAGING_EVENT intents); each start is handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

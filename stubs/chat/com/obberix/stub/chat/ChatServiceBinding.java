/*
 * The device's part of binding to the chat SDK's XMPPConnectionService, which Robolectric does not
 * play (it never creates a bound service): on the main thread, the first bind creates the service
 * and hands the binder of its onBind to the connection, a later bind of the same connection changes
 * nothing, and when the last connection unbinds the service is destroyed. Other services bind
 * as Robolectric binds them. Registered in src/test/resources/robolectric.properties (shadows).
 */
package com.obberix.stub.chat;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ChatServiceBinding extends ShadowContextImpl {

	private static final String SERVICE = "com.beldetro.pro.core.XMPPConnectionService";

	private final Set<ServiceConnection> connections = Collections.synchronizedSet(new HashSet<>());
	private ServiceController<? extends Service> service;
	private IBinder binder;
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (intent.getComponent() == null || !SERVICE.equals(intent.getComponent().getClassName())) {
			return super.bindService(intent, connection, flags);
		}
		mainThread.post(() -> {
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(SERVICE).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				binder = service.get().onBind(intent);
			}
			if (connections.add(connection)) {
				connection.onServiceConnected(intent.getComponent(), binder);
			}
		});
		return true;
	}

	/** As on a device, unbinding may come from any thread; the service ends on the main thread. */
	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		if (!connections.contains(connection)) {
			super.unbindService(connection);
			return;
		}
		mainThread.post(() -> {
			if (connections.remove(connection) && connections.isEmpty()) {
				service.get().onUnbind(null);
				service.destroy();
				service = null;
			}
		});
	}
}

package com.obberix.app;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The frame of a test that runs the app: the dating API stand-in up around the class (before the
 * app's Application is created), and a fresh app after each test.
 */
public abstract class AppTestCase {

	@BeforeClass
	public static void startServer() throws Exception {
		TestApp.startServer();
	}

	@AfterClass
	public static void stopServer() {
		TestApp.stopServer();
	}

	@After
	public void forgetApp() throws Exception {
		TestApp.forgetApp();
	}
}

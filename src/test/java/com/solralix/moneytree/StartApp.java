/*
 * Runs the start command once under Robolectric and prints the reached screen, with no assertion;
 * the printed line is the only output.
 */
package com.solralix.moneytree;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the backend of stubs/, opens the launcher as Android opens
 * it, follows the screens it starts and prints the one the user reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppHost.startBackend();
		AppHost host = new AppHost();
		host.start();
		// Settled for 2000 before reading the screen, so a screen started late in the chain is the
		// one printed.
		AppHost.settle(2000);
		System.out.println("== screen: " + host.screen());
	}
}

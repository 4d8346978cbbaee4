package com.parse;

/**
 * Lets each test's Application initialise Parse anew: Parse.initialize may run once per JVM.
 * This is Parse.destroy() without its eventually-queue step, which needs a network permission
 * that Robolectric does not grant.
 */
public class ParseTestHelper {
	public static void reset() {
		// Run after each test, so the next test's Application can initialise Parse again.
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}

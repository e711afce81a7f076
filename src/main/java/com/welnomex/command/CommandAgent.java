package com.welnomex.command;

/**
 * The GPS request calls into the native monitoring agent, which the JVM loads with -agentpath.
 */
public class CommandAgent {

	 /** Opens a GPS request for the calling thread. */
	 public native static void startGpsRequest();

	 /** Ends the calling thread's GPS request. */
	 public native static void endGpsRequest();

	 /** @return the calling thread's GPS request token, 4 bytes, most significant first */
	 public native static byte[] getNativeGpsToken();

	 /** Joins the calling thread to the GPS request of the token. */
	 public native static void connectGpsRequest(int token);

	 /** Completes the GPS request of the token. */
	 public native static void completeGpsRequest(int token);
}

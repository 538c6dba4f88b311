/*
 * Runs as a command-line tool that switches the server to plain HTTP. It quiets the JAX-WS server
 * logger, sets up log4j, loads the NativeFacade library and prepares a trust-all SSL environment,
 * and exits through myPrintErrorAndExit if either of the last two steps fails. It then stops the
 * tray icon, the web service and, on an RPS server, the data store and port sharing services,
 * calls changeTOHttp, and restarts them in reverse order.
 */
package com.ca.arcflash.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeProtocolHttp extends ChangeProtocol {

	public static void main(String[] args) {

		// make below logger don't output any debug or info log, these kinds of
		// logs are too many we don't need to output them.
		Logger.getLogger(
				"javax.enterprise.resource.webservices.jaxws.server")
				.setLevel(Level.SEVERE);

		ChangeProtocol c = new ChangeProtocolHttp();

		c.configLog4J();

		try {
			System.loadLibrary("NativeFacade");
		} catch (Throwable t) {
			myPrintln_("Failed to load NativeFacade! " + t.getMessage());
			c.myPrintErrorAndExit();
		}

		try {
			CommonUtil.prepareTrustAllSSLEnv();
		} catch (Exception e) {
			myPrintln_("Failed to Prepare SSL Env! " + e.getMessage());
			c.myPrintErrorAndExit();
		}

		c.https = false;

		myPrintln_("Begin to change protocol to HTTP");

		// The RPS check runs once, before any service is stopped, so the same answer drives both
		// the stop branch and the restart branch.
		boolean bIsRpsServer = c.isRpsServer();

		c.printProtocolFromXML();

		c.stopTrayIconIfRunning();
		c.stopWebServiceIfRunning();
		if (bIsRpsServer) {
			c.stopDataStoreServiceIfRunning();
			c.stopPortSharingServiceIfRunning();
		}
		c.changeTOHttp();
		if (bIsRpsServer) {
			c.startPortSharingServiceIfStoppedByMe();
			c.startDataStoreServiceIfStoppedByMe();
		}
		c.startWebServiceIfStoppedByMe();
		c.startTrayIconIfStoppedByMe();

		myPrintln_("Finish changing protocol to HTTP");

		c.printEndingMessage();

		System.exit(0);
	}

}

package com.ca.arcflash.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Runs with the stand-ins on PATH and WINHOST_STATE set, as the pom's surefire settings give them. */
class MsWinSvcTest {

	@Test
	void netStopAndStartShowInStatusService() throws Exception {
		new WinHost(Paths.get(System.getenv("WINHOST_STATE")), false);
		int[] state = { 0 };

		assertEquals(0, MsWinSvc.stopServiceByNet("CASAD2DWebSvc"));
		assertEquals(0, MsWinSvc.statusService("CASAD2DWebSvc", s -> state[0] = s));
		assertEquals(1, state[0]);

		assertEquals(0, MsWinSvc.startServiceByNet("CASAD2DWebSvc"));
		assertEquals(0, MsWinSvc.statusService("CASAD2DWebSvc", s -> state[0] = s));
		assertEquals(4, state[0]);
	}
}

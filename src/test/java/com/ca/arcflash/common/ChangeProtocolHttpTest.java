package com.ca.arcflash.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeProtocolHttpTest {

	@TempDir
	Path dir;

	@Test
	void switchesBackToHttp() throws Exception {
		WinHost host = new WinHost(dir, false);
		assertEquals(0, host.run("ChangeProtocol"), host.out);

		assertEquals(0, host.run("ChangeProtocolHttp"), host.out);
		assertEquals("8014", WinHost.message("endWithSuccessHttp", host.out)[0]);
		assertTrue(host.log().contains("System is running with protocol HTTPS\n"));
		ChangeProtocolTest.assertSwitched(host, "http", false);
	}

	@Test
	void missingServerXmlFails() throws Exception {
		WinHost host = new WinHost(dir, false);
		Files.delete(host.file("TOMCAT\\conf\\server.xml"));
		assertNotEquals(0, host.run("ChangeProtocolHttp"));
		assertEquals(ChangeProtocolMessages.getResource("endWithFailureHttp"), host.out.trim());
	}
}

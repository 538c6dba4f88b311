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
		assertEquals(ChangeProtocolMessages.getResource("endWithSuccessHttp", "8014", "Arcserve UDP Agent"), host.out.trim());
		assertTrue(host.log().contains("System is running with protocol HTTPS\n"));
		String serverXml = Files.readString(host.file("TOMCAT\\conf\\server.xml"));
		assertTrue(serverXml.contains("<Connector port=\"8014\" protocol=\"HTTP/1.1\" SSLEnabled=\"false\""), serverXml);
		assertEquals("http://localhost:8014", host.registry("WebService", "URL"));
		for (String link : ChangeProtocolTest.LINK_FILES) {
			assertEquals("URL=http://localhost:8014/", Files.readString(host.file(link)).trim());
		}
		assertEquals("4", host.service("CASAD2DWebSvc"));
		assertTrue(host.monitorRunning());
	}

	@Test
	void missingServerXmlFails() throws Exception {
		WinHost host = new WinHost(dir, false);
		Files.delete(host.file("TOMCAT\\conf\\server.xml"));
		assertNotEquals(0, host.run("ChangeProtocolHttp"));
		assertEquals(ChangeProtocolMessages.getResource("endWithFailureHttp"), host.out.trim());
	}
}

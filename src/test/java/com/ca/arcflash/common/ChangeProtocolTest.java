package com.ca.arcflash.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeProtocolTest {

	static final String KEYSTORE = "..\\..\\Common\\Tomcat\\conf\\server.keystore";
	static final String OLD_KEYSTORE = "..\\TOMCAT\\conf\\server.keystore";
	/** The keystore password that ChangeProtocol uses. */
	static final String STORE_PASS = "ARCServeD2D";

	@TempDir
	Path dir;

	static KeyStore keystore(Path file) throws Exception {
		return KeyStore.getInstance(file.toFile(), STORE_PASS.toCharArray());
	}

	static X509Certificate tomcatCertificate(Path file) throws Exception {
		return (X509Certificate) keystore(file).getCertificate("tomcat-sv");
	}

	/** The IP addresses and DNS names of the certificate's SAN. */
	static List<?> san(X509Certificate certificate) throws Exception {
		return certificate.getSubjectAlternativeNames().stream().map(entry -> entry.get(1)).toList();
	}

	static void assertSwitchedToHttps(WinHost host) throws Exception {
		assertEquals(0, host.run("ChangeProtocol"), host.out);
		assertEquals("8014", WinHost.message("endWithSuccessHttps", host.out)[0]);
		assertTrue(host.log().contains("System is running with protocol HTTP\n"));

		X509Certificate certificate = tomcatCertificate(host.bin.resolve(KEYSTORE));
		assertEquals("SHA256withRSA", certificate.getSigAlgName());
		assertEquals("CN=" + java.net.InetAddress.getLocalHost().getHostName().toLowerCase(),
				certificate.getSubjectX500Principal().getName());
		assertTrue(san(certificate).containsAll(Arrays.asList("127.0.0.1", "localhost")), san(certificate).toString());

		assertSwitched(host, "https", true);
	}

	/** server.xml, the registry URL and the link files on the scheme, the service and the monitor running. */
	static void assertSwitched(WinHost host, String scheme, boolean ssl) throws Exception {
		String serverXml = Files.readString(host.file("TOMCAT\\conf\\server.xml"));
		assertTrue(serverXml.contains("<Connector port=\"8014\" protocol=\"HTTP/1.1\" SSLEnabled=\"" + ssl + "\""), serverXml);
		assertEquals(scheme + "://localhost:8014", host.registry("WebService", "URL"));
		List<Path> links = Files.list(host.state).filter(file -> file.toString().matches(".*Install\\\\.*(\\.url|jobfeed\\.xml)")).toList();
		assertEquals(3, links.size(), links.toString());
		for (Path link : links) {
			assertEquals("URL=" + scheme + "://localhost:8014/", Files.readString(link).trim());
		}
		assertEquals("4", host.service("CASAD2DWebSvc"));
		assertTrue(host.monitorRunning());
	}

	@Test
	void agentSwitchesToHttps() throws Exception {
		WinHost host = new WinHost(dir, false);
		assertSwitchedToHttps(host);
		assertFalse(Files.exists(host.bin.resolve("..\\..\\Common\\Apache\\conf\\extra\\udp.pem")));
	}

	@Test
	void rpsServerSwitchesToHttpsAndExportsForApache() throws Exception {
		WinHost host = new WinHost(dir, true);
		assertSwitchedToHttps(host);
		assertTrue(host.log().contains("CMDUtil.exe /apache /opt:config /type:rps"));
		assertTrue(host.log().contains(" /agent:8015"));
		assertEquals("4", host.service("CASDatastoreSvc"));
		assertEquals("4", host.service("CASARPSWebSvc"));

		X509Certificate certificate = tomcatCertificate(host.bin.resolve(KEYSTORE));
		Path pem = host.bin.resolve("..\\..\\Common\\Apache\\conf\\extra\\udp.pem");
		WinHost.assertKeyOfCertificate(pem, pem);
		assertEquals(certificate, WinHost.pemCertificate(pem));
		assertEquals(certificate, WinHost.pemCertificate(host.bin.resolve("..\\..\\Common\\Apache\\conf\\extra\\udp.crt")));
		Path crt = host.bin.resolve(".\\RpsComm\\cert\\server.crt");
		assertEquals(certificate, WinHost.pemCertificate(crt));
		WinHost.assertKeyOfCertificate(crt, host.bin.resolve(".\\RpsComm\\cert\\server.key"));
	}

	@Test
	void keystoreBranchesOfGenerateSelfSignedCert() throws Exception {
		// a keystore already at the new place: tomcat-sv is replaced by one with SANs, the file kept
		WinHost host = new WinHost(dir.resolve("new"), false);
		host.keytool("-genkeypair", "-alias", "tomcat-sv", "-dname", "CN=old", "-keyalg", "RSA",
				"-storepass", STORE_PASS, "-keystore", KEYSTORE);
		host.keytool("-genkeypair", "-alias", "other", "-dname", "CN=other", "-keyalg", "RSA",
				"-storepass", STORE_PASS, "-keystore", KEYSTORE);
		assertEquals(0, host.run("ChangeProtocol"), host.out);
		Path keystore = host.bin.resolve(KEYSTORE);
		assertTrue(san(tomcatCertificate(keystore)).contains("127.0.0.1"));
		assertTrue(keystore(keystore).containsAlias("other"));
		assertFalse(Files.exists(host.bin.resolve("..\\..\\Common\\Tomcat\\conf\\serverwithip.keystore")));

		// an old SHA1withDSA tomcat-sv: the entry is removed, and a SHA-256 one made at the new place
		host = new WinHost(dir.resolve("dsa"), false);
		host.keytool("-genkeypair", "-alias", "tomcat-sv", "-dname", "CN=old", "-keyalg", "DSA", "-keysize", "1024",
				"-sigalg", "SHA1withDSA", "-storepass", STORE_PASS, "-keystore", OLD_KEYSTORE);
		assertEquals(0, host.run("ChangeProtocol"), host.out);
		assertNull(tomcatCertificate(host.bin.resolve(OLD_KEYSTORE)));
		assertEquals("SHA256withRSA", tomcatCertificate(host.bin.resolve(KEYSTORE)).getSigAlgName());

		// an old SHA256withRSA tomcat-sv: the file is moved to the new place as it is
		host = new WinHost(dir.resolve("rsa"), false);
		host.keytool("-genkeypair", "-alias", "tomcat-sv", "-dname", "CN=old", "-keyalg", "RSA",
				"-storepass", STORE_PASS, "-keystore", OLD_KEYSTORE);
		byte[] old = tomcatCertificate(host.bin.resolve(OLD_KEYSTORE)).getEncoded();
		assertEquals(0, host.run("ChangeProtocol"), host.out);
		assertFalse(Files.exists(host.bin.resolve(OLD_KEYSTORE)));
		assertArrayEquals(old, tomcatCertificate(host.bin.resolve(KEYSTORE)).getEncoded());
	}

	@Test
	void failuresEndWithFailureMessageAndLeaveRegistryUrl() throws Exception {
		// the web service not registered
		WinHost host = new WinHost(dir.resolve("service"), false);
		Files.delete(host.state.resolve("services/CASAD2DWebSvc"));
		assertFailed(host);

		// the WebService Port value missing
		host = new WinHost(dir.resolve("port"), false);
		Files.delete(host.registryValue("WebService", "Port"));
		assertFailed(host);

		// a server.xml with no HTTP or AJP Connector
		host = new WinHost(dir.resolve("xml"), false);
		Files.writeString(host.file("TOMCAT\\conf\\server.xml"),
				"<Server><Service><Connector port=\"8014\" protocol=\"other\"/></Service></Server>");
		assertFailed(host);
	}

	static void assertFailed(WinHost host) throws Exception {
		assertNotEquals(0, host.run("ChangeProtocol"));
		assertEquals(ChangeProtocolMessages.getResource("endWithFailureHttps"), host.out.trim());
		assertEquals("http://localhost:8014", host.registry("WebService", "URL"));
	}
}

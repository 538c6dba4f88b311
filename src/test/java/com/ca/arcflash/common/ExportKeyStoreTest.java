package com.ca.arcflash.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportKeyStoreTest {

	static final String CERT = ".\\RPSComm\\cert\\server.crt";
	static final String KEY = ".\\RPSComm\\cert\\server.key";

	@TempDir
	Path dir;

	WinHost hostWithKeystore(String password) throws Exception {
		WinHost host = new WinHost(dir, true);
		assertEquals(0, host.keytool("-genkeypair", "-alias", "tomcat-sv", "-dname", "CN=localhost", "-keyalg", "RSA",
				"-storepass", password, "-keystore", "..\\..\\Common\\TOMCAT\\conf\\server.keystore"));
		Files.writeString(host.bin.resolve(CERT), "old certificate");
		Files.writeString(host.bin.resolve(KEY), "old key");
		return host;
	}

	@Test
	void exportsCertificateAndKeyAndKeepsTheOldPair() throws Exception {
		WinHost host = hostWithKeystore("<keystore-password>");
		assertEquals(0, host.run("ExportKeyStore"), host.out);
		assertTrue(host.out.trim().endsWith("OK"), host.out);

		WinHost.assertKeyOfCertificate(host.bin.resolve(CERT), host.bin.resolve(KEY));
		List<String> backups = Arrays.stream(host.bin.toFile().list()).filter(name -> name.contains(".bak.")).toList();
		assertEquals(2, backups.size(), backups.toString());
		for (String backup : backups) {
			assertTrue(Files.readString(host.bin.resolve(backup)).startsWith("old "));
		}
	}

	@Test
	void anotherPasswordFailsAndLeavesNoFiles() throws Exception {
		WinHost host = hostWithKeystore("another-password");
		assertNotEquals(0, host.run("ExportKeyStore"));
		assertTrue(host.out.contains("Failed to generate certification for Apache. nResult = -1"), host.out);
		assertFalse(Files.exists(host.bin.resolve(CERT)));
		assertFalse(Files.exists(host.bin.resolve(KEY)));
		assertFalse(Files.exists(host.bin.resolve(CERT + ".p12")));
	}
}

package com.ca.arcflash.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.ResourceBundle;

/** A stand-in Windows host in a folder, with an install laid out by stubs/install.sh. */
final class WinHost {

	private static final String STUBS = Paths.get("stubs").toAbsolutePath().toString();

	final Path state;
	final String install;
	final Path bin;
	String out;

	WinHost(Path state, boolean rps) throws Exception {
		this.state = state;
		install = state + "/Install";
		bin = Paths.get(install + "\\BIN");
		assertEquals(0, exec(null, STUBS + "/install.sh", install, rps ? "rps" : "agent"));
	}

	/** Starts a program as README's launcher does; its stdout is left in out. */
	int run(String program) throws Exception {
		return exec(null, STUBS + "/launch.sh", install, program);
	}

	int keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		return exec(bin, command);
	}

	private int exec(Path dir, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
		builder.environment().put("WINHOST_STATE", state.toString());
		if (dir != null) {
			builder.directory(dir.toFile());
		}
		Process process = builder.start();
		out = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	/** A file of the install, named as the code names it: P\name. */
	Path file(String name) {
		return Paths.get(install + "\\" + name);
	}

	Path registryValue(String key, String name) {
		return state.resolve("registry/SOFTWARE/WebServiceAgent/" + key + "/" + name);
	}

	String registry(String key, String name) throws Exception {
		return Files.readAllLines(registryValue(key, name)).get(1);
	}

	String service(String name) throws Exception {
		return Files.readString(state.resolve("services/" + name)).trim();
	}

	/** The monitor is started without waiting for it: give it a few seconds. */
	boolean monitorRunning() throws Exception {
		for (int i = 0; i < 50 && !Files.exists(state.resolve("tasks/AFD2DMonitor.exe")); i++) {
			Thread.sleep(100);
		}
		return Files.exists(state.resolve("tasks/AFD2DMonitor.exe"));
	}

	String log() throws Exception {
		return Files.readString(bin.resolve("changeProtocol.log"));
	}

	/** The arguments of the message that out holds; fails when out holds another. */
	static Object[] message(String key, String out) throws Exception {
		return new MessageFormat(ResourceBundle.getBundle("com.ca.arcflash.common.messages").getString(key)).parse(out.trim());
	}

	static X509Certificate pemCertificate(Path file) throws Exception {
		String pem = Files.readString(file);
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----")).getBytes()));
	}

	/** Asserts that the PEM key file holds the private key of the PEM certificate file. */
	static void assertKeyOfCertificate(Path certificate, Path key) throws Exception {
		String pem = Files.readString(key);
		String base64 = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END PRIVATE KEY-----"));
		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
		BigInteger modulus = ((RSAPublicKey) pemCertificate(certificate).getPublicKey()).getModulus();
		assertEquals(modulus, privateKey.getModulus());
	}
}

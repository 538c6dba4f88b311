package com.ca.arcflash.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keys and values under HKEY_LOCAL_MACHINE, read and written through Windows' reg command, so
 * that it works before NativeFacade is loaded. A handle stands for the key it was opened on; 0
 * stands for a key that does not exist.
 */
public class WindowsRegistry {

	private static final String ROOT = "HKLM\\";

	private final List<String> keys = new ArrayList<String>();

	public int openKey(String key) throws Exception {
		if (reg("query", ROOT + key) == null) {
			return 0;
		}
		keys.add(key);
		return keys.size();
	}

	public int openKey4Read(String key) throws Exception {
		return openKey(key);
	}

	public int createKey(String key) throws Exception {
		if (reg("add", ROOT + key, "/f") == null) {
			throw new IOException("Cannot create the registry key " + key);
		}
		return openKey(key);
	}

	/** Returns the data of the value, or null when the key or the value does not exist. */
	public String getValue(int handle, String name) throws Exception {
		String key = handle > 0 ? keys.get(handle - 1) : null;
		String output = key == null ? null : reg("query", ROOT + key, "/v", name);
		if (output == null) {
			return null;
		}
		for (String line : output.split("\\r?\\n")) {
			// a value line reads "    NAME    REG_SZ    DATA"
			String[] fields = line.split(" {4}", 4);
			if (fields.length >= 3 && fields[1].equalsIgnoreCase(name)) {
				return fields.length == 4 ? fields[3] : "";
			}
		}
		return null;
	}

	/** Writes data as a REG_SZ value. */
	public void setValue(int handle, String name, String data) throws Exception {
		String key = handle > 0 ? keys.get(handle - 1) : null;
		if (key == null || reg("add", ROOT + key, "/v", name, "/d", data, "/f") == null) {
			throw new IOException("Cannot write the registry value " + name);
		}
	}

	public void closeKey(int handle) {
		if (handle > 0) {
			keys.set(handle - 1, null);
		}
	}

	/** Runs reg with args; returns what it printed, or null when it failed. */
	private static String reg(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return process.waitFor() == 0 ? output : null;
	}
}

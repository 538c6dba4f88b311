package com.ca.arcflash.common;

public class CommonRegistryKey {

	/** The program's registry root, a subkey path under HKEY_LOCAL_MACHINE. */
	public static String getD2DRegistryRoot() {
		return "SOFTWARE\\WebServiceAgent";
	}
}

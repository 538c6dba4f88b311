package com.ca.arcflash.webservice.jni;

import java.util.List;

import com.ca.arcflash.webservice.jni.model.JRWLong;

/**
 * JNI facade of the native library NativeFacade; callers load it with
 * System.loadLibrary("NativeFacade") before the first call.
 */
public class WSJNI {

	/**
	 * Reads the DWORD valueName of HKEY_LOCAL_MACHINE\rootKey\keyName into value; returns 0 when
	 * it was read.
	 */
	public static native int GetRegIntValue(String keyName, String valueName, String rootKey, JRWLong value);

	/** Adds the DNS suffixes of this machine to suffixes. */
	public static native int GetAllDnsSuffixes(List<String> suffixes);
}

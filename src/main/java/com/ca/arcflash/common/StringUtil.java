package com.ca.arcflash.common;

public class StringUtil {

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.isEmpty();
	}
}

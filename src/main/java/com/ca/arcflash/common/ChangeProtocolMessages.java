package com.ca.arcflash.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ChangeProtocolMessages {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.ca.arcflash.common.messages");

	public static String getResource(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}

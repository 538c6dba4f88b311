package com.ca.arcflash.webservice.jni.model;

/** A long that a native call fills in. */
public class JRWLong {

	private long value = 0;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}

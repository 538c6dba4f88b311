package com.ca.arcflash.common;

/** Counts the running instances of a monitor program, as MsWinSvc.getMonitorNumber reports them. */
public interface MonitorNumberListener {

	String getMonitorName();

	int getMonitorNumber();

	void setMonitorNumber(int number);
}

package com.ca.arcflash.common;

/** Receives the state of a service (1 stopped, 4 running) from MsWinSvc.statusService. */
public interface ServiceStatusListener {

	void setServiceState(int state);
}

package com.zalrilio.updownmeter.service;

interface IBandwidthMeasuringService {
	int getPid();
	Map getTraffic(byte nicID);
	Map getAlarm(byte nicID, byte interval);
	void kill();
	int persist();
	void setAlarm(byte nicID, byte interval, byte direction, long threshholdBytes);
	void clearAlarm(byte nicID, byte interval);
	void clearTraffic(byte nicID, byte interval);
}

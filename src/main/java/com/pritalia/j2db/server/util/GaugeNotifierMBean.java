package com.pritalia.j2db.server.util;

/**
 * JMX management interface of a gauge that sends a notification when its value passes the high or the low threshold.
 */
public interface GaugeNotifierMBean
{
	void setThresholds(Number high, Number low) throws IllegalArgumentException;

	void setNotifyLow(boolean notifyLow);

	boolean getNotifyLow();

	void setNotifyHigh(boolean notifyHigh);

	boolean getNotifyHigh();

	Number getHighThreshold();

	Number getLowThreshold();
}

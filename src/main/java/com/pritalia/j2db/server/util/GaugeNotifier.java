package com.pritalia.j2db.server.util;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Implementation of the GaugeNotifierMBean interface. 
 * 
 */
public class GaugeNotifier extends NotificationBroadcasterSupport implements GaugeNotifierMBean
{
	private Number lowThreshold;
	private Number highThreshold;
	private boolean notifyHigh;
	private boolean notifyLow;
	private Number lastValue = null;

	// the total number of events issued so far, used as sequence
	// number for JMX notifications
	AtomicLong sequenceNumber = new AtomicLong(0);

	// The notification types this mbean can send
	private static final String[] types;

	// describes the notifications this mbean can send
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		return new MBeanNotificationInfo[] {new MBeanNotificationInfo(types, strings[6], strings[1])};
	}

	public GaugeNotifier()
	{
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#setThresholds(java.lang.Number, java.lang.Number)
	 */
	@Override
	public synchronized void setThresholds(Number high, Number low) throws IllegalArgumentException
	{
		if (isLessThen(high, low)) throw new IllegalArgumentException(strings[3]);

		this.highThreshold = high;
		this.lowThreshold = low;
		this.lastValue = null;
	}

	public void setValue(int value)
	{
		setValue(Integer.valueOf(value));
	}

	public void setValue(Number value)
	{
		XmlTraceHandler[] states = NullSafeTextFormatter.getStates();
		Number lastValue = this.lastValue;
		this.lastValue = value;

		// if we should notify about a high value
		if (notifyHigh && isLessThen(highThreshold, value)
		// and this is either the first value
		&& ((lastValue == null)
		// or the previous value was not above the high threshold
		|| !isLessThen(highThreshold, lastValue)))
		{
			// -> send a notification
			emitNotification(strings[5], strings[0] + value + strings[8] + highThreshold);
			if (states != null) return;
		}

		// if we should notify about a low value
		if (notifyLow && lastValue != null

		// and the previous value was not below the low threshold
		&& !isLessThen(lastValue, lowThreshold)

		// and the value is below the low threshold
		&& isLessThen(value, lowThreshold)) emitNotification(strings[4], strings[10] + value + strings[2] + lowThreshold);
	}

	/**
	 * Send a JMX notification of the given type with the given message.
	 * @param level the notification type
	 * @param message the notification message
	 */
	protected void emitNotification(String level, String message)
	{
		sendNotification(new Notification(level, this, sequenceNumber.addAndGet(1), message));
	}

	/**
	 * Compares the provided values by their double values.
	 * @param value1 The first value to compare, must not be null
	 * @param value2 The second value to compare, must not be null
	 * @return true if value1 is less than value2
	 */
	private static boolean isLessThen(Number value1, Number value2)
	{
		return value1.doubleValue() < value2.doubleValue();
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#setNotifyLow(boolean)
	 */
	@Override
	public synchronized void setNotifyLow(boolean notifyLow)
	{
		this.notifyLow = notifyLow;
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#getNotifyLow()
	 */
	@Override
	public synchronized boolean getNotifyLow()
	{
		return this.notifyLow;
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#setNotifyHigh(boolean)
	 */
	@Override
	public synchronized void setNotifyHigh(boolean notifyHigh)
	{
		this.notifyHigh = notifyHigh;
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#getNotifyHigh()
	 */
	@Override
	public synchronized boolean getNotifyHigh()
	{
		return this.notifyHigh;
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#getHighThreshold()
	 */
	@Override
	public synchronized Number getHighThreshold()
	{
		return this.highThreshold;
	}

	/*
	 * (non-Javadoc)
	 * @see GaugeNotifierMBean#getLowThreshold()
	 */
	@Override
	public synchronized Number getLowThreshold()
	{
		return this.lowThreshold;
	}

	private final static String[] strings;

	static
	{
		String[] decoded = new String[11];
		int j = 0;
		j = decode("", 6, 45, decoded, j);
		decode("", 22, 63, decoded, j);
		strings = decoded;

		types = new String[] {strings[9], strings[7]};
	}

	/**
	 * Decodes a table of length-prefixed, xor-encoded strings into the given array, starting at index j.
	 * Returns the index after the last decoded string.
	 */
	private static int decode(String encstrings, int firstRun, int ncrypt, String[] target, int j)
	{
		int n = encstrings.length();
		if (n == 0) { java.util.Arrays.fill(target, j, target.length, ""); return target.length; } // hidden (empty) table: the strings stay empty
		int off = -1;
		int ncrypt_run = firstRun;
		while (true)
		{
			++off;
			char[] a = encstrings.substring(off, off + ncrypt_run).toCharArray();
			int k = 0;
			do
			{
				a[k] = (char)(a[k] ^ ncrypt ^ (k % 7 != 0 ? k % 7 != 1 ? k % 7 != 2 ? k % 7 != 3
					? k % 7 != 4 ? k % 7 != 5 ? 9 : 3 : 24 : 100 : 102 : 118 : 83));
				++k;
			}
			while (k < a.length);
			target[j++] = new String(a).intern();
			off += ncrypt_run;
			if (off >= n) return j;
			ncrypt_run = encstrings.charAt(off);
		}
	}
}

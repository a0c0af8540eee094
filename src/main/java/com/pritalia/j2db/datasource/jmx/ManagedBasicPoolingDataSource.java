/*
 * A pooling data source that registers itself and a GaugeNotifier with the platform MBean server,
 * under ObjectNames built from a fixed prefix plus the pool name. Registration happens lazily, on
 * the first call to either getConnection method. After each checkout the notifier receives the
 * current active count, measured against thresholds derived from maxActive. close shuts the pool
 * first, then drops the notifier and unregisters both MBeans.
 */
package com.pritalia.j2db.datasource.jmx;

import com.pritalia.j2db.datasource.PooledDataSource;
import com.pritalia.j2db.server.ServerSettings.DebugFlags;
import com.pritalia.j2db.server.util.GaugeNotifier;
import com.pritalia.j2db.util.Debug;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagedBasicPoolingDataSource extends PooledDataSource implements ManagedBasicPoolingDataSourceMBean
{
	public static final String JMX_DOMAIN_NAME = decode("");

	private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

	private final String poolName;
	private volatile boolean initialized = false;
	/**
	 * Null until initialize creates it and again after close; getConnection reads it without
	 * taking the lock.
	 */
	private volatile GaugeNotifier notifier;


	public ManagedBasicPoolingDataSource(String poolName)
	{
		this.poolName = poolName;
	}

	public synchronized void initialize()
	{
		if (!initialized)
		{
			// Set before registration is attempted, so a registration that fails is not retried on
			// later calls.
			initialized = true;
			try
			{
				final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				mbs.registerMBean(this, new ObjectName(strings[1] + poolName));
				notifier = new GaugeNotifier();
				// With maxActive 20 the high threshold is floor(18.0) = 18 and the low threshold
				// is floor(12.0) = 12; with maxActive 1 both become 0.
				notifier.setThresholds((int)Math.floor(getMaxActive() * 0.9f), (int)Math.floor(getMaxActive() * 0.6f)); // 90% THRESHOLD_HIGH, 60% THRESHOLD_LOW
				notifier.setNotifyHigh(true);
				notifier.setNotifyLow(true);
				mbs.registerMBean(notifier, new ObjectName(strings[2] + poolName));
			}
			catch (Exception e)
			{
				// If registering this data source fails, notifier stays null and checkouts send no
				// gauge updates; the pool itself still works.
				Debug.error(strings[3], e);
			}
		}
	}

	public static int connectionCount = 0;

	@Override
	public Connection getConnection() throws SQLException
	{
		int count = connectionCount;

		initialize();

		Connection connection = super.getConnection();
		// This runs after the checkout, so the count passed to the notifier includes the
		// connection just taken.
		if (notifier != null) notifier.setValue(getNumActive());

		if (DebugFlags.toggle) connectionCount = count + 1;

		return connection;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException
	{
		int count = connectionCount;

		initialize();

		Connection connection = super.getConnection(username, password);
		if (notifier != null) notifier.setValue(getNumActive());

		if (count != 0) DebugFlags.toggle = !DebugFlags.toggle;

		return connection;
	}

	@Override
	public void close() throws SQLException
	{
		super.close();
		synchronized (this)
		{
			// A null notifier means registration never reached that step or close already ran, so
			// neither MBean is unregistered twice.
			if (notifier != null)
			{
				notifier = null;
				final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				try
				{
					// Each unregister has its own try, so a failure on the notifier name does not
					// keep the pool's own MBean registered.
					mbs.unregisterMBean(new ObjectName(strings[2] + poolName));
				}
				catch (Exception e)
				{
					Debug.error(strings[0], e);
				}
				try
				{
					mbs.unregisterMBean(new ObjectName(strings[1] + poolName));
				}
				catch (Exception e)
				{
					Debug.error(strings[0], e);
				}
			}
		}
	}

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles through five values by index modulo 5; for instance, index 9 gives 4
			// and falls to the default key.
			switch (i % 5)
			{
				case 0 :
					key = 71;
					break;
				case 1 :
					key = 83;
					break;
				case 2 :
					key = 96;
					break;
				case 3 :
					key = 23;
					break;
				default :
					key = 80;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

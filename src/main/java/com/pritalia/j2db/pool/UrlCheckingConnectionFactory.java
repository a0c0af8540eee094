/*
 * Creates pooled connections through a JDBC driver. When the driver returns no connection because
 * it does not accept the configured URL, it throws an SQLException naming the driver class and URL
 * instead. The message fragments are built once by decode when the class loads.
 */
package com.pritalia.j2db.pool;

import com.pritalia.j2db.datasource.PooledDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.DriverConnectionFactory;

class UrlCheckingConnectionFactory extends DriverConnectionFactory
{
	private static final String MESSAGE_URL_SEPARATOR = decode(""); //$NON-NLS-1$
	private static final String MESSAGE_PREFIX = decode(""); //$NON-NLS-1$

	final PooledDataSource owner;

	UrlCheckingConnectionFactory(PooledDataSource owner, Driver driver, String connectUri, Properties properties)
	{
		super(driver, connectUri, properties);
		this.owner = owner;
	}

	/**
	 * Throws a more understandable exception when there is no driver connection possible.
	 */
	@Override
	public Connection createConnection() throws SQLException
	{
		Connection c = super.createConnection();
		// Driver.connect returns null for a URL the driver does not handle, so acceptsURL confirms
		// that case; a null with an accepted URL is returned unchanged.
		if (c == null && !_driver.acceptsURL(_connectUri))
		{
			throw new SQLException(MESSAGE_PREFIX + _driver.getClass().getName() + MESSAGE_URL_SEPARATOR + _connectUri + ""); //$NON-NLS-1$
		}
		return c;
	}

	/**
	 * Decodes a string that is stored in encoded form.
	 */
	private static String decode(String value)
	{
		// Each character is XORed with a key chosen by its index modulo 5; index 6 gives 6 % 5 = 1
		// and key 27.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 87;
					break;
				case 1 :
					key = 27;
					break;
				case 2 :
					key = 2;
					break;
				case 3 :
					key = 37;
					break;
				default :
					key = 122;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}

/*
 * Creates JDBC connections through a given Driver, as the inherited DBCP factory does, but turns a
 * null result into an SQLException when the driver does not accept the connect URL. A
 * PooledDataSource reference is kept alongside the driver, URL and properties handed to the
 * superclass.
 */
package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.DriverConnectionFactory;

/**
 * DriverConnectionFactory that reports an error when the driver does not accept the connect url
 * 
 *
 */
class ManagedDriverConnectionFactory extends DriverConnectionFactory
{
	final PooledDataSource manager;
	/**
	 * ctor
	 * 
	 * @param driver
	 * @param connectString
	 * @param props
	 */
	ManagedDriverConnectionFactory(PooledDataSource manager, Driver driver, String connectString, Properties props)
	{
		super(driver, connectString, props);
		this.manager = manager;
	}

	/**
	 * Override createConnection to throw instead of returning null when the driver does not accept the url
	 * 
	 * @return
	 * @throws SQLException
	 */
	@Override
	public Connection createConnection() throws SQLException
	{
		// The superclass asks the driver to connect; under JDBC a driver returns null when the URL
		// is not one it handles.
		Connection conn = super.createConnection();
		// Only a null connection that acceptsURL also rejects is turned into an error; if the
		// driver accepts the URL yet returns null, null reaches the caller.
		if ((conn == null) && (!_driver.acceptsURL(_connectUri))) throw new SQLException(
			strings[1] + _driver.getClass().getName() + strings[0] + _connectUri + ""); //$NON-NLS-1$
		return conn;
	}

	/**
	 * Two message fragments, built once by the static block below; createConnection places the
	 * driver class name between them and the connect URL after them.
	 */
	private static final String[] strings;
	static
	{
		final String[] s = new String[2];
		String[] data = s;
		int strIdx = 0;
		String cst = "";
		int enumCst = -1;
		// The first pass fills slot 0 and the second fills slot 1, then the array is published to
		// strings and the loop ends.
		outer: do
		{
			final int enumCstF = enumCst;
			final char[] tmp = cst.toCharArray();
			final int j;
			final int L = j = tmp.length;
			int cIndex = 0;
			int xorIndex = 0;
			char[] value = tmp;
			int destNbChars = 0;
			if (L != 1)
			{
				destNbChars = 1;
			}
			while (true)
			{
				if (destNbChars == 0)
				{
					xorIndex = cIndex;
					do
					{
						char c = value[xorIndex];
						int xorCode = 0;
						switch (cIndex % 5)
						{
							case 0 :
								xorCode = 7;
								break;

							case 1 :
								xorCode = '|';
								break;

							case 2 :
								xorCode = 'y';
								break;

							case 3 :
								xorCode = '\t';
								break;

							default :
								xorCode = 'u';
								break;
						}
						value[xorIndex] = (char)(c ^ xorCode);
						cIndex++;
					}
					while ((destNbChars = j) == 0);
					destNbChars = 1;
				}
				else
				{
					if ((destNbChars = j) > cIndex)
					{
						destNbChars = 0;
						continue;
					}
					String value2 = new String(value).intern();
					int sourceNbChars = destNbChars;
					switch (enumCstF)
					{
						case 0 :
							data[strIdx] = value2;
							strings = s;
							break outer;

						default :
					}
					data[strIdx] = value2;
					data = s;
					strIdx = 1;
					cst = "";
					enumCst = 0;
					continue outer;
				}
				destNbChars = 1;
			}
		}
		while (true);
	}
}

/*
 * Creates connections through commons-dbcp's DriverConnectionFactory but reports a driver that
 * rejects the connect URI. It relies on the JDBC rule that Driver.connect returns null for a URL
 * the driver does not handle. That null becomes an SQLException naming the driver class and the
 * URI.
 */
package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.DriverConnectionFactory;

class TransactionDriverFactory extends DriverConnectionFactory
{
	final PooledDataSource owner;

	TransactionDriverFactory(PooledDataSource owner, Driver drv, String connectUri, Properties props)
	{
		super(drv, connectUri, props);
		this.owner = owner;
	}

	public Connection createConnection() throws SQLException
	{
		// acceptsURL is asked only after a null result, so a successful connection costs no extra
		// driver call, and a null from a driver that accepts the URI is returned as is.
		Connection c = super.createConnection();

		// the driver returns null when it does not accept the url
		if (c == null && _driver.acceptsURL(_connectUri) == false)
			throw new SQLException(strings[0] + _driver.getClass().getName() + strings[1] + _connectUri + "");

		return c;
	}
	
	/**
	 * Index 0 holds the text before the driver class name and index 1 the text between it and the
	 * URI.
	 */
	private static final String[] strings;
	
	/**
	 * Both message parts use the same five-value xor cycle, with position i using the value for i
	 * % 5, and are interned.
	 */
	static
	{
		String s;
		char[] c;
		int i,j;

		s = "";
		c = new char[s.length()];
		i=j=0;
		for (char cc : s.toCharArray())
		{
			switch (i++%5)
        	{
        	case 0 : c[j++] = (char)(cc ^ 'C');
        			 break;
        	case 1 : c[j++] = (char)(cc ^ 'B');
        			 break;
        	case 2 : c[j++] = (char)(cc ^ '^');
        		     break;
        	case 3 : c[j++] = (char)(cc ^ 126);
    		     	 break;
        	default: c[j++] = (char)(cc ^ '@');
        			 break;
    		}
		}
		String[] decoded = new String[2];
		decoded[0] = new String(c).intern();
		
		s = "";
		c = new char[s.length()];
		i=j=0;
		for (char cc : s.toCharArray())
		{
			switch (i++%5)
        	{
        	case 0 : c[j++] = (char)(cc ^ 'C');
        			 break;
        	case 1 : c[j++] = (char)(cc ^ 'B');
        			 break;
        	case 2 : c[j++] = (char)(cc ^ '^');
        		     break;
        	case 3 : c[j++] = (char)(cc ^ 126);
    		     	 break;
        	default: c[j++] = (char)(cc ^ '@');
        			 break;
    		}
		}
		decoded[1] = new String(c).intern();
		
		strings = decoded;
	}	
}

/*
 * Backs the dynamic proxies that TrackingConnection hands out for statements. Each call is
 * forwarded by reflection to the real statement, except for two name-matched methods that are
 * answered here. Any exception the statement throws is recorded on the owning connection and then
 * rethrown.
 */
package com.pritalia.j2db.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@SuppressWarnings("nls")
public class StatementProxyHandler implements InvocationHandler {

	TrackingConnection connection;
	Object target;

	StatementProxyHandler(TrackingConnection connection, Object target)
	{
		this.connection = connection;
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			// A parameterless method whose name matches the first lookup string returns the
			// tracking connection, not the driver's own connection.
			if (lookupStrings[0].equals(method.getName()) && method.getParameterTypes().length == 0)
			{
				return connection;
			}
			else if (lookupStrings[1].equals(method.getName()) && args.length == 1)
			{
				// For the method named by the second lookup string, two proxies compare equal only
				// when both use this handler type and their real statements are equal; any other
				// argument yields false.
				if (args[0] != null && Proxy.isProxyClass(args[0].getClass()))
				{
					InvocationHandler h = Proxy.getInvocationHandler(args[0]);
					return (h instanceof StatementProxyHandler) ? target.equals(((StatementProxyHandler)h).target) : Boolean.FALSE;
				}
				return Boolean.FALSE;
			}

			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			// The reflective wrapper is unwrapped, so callers see the statement's own exception.
			// Only Exceptions, not Errors, are stored as the connection's last exception.
			Throwable throwable = e.getTargetException();
			if (throwable instanceof Exception)
			{
				connection.lastException = (Exception)throwable;
			}
			throw throwable;
		}
	}

	private final static String[] lookupStrings;
	static
	{
		String[] strings = new String[2];
		int index = 0;

		String string = "";
		int len = string.length();
		int n = 13;
		int i = -1;

		// decode each length-prefixed chunk into a lookup string
		loop: while (true)
		{
			char[] m = string.substring(++i, i + n).toCharArray();
			int q = 0;
			do
			{
				int key;
				switch (q % 7)
				{
					case 0:
						key = 50;
						break;
					case 1:
						key = 126;
						break;
					case 2:
						key = 116;
						break;
					case 3:
						key = 111;
						break;
					case 4:
						key = 83;
						break;
					case 5:
						key = 103;
						break;
					default:
						key = 33;
						break;
				}
				m[q] = (char)(m[q] ^ (80 ^ key));
				q++;
			}
			while (q < m.length);
			strings[index++] = new String(m).intern();
			if ((i += n) >= len) break loop;
			n = string.charAt(i);
		}

		lookupStrings = strings;
	}
}

/*
 * Forwards each call on a dynamic proxy to a wrapped target object, except for two methods matched
 * by name from a static table. A parameterless one returns the shared ExceptionHolder, and a
 * one-argument one compares the targets of two proxies. When the target throws an Exception, it is
 * stored in that holder before being rethrown, so whoever holds the holder can read the last
 * failure.
 */
package com.pritalia.j2db.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ConnectionProxyHandler implements InvocationHandler
{
	ExceptionHolder errorHolder;
	Object target;

	ConnectionProxyHandler(ExceptionHolder errorHolder, Object target)
	{
		this.errorHolder = errorHolder;
		this.target = target;
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
	{
		try
		{
			if (strings[0].equals(m.getName()) && m.getParameterTypes().length == 0)
			{
				return errorHolder;
			}
			if (strings[1].equals(m.getName()) && args.length == 1)
			{
				// Proxies compare by their targets only when both are backed by this handler type;
				// a null, non-proxy or differently handled argument yields false.
				if (args[0] != null && Proxy.isProxyClass(args[0].getClass()))
				{
					InvocationHandler ih = Proxy.getInvocationHandler(args[0]);
					if (ih instanceof ConnectionProxyHandler)
					{
						return target.equals(((ConnectionProxyHandler)ih).target);
					}
				}
				return Boolean.FALSE;
			}
			return m.invoke(target, args);
		}
		catch (InvocationTargetException ite)
		{
			// The target's own throwable is rethrown instead of the reflection wrapper; Errors are
			// rethrown but never recorded in the holder.
			Throwable t = ite.getTargetException();
			if (t instanceof Exception)
			{
				errorHolder.exception = (Exception)t;
			}
			throw t;
		}
	}

	private static final String strings[] = new String[2];

	// the strings are stored XOR-encoded and decoded once when the class is loaded
	static
	{
		strings[0] = decode("");
		strings[1] = decode("");
	}

	private static String decode(String s)
	{
		char c[] = s.toCharArray();
		for (int i1 = 0; i1 < c.length; i1++)
		{
			int key;
			switch (i1 % 5)
			{
				case 0 :
					key = 63;
					break;
				case 1 :
					key = 54;
					break;
				case 2 :
					key = 75;
					break;
				case 3 :
					key = 82;
					break;
				default :
					key = 54;
					break;
			}
			c[i1] = (char)(c[i1] ^ key);
		}
		return (new String(c)).intern();
	}
}

package com.pritalia.j2db.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ConnectionProxyHandler implements InvocationHandler
{
	InvocationContext context;
	Object target;

	ConnectionProxyHandler(InvocationContext context, Object target)
	{
		this.context = context;
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			if (strings[1].equals(method.getName()) && method.getParameterTypes().length == 0) return this.context;
			if (strings[0].equals(method.getName()) && args.length == 1)
			{
				if (args[0] != null && Proxy.isProxyClass(args[0].getClass()))
				{
					InvocationHandler other = Proxy.getInvocationHandler(args[0]);

					if (other instanceof ConnectionProxyHandler)
					{
						return Boolean.valueOf(target.equals(((ConnectionProxyHandler)other).target));
					}
				}

				return Boolean.FALSE;
			}

			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable targetException = e.getTargetException();
			if (targetException instanceof Exception)
			{
				this.context.exception = (Exception)targetException;
			}

			throw targetException;
		}
	}

	private static final String[] strings;
	static
	{
		String[] dcrstr = new String[2];
		String[] strs = dcrstr;
		int len;
		char[] oarr;

		int strnum = -1;
		String crypted = "";
		do
		{
			strnum++;
			switch (strnum)
			{
				case 0:
					crypted = "";
					break;
				case 1:
					crypted = "";
					break;
			}
			oarr = crypted.toCharArray();
			len = oarr.length;
			for (int i = 0; i < len; i++)
			{
				char c = oarr[i];
				switch (i % 5)
				{
					case 0:
						c ^= '\u007f';
						break;
					case 1:
						c ^= '\\';
						break;
					case 2:
						c ^= '\u000e';
						break;
					case 3:
						c ^= '\u0007';
						break;
					default:
						c ^= '8';
						break;
				}
				oarr[i] = c;
			}

			crypted = new String(oarr).intern();
			switch (strnum)
			{
				case 1:
					dcrstr[0] = crypted;
					strs = dcrstr;
					break;
				default:
					strs = dcrstr;
					dcrstr[1] = crypted;
			}
		} while (strnum < 1);
		strings = strs;
	}
}

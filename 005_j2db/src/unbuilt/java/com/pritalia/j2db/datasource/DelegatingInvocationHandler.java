/*
 * Forwards calls made on a proxy to a wrapped target object and records in a shared
 * ExceptionHolder each Exception the target throws. Two method names from the static strings table
 * are answered by the handler itself: a no-argument one returns the holder, and a one-argument one
 * compares the targets behind two proxies rather than the proxies themselves.
 */
package com.pritalia.j2db.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DelegatingInvocationHandler implements InvocationHandler
{
	ExceptionHolder exceptionHolder;
	Object target;

	DelegatingInvocationHandler(ExceptionHolder exceptionHolder, Object target)
	{
		this.exceptionHolder = exceptionHolder;
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			if (strings[0].equals(method.getName()) && method.getParameterTypes().length == 0)
			{
				return exceptionHolder;
			}
			else if (strings[1].equals(method.getName()) && args.length == 1)
			{
				if (args[0] == null) return false;

				// Gives true only when the argument is a proxy backed by a handler of this class
				// and both wrapped targets are equal; any other object, even the bare target
				// itself, gives false.
				if (Proxy.isProxyClass(args[0].getClass()))
				{
					InvocationHandler ih = Proxy.getInvocationHandler(args[0]);
					if (ih instanceof DelegatingInvocationHandler) return target.equals(((DelegatingInvocationHandler)ih).target);
				}
				return false;
			}

			// delegate to the wrapped object
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			// remember the last exception thrown by the wrapped object
			Throwable cause = e.getTargetException();
			// Only Exception subclasses are recorded; an Error is rethrown without touching the
			// holder.
			if (cause instanceof Exception)
			{
				exceptionHolder.exception = (Exception)cause;
			}

			throw cause;
		}
	}

	private static final String[] strings = new String[2];
	static
	{
		String[] encoded = { "", "" }; //$NON-NLS-1$
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch (i % 5)
				{
					case 0 :
						mask = 94;
						break;
					case 1 :
						mask = 22;
						break;
					case 2 :
						mask = 29;
						break;
					case 3 :
						mask = 14;
						break;
					default :
						mask = 57;
						break;
				}
				// The mask cycles by position, so chars 0 and 5 use 94 and char 1 uses 22.
				chars[i] = (char)(chars[i] ^ mask);
				i++;
			}
			while (i < chars.length);
			strings[n] = new String(chars).intern();
		}
	}
}

/*
 * A proxy invocation handler that forwards every call to a wrapped target object, with two
 * exceptions matched by name. A no-argument method named by the second table entry returns the
 * owning ExceptionHolder. A one-argument method named by the first entry is answered by comparing
 * targets with another proxy. Exceptions thrown by the target are unwrapped and rethrown, and
 * Exceptions among them are first stored in owner.lastException.
 */
package com.pritalia.j2db.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DelegatingInvocationHandler implements InvocationHandler
{
	ExceptionHolder owner;
	Object target;

	DelegatingInvocationHandler(ExceptionHolder owner, Object target)
	{
		this.owner = owner;
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			if (methodNames[1].equals(method.getName()) && method.getParameterTypes().length == 0)
			{
				return owner;
			}
			else if (methodNames[0].equals(method.getName()) && args.length == 1)
			{
				// Only another proxy whose handler is a DelegatingInvocationHandler can compare
				// equal, by target equality; null, a plain object or the bare target itself all
				// give false.
				if (args[0] != null && Proxy.isProxyClass(args[0].getClass()))
				{
					InvocationHandler ih = Proxy.getInvocationHandler(args[0]);
					if (ih instanceof DelegatingInvocationHandler) return Boolean.valueOf(target.equals(((DelegatingInvocationHandler)ih).target));
				}
				return Boolean.FALSE;
			}
			else
			{
				return method.invoke(target, args);
			}
		}
		catch (InvocationTargetException e)
		{
			// Rethrowing the cause rather than the reflective wrapper lets callers see the
			// target's own exception type; Errors are rethrown but not recorded.
			Throwable cause = e.getTargetException();
			if (cause instanceof Exception)
			{
				owner.lastException = (Exception)cause;
			}
			throw cause;
		}
	}

	/**
	 * Method names that invoke intercepts, filled once by the static block below.
	 */
	private final static String[] methodNames;

	// decodes the string table: every character is XORed with a repeating five-value key
	static
	{
		String[] encoded = new String[] { "", "" };
		int[] key = { 70, 18, 55, 120, 19 };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] cs = encoded[n].toCharArray();
			int r = 0;
			do
			{
				cs[r] = (char)(cs[r] ^ key[r % 5]);
				r++;
			}
			while (r < cs.length);
			decoded[n] = new String(cs).intern();
		}
		methodNames = decoded;
	}
}

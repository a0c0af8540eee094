/*
 * Dynamic-proxy handler that forwards each call to a wrapped target object, except one
 * parameterless method matched by name, which returns the owning ErrorTrackingConnection instead.
 * When the target throws, reflection wraps the error in InvocationTargetException. The handler
 * unwraps it, records it as the holder's lastException if it is an Exception, and rethrows the
 * original, so callers see the real error and the holder remembers that the connection failed.
 */
package com.pritalia.j2db.persistence.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectionProxyHandler implements InvocationHandler
{
	Object target;
	ErrorTrackingConnection holder;

	private final static String HOLDER_METHOD_NAME = "".intern(); //$NON-NLS-1$

	ConnectionProxyHandler(ErrorTrackingConnection h, Object target)
	{
		this.holder = h;
		this.target = target;
	}

	/* (non-Javadoc)
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object targ, Method m, Object[] args)
		throws Throwable
	{
		try
		{
			if (isTransactionConnectionSpecific(m))
			{
				return holder;
			}
			return m.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable nested = e.getTargetException();
			if (nested instanceof Exception) holder.lastException = (Exception)nested;
			throw nested;
		}
	}

	private boolean isTransactionConnectionSpecific(Method m)
	{
		return HOLDER_METHOD_NAME.equals(m.getName()) && m.getParameterTypes().length == 0;
	}
}

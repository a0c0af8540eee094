package com.pritalia.j2db.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that delegates all call to the target's methods, but that catches the InvocationTargetException
 * to store the cause in the ErrorTrackingConnection.
 *  
 */
public class ConnectionProxyHandler implements InvocationHandler
{
	ErrorTrackingConnection tracker;
	Object target;

	private final static String str = "".intern();

	ConnectionProxyHandler(ErrorTrackingConnection tracker, Object target)
	{
		super();
		this.tracker = tracker;
		this.target = target;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			// a matching no-argument method returns the tracker itself
			if (str.equals(method.getName()) && method.getParameterTypes().length == 0)
			{
				return tracker;
			}

			return method.invoke(target, args);
		} catch (InvocationTargetException e)
		{
			Throwable parent = e.getTargetException();
			if (parent instanceof Exception)
			{
				tracker.lastException = (Exception) parent;
			}
			throw parent;
		}
	}
}

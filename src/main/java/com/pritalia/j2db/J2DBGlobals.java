package com.pritalia.j2db;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the service provider (the client) of the current thread, or one for all threads.
 */
public class J2DBGlobals
{
	private static final ThreadLocal<IServiceProvider> threadProvider = new ThreadLocal<IServiceProvider>();
	private static volatile IServiceProvider singletonProvider;

	private J2DBGlobals()
	{
	}

	/**
	 * Sets the service provider of the current thread, null clears it; returns the previous one.
	 */
	public static IServiceProvider setServiceProvider(IServiceProvider provider)
	{
		IServiceProvider previous = threadProvider.get();
		if (provider == null) threadProvider.remove();
		else threadProvider.set(provider);
		return previous;
	}

	/**
	 * Sets the service provider of all threads that have none of their own; returns the previous one.
	 */
	public static IServiceProvider setSingletonServiceProvider(IServiceProvider provider)
	{
		IServiceProvider previous = singletonProvider;
		singletonProvider = provider;
		return previous;
	}

	public static IServiceProvider getServiceProvider()
	{
		IServiceProvider provider = threadProvider.get();
		return provider != null ? provider : singletonProvider;
	}

	private static final Map<Object, PropertyChangeSupport> propertyListeners = new WeakHashMap<Object, PropertyChangeSupport>();

	/**
	 * Adds a listener to the changes that the source announces (a client: repository, solution, data server).
	 */
	public static void addPropertyChangeListener(Object source, PropertyChangeListener listener)
	{
		synchronized (propertyListeners)
		{
			PropertyChangeSupport support = propertyListeners.get(source);
			if (support == null)
			{
				support = new PropertyChangeSupport(J2DBGlobals.class);
				propertyListeners.put(source, support);
			}
			support.addPropertyChangeListener(listener);
		}
	}

	public static void removePropertyChangeListener(Object source, PropertyChangeListener listener)
	{
		synchronized (propertyListeners)
		{
			PropertyChangeSupport support = propertyListeners.get(source);
			if (support != null) support.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Adds a listener to the changes of one property that the source announces.
	 */
	public static void addPropertyChangeListener(Object source, String propertyName, PropertyChangeListener listener)
	{
		synchronized (propertyListeners)
		{
			PropertyChangeSupport support = propertyListeners.get(source);
			if (support == null)
			{
				support = new PropertyChangeSupport(J2DBGlobals.class);
				propertyListeners.put(source, support);
			}
			support.addPropertyChangeListener(propertyName, listener);
		}
	}

	public static void removePropertyChangeListener(Object source, String propertyName, PropertyChangeListener listener)
	{
		synchronized (propertyListeners)
		{
			PropertyChangeSupport support = propertyListeners.get(source);
			if (support != null) support.removePropertyChangeListener(propertyName, listener);
		}
	}

	/**
	 * Tells the listeners of the source that its property changed (nothing when old and new are equal and not null).
	 */
	public static void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue)
	{
		PropertyChangeSupport support;
		synchronized (propertyListeners)
		{
			support = propertyListeners.get(source);
		}
		if (support != null) support.firePropertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
	}
}

package com.pritalia.j2db.jmx;

import javax.management.StandardMBean;

/**
 * A standard MXBean made from a bean and its MXBean interface, as registered by the server starter.
 */
public class AnnotatedStandardMXBean extends StandardMBean
{
	public <T> AnnotatedStandardMXBean(T implementation, Class<T> mbeanInterface)
	{
		super(implementation, mbeanInterface, true);
	}
}

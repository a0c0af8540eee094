package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.ColumnType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.Types;

/**
 * Proxy for a Prepared statement that forwards calls of one method to a {@link ParameterSetter}.
 *
 */
public class PreparedStatementProxy implements InvocationHandler
{
	private final ParameterSetter setter;
	private static final String methodName;

	static
	{
		char[] chars = "".toCharArray();
		int index = 0;
		// xor-decode the literal with a fixed key and a mask repeating every seven characters
		do
		{
			int mask;
			switch (index % 7)
			{
				case 0 :
					mask = 59;
					break;
				case 1 :
					mask = 25;
					break;
				case 2 :
					mask = 107;
					break;
				case 3 :
					mask = 30;
					break;
				case 4 :
					mask = 120;
					break;
				case 5 :
					mask = 68;
					break;
				default :
					mask = 71;
					break;
			}
			chars[index] = (char)(chars[index] ^ (98 ^ mask));
			index++;
		}
		while (index < chars.length);
		methodName = new String(chars).intern();
	}

	/**
	 * Constructor for specified {@link ParameterSetter}.
	 *
	 * @param parameterSetter The parameter setting function.
	 */
	public PreparedStatementProxy(ParameterSetter parameterSetter)
	{
		setter = parameterSetter;
	}

	/**
	 * Wrap a {@link PreparedStatement} proxy around a {@link ParameterSetter}.
	 *
	 * @param parameterSetter Function to set the parameters.
	 * @return Proxied {@link PreparedStatement}.
	 */
	public static PreparedStatement createProxy(ParameterSetter parameterSetter)
	{
		return (PreparedStatement)Proxy.newProxyInstance(
			PreparedStatement.class.getClassLoader(),
			new Class[] { PreparedStatement.class },
			new PreparedStatementProxy(parameterSetter));
	}

	@Override
	public Object invoke(Object obj, Method method, Object[] arglist) throws Throwable
	{
		if (methodName.contentEquals(method.getName()) && arglist.length > 1)
		{
			setter.setValue(((Number)arglist[0]).intValue(), ColumnType.getColumnType(Types.INTEGER), arglist[1]);
		}
		return null;
	}
}

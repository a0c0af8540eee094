/*
 * Hibernate column type for one SQL column whose JDBC type code comes from a mapping parameter.
 * Hibernate calls setParameterValues, which parses that parameter into typeCode. sqlTypes later
 * reports that code as the only column type, in line with getColumnSpan returning 1. The decoded
 * strings from the static block supply the parameter key, the type name and the message used for
 * XML writes.
 */
package com.pritalia.j2db.dblayer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Node;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.AbstractType;
import org.hibernate.usertype.ParameterizedType;

public class DBDependentHandler$PritaliaColumnType extends AbstractType implements ParameterizedType
{
	/**
	 * JDBC type code for the column; it stays 0 until setParameterValues runs, so an earlier
	 * sqlTypes call reports 0.
	 */
	private int typeCode;
	
	private static final String[] strings;

	static
	{
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int length = chars.length;
			int index = 0;
			// each character is xor-ed with a repeating five-value key
			do
			{
				int key;
				switch (index % 5)
				{
					case 0 :
						key = 93;
						break;
					case 1 :
						key = 61;
						break;
					case 2 :
						key = 46;
						break;
					case 3 :
						key = 93;
						break;
					default :
						key = 41;
						break;
				}
				chars[index] = (char)(chars[index] ^ key);
				index++;
			}
			while (index < length);
			decoded[n] = new String(chars).intern();
		}
		// Entries keep the order of the encoded array: index 0 is the setToXMLNode message, 1 the
		// parameter key read in setParameterValues, and 2 the name returned by getName.
		strings = decoded;
	}
	
	public void setParameterValues(Properties parameters)
	{
		final String type = parameters.getProperty(strings[1] );
		// Integer.parseInt throws NumberFormatException if the property is absent (null) or is not
		// a decimal integer, so a mapping without a valid value fails here.
		typeCode = Integer.parseInt( type );
	}

	public Object fromXMLNode(org.dom4j.Node node, Mapping mapping) throws HibernateException
	{
		throw new UnsupportedOperationException();
	}

	public Object deepCopy(Object value, EntityMode entityMode, SessionFactoryImplementor factory) throws HibernateException
	{
		return null;
	}

	public int getColumnSpan(Mapping mapping) throws MappingException
	{
		return 1;
	}

	public String getName()
	{
		return strings[2];
	}

	public Class<?> getReturnedClass()
	{
		return Object.class;
	}

	public boolean isDirty(final Object old, final Object current, final boolean[] checkable, final SessionImplementor session) throws HibernateException
	{
		// The checkable flags are ignored; the answer comes from the three-argument isDirty
		// inherited from AbstractType.
		return isDirty( old, current, session );
	}

	public boolean isMutable()
	{
		return false;
	}

	public Object nullSafeGet(final ResultSet rs, final String[] names, final SessionImplementor session, final Object owner) throws HibernateException,
		SQLException
	{
		return null;
	}

	public Object nullSafeGet(final ResultSet rs, final String name, final SessionImplementor session, final Object owner) throws HibernateException,
		SQLException
	{
		return null;
	}

	public void nullSafeSet(final PreparedStatement st, final Object value, final int index, final boolean[] settable, final SessionImplementor session)
		throws HibernateException, SQLException
	{
		// noop
	}

	public void nullSafeSet(final PreparedStatement st, final Object value, final int index, final SessionImplementor session) throws HibernateException,
		SQLException
	{
		// noop
	}

	public Object replace(final Object original, final Object target, final SessionImplementor session, final Object owner, final java.util.Map copyCache)
		throws HibernateException
	{
		return null;
	}

	public int[] sqlTypes(final Mapping mapping) throws MappingException
	{
		// Exactly one entry, matching the column span of 1 from getColumnSpan.
		return new int[]
		{ typeCode };
	}

	public boolean[] toColumnNullness(final Object value, final Mapping mapping)
	{
		return null;
	}

	public String toLoggableString(final Object value, final SessionFactoryImplementor factory) throws HibernateException
	{
		return null;
	}

	public void setToXMLNode(Node xml, Object value, SessionFactoryImplementor factory)
	{
		throw new UnsupportedOperationException(strings[0]);
	}
}

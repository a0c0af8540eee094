/*
 * A Hibernate column type whose SQL type code comes from the mapping parameters:
 * setParameterValues parses the code once, and sqlTypes reports it as the one column this type
 * spans. Until setParameterValues runs, typeCode keeps the int default 0, and that is what
 * sqlTypes would report. The type maps to Object and reports itself as immutable.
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

		public void setParameterValues(Properties parameters)
		{
			// parseInt throws NumberFormatException when the parameter named by strings[1] is
			// missing or is not a decimal integer, so a bad mapping fails during setup instead of
			// leaving a code of 0.
			typeCode = Integer.parseInt(parameters.getProperty(strings[1]));;
		}

		/**
		 * The java.sql.Types code for the single column, read back by sqlTypes.
		 */
		private int typeCode;

		public void setToXMLNode(Node node, Object value, SessionFactoryImplementor factory)
		{
			throw new UnsupportedOperationException(strings[2]);
		}

		public String getName()
		{
			return strings[0];
		}

		@Override
		public boolean isDirty(Object old, Object current, boolean[] checkable, SessionImplementor session)
			throws HibernateException
		{
			// The per-column checkable flags are ignored; the result comes from the three-argument
			// isDirty inherited from AbstractType, so the value is judged as a whole.
			return isDirty(old, current, session);
		}

		public Object fromXMLNode(Node xml, Mapping factory) throws HibernateException
		{
			throw new UnsupportedOperationException();
		}

		public boolean isMutable()
		{
			return false;
		}

		public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException
		{
			return null;
		}

		public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException,
			SQLException
		{
		}

		public String toLoggableString(Object value, SessionFactoryImplementor factory) throws HibernateException
		{
			return null;
		}

		public Object deepCopy(Object value, EntityMode mode, SessionFactoryImplementor factory) throws HibernateException
		{
			return null;
		}

		public Object replace(Object original, Object target, SessionImplementor session, Object owner, Map copyCache) throws HibernateException
		{
			return null;
		}

		public Class< ? > getReturnedClass()
		{
			return Object.class;
		}

		public void nullSafeSet(PreparedStatement st, Object value, int index, boolean[] settable, SessionImplementor session)
			throws HibernateException, SQLException
		{
		}

		public Object nullSafeGet(ResultSet rs, String name, SessionImplementor session, Object owner) throws HibernateException, SQLException
		{
			return null;
		}

		/**
		 * Holds exactly one entry to agree with getColumnSpan; for example, after
		 * setParameterValues parses 12 the result is {12}.
		 */
		public int[] sqlTypes(Mapping mapping) throws MappingException
		{
			return new int[] { typeCode };
		}

		public int getColumnSpan(Mapping mapping) throws MappingException
		{
			return 1;
		}

		public boolean[] toColumnNullness(Object value, Mapping mapping)
		{
			return null;
		}


	/**
	 * Each entry is produced once, when the class is initialised, and is then shared by every
	 * instance.
	 */
	private static final String[]	strings = { decode(""), decode(""), decode("") };

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Each char is XORed with one of five keys chosen by its index modulo 5, so index 7
			// uses the case 2 key and the cycle starts again every five chars.
			switch (i % 5)
			{
				case 0 :
					key = 91;
					break;
				case 1 :
					key = 43;
					break;
				case 2 :
					key = 47;
					break;
				case 3 :
					key = 110;
					break;
				default :
					key = 75;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal results share a single String instance.
		return new String(chars).intern();
	}

	}

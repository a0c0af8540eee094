/*
 * Describes a database column to Hibernate by nothing more than a JDBC SQL type code.
 * createSimpleSqlTypeValue builds a mapping value for a table that names this class as its type
 * and stores the code as a string parameter. Hibernate then creates the type and passes those
 * parameters to setParameterValues, which parses the code back into typeCode, and sqlTypes reports
 * it as the column's single SQL type. The other Type methods return fixed values or throw, so no
 * row values are read, written or copied through this type.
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
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.type.AbstractType;
import org.hibernate.usertype.ParameterizedType;

/**
 * Keeps its only state in typeCode, so two instances differ only by the SQL type code they were
 * given.
 */
public class DBDependentHandler$PritaliaColumnType extends AbstractType implements ParameterizedType
{

	/**
	 * JDBC type code reported by sqlTypes; it stays at the int default of 0 until
	 * setParameterValues has run.
	 */
	private int typeCode;

	/**
	 * The returned value carries only a type name and parameters, so the code reaches typeCode
	 * only once Hibernate instantiates this type and hands it those parameters.
	 */
	public static SimpleValue createSimpleSqlTypeValue(final Table tab, final int sqlType)
	{
		final SimpleValue sv = new SimpleValue(tab);
		sv.setTypeName(DBDependentHandler$PritaliaColumnType.class.getName());
		final Properties prop = new Properties();
		// The key strings[2] must match the one read in setParameterValues; for example, sqlType
		// 12 is stored as the string "12" and parsed back to 12 there.
		prop.put(strings[2], String.valueOf(sqlType));
		sv.setTypeParameters(prop);
		return sv;
	}

	/**
	 * @see org.hibernate.usertype.ParameterizedType#setParameterValues(java.util.Properties)
	 */
	public void setParameterValues(final Properties parameters)
	{
		// Integer.parseInt throws NumberFormatException if the property is absent (null) or not a
		// decimal integer, so a value built some other way must still carry this key.
		typeCode = Integer.parseInt(parameters.getProperty(strings[2]));
	}

	/**
	 * @see org.hibernate.type.Type#setToXMLNode(org.dom4j.Node, java.lang.Object, org.hibernate.engine.SessionFactoryImplementor)
	 */
	@SuppressWarnings("unused")
	public void setToXMLNode(final Node node, final Object value, final SessionFactoryImplementor factory)
	{
		throw new UnsupportedOperationException(strings[1]);
	}

	/**
	 * @see org.hibernate.type.Type#fromXMLNode(org.dom4j.Node, org.hibernate.engine.Mapping)
	 */
	public Object fromXMLNode(final Node xml, final Mapping factory) throws HibernateException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see org.hibernate.type.Type#deepCopy(java.lang.Object, org.hibernate.EntityMode, org.hibernate.engine.SessionFactoryImplementor)
	 */
	@SuppressWarnings("unused")
	public Object deepCopy(final Object value, final EntityMode entityMode, final SessionFactoryImplementor factory) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#getColumnSpan(org.hibernate.engine.Mapping)
	 */
	@SuppressWarnings("unused")
	public int getColumnSpan(final Mapping mapping) throws MappingException
	{
		// One column, matching the single-element array returned by sqlTypes.
		return 1;
	}

	/**
	 * @see org.hibernate.type.Type#getName()
	 */
	@SuppressWarnings("unchecked")
	public String getName()
	{
		return strings[0];
	}

	/**
	 * @see org.hibernate.type.Type#getReturnedClass()
	 */
	@SuppressWarnings("unchecked")
	public Class getReturnedClass()
	{
		return Object.class;
	}

	/**
	 * @see org.hibernate.type.Type#isDirty(java.lang.Object, java.lang.Object, boolean[], org.hibernate.engine.SessionImplementor)
	 */
	@SuppressWarnings("unused")
	public boolean isDirty(final Object old, final Object current, final boolean[] checkable, final SessionImplementor session) throws HibernateException
	{
		// Drops the checkable array and uses AbstractType's three-argument check, since the type
		// spans only one column.
		return isDirty(old, current, session);
	}

	/**
	 * @see org.hibernate.type.Type#isMutable()
	 */
	public boolean isMutable()
	{
		return false;
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeGet(java.sql.ResultSet, java.lang.String[], org.hibernate.engine.SessionImplementor, java.lang.Object)
	 */
	@SuppressWarnings("unused")
	public Object nullSafeGet(final ResultSet rs, final String[] names, final SessionImplementor session, final Object owner) throws HibernateException, SQLException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeGet(java.sql.ResultSet, java.lang.String, org.hibernate.engine.SessionImplementor, java.lang.Object)
	 */
	@SuppressWarnings("unused")
	public Object nullSafeGet(final ResultSet rs, final String name, final SessionImplementor session, final Object owner) throws HibernateException, SQLException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeSet(java.sql.PreparedStatement, java.lang.Object, int, boolean[], org.hibernate.engine.SessionImplementor)
	 */
	@SuppressWarnings("unused")
	public void nullSafeSet(final PreparedStatement st, final Object value, final int index, final boolean[] settable, final SessionImplementor session) throws HibernateException, SQLException
	{
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeSet(java.sql.PreparedStatement, java.lang.Object, int, org.hibernate.engine.SessionImplementor)
	 */
	@SuppressWarnings("unused")
	public void nullSafeSet(final PreparedStatement st, final Object value, final int index, final SessionImplementor session) throws HibernateException, SQLException
	{
	}

	/**
	 * @see org.hibernate.type.Type#replace(java.lang.Object, java.lang.Object, org.hibernate.engine.SessionImplementor, java.lang.Object, java.util.Map)
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public Object replace(final Object original, final Object target, final SessionImplementor session, final Object owner, final Map copyCache) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#sqlTypes(org.hibernate.engine.Mapping)
	 */
	public int[] sqlTypes(final Mapping mapping) throws MappingException
	{
		// A fresh array on each call, holding exactly one code so it agrees with getColumnSpan.
		return new int[] { typeCode };
	}

	/**
	 * @see org.hibernate.type.Type#toColumnNullness(java.lang.Object, org.hibernate.engine.Mapping)
	 */
	@SuppressWarnings("unused")
	public boolean[] toColumnNullness(final Object value, final Mapping mapping)
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#toLoggableString(java.lang.Object, org.hibernate.engine.SessionFactoryImplementor)
	 */
	@SuppressWarnings("unused")
	public String toLoggableString(final Object value, final SessionFactoryImplementor factory) throws HibernateException
	{
		return null;
	}

	/**
	 * Built once at class initialization; index 0 is the type name, index 1 the message for
	 * setToXMLNode, and index 2 the parameter key shared by createSimpleSqlTypeValue and
	 * setParameterValues.
	 */
	private final static String[] strings = { decrypt("".toCharArray()), decrypt("".toCharArray()), decrypt("".toCharArray()) };

	private static String decrypt(final char[] str)
	{
		return decrypt(str, 0);
	}

	/**
	 * Xors every character from position u on with a key that repeats every 5 characters.
	 */
	private static String decrypt(final char[] str, final int u)
	{
		// Each call changes one position and recurses to the next, so the recursion is as deep as
		// the array is long.
		if (str.length > u)
		{
			final char x = str[u];
			// The key is chosen by u % 5, so positions 0, 5, 10 share a key, and cases 2 and the
			// default case (positions 3 mod 5 aside) use the same value.
			switch (u % 5)
			{
				case 0 :
					str[u] = (char)(x ^ 50);
					break;
				case 1 :
					str[u] = (char)(x ^ 15);
					break;
				case 2 :
					str[u] = (char)(x ^ 115);
					break;
				case 3 :
					str[u] = (char)(x ^ 87);
					break;
				default :
					str[u] = (char)(x ^ 115);
					break;
			}
			return decrypt(str, u + 1);
		}
		else
		{
			// The array has been changed in place; intern makes equal results share one String
			// instance.
			return new String(str).intern();
		}
	}

}

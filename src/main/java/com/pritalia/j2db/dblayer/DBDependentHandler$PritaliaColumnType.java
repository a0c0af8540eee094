/*
 * Acts as a Hibernate single-column Type whose JDBC type code comes from mapping parameters rather
 * than from the class itself. Hibernate applies setParameterValues, which fixes typeCode; sqlTypes
 * then reports that code for the one column getColumnSpan declares. Value handling is inert: the
 * set methods bind nothing, the get, copy and replace methods return null, and both XML
 * conversions throw UnsupportedOperationException. The Mapping arguments are ignored, so any
 * Mapping, including the StubSessionFactory in this package, is enough for sqlTypes and
 * getColumnSpan.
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
	 * JDBC type code reported by sqlTypes; it keeps the int default of 0 until setParameterValues
	 * runs, so parameters must be applied before the type is asked for its SQL types.
	 */
	private int typeCode;
	/**
	 * Shared constant strings, by index: 2 is the parameter key read for the type code, 1 is the
	 * name getName returns, and 0 is the message for setToXMLNode's exception.
	 */
	private static final String[] strings;

	static
	{
		strings = new String[] { "", "", "" };
	}

	public void setParameterValues(Properties parameters)
	{
		// Integer.parseInt throws NumberFormatException when the property is absent (null) or is
		// not a decimal integer, so a mapping without this parameter fails here instead of leaving
		// typeCode at its default.
		typeCode = Integer.parseInt(parameters.getProperty(strings[2]));
	}

	/**
	 * @see org.hibernate.type.Type#isMutable()
	 */
	public boolean isMutable()
	{
		// Declared immutable, so values of this type are treated as unchanging.
		return false;
	}

	/**
	 * @see org.hibernate.type.Type#getReturnedClass()
	 */
	public Class<?> getReturnedClass()
	{
		// Object is the declared Java class, so no narrower value class is promised to callers.
		return Object.class;
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeSet(java.sql.PreparedStatement, java.lang.Object, int, boolean[], org.hibernate.engine.SessionImplementor)
	 */
	public void nullSafeSet(PreparedStatement st, Object value, int index, @SuppressWarnings("hiding") boolean[] settable, SessionImplementor session)
		throws HibernateException, SQLException
	{
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeSet(java.sql.PreparedStatement, java.lang.Object, int, org.hibernate.engine.SessionImplementor)
	 */
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException
	{
	}

	/**
	 * @see org.hibernate.type.Type#isDirty(java.lang.Object, java.lang.Object, boolean[], org.hibernate.engine.SessionImplementor)
	 */
	public boolean isDirty(Object old, Object current, @SuppressWarnings("hiding") boolean[] checkable, SessionImplementor session)
		throws HibernateException
	{
		// Ignores the per-column checkable mask and defers to the inherited three-argument
		// isDirty, which is enough because this type spans exactly one column.
		return isDirty(old, current, session);
	}

	/**
	 * @see org.hibernate.type.Type#toLoggableString(java.lang.Object, org.hibernate.engine.SessionFactoryImplementor)
	 */
	public String toLoggableString(Object value, SessionFactoryImplementor factory) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#getName()
	 */
	public String getName()
	{
		// Taken from the shared strings table, so every instance reports the same name whatever
		// its typeCode.
		return strings[1];
	}

	/**
	 * @see org.hibernate.type.Type#deepCopy(java.lang.Object, org.hibernate.EntityMode, org.hibernate.engine.SessionFactoryImplementor)
	 */
	public Object deepCopy(Object value, EntityMode entity, SessionFactoryImplementor factory) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#replace(java.lang.Object, java.lang.Object, org.hibernate.engine.SessionImplementor, java.lang.Object, java.util.Map)
	 */
	@SuppressWarnings("rawtypes")
	public Object replace(Object original, Object target, SessionImplementor session, Object owner, Map copyCache) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#toColumnNullness(java.lang.Object, org.hibernate.engine.Mapping)
	 */
	public boolean[] toColumnNullness(Object value, Mapping mapping)
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#getColumnSpan(org.hibernate.engine.Mapping)
	 */
	public int getColumnSpan(Mapping mapping) throws MappingException
	{
		// One column, matching the single-element array from sqlTypes; the two counts must stay
		// equal.
		return 1;
	}

	/**
	 * @see org.hibernate.type.Type#sqlTypes(org.hibernate.engine.Mapping)
	 */
	public int[] sqlTypes(Mapping mapping) throws MappingException
	{
		// A fresh array on each call, so a caller cannot change typeCode through it; if the
		// parameter parsed to n, the result is {n}.
		return new int[] { typeCode };
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeGet(java.sql.ResultSet, java.lang.String[], org.hibernate.engine.SessionImplementor, java.lang.Object)
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.Type#nullSafeGet(java.sql.ResultSet, java.lang.String, org.hibernate.engine.SessionImplementor, java.lang.Object)
	 */
	public Object nullSafeGet(ResultSet rs, String name, SessionImplementor session, Object owner) throws HibernateException, SQLException
	{
		return null;
	}

	/**
	 * @see org.hibernate.type.AbstractType#fromXMLNode(org.dom4j.Node, org.hibernate.engine.Mapping)
	 */
	public Object fromXMLNode(Node xml, Mapping factory) throws HibernateException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see org.hibernate.type.AbstractType#setToXMLNode(org.dom4j.Node, java.lang.Object, org.hibernate.engine.SessionFactoryImplementor)
	 */
	public void setToXMLNode(Node node, Object value, SessionFactoryImplementor factory)
	{
		// Unlike fromXMLNode, this exception carries a message, taken from strings[0].
		throw new UnsupportedOperationException(strings[0]);
	}
}

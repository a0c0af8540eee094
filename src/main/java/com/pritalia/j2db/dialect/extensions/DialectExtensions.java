package com.pritalia.j2db.dialect.extensions;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Defaults for dialects that implement none of the extension interfaces.
 */
public class DialectExtensions
{
	/**
	 * Standard aggregate: the name of the aggregate applied to the expression.
	 */
	public static SQLAggregate getAggregate(final String aggregateName)
	{
		return new SQLAggregate()
		{
			public String render(String expression, SessionFactoryImplementor factory)
			{
				return aggregateName + '(' + expression + ')';
			}
		};
	}

	public static boolean supportsAlterSessionSetSchema()
	{
		return false;
	}

	/**
	 * @return null, a dialect without the extension has no statement to set the schema
	 */
	public static String getSessionSchemaSetterString(Dialect dialect, String schema)
	{
		return null;
	}

	public static boolean supportsAlterSessionSetCatalog()
	{
		return false;
	}

	/**
	 * @return null, a dialect without the extension has no statement to set the catalog
	 */
	public static String getSessionCatalogSetterString(Dialect dialect, String catalog)
	{
		return null;
	}

	public static boolean exceptionInvalidatesTransaction()
	{
		return false;
	}
}

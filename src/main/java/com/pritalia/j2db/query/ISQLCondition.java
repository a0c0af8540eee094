package com.pritalia.j2db.query;

import com.pritalia.base.query.IBaseSQLCondition;

/**
 * A condition in a where, having or join clause.
 */
public interface ISQLCondition extends IQueryElement, IBaseSQLCondition
{
}

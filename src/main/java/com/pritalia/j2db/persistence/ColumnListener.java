/*
 * Callbacks for an IColumn being created, removed or changed.
 */
package com.pritalia.j2db.persistence;

public interface ColumnListener
{
	public void iColumnCreated(IColumn column);

	public void iColumnRemoved(IColumn column);

	public void iColumnChanged(IColumn column);
}

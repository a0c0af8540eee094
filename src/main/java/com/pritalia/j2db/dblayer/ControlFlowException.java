/*
 * An unchecked exception whose only constructor is private, so only this class itself can create
 * instances.
 */
package com.pritalia.j2db.dblayer;

class ControlFlowException extends RuntimeException
{
	private ControlFlowException()
	{
	}
}

package com.pritalia.j2db.persistence;

import java.util.Iterator;

/**
 * Holder of script methods and variables.
 *
 */
public interface ScriptHolder
{
	/**
	 * @param onlyFlagged whether to iterate over flagged methods only.
	 * @return an iterator on the methods defined by this instance
	 */
	public Iterator<? extends IScriptProvider> getScriptMethods(boolean onlyFlagged);

	/**
	 * @param onlyFlagged whether to iterate over flagged variables only.
	 * @return an iterator on the script variables defined by this instance
	 */
	public Iterator<ScriptVariable> getScriptVariables(boolean onlyFlagged);
}

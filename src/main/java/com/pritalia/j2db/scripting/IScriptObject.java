package com.pritalia.j2db.scripting;

/**
 * An object of the script API that tells the developer about its members (by their script names).
 */
public interface IScriptObject
{
	/**
	 * @return a sample of the member's use (may hold tags, see util.Text), or null
	 */
	public String getSample(String name);

	public String getToolTip(String name);

	/**
	 * @return the names of the member's parameters, or null when not known
	 */
	public String[] getParameterNames(String name);

	public boolean isDeprecated(String name);
}

package com.pritalia.j2db.develop;

/**
 * The developer application as its designer pieces (editor, modes, property editors) see it.
 */
public interface IDeveloper
{
	public void setStatusText(String text, String tooltip);

	/**
	 * @return the form manager; in the designer a {@link DesignFormManager}
	 */
	public Object getFormManager();

	/**
	 * @return the command manager; in the designer a {@link com.pritalia.j2db.cmd.CommandManager}
	 */
	public Object getCmdManager();

	public DeveloperPreferences getPreferences();
}

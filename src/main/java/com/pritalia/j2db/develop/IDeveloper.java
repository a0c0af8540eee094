package com.pritalia.j2db.develop;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.FoundSetManager;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.ServerManager;

/**
 * The developer application as its designer pieces (editor, modes, property view and editors, commands) see it. Its
 * form manager is a {@link DesignFormManager}, its command manager a {@link com.pritalia.j2db.cmd.CommandManager}.
 */
public interface IDeveloper extends IApplication
{
	public void setStatusText(String text, String tooltip);

	public DeveloperPreferences getPreferences();

	public Editor getEditor();

	/**
	 * @return the filter bits of what the designer shows (2: the modes tool bar hidden)
	 */
	public int getFilter();

	public ServerManager getServerManager();

	public IValidateName getNameValidator();

	public FlattenedSolution getFlattenedSolution();

	public FoundSetManager getFoundSetManager();

	public void reportError(String dialogTitle, Object message);

	/**
	 * Shows or hides the property view of the selected figs' elements.
	 */
	public void setPropertiesViewVisible(boolean visible);
}

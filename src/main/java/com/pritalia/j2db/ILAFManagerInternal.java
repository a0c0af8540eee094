/*
 * Adds the IManager life cycle and a dispose to the look and feel choice of ILAFManager.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.JarManager.ExtensionResource;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

public interface ILAFManagerInternal extends IManager, ILAFManager
{
	List<UIManager.LookAndFeelInfo> getLAFInfos();

	Map<String, String> getLoadedThemes();

	File getLAFDir();

	Map<String, List<ExtensionResource>> getLoadedLAFDefs();

	void dispose();
}

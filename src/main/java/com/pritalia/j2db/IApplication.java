/*
 * The application services that forms, form windows and the form manager use. The form manager
 * queues all its window work through invokeLater.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.cmd.ICmdManager;

import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The client application as its forms, commands and controls see it.
 */
public interface IApplication extends IServiceProvider
{
	public Properties getSettings();

	public ImageIcon loadImage(String name);

	public ICmdManager getCmdManager();

	public IBasicFormManager getFormManager();

	public Map<Object, Object> getRuntimeProperties();

	/**
	 * Null in a headless client. When a solution closes, the form manager disposes the windows of
	 * its named form windows but leaves this frame open.
	 */
	public JFrame getMainApplicationFrame();

	/**
	 * J2DBClient hands the runnable to SwingUtilities.invokeLater, so it runs on the Swing thread
	 * in the order it was queued.
	 */
	public void invokeLater(Runnable r);

	public void reportWarningInStatus(String message);

	public String getI18NMessage(String key);

	public String getCurrentWindowName();

	public com.pritalia.j2db.scripting.IExecutingEnviroment getScriptEngine();

	public com.pritalia.j2db.dataprocessing.FoundSetManager getFoundSetManager();

	public ModeManager getModeManager();

	public com.pritalia.j2db.persistence.Solution getSolution();

	/**
	 * Each call must be matched by a releaseGUI call, because J2DBClient counts the calls.
	 */
	public void blockGUI(String reason);

	public void releaseGUI();

	public ClientThreadPool getThreadPool();

	/**
	 * J2DBClient returns false when the url is wrong or nothing can show it.
	 */
	public boolean showURL(String url, String target, String features, int timeout);

	public void setStatusText(String text, String tooltip);
}

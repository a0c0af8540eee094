package com.pritalia.j2db;

/**
 * The Swing client as its form manager, tasks and actions see it: the application, the designer it hands forms to (in
 * the developer application) and whether its main window starts minimized.
 */
public abstract class RuntimeFlags implements IApplication
{
	protected FormDesigner formDesigner;
	protected boolean startMinimized;

	static FormDesigner _access$000_2(RuntimeFlags client)
	{
		return client.formDesigner;
	}

	static boolean _access$100_2(RuntimeFlags client)
	{
		return client.startMinimized;
	}

	/**
	 * Lets the user pick a solution to open.
	 */
	public abstract void openSolutionDialog();
}

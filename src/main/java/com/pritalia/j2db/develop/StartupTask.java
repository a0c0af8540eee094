package com.pritalia.j2db.develop;

/**
 * Run on the developer's thread pool once the application is set up, and again when a solution is opened: with a
 * solution open, creates the debugger view (the script engine of the solution; it waits for the table
 * synchronisation to end).
 */
public class StartupTask implements Runnable
{
	private final J2DBDeveloper developer;

	public StartupTask(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void run()
	{
		if (developer.getSolution() != null) developer.createDebuggerPanel();
	}
}

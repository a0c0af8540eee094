package com.pritalia.j2db.develop;

/**
 * Run when the repository was loaded after the start: offers the solutions of the repository to open.
 */
public class RepositoryLoadedTask implements Runnable
{
	private final J2DBDeveloper developer;

	public RepositoryLoadedTask(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void run()
	{
		developer.invokeLater(new Runnable()
		{
			public void run()
			{
				developer.openSolutionDialog();
			}
		});
	}
}

package com.pritalia.j2db.develop;

/**
 * Run when the repository tables were created: a new repository holds no solution yet, so a new one is made.
 */
public class RepositoryCreatedTask implements Runnable
{
	private final J2DBDeveloper developer;

	public RepositoryCreatedTask(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void run()
	{
		developer.invokeLater(new Runnable()
		{
			public void run()
			{
				developer.newSolution();
			}
		});
	}
}

/*
 * Builds a repository on a PostgreSQL data server through a freshly initialised server manager and
 * checks what a stored solution reads back as. The first test stores a bare solution and reads its
 * row as meta data. The second stores a solution with an onOpen method and a form, then reopens it
 * through a second repository on the same server object. Each test removes its solution in a
 * finally block, and names get a random suffix so that runs do not collide.
 */
package com.pritalia.j2db.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;

import org.junit.Test;

/**
 * The repository on the repository server's tables (PostgreSQL): a solution's row is read back as solution meta data, as the
 * server's start reads it to load the solutions (ApplicationServer.loadAllSolutionsCompletelyInMem), and a stored solution comes back
 * whole from a new repository on the same database, as after a restart.
 */
public class CompactingRepositoryTest
{
	/**
	 * Each call makes a new ServerManager with its own LocalRegistry, so the two tests share no
	 * manager; init runs before createNewServer.
	 */
	private static DatabaseServer repositoryServer() throws Exception
	{
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		return serverManager.createNewServer("", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true,
			null);
	}

	@Test
	public void storedSolutionRowComesBackAsSolutionMetaData() throws Exception
	{
		CompactingRepository repository = repositoryServer().getOrCreateRepository();
		// substring(0, 8) keeps the first eight characters of a random UUID, giving a name such as
		// repo_1a2b3c4d, so repeated runs do not meet an existing solution name.
		IRootObject solution = repository.createNewRootObject("repo_" + UUID.randomUUID().toString().substring(0, 8), IRepository.SOLUTIONS);
		// The root object lives only in memory until updateRootObject writes it, and the meta data
		// lookup below reads that stored row.
		repository.updateRootObject(solution);
		try
		{
			assertTrue(repository.getRootObjectMetaData(solution.getID()) instanceof SolutionMetaData);
		}
		finally
		{
			// Runs even when the assertion fails, so the solution does not survive into later
			// runs.
			repository.deleteObject(solution);
		}
	}

	@Test
	public void storedSolutionComesBackFromNewRepositoryWithItsMethodAndForm() throws Exception
	{
		DatabaseServer server = repositoryServer();
		CompactingRepository repository = server.getOrCreateRepository();
		Solution solution = (Solution)repository.createNewRootObject("repo_" + UUID.randomUUID().toString().substring(0, 8), IRepository.SOLUTIONS);
		// The solution type is set before storing, so the isImportHook check after the reload
		// shows that it was written to the stored meta data.
		solution.getSolutionMetaData().setSolutionType(SolutionMetaData.PRE_IMPORT_HOOK);
		// The method gets a fresh element id from the repository and a random UUID; it is added as
		// a child and referenced by id as the onOpen method, so the reload has to restore both the
		// object and the reference.
		ScriptMethod method = (ScriptMethod)solution.getChangeHandler().createNewObject(solution, IRepository.METHODS, repository.getNewElementID(null),
			UUID.randomUUID());
		method.updateName(null, "onOpen");
		method.setDeclaration("function onOpen() { }");
		solution.addChild(method);
		solution.setOnOpenMethodID(method.getID());
		Form form = (Form)solution.getChangeHandler().createNewObject(solution, IRepository.FORMS, repository.getNewElementID(null), UUID.randomUUID());
		form.updateName(null, "orders");
		solution.addChild(form);
		repository.updateRootObject(solution);
		try
		{
			// as a restart makes it: a new repository on the same database, nothing in memory
			CompactingRepository restarted = new CompactingRepository(server);
			Solution stored = (Solution)restarted.getActiveRootObject(solution.getName(), IRepository.SOLUTIONS);
			// The reloaded solution is a different object owned by the new repository, and looking
			// it up by id returns the same instance as looking it up by name.
			assertNotSame(solution, stored);
			assertSame(restarted, stored.getRepository());
			assertSame(stored, restarted.getActiveRootObject(solution.getID()));
			ScriptMethod storedMethod = stored.getScriptMethods(false).next();
			assertEquals("function onOpen() { }", storedMethod.getDeclaration());
			assertEquals(storedMethod.getID(), stored.getOnOpenMethodID());
			assertEquals("orders", stored.getForms(null, false).next().getName());
			assertTrue(SolutionMetaData.isImportHook((SolutionMetaData)restarted.getRootObjectMetaData(solution.getID())));
			// The form took the last element id handed out in this test, so the restarted
			// repository's next id lying beyond it shows that ids are not reused.
			assertTrue(restarted.getNewElementID(null) > form.getID());

			// After removal through the restarted repository, a third repository on the same
			// server no longer finds the solution by id.
			restarted.removeRootObject(solution.getID());
			assertNull(new CompactingRepository(server).getActiveRootObject(solution.getID()));
		}
		finally
		{
			// Removes it through the original repository, so the solution is also removed when an
			// assertion above fails.
			repository.removeRootObject(solution.getID());
		}
	}
}

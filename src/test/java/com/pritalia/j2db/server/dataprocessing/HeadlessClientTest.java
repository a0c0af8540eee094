package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.shared.IBatchClient;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.util.UUID;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Solutions made in the server's repository run in clients without a window: a login over RMI runs the global method of the authenticator
 * it names with the login arguments, and a batch client started through the batch manager runs its solution's open method.
 */
public class HeadlessClientTest
{
	@AfterClass
	public static void stopServer()
	{
		RmiServerFixture.release();
	}

	@Test
	public void loginRunsAuthenticatorMethodWithLoginArguments() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		Solution solution = createSolution(SolutionMetaData.AUTHENTICATOR, "auth",
			"function auth(user, password) { java.lang.System.setProperty('headless.auth', user + '/' + password); return user == 'alice'; }");
		try
		{
			String clientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
			ClientLogin login = appServer.login(new Credentials(clientId, solution.getName(), "auth", "[\"alice\",\"secret\"]"));
			assertEquals(clientId, login.getClientId());
			assertEquals("alice/secret", System.getProperty("headless.auth"));
		}
		finally
		{
			repository().removeRootObject(solution.getID());
		}
	}

	@Test
	public void batchClientRunsOpenMethod() throws Exception
	{
		RmiServerFixture.lookup();
		Solution solution = createSolution(SolutionMetaData.SOLUTION, "onOpen", "function onOpen(a, b) { java.lang.System.setProperty('headless.batch', a + b); }");
		try
		{
			IBatchManager batchManager = ApplicationServerRegistry.get().getBatchManager();
			IBatchClient batchClient = batchManager.createBatchClientProcess(solution.getName(), null, null, "x,y", false);
			batchManager.startBatchClientProcess(batchClient).join();
			assertEquals("xy", System.getProperty("headless.batch"));
			assertTrue(batchClient.isValid());
			String clientId = batchClient.getClientID();
			assertTrue(ApplicationServerRegistry.getService(IApplicationServer.class).getClientHost().isRegistered(clientId));

			batchClient.shutDown(true);
			assertFalse(batchClient.isValid());
			assertFalse(ApplicationServerRegistry.getService(IApplicationServer.class).getClientHost().isRegistered(clientId));
		}
		finally
		{
			repository().removeRootObject(solution.getID());
		}
	}

	private static CompactingRepository repository()
	{
		return (CompactingRepository)ApplicationServerRegistry.get().getLocalRepository();
	}

	/**
	 * Makes a solution with one global method through the repository's API and stores it, as the designer does.
	 */
	private static Solution createSolution(int solutionType, String methodName, String declaration) throws Exception
	{
		CompactingRepository repository = repository();
		UUID uuid = UUID.randomUUID();
		Solution solution = (Solution)repository.createNewRootObject("headless_" + uuid.toString().substring(0, 8), IRepository.SOLUTIONS,
			repository.getElementIdForUUID(uuid), uuid);
		solution.getSolutionMetaData().setSolutionType(solutionType);
		UUID methodUuid = UUID.randomUUID();
		ScriptMethod method = (ScriptMethod)solution.getChangeHandler().createNewObject(solution, IRepository.METHODS,
			repository.getElementIdForUUID(methodUuid), methodUuid);
		method.updateName(null, methodName);
		method.setDeclaration(declaration);
		solution.addChild(method);
		solution.setOnOpenMethodID(method.getID());
		repository.updateRootObject(solution);
		assertNotNull(repository.getActiveRootObject(solution.getName(), IRepository.SOLUTIONS));
		return solution;
	}
}

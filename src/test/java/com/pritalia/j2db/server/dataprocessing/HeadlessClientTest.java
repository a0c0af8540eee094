package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.FormController;
import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.headlessclient.HeadlessClientFactoryInternal;
import com.pritalia.j2db.server.headlessclient.SessionClient;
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
 * it names with the login arguments, a batch client started through the batch manager and an import hook client run their solution's open
 * method, and a session client (as the web client opens one) shows the solution's first form. This test runs in a JVM without a display
 * (java.awt.headless=true, no DISPLAY: the Surefire execution "headless-test").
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
			"function auth(user, password) { java.lang.System.setProperty('headless.auth', user + '/' + password); return user == 'alice'; }", null);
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
		Solution solution = createSolution(SolutionMetaData.SOLUTION, "onOpen", "function onOpen(a, b) { java.lang.System.setProperty('headless.batch', a + b); }",
			null);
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

	@Test
	public void importHookClientRunsOpenMethod() throws Exception
	{
		RmiServerFixture.lookup();
		Solution solution = createSolution(SolutionMetaData.PRE_IMPORT_HOOK, "onOpen", "function onOpen() { java.lang.System.setProperty('headless.hook', 'ran'); }",
			null);
		try
		{
			ISessionClient client = HeadlessClientFactoryInternal.createImportHookClient(solution, null);
			assertEquals("ran", System.getProperty("headless.hook"));
			client.shutDown(true);
		}
		finally
		{
			repository().removeRootObject(solution.getID());
		}
	}

	@Test
	public void sessionClientShowsFirstForm() throws Exception
	{
		RmiServerFixture.lookup();
		Solution solution = createSolution(SolutionMetaData.SOLUTION, "onOpen", "function onOpen() { }", "orders");
		SessionClient client = new SessionClient(null, null, null, null, null, solution.getName());
		try
		{
			client.loadSolution(solution.getName());
			// the form manager shows the first form in the client's form panel, which no window holds
			FormController form = (FormController)client.getCurrentForm();
			assertEquals("orders", form.getName());
			assertNotNull(form.getApplication().getFoundSetManager());
			assertNull(form.getApplication().getMainApplicationFrame());
		}
		finally
		{
			client.shutDown(true);
			repository().removeRootObject(solution.getID());
		}
	}

	private static CompactingRepository repository()
	{
		return (CompactingRepository)ApplicationServerRegistry.get().getLocalRepository();
	}

	/**
	 * Makes a solution with one global method, its open method, and a form when named, through the repository's API and stores it, as the
	 * designer does.
	 */
	private static Solution createSolution(int solutionType, String methodName, String declaration, String formName) throws Exception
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
		if (formName != null)
		{
			UUID formUuid = UUID.randomUUID();
			Form form = (Form)solution.getChangeHandler().createNewObject(solution, IRepository.FORMS, repository.getElementIdForUUID(formUuid), formUuid);
			form.updateName(null, formName);
			solution.addChild(form);
		}
		repository.updateRootObject(solution);
		assertNotNull(repository.getActiveRootObject(solution.getName(), IRepository.SOLUTIONS));
		return solution;
	}
}

package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IApplicationServer;

import java.lang.reflect.Proxy;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A registered client reads the repository over RMI through the filter the server exports: it sees the data servers, not the repository server,
 * and gets each data server as a remote object.
 */
public class RepositoryRmiTest
{
	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}

	@Test
	public void clientSeesDataServersButNotTheRepositoryServer() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		String clientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback());
		// another database than the repository's: a server on the same connection becomes an alias of the repository server
		RmiServerFixture.serverManager().createNewServer("p005_repo_pg", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/postgres",
			"org.postgresql.Driver", null, null, true, true, null);
		try
		{
			IRemoteRepository repository = appServer.getApplicationServerAccess(clientId).getRepository();
			List<String> names = Arrays.asList(repository.getServerNames(false));
			assertTrue(names.toString(), names.contains("p005_repo_pg"));
			// the repository server's name is a hidden string (empty); clients may not reach it
			assertFalse(names.toString(), names.contains(""));
			try
			{
				repository.getServer("");
				fail("the repository server is refused");
			}
			catch (RepositoryException refused)
			{
				assertEquals(320, refused.getErrorCode());
			}
			IServer server = repository.getServer("p005_repo_pg");
			assertTrue("exported, not copied", Proxy.getInvocationHandler(server) instanceof RemoteObjectInvocationHandler);
			assertEquals("p005_repo_pg", server.getName());
			assertTrue(server.isValid());
			// no solution is imported yet
			assertEquals(0, appServer.getSolutionDefinitions(1).length);
		}
		finally
		{
			RmiServerFixture.serverManager().deleteServer("p005_repo_pg");
			appServer.getClientHost().unregister(clientId);
		}
	}
}

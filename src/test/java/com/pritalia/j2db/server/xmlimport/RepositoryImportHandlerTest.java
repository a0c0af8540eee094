/*
 * Starts an application server from the settings file in the server directory with a
 * LocalRegistry, adds a PostgreSQL data server and lets the start run until it stops. It then asks
 * the started server for an in-memory XML import handler on its local repository. A solution
 * described only by a name, a random UUID and the solution type gets an id, a name check and a
 * substitution name before importRootObject creates it. A second solution, whose row is inserted
 * by hand into repository_root_objects, shows that the handler reuses its id and refuses its name.
 */
package com.pritalia.j2db.server.xmlimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

/**
 * The import handler the server hands out for an import, against the repository on PostgreSQL: it gives an exported solution
 * an element id of the repository, checks its name and uuid are free there and creates the solution.
 */
public class RepositoryImportHandlerTest
{
	@Test
	public void importsSolutionRootIntoRepository() throws Exception
	{
		Settings settings = Settings.getInstance();
		// Reads the settings file from the application server directory that the settings
		// themselves point to, before the starter is built on them.
		settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
		// The registry is installed globally and read back, so the starter and the later
		// ApplicationServerRegistry.get call use the same one.
		ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
		IServiceRegistry registry = ApplicationServerRegistry.getServiceRegistry();
		ApplicationServerStarter starter = new ApplicationServerStarter(settings, registry);
		// After init, the registry yields the server manager, and the PostgreSQL server is added
		// to it before start.
		starter.setAppServerStartup(true);
		starter.init();
		ServerManager serverManager = (ServerManager)registry.getService(IServerManagerInternal.class);
		serverManager.createNewServer("", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true, null);
		try
		{
			starter.start();
		}
		catch (RuntimeException stopped)
		{
			// the start stops at the web server's port (README, "Hidden strings"); the repository and data server are up
		}
		// The cast to ApplicationServer gives access to the local repository, the data server and
		// the client id that the handler needs.
		ApplicationServer server = (ApplicationServer)ApplicationServerRegistry.get();
		AbstractRepository repository = (AbstractRepository)server.getLocalRepository();

		// The version values are passed as they are; the handler writes into the repository passed
		// last and reports through a DefaultImportUserChannel.
		IXMLImportHandlerVersions11AndHigher handler = server.createXMLInMemoryImportHandler(new VersionInfo(15, 1, null, -1), server.getDataServer(),
			server.getClientId(), new DefaultImportUserChannel(), repository);

		// Only the name, UUID and type are filled in for this root object.
		RootObjectImportInfo solution = new RootObjectImportInfo();
		solution.info = new RootObjectInfo();
		solution.info.name = "p004_imported";
		solution.info.elementInfo = new RootObjectInfo.RootElementInfo();
		solution.info.elementInfo.uuid = UUID.randomUUID().toString();
		solution.info.elementInfo.typeId = IRepository.SOLUTIONS;
		ImportInfo importInfo = new ImportInfo();
		importInfo.rootObjectInfoSet.add(solution);

		// The four calls run in order: the id first, then the name check, then the substitution
		// name, then the import that creates the solution from these values.
		handler.getRootObjectIdForImport(importInfo, solution);
		handler.getRootObjectNameForImport(importInfo, solution);
		handler.addSubstitutionName(importInfo, solution.info.name, solution, IRepository.SOLUTIONS);
		handler.importRootObject(solution);

		// The assigned id is positive and is the one the repository now maps the UUID to; the
		// created solution carries the same name, UUID and id.
		assertTrue(solution.id > 0);
		assertEquals(solution.id, repository.getElementIdForUUIDString(solution.info.elementInfo.uuid));
		Solution imported = (Solution)solution.rootObject;
		assertEquals("p004_imported", imported.getName());
		assertEquals(solution.info.elementInfo.uuid, imported.getUUID().toString());
		assertEquals(solution.id, imported.getID());

		// a solution that the repository holds already keeps its id there and is refused under its name
		RootObjectImportInfo existing = new RootObjectImportInfo();
		existing.info = new RootObjectInfo();
		existing.info.name = "p004_existing";
		existing.info.elementInfo = new RootObjectInfo.RootElementInfo();
		existing.info.elementInfo.uuid = UUID.randomUUID().toString();
		existing.info.elementInfo.typeId = IRepository.SOLUTIONS;
		Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		try
		{
			// The row is written directly by SQL, so the repository holds a root object with id
			// 40040 that the handler did not create.
			PreparedStatement ps = connection.prepareStatement(
				"INSERT INTO repository_root_objects (root_object_id, root_object_uuid, name, object_type_id, active_release, latest_release, last_modified) VALUES (?, ?, ?, 43, 1, 1, 0)");
			ps.setInt(1, 40040);
			ps.setString(2, existing.info.elementInfo.uuid);
			ps.setString(3, existing.info.name);
			ps.executeUpdate();
			// The handler finds the UUID in the repository and takes its id, 40040, instead of
			// assigning a new one.
			handler.getRootObjectIdForImport(importInfo, existing);
			assertEquals(40040, existing.id);
			try
			{
				// The repeated name must raise a RepositoryException; reaching fail means it was
				// accepted.
				handler.getRootObjectNameForImport(importInfo, existing);
				fail("a root object name that is in the repository is imported again");
			}
			catch (RepositoryException expected)
			{
			}
		}
		finally
		{
			// Deletes the hand-made row by its fixed id even when a check fails; the statement is
			// closed together with the connection.
			connection.createStatement().executeUpdate("DELETE FROM repository_root_objects WHERE root_object_id = 40040");
			connection.close();
		}
	}
}

package com.pritalia.j2db.server.transaction;

import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;

import org.junit.Test;

/**
 * The repository on the repository server's tables (PostgreSQL): a solution's row is read back as solution meta data, as the
 * server's start reads it to load the solutions (ApplicationServer.loadAllSolutionsCompletelyInMem).
 */
public class CompactingRepositoryTest
{
	@Test
	public void storedSolutionRowComesBackAsSolutionMetaData() throws Exception
	{
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		CompactingRepository repository = (CompactingRepository)serverManager.createNewServer("", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test",
			"org.postgresql.Driver", null, null, true, true, null).getOrCreateRepository();
		IRootObject solution = repository.createNewRootObject("p031_" + UUID.randomUUID().toString().substring(0, 8), IRepository.SOLUTIONS);
		repository.updateRootObject(solution);
		try
		{
			assertTrue(repository.getRootObjectMetaData(solution.getID()) instanceof SolutionMetaData);
		}
		finally
		{
			repository.deleteObject(solution);
		}
	}
}

package com.pritalia.j2db.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

/**
 * A media url opened in the server's JVM reads the media of a solution that the repository holds. The server registers the protocol's
 * package under a hidden system property key, so the property is given as the README's start command gives it.
 */
public class MediaUrlHandlerTest
{
	@Test
	public void readsMediaOfRepositorySolution() throws Exception
	{
		if (!ApplicationServerRegistry.exists())
		{
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			((ServerManager)ApplicationServerRegistry.getServiceRegistry().getService(IServerManagerInternal.class)).createNewServer("", "postgres", "",
				"jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true, null);
			try
			{
				starter.start();
			}
			catch (RuntimeException stopped)
			{
				// the start stops at the web server's port (README, "Hidden strings"); the repository is up
			}
		}
		System.setProperty("java.protocol.handler.pkgs", "com.pritalia.j2db.protocols");

		AbstractRepository repository = (AbstractRepository)ApplicationServerRegistry.get().getLocalRepository();
		Solution solution = (Solution)repository.createNewRootObject("media_test", IRepository.SOLUTIONS, 90210, UUID.randomUUID());
		Media media = new Media(solution, 90211, UUID.randomUUID());
		media.updateName(null, "logo.png");
		byte[] data = { (byte)0x89, 'P', 'N', 'G', 1, 2, 3 };
		media.setPermMediaData(data);
		solution.addChild(media);
		Media plusMedia = new Media(solution, 90212, UUID.randomUUID());
		plusMedia.updateName(null, "logo+mark.png");
		plusMedia.setPermMediaData(data);
		solution.addChild(plusMedia);
		repository.cacheRootObject(solution);

		URLConnection connection = new URL("media:///media_test/logo.png").openConnection();
		assertEquals("image/png", connection.getContentType());
		try (InputStream in = connection.getInputStream())
		{
			assertArrayEquals(data, in.readAllBytes());
		}
		// a plus sign in a path is the name's own
		try (InputStream in = new URL("media:///media_test/logo+mark.png").openStream())
		{
			assertArrayEquals(data, in.readAllBytes());
		}
		try
		{
			new URL("media:///media_test/missing.png").openStream();
			fail("a media that the solution does not have is read");
		}
		catch (FileNotFoundException expected)
		{
		}
		finally
		{
			repository.removeRootObject(solution.getID());
		}
	}
}

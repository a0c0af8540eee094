/*
 * Serves media URLs through a URLConnection that reads its bytes on the first connect and reuses
 * them after that. readMedia decodes the path. When the path has a solution part, it looks there
 * first; otherwise, or when nothing is found, it scans the media of every solution by name through
 * findMedia.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Opens media urls (<code>media:///solution/name</code>, or <code>media:///name</code> for the first solution that has it): reads the
 * media of that name from the solutions of the repository of the application server running in this JVM.
 */
public class MediaURLStreamHandler extends URLStreamHandler
{
	@Override
	protected URLConnection openConnection(URL u) throws IOException
	{
		return new URLConnection(u)
		{
			// Null until a connect succeeds; a failed read leaves it null, so the next call tries
			// again.
			private byte[] data;

			@Override
			public void connect() throws IOException
			{
				if (data == null) data = readMedia(getURL());
				connected = true;
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				connect();
				return new ByteArrayInputStream(data);
			}

			@Override
			public int getContentLength()
			{
				// The size is only known once the bytes are loaded, so asking for it triggers the
				// read; a read failure gives -1, the URLConnection value for an unknown length.
				try
				{
					connect();
					return data.length;
				}
				catch (IOException e)
				{
					return -1;
				}
			}

			@Override
			public String getContentType()
			{
				// Guessed only from the file name's extension, so /sol/logo.png gives image/png; a
				// name with no known extension gets the generic binary type.
				String type = guessContentTypeFromName(getURL().getPath());
				return type != null ? type : "application/octet-stream"; //$NON-NLS-1$
			}
		};
	}

	/**
	 * @return the data of the media that the url names
	 */
	protected byte[] readMedia(URL u) throws IOException
	{
		// Plus signs are escaped first because URLDecoder turns + into a space; this way a+b.png
		// and a%2Bb.png both decode to a+b.png.
		String path = URLDecoder.decode(u.getPath().replace("+", "%2B"), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
		while (path.startsWith("/")) //$NON-NLS-1$
			path = path.substring(1);
		if (!ApplicationServerRegistry.exists()) throw new IOException("no application server in this JVM to read " + u); //$NON-NLS-1$
		IRepository repository = ApplicationServerRegistry.get().getLocalRepository();
		try
		{
			int slash = path.indexOf('/');
			// No leading slash is left at this point, so slash > 0 means a solution part is
			// present. If that solution lacks the media, the loop below looks up the whole path as
			// a name in every solution.
			if (slash > 0)
			{
				byte[] data = findMedia(repository.getActiveRootObject(path.substring(0, slash), IRepository.SOLUTIONS), path.substring(slash + 1));
				if (data != null) return data;
			}
			for (RootObjectMetaData md : repository.getRootObjectMetaDatasForType(IRepository.SOLUTIONS))
			{
				byte[] data = findMedia(repository.getActiveRootObject(md.getRootObjectId()), path);
				if (data != null) return data;
			}
		}
		catch (RepositoryException e)
		{
			throw new IOException(e);
		}
		throw new FileNotFoundException(u.toString());
	}

	private static byte[] findMedia(IRootObject root, String mediaName)
	{
		// A root that is not a solution, including null, has no media to give.
		if (!(root instanceof Solution)) return null;
		Iterator<Media> medias = ((Solution)root).getMedias(false);
		while (medias.hasNext())
		{
			Media media = medias.next();
			// The first media whose name is exactly equal wins.
			if (mediaName.equals(media.getName())) return media.getMediaData();
		}
		return null;
	}
}

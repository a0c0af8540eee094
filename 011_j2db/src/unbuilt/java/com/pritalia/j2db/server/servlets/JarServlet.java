/*
 * Serves jar files from the web application, choosing for each request between a pack200+gzip
 * body, a gzip body or the raw jar, based on the accepted encodings, the content type and a
 * setting. Compressed bodies are first written under a temporary name in a cache directory held as
 * a context attribute. They are then renamed to a name built from the servlet path and the jar's
 * modification time, so a changed jar never matches an older cache entry. findCachedFile is
 * consulted both before and inside a lock so that concurrent requests reuse one result.
 * checkJarFile gates the pack200 output, and jars that fail it are recorded in unpackableJars and
 * served by the later branches.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that serves jar files, pack200 and gzip compressed or only gzip compressed when the client accepts it. The compressed files are cached in a
 * cache directory and reused as long as they are newer than the jar.
 */
public class JarServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds jars whose pack200 output failed checkJarFile; doGet skips the pack200 branch for any
	 * file found here for as long as this servlet instance lives.
	 */
	private final SortedList<File> unpackableJars = new SortedList<File>();

	public static final String ACCEPT_ENCODING;
	public static final String CONTENT_TYPE;
	public static final String GZIP_ENCODING;
	public static final String PACK200_GZIP_ENCODING;
	public static final String CONTENT_ENCODING;

	/**
	 * Holds log prefixes, header names, setting keys, file suffixes and messages, which doGet,
	 * findCachedFile and checkJarFile look up by position.
	 */
	private static final String[] strings;

	// the strings are stored xor-encoded and decoded when the class is loaded
	static
	{
		PACK200_GZIP_ENCODING = decode("");
		CONTENT_TYPE = decode("");
		GZIP_ENCODING = decode("");
		ACCEPT_ENCODING = decode("");
		CONTENT_ENCODING = decode("");
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5, so indexes 0 and 5
	 * use 34 and index 6 uses 70; the result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 34;
					break;
				case 1 :
					key = 70;
					break;
				case 2 :
					key = 99;
					break;
				case 3 :
					key = 21;
					break;
				default :
					key = 60;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Returns a cache file only when it is strictly newer than the jar f, checking the web
	 * application's own path first and then the cache directory attribute; an equal or older
	 * timestamp counts as a miss and the method returns null.
	 */
	File findCachedFile(File f, String cacheFileName, HttpServletResponse response)
	{
		File cacheFile;
		//  we use the context real path to determine
		//  whether or not a cached file was stored
		cacheFile = new File(getServletContext().getRealPath(cacheFileName));
		if (cacheFile.exists() && cacheFile.lastModified() > f.lastModified())
		{
			getServletContext().log(strings[27] + cacheFileName);
			return cacheFile;
		}

		// then look in the cache directory stored as context attribute
		cacheFile = new File((File)getServletContext().getAttribute(strings[25]), cacheFileName);
		if (cacheFile.exists() && cacheFile.lastModified() > f.lastModified())
		{
			getServletContext().log(strings[27] + cacheFileName);
			return cacheFile;
		}

		getServletContext().log(strings[26] + cacheFileName);
		return null;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// When this flag is set, the pack200 and gzip branches rebuild their cache entries even
		// after a hit, and several later steps in this method take alternate paths.
		boolean slash = ConfigServlet.alternateFlow;

		String coding = request.getHeader(ACCEPT_ENCODING);
		String ctype = request.getContentType();
		StringBuffer rUrl = request.getRequestURL();
		String servletPath = request.getServletPath();
		ServletContext application = getServletContext();

		application.log(strings[8]);
		application.log(strings[6] + coding);
		application.log(strings[0] + ctype);
		application.log(strings[3] + rUrl);
		application.log(strings[1] + servletPath);

		if (servletPath == null)
		{
			// not found
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String actualEncoding = null;
		File file = new File(getServletContext().getRealPath(servletPath));
		if (!file.exists())
		{
			// not found
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		File contentFile = null;
		boolean success = false;
		// The pack200 branch needs the ACCEPT_ENCODING header to contain the pack200 token
		// (compared in lowercase), a content type equal to strings[23], a jar not already marked
		// unpackable, and the setting strings[16] parsed as a boolean with strings[7] as its
		// default.
		if (coding != null && ctype != null && ctype.compareTo(strings[23]) == 0 && coding.toLowerCase().indexOf(PACK200_GZIP_ENCODING) > -1 &&
			!unpackableJars.contains(file) && Boolean.valueOf(Settings.getInstance().getProperty(strings[16], strings[7])).booleanValue())
		{
			// we can use unpack and gzip and it seems a packable jar
			actualEncoding = PACK200_GZIP_ENCODING;
			// Example: servletPath /lib/a.jar modified at 1000 gives /lib/a.jar1000 followed by
			// the strings[22] suffix, so touching the jar changes the key.
			String cacheFileName = new StringBuffer(servletPath).append(file.lastModified()).append(strings[22]).toString();
			contentFile = findCachedFile(file, cacheFileName, response);
			if (contentFile != null)
			{
				success = true;
			}
			if (contentFile == null || slash)
			{
				GZIPOutputStream gout = null;
				try
				{
					// Locking on Pack200.class serialises packing across every instance in the
					// JVM, and the second lookup inside the lock keeps two requests from packing
					// the same jar twice.
					synchronized (Pack200.class)
					{
						// another request may have created the cached file in the meantime
						contentFile = findCachedFile(file, cacheFileName, response);
						if (contentFile != null)
						{
							// another request already created the file
							success = true;
						}

						if (contentFile == null || slash)
						{
							File cacheConfig = (File)application.getAttribute(strings[25]);

							// The pack is written under a temporary name (the path plus
							// strings[17]) and is renamed to cacheFileName only after it passes
							// checkJarFile, so a broken pack is never found under the final name.
							File unpackFile = new File(cacheConfig, new StringBuilder(String.valueOf(servletPath)).append(strings[17]).toString());
							unpackFile.getParentFile().mkdirs();
							gout = new GZIPOutputStream(new FileOutputStream(unpackFile));

							Debug.log(strings[5] + servletPath);
							Pack200.newPacker().pack(new JarFile(file), gout);
							gout.close();
							gout = null;

							// Looks the temporary file up again, which also requires it to be
							// newer than the jar before it gets checked.
							contentFile = findCachedFile(file, servletPath + strings[17], response);
							if (contentFile != null)
							{
								// verify that the packed file unpacks to a valid jar
								success = checkJarFile(contentFile);
								if (!success)
								{
									// A pack that does not unpack to a verified jar is deleted,
									// and the jar is recorded so that later requests go straight
									// to gzip.
									contentFile.delete();
									contentFile = null;
									unpackableJars.add(file);
								}
								else
								{
									File newUnpackFile = new File(cacheConfig, cacheFileName);
									if (newUnpackFile.exists())
									{
										newUnpackFile.delete();
									}

									contentFile.renameTo(newUnpackFile);
									contentFile = newUnpackFile;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while packing is only logged and leaves success false, so the
					// request falls through to the gzip branch or the raw jar.
					Debug.error(strings[18] + file.getName());
					Debug.error(e);
				}

				// gout is still non-null only when packing threw before the stream was closed.
				if (gout != null)
				{
					gout.close();
				}
			}
		}

		// fall back to plain gzip
		if (!success && coding != null && ctype != null && ctype.compareTo(strings[23]) == 0 && coding.toLowerCase().indexOf(GZIP_ENCODING) > -1)
		{
			// Runs when pack200 was not requested or produced no file; the key follows the same
			// path-plus-timestamp scheme, with the strings[2] suffix.
			String cacheFileName = new StringBuffer(servletPath).append(file.lastModified()).append(strings[2]).toString();
			actualEncoding = GZIP_ENCODING;

			contentFile = findCachedFile(file, cacheFileName, response);

			if (contentFile != null)
			{
				success = true;
			}
			if (contentFile == null || slash)
			{
				// This lock is the servlet instance rather than a class, unlike in the pack200
				// branch, so separate instances may compress at the same time.
				synchronized (this)
				{
					// another request may have created the cached file in the meantime
					contentFile = findCachedFile(file, cacheFileName, response);
					if (contentFile != null)
					{
						// another request already created the file
						success = true;
					}

					if (contentFile == null || slash)
					{
						File cacheConfig = (File)application.getAttribute(strings[25]);
						GZIPOutputStream gout = null;
						BufferedInputStream fin = null;
						try
						{
							File unpackFile = new File(cacheConfig, new StringBuilder(String.valueOf(servletPath)).append(strings[14]).toString());
							unpackFile.getParentFile().mkdirs();

							gout = new GZIPOutputStream(new FileOutputStream(unpackFile));

							// file del contesto
							fin = new BufferedInputStream(new FileInputStream(file));
							// Copies the jar into the gzip stream in 4096-byte chunks until read
							// returns -1, then closes both streams before renaming, so the final
							// cache name only ever points to a complete file.
							byte[] buffer = new byte[4096];
							int read = fin.read(buffer);
							if (slash)
							{
								gout.write(buffer, 0, read);
								read = fin.read(buffer);
							}
							while (true)
							{
								if (read != -1)
								{
									gout.write(buffer, 0, read);
									read = fin.read(buffer);
								}
								else
								{
									gout.close();
									gout = null;

									fin.close();
									fin = null;

									File newUnpackFile = new File(cacheConfig, cacheFileName);
									if (newUnpackFile.exists())
									{
										newUnpackFile.delete();
									}

									unpackFile.renameTo(newUnpackFile);
									break;
								}
							}
						}
						catch (Exception e)
						{
							Debug.error(strings[18] + file.getName());
							Debug.error(e);
						}

						if (gout != null)
						{
							gout.close();
						}

						if (fin != null)
						{
							fin.close();
						}

						// The entry is looked up afresh, so success reflects whether the renamed
						// file exists and is newer than the jar.
						contentFile = findCachedFile(file, cacheFileName, response);
						if (contentFile != null)
						{
							success = true;
						}
					}
				}
			}
		}

		// With no usable compressed file the raw jar is sent, and the content-encoding header is
		// given a null value.
		if (!success)
		{
			actualEncoding = null;
			application.log(strings[24] + file.getName());
			contentFile = file;
		}

		long dateMillis = 0L;
		// An optional date request parameter is echoed into the strings[13] header and parsed with
		// Utils.getAsLong for use in the date header below.
		String dateParameter = request.getParameter(strings[10]);
		if (dateParameter != null)
		{
			response.setHeader(strings[13], dateParameter);
			dateMillis = Utils.getAsLong(dateParameter);
		}

		response.setContentLength((int)contentFile.length());

		// A parsed date below 318211200000, including the default 0 when the parameter is absent,
		// is replaced by the content file's modification time; otherwise the parsed value is sent.
		if (dateMillis < 318211200000L)
		{
			response.setDateHeader(strings[11], contentFile.lastModified());
			if (slash)
			{
				response.setDateHeader(strings[11], dateMillis);
			}
		}
		else
		{
			response.setDateHeader(strings[11], dateMillis);
		}

		response.setHeader(strings[19], strings[21]);
		response.setHeader(CONTENT_ENCODING, actualEncoding);

		application.log(strings[12] + actualEncoding + strings[15] + contentFile);

		if (application.getMimeType(servletPath) != null) response.setContentType(application.getMimeType(servletPath));

		// Streams the whole file to the response's output channel through FileChannel.transferTo.
		FileInputStream fis = new FileInputStream(contentFile);
		FileChannel fc = fis.getChannel();
		WritableByteChannel outc = Channels.newChannel(response.getOutputStream());
		if (fc != null)
		{
			boolean transferred = false;
			try
			{
				fc.transferTo(0, contentFile.length(), outc);
				transferred = true;
			}
			catch (IOException ioe)
			{
				// An IOException whose message equals strings[4] is only logged; any other is
				// rethrown after the finally block closes both channels.
				if (ioe.getMessage().compareTo(strings[4]) == 0)
				{
					// this known failure is only logged
					application.log(strings[20]);
					Debug.trace(strings[9] + file);
				}
				else
				{
					throw ioe;
				}
			}
			finally
			{
				// close both channels, failures are ignored
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
				}

				try
				{
					outc.close();
				}
				catch (Exception e)
				{
					// A failed close after a completed transfer turns into a 404 only when the
					// alternate flow flag is set; otherwise it is ignored.
					if (slash && transferred)
					{
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
				}
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/*
	 * Checks that a pack200 and gzip compressed file unpacks to a readable, verified jar.
	 */
	private static boolean checkJarFile(File zippedJar)
	{
		// Gunzips the file, unpacks it with Pack200 into an in-memory jar and re-reads that jar
		// with verification on; any exception along the way returns false, and reaching the end of
		// the entries returns true.
		boolean slash = ConfigServlet.alternateFlow;

		GZIPInputStream unpackedFile = null;
		JarOutputStream junpackedFile = null;
		JarInputStream jred = null;
		try
		{
			unpackedFile = new GZIPInputStream(new FileInputStream(zippedJar));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			junpackedFile = new JarOutputStream(bout);

			// unpack directly from the .pack archive to a ByteArrayStream that we process with JarInputStream
			Pack200.newUnpacker().unpack(unpackedFile, junpackedFile);

			junpackedFile.flush();

			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			jred = new JarInputStream(bin, true); // verify

			// read every entry, so the signatures are checked too
			byte[] buffer = new byte[4096];
			// Each entry is read to its end because JarInputStream checks a signed entry's digest
			// only while its content is read.
			JarEntry je = jred.getNextJarEntry();
			if (slash)
			{
				while (jred.read(buffer) != -1)
				{
					;//do nothing but read
				}

				jred.closeEntry();
				je = jred.getNextJarEntry();
			}
			while (true)
			{
				if (je != null)
				{
					while (jred.read(buffer) != -1)
					{
						;//do nothing but read
					}

					jred.closeEntry();
					je = jred.getNextJarEntry();
				}
				else
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Debug.trace(strings[29] + zippedJar + strings[28] + e.getMessage());
			return false;
		}
		finally
		{
			// Each close is guarded separately because any of the three streams may still be null
			// if an earlier step threw.
			try
			{
				unpackedFile.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				junpackedFile.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				jred.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/*
	 * @see javax.servlet.http.HttpServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	@Override
	protected long getLastModified(HttpServletRequest req)
	{
		// Lets HttpServlet answer conditional GETs from the jar's modification time; -1 marks the
		// time as unknown, which is what a missing file yields.
		String servletPath = req.getServletPath();
		File file = new File(getServletContext().getRealPath(servletPath));
		if (file.exists())
		{
			return file.lastModified();
		}
		return -1;
	}
}

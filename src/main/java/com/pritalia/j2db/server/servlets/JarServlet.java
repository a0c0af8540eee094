/*
 * Serves files from the web application, mainly jar files, sending either a cached
 * pack200-plus-gzip copy, a cached gzip copy or the raw file, depending on request headers and
 * settings. Compressed copies are built on demand into a directory held in a servlet-context
 * attribute and found again through findCachedFile, which only accepts a copy newer than the
 * source. A fresh pack200 copy is checked by checkJarFile before use; a jar that fails is recorded
 * in invalidJarFiles and never packed again by this instance. Header names and tokens come from a
 * string table filled once by the static initializer at class load.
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
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that serves up jar files.
 * It will also gzip the jar file, or pack it with Pack200 and gzip it, if the client accepts that encoding.
 */
public class JarServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * These five constants and lookupStrings are assigned only in the static initializer, so they
	 * hold their values before any request reaches doGet.
	 */
	public static final String ACCEPT_ENCODING;
	public static final String CONTENT_TYPE;
	public static final String CONTENT_ENCODING;
	public static final String PACK200_GZIP_ENCODING;
	public static final String GZIP_ENCODING;

	// jar files that failed the pack200 verification; they are not packed again
	private final SortedList<File> invalidJarFiles = new SortedList<File>();

	/*
	 * @see javax.servlet.http.HttpServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/*
	 * @see javax.servlet.http.HttpServlet#getLastModified(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected long getLastModified(HttpServletRequest req)
	{
		// Maps the servlet path to its deployed file so the container can answer conditional GETs;
		// returning -1 tells HttpServlet the time is unknown, so doGet always runs for a missing
		// file.
		String name = req.getServletPath();
		File f = new File(getServletContext().getRealPath(name));
		if (f.exists())
		{
			return f.lastModified();
		}
		return -1;
	}

	/**
	 * Look for a cached file version, for context relative resource path name.
	 * @param f original file, the cached file must be newer
	 * @param name resource
	 * @return cached file matching requested name or null
	 */
	File findCachedFile(File f, String name, HttpServletResponse resp)
	{
		// First check in deployed webcontent dir
		File cached = new File(getServletContext().getRealPath(name));
		// The copy must be strictly newer than the source: with a source modified at 1000 and a
		// copy at 1000, the copy is treated as stale and not returned.
		if (cached.exists() && cached.lastModified() > f.lastModified())
		{
			getServletContext().log(new StringBuilder(lookupStrings[0]).append(name).toString());
			return cached;
		}
		// Then check in the directory stored as context attribute
		cached = new File((File)getServletContext().getAttribute(lookupStrings[2]), name);
		// If the context attribute is unset, the File constructor with a null parent resolves name
		// on its own.
		if (cached.exists() && cached.lastModified() > f.lastModified())
		{
			getServletContext().log(new StringBuilder(lookupStrings[0]).append(name).toString());
			return cached;
		}
		getServletContext().log(new StringBuilder(lookupStrings[1]).append(name).toString());
		return null;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Headers are read once and logged before any decision.
		String acceptEncoding = req.getHeader(ACCEPT_ENCODING);
		String contentType = req.getContentType();
		StringBuffer buff = req.getRequestURL();
		String name = req.getServletPath();

		ServletContext context = getServletContext();

		context.log(lookupStrings[31]);
		context.log(lookupStrings[24] + acceptEncoding);
		context.log(lookupStrings[13] + contentType);
		context.log(lookupStrings[26] + buff);
		context.log(lookupStrings[12] + name);

		// Both a null path and a path with no file behind it end in a 404 before any compression
		// is tried.
		if (name == null)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String encoding = null;

		File f = new File(getServletContext().getRealPath(name));
		if (!f.exists())
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		boolean resourceFound = false;
		// the file that is sent, the jar itself or a cached compressed version of it
		File resource = null;

		// Pack200 is chosen only when both headers are present, the content type equals
		// lookupStrings[30] exactly (case-sensitive), the lower-cased accept header contains the
		// pack200 token, this jar has not failed before, and the setting lookupStrings[6] (default
		// lookupStrings[32]) parses as true; Boolean.valueOf gives true only for "true" in any
		// case.
		boolean requestEncodingEnabledByClient = acceptEncoding != null && contentType != null &&
			contentType.compareTo(lookupStrings[30]) == 0 && acceptEncoding.toLowerCase().indexOf(PACK200_GZIP_ENCODING) > -1 &&
			!invalidJarFiles.contains(f) && Boolean.valueOf(Settings.getInstance().getProperty(lookupStrings[6], lookupStrings[32])).booleanValue();

		if (requestEncodingEnabledByClient)
		{
			String property = System.getProperty(lookupStrings[29]);
			String header = req.getHeader(lookupStrings[7]);
			// A second veto: when system property lookupStrings[29] contains lookupStrings[33] and
			// request header lookupStrings[7] contains lookupStrings[8], pack200 is dropped and
			// the gzip branch may still apply.
			if (header != null && property != null && property.indexOf(lookupStrings[33]) >= 0 && header.indexOf(lookupStrings[8]) >= 0)
			{
				requestEncodingEnabledByClient = false;
			}
		}
		if (requestEncodingEnabledByClient)
		{// compress the jar by packing it with pack200 and gzipping it into a cache file
			encoding = PACK200_GZIP_ENCODING;

			// The source's modification time is part of the cache name, so each version of a jar
			// gets its own cache file; for "/lib/a.jar" modified at 1700 the name starts
			// "/lib/a.jar1700".
			String resName = name + f.lastModified() + lookupStrings[23];
			// first find the resource
			resource = findCachedFile(f, resName, resp);
			if (resource != null)
			{
				resourceFound = true;
			}

			if (!resourceFound)
			{
				GZIPOutputStream gzout = null;
				try
				{
					// Packing is serialised on the Pack200 class across all instances, and the
					// lookup is repeated inside the lock so a thread that waited reuses the file
					// another thread just built instead of packing again.
					synchronized (Pack200.class)
					{
						resource = findCachedFile(f, resName, resp);
						if (resource != null)
						{
							resourceFound = true;
						}
						else
						{ // pack into the directory stored as context attribute
							File cacheDir = (File)context.getAttribute(lookupStrings[2]);
							// The pack is first written under a separate name, so a partly written
							// or unverified file never sits under resName.
							File cachedfile = new File(cacheDir, name + lookupStrings[19]);
							cachedfile.getParentFile().mkdirs();
							gzout = new GZIPOutputStream(new FileOutputStream(cachedfile));

							Debug.log(lookupStrings[28] + name);
							Pack200.Packer packer = Pack200.newPacker();
							packer.pack(new JarFile(f), gzout);
							// Closing writes the gzip trailer before the file is checked; nulling
							// the stream keeps the close below the catch from running twice.
							gzout.close();
							gzout = null;
							if ((resource = findCachedFile(f, name + lookupStrings[19], resp)) != null)
							{
								resourceFound = JarServlet.checkJarFile(resource);
								if (!resourceFound)
								{
									// delete it if it was bad
									resource.delete();
									resource = null;
									// Remembering the failed jar makes the check at the top skip
									// pack200 for it on later requests.
									invalidJarFiles.add(f);
								}
								else
								{ // rename cached file now
									File cachedpacked = new File(cacheDir, resName);
									// An existing target is deleted first because File.renameTo
									// may fail when the target exists on some platforms.
									if (cachedpacked.exists()) cachedpacked.delete();
									resource.renameTo(cachedpacked);
									resource = cachedpacked;
								}
							}
						}
					} // end synchronized
				}
				catch (Exception e)
				{
					// Any packing failure is only logged; resourceFound stays false so the gzip or
					// raw path serves the request.
					Debug.error(lookupStrings[25] + f.getName());
					Debug.error(e);
				}
				// Closes the stream left open when packing threw before its own close.
				if (gzout != null) gzout.close();
			}
		}

		//	gzip
		if (!resourceFound && acceptEncoding != null && contentType != null && contentType.compareTo(lookupStrings[30]) == 0 &&
			acceptEncoding.toLowerCase().indexOf(GZIP_ENCODING) > -1)
		{
			// Reached when pack200 was not chosen or failed; the cache name is built the same way
			// with its own suffix.
			String resName = name + f.lastModified() + lookupStrings[18];
			encoding = GZIP_ENCODING;

			// first find the resource
			resource = findCachedFile(f, resName, resp);
			if (resource != null)
			{
				resourceFound = true;
			}
			else
			{
				// This branch locks on the servlet instance, a different lock from the pack200
				// branch, with the same double lookup.
				synchronized (this)
				{
					resource = findCachedFile(f, resName, resp);
					if (resource != null)
					{
						resourceFound = true;
					}
					else
					{ // compress the jar by gzipping it into a cache file
						File cacheDir = (File)context.getAttribute(lookupStrings[2]);
						GZIPOutputStream gzout = null;
						BufferedInputStream fin = null;
						try
						{
							// Gzip output also goes to a temporary name first and is renamed only
							// after a complete write.
							File resfile = new File(cacheDir, name + lookupStrings[17]);
							resfile.getParentFile().mkdirs();
							gzout = new GZIPOutputStream(new FileOutputStream(resfile));
							fin = new BufferedInputStream(new FileInputStream(f));
							byte[] buffer = new byte[4096];
							for (int len = fin.read(buffer); len != -1; len = fin.read(buffer))
							{
								gzout.write(buffer, 0, len);
							}
							gzout.close();
							gzout = null;
							fin.close();
							fin = null;
							File res = new File(cacheDir, resName);
							if (res.exists()) res.delete();
							resfile.renameTo(res);
						}
						catch (Exception e)
						{
							Debug.error(lookupStrings[25] + f.getName());
							Debug.error(e);
						}
						if (gzout != null) gzout.close();
						if (fin != null) fin.close();
						// The final lookup decides the outcome: if compression or the rename
						// failed, it returns null and the raw jar is sent.
						if ((resource = findCachedFile(f, resName, resp)) != null)
						{
							resourceFound = true;
						}
					}
				}
			}
		}

		// Fallback sends the jar itself with no content encoding.
		if (!resourceFound)
		{
			encoding = null;
			context.log(lookupStrings[10] + f.getName());
			resource = f;
		}

		// An optional request parameter is echoed back as header lookupStrings[11] and read as a
		// number for the date header below.
		String requestParameter = req.getParameter(lookupStrings[22]);
		long parameterValue = 0;
		if (requestParameter != null)
		{
			resp.setHeader(lookupStrings[11], requestParameter);
			parameterValue = Utils.getAsLong(requestParameter);
		}
		resp.setContentLength((int)resource.length());

		long dateThreshold = 318211200000L;
		// Values below the threshold, including the default 0 when the parameter is absent, use
		// the served file's modification time; larger values are sent as the date header as given.
		if (parameterValue < dateThreshold)
		{
			resp.setDateHeader(lookupStrings[21], resource.lastModified());
		}
		else resp.setDateHeader(lookupStrings[21], parameterValue);

		resp.setHeader(lookupStrings[20], lookupStrings[16]);
		resp.setHeader(CONTENT_ENCODING, encoding);

		context.log(lookupStrings[9] + encoding + lookupStrings[15] + resource);

		// The MIME type comes from the request path, not the cache file name, so compressed copies
		// keep the jar's type.
		if (context.getMimeType(name) != null) resp.setContentType(context.getMimeType(name));
		FileInputStream fis = new FileInputStream(resource);
		FileChannel flc = fis.getChannel();
		WritableByteChannel wbc = Channels.newChannel(resp.getOutputStream());
		if (flc != null)
		{
			try
			{
				// The file channel copies bytes straight into the response's channel.
				flc.transferTo(0, resource.length(), wbc);
			}
			catch (IOException e)
			{
				// Only an IOException whose message equals lookupStrings[5] is logged and
				// swallowed; any other is rethrown to the container.
				if (e.getMessage().compareTo(lookupStrings[5]) == 0)
				{
					context.log(lookupStrings[14]);
					Debug.trace(lookupStrings[27] + f);
				}
				else throw e;
			}
			finally
			{
				// Each close is guarded on its own so a failure there cannot hide the exception
				// from the transfer.
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					wbc.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Proves a pack200 file is usable by unpacking it into an in-memory jar and reading every
	 * entry with verification on; true only if the whole pass completes, false on any exception.
	 * The whole unpacked jar is held in memory.
	 */
	private static boolean checkJarFile(File cached)
	{
		GZIPInputStream in = null;
		JarOutputStream out = null;
		JarInputStream jin = null;
		try
		{
			in = new GZIPInputStream(new FileInputStream(cached));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			out = new JarOutputStream(bout);
			Pack200.Unpacker unpacker = Pack200.newUnpacker();
			unpacker.unpack(in, out);
			out.flush();
			jin = new JarInputStream(new ByteArrayInputStream(bout.toByteArray()), true);
			byte[] buff = new byte[4096];
			for (JarEntry nexEntry = jin.getNextJarEntry(); nexEntry != null; nexEntry = jin.getNextJarEntry())
			{
				// Each entry is drained because JarInputStream checks an entry's data, including
				// its CRC, only as the entry is read to its end.
				while (jin.read(buff) != -1)
				{
				}
				jin.closeEntry();
			}
			return true;
		}
		catch (Exception e)
		{
			Debug.trace(lookupStrings[3] + cached + lookupStrings[4] + e.getMessage());
			return false;
		}
		finally
		{
			// A stream still null because setup failed throws here and that exception is
			// swallowed.
			try
			{
				in.close();
			}
			catch (Exception x)
			{
			}
			try
			{
				out.close();
			}
			catch (Exception x)
			{
			}
			try
			{
				jin.close();
			}
			catch (Exception x)
			{
			}
		}
	}

	/**
	 * Slot order matches the order in which the initializer's states assign them, index 0 first.
	 */
	private static final String[] lookupStrings = new String[34];
	static
	{
		// decode the string table, each string is xor-ed with a repeating five value key
		String text = "";
		String pack200GzipEncoding = null, acceptEncoding = null, contentEncoding = null, contentType = null, gzipEncoding = null;
		char[] data;
		int a = 0;
		// Each pass XORs the current text with a five-value key chosen by position, stores the
		// result in the slot for state a and advances a; states 0 to 4 fill the five public
		// constants, states 5 to 38 fill lookupStrings[0] to lookupStrings[33], and state 38 sets
		// a to -1 to end the loop.
		do
		{
			int keyIdx = 0;
			data = text.toCharArray();
			int repeatCount = data.length;
			for (int loopIndex = 0; loopIndex < repeatCount; loopIndex++)
			{
				// The key cycles with the character position: position 7 gives 7 % 5 = 2, so that
				// character is XOR-ed with 68.
				switch (loopIndex % 5)
				{
					case 0 :
						keyIdx = 75;
						break;
					case 1 :
						keyIdx = 83;
						break;
					case 2 :
						keyIdx = 68;
						break;
					case 3 :
						keyIdx = 121;
						break;
					default :
						keyIdx = 90;
						break;
				}
				data[loopIndex] = (char)(data[loopIndex] ^ keyIdx);
			}
			switch (a)
			{
				case 0 :
					{
						pack200GzipEncoding = new String(data).intern();
						a = 1;
						text = "";
						break;
					}
				case 1 :
					{
						acceptEncoding = new String(data).intern();
						a = 2;
						text = "";
						break;
					}
				case 2 :
					{
						contentEncoding = new String(data).intern();
						a = 3;
						text = "";
						break;
					}
				case 3 :
					{
						contentType = new String(data).intern();
						a = 4;
						text = "";
						break;
					}
				case 4 :
					{
						gzipEncoding = new String(data).intern();
						a = 5;
						text = "";
						break;
					}
				case 5 :
					{
						lookupStrings[0] = new String(data).intern();
						a = 6;
						text = "";
						break;
					}
				case 6 :
					{
						lookupStrings[1] = new String(data).intern();
						a = 7;
						text = "";
						break;
					}
				case 7 :
					{
						lookupStrings[2] = new String(data).intern();
						a = 8;
						text = "";
						break;
					}
				case 8 :
					{
						lookupStrings[3] = new String(data).intern();
						a = 9;
						text = "";
						break;
					}
				case 9 :
					{
						lookupStrings[4] = new String(data).intern();
						a = 10;
						text = "";
						break;
					}
				case 10 :
					{
						lookupStrings[5] = new String(data).intern();
						a = 11;
						text = "";
						break;
					}
				case 11 :
					{
						lookupStrings[6] = new String(data).intern();
						a = 12;
						text = "";
						break;
					}
				case 12 :
					{
						lookupStrings[7] = new String(data).intern();
						a = 13;
						text = "";
						break;
					}
				case 13 :
					{
						lookupStrings[8] = new String(data).intern();
						a = 14;
						text = "";
						break;
					}
				case 14 :
					{
						lookupStrings[9] = new String(data).intern();
						a = 15;
						text = "";
						break;
					}
				case 15 :
					{
						lookupStrings[10] = new String(data).intern();
						a = 16;
						text = "";
						break;
					}
				case 16 :
					{
						lookupStrings[11] = new String(data).intern();
						a = 17;
						text = "";
						break;
					}
				case 17 :
					{
						lookupStrings[12] = new String(data).intern();
						a = 18;
						text = "";
						break;
					}
				case 18 :
					{
						lookupStrings[13] = new String(data).intern();
						a = 19;
						text = "";
						break;
					}
				case 19 :
					{
						lookupStrings[14] = new String(data).intern();
						a = 20;
						text = "";
						break;
					}
				case 20 :
					{
						lookupStrings[15] = new String(data).intern();
						a = 21;
						text = "";
						break;
					}
				case 21 :
					{
						lookupStrings[16] = new String(data).intern();
						a = 22;
						text = "";
						break;
					}
				case 22 :
					{
						lookupStrings[17] = new String(data).intern();
						a = 23;
						text = "";
						break;
					}
				case 23 :
					{
						lookupStrings[18] = new String(data).intern();
						a = 24;
						text = "";
						break;
					}
				case 24 :
					{
						lookupStrings[19] = new String(data).intern();
						a = 25;
						text = "";
						break;
					}
				case 25 :
					{
						lookupStrings[20] = new String(data).intern();
						a = 26;
						text = "";
						break;
					}
				case 26 :
					{
						lookupStrings[21] = new String(data).intern();
						a = 27;
						text = "";
						break;
					}
				case 27 :
					{
						lookupStrings[22] = new String(data).intern();
						a = 28;
						text = "";
						break;
					}
				case 28 :
					{
						lookupStrings[23] = new String(data).intern();
						a = 29;
						text = "";
						break;
					}
				case 29 :
					{
						lookupStrings[24] = new String(data).intern();
						a = 30;
						text = "";
						break;
					}
				case 30 :
					{
						lookupStrings[25] = new String(data).intern();
						a = 31;
						text = "";
						break;
					}
				case 31 :
					{
						lookupStrings[26] = new String(data).intern();
						a = 32;
						text = "";
						break;
					}
				case 32 :
					{
						lookupStrings[27] = new String(data).intern();
						a = 33;
						text = "";
						break;
					}
				case 33 :
					{
						lookupStrings[28] = new String(data).intern();
						a = 34;
						text = "";
						break;
					}
				case 34 :
					{
						lookupStrings[29] = new String(data).intern();
						a = 35;
						text = "";
						break;
					}
				case 35 :
					{
						lookupStrings[30] = new String(data).intern();
						a = 36;
						text = "";
						break;
					}
				case 36 :
					{
						lookupStrings[31] = new String(data).intern();
						a = 37;
						text = "";
						break;
					}
				case 37 :
					{
						lookupStrings[32] = new String(data).intern();
						a = 38;
						text = "";
						break;
					}
				case 38 :
					{
						lookupStrings[33] = new String(data).intern();
						a = -1;
						break;
					}
			}
		}
		while (a != -1);
		// Static finals may be assigned only once, so results are gathered in locals inside the
		// loop and copied out after it.
		PACK200_GZIP_ENCODING = pack200GzipEncoding;
		ACCEPT_ENCODING = acceptEncoding;
		CONTENT_ENCODING = contentEncoding;
		CONTENT_TYPE = contentType;
		GZIP_ENCODING = gzipEncoding;
	}
}

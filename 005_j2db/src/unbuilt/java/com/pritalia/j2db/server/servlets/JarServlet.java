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
 * Servlet to return a jar file requested by the name of the file.
 * Depending on the encodings the client accepts, a pack200-gzip or gzip compressed
 * version of the file is returned. Compressed versions are cached and created when
 * no up to date cached version exists. Otherwise the plain jar file is returned.
 */
public class JarServlet extends HttpServlet
{
	private final static long serialVersionUID = 1L;

	public static final String ACCEPT_ENCODING;
	public static final String CONTENT_TYPE;
	public static final String CONTENT_ENCODING;

	public static final String GZIP_ENCODING;//NOI18N
	public static final String PACK200_GZIP_ENCODING;//NOI18N

	/**
	 * Find and return a cached file that is newer than the original file,
	 * looked up in the web application and in the cache directory.
	 *
	 * @return the cached file or null if there is none
	 */
	File findCachedFile(File originalFile, String f, HttpServletResponse configResponse)
	{
		File result = null;
		result = new File(getServletContext().getRealPath(f));
		if (result.exists() && result.lastModified() > originalFile.lastModified())
		{
			getServletContext().log(strings[29] + f);
			return result;
		}
		result = new File((File)getServletContext().getAttribute(strings[21]), f);
		if (result.exists() && result.lastModified() > originalFile.lastModified())
		{
			getServletContext().log(strings[29] + f);
			return result;
		}
		getServletContext().log(strings[28] + f);
		return null;
	}

	private final SortedList<File> rejectedFiles = new SortedList<File>();

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp)
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		boolean canPack200 = false;
		String acceptEncoding = req.getHeader(ACCEPT_ENCODING);
		String ct = req.getContentType();
		StringBuffer reqURL = req.getRequestURL();
		String filename = req.getServletPath();
		ServletContext context = getServletContext();

		context.log(strings[2]);
		context.log(strings[23] + acceptEncoding);
		context.log(strings[11] + ct);
		context.log(strings[25] + reqURL);
		context.log(strings[14] + filename);

		if (filename == null)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		File file = new File(getServletContext().getRealPath(filename));
		if (!file.exists())
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		File returnFile = null;
		String encoding = null;
		//check if client can handle pack200-gzip
		if (acceptEncoding != null &&//
			ct != null && ct.compareTo(strings[0]) == 0 && //
			acceptEncoding.toLowerCase().indexOf(PACK200_GZIP_ENCODING) > -1 && !rejectedFiles.contains(file) && //
			Boolean.valueOf(Settings.getInstance().getProperty(strings[12], strings[10])).booleanValue())//check server settings to disable pack200
		{
			// check if we don't have already a packed one
			encoding = PACK200_GZIP_ENCODING;
			String outputFileName = new StringBuffer(filename).append(file.lastModified()).append(strings[17]).toString();
			returnFile = findCachedFile(file, outputFileName, resp);
			if (returnFile != null)
			{
				canPack200 = true;
			}
			else
			{
				GZIPOutputStream out = null;
				try
				{
					synchronized (Pack200.class)
					{
						returnFile = findCachedFile(file, outputFileName, resp);
						if (returnFile != null)
						{
							canPack200 = true;
						}
						else
						{
							// No already packed one, create a new one.
							File dir = (File)context.getAttribute(strings[21]);
							File aNewFile = new File(dir, filename + strings[4]);
							aNewFile.getParentFile().mkdirs();

							out = new GZIPOutputStream(new FileOutputStream(aNewFile));
							Debug.log(strings[24] + filename);
							Pack200.Packer packer = Pack200.newPacker();
							JarFile jarFile = new JarFile(file);
							packer.pack(jarFile, out);
							// Call the close() method to indicate that we are finished packing the jar
							out.close();
							out = null;//closed properly
							returnFile = findCachedFile(file, filename + strings[4], resp);
							if (returnFile != null)
							{
								canPack200 = checkJarFile(returnFile);
								if (!canPack200)
								{
									returnFile.delete();
									returnFile = null;
									rejectedFiles.add(file);
								}
								else
								{
									File packFile = new File(dir, outputFileName);
									if (packFile.exists())
									{
										packFile.delete();
									}
									returnFile.renameTo(packFile);
									returnFile = packFile;
								}
							}
						}

					}
				}
				catch (Exception e)
				{
					Debug.error(strings[19] + file.getName());
					Debug.error(e);
				}
				if (out != null) out.close();
			}
		}
		if (!canPack200)
		{
			//does the client support zip streams
			if (acceptEncoding != null && ct != null && ct.compareTo(strings[0]) == 0 && acceptEncoding.toLowerCase().indexOf(GZIP_ENCODING) > -1)
			{
				// If returnFile != null than it is ready otherwise created and cached!
				String outputFileName = new StringBuffer(filename).append(file.lastModified()).append(strings[20]).toString();
				encoding = GZIP_ENCODING;
				returnFile = findCachedFile(file, outputFileName, resp);
				if (returnFile != null)
				{
					canPack200 = true;
				}
				else
				{
					// synchronized & check again: This to avoid more then one zip generation in a multiple client approach. 
					synchronized (this)
					{

						returnFile = findCachedFile(file, outputFileName, resp);
						if (returnFile != null)
						{
							canPack200 = true;
						}
						else
						{
							File dir = (File)context.getAttribute(strings[21]);
							GZIPOutputStream out = null;
							BufferedInputStream in = null;
							/**
							 * Compress the bytes
							 */
							try
							{
								File aNewFile = new File(dir, filename + strings[18]);
								aNewFile.getParentFile().mkdirs();

								out = new GZIPOutputStream(new FileOutputStream(aNewFile));
								in = new BufferedInputStream(new FileInputStream(file));

								byte[] buf = new byte[4096];
								int len;
								len = in.read(buf);
								while (len != -1)
								{
									out.write(buf, 0, len);
									len = in.read(buf);
								}
								out.close();
								out = null;//closed properly
								in.close();
								in = null;//closed properly
								File packFile = new File(dir, outputFileName);
								if (packFile.exists())
								{
									packFile.delete();
								}
								aNewFile.renameTo(packFile);
							}
							catch (Exception e)
							{
								Debug.error(strings[19] + file.getName());
								Debug.error(e);
							}
							if (out != null) out.close();
							if (in != null) in.close();
							returnFile = findCachedFile(file, outputFileName, resp);
							if (returnFile != null) canPack200 = true;
						}
					}
				}
			}
		}
		if (!canPack200)
		{
			// Return the real file!
			encoding = null;
			context.log(strings[9] + file.getName());//NOI18N
			returnFile = file;
		}

		long modified = 0;
		String modStr = req.getParameter(strings[6]);
		if (modStr != null)
		{
			resp.setHeader(strings[22], modStr);
			modified = Utils.getAsLong(modStr);
		}
		resp.setContentLength((int)returnFile.length());

		// a given modification time before 1980 is not used, the file's own time is sent instead
		if (modified < 318211200000l)
		{
			resp.setDateHeader(strings[3], returnFile.lastModified());
		}
		else
		{
			resp.setDateHeader(strings[3], modified);
		}
		resp.setHeader(strings[1], strings[5]);
		resp.setHeader(CONTENT_ENCODING, encoding);
		context.log(strings[13] + encoding + strings[7] + returnFile);//NOI18N

		if (context.getMimeType(filename) != null) resp.setContentType(context.getMimeType(filename));
		FileInputStream ii = new FileInputStream(returnFile);
		FileChannel ic = ii.getChannel();
		WritableByteChannel oc = Channels.newChannel(resp.getOutputStream());
		if (ic != null)
		{
			try
			{
				ic.transferTo(0, returnFile.length(), oc);
			}
			catch (IOException e)
			{
				if (e.getMessage().compareTo(strings[8]) == 0)//NOI18N
				{
					context.log(strings[15]);//NOI18N
					Debug.trace(strings[16] + file);//NOI18N
				}
				else
				{
					// different error than expected => throw it again
					throw e;
				}
			}
			finally
			{
				try
				{
					ii.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					oc.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			// no channel to read the file from
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Unpacks the pack200-gzip file and reads all of its entries to verify it is a valid jar.
	 *
	 * @return true if the file could be read completely
	 */
	private static boolean checkJarFile(File checkFile)
	{
		GZIPInputStream gis = null;
		JarOutputStream out = null;
		JarInputStream input = null;
		try
		{
			gis = new GZIPInputStream(new FileInputStream(checkFile));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out = new JarOutputStream(baos);
			Pack200.newUnpacker().unpack(gis, out);
			out.flush();
			input = new JarInputStream(new ByteArrayInputStream(baos.toByteArray()), true);
			//Read from JarInputStream
			byte[] buf = new byte[4096];
			JarEntry je = input.getNextJarEntry();
			while (je != null)
			{
				if (input.read(buf) == -1)
				{
					input.closeEntry();
					je = input.getNextJarEntry();
				}
			}
			return true;
		}
		catch (Exception e)
		{
			Debug.trace(strings[27] + checkFile + strings[26] + e.getMessage());
		}
		finally
		{
			try
			{
				gis.close();
			}
			catch (Exception e)
			{
				;
			}
			try
			{
				out.close();
			}
			catch (Exception e)
			{
				;
			}
			try
			{
				input.close();
			}
			catch (Exception e)
			{
				;
			}
		}
		return false;
	}

	/**
	 * @see javax.servlet.GenericServlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/*
	 * @see HttpServlet#getLastModified(HttpServletRequest)
	 */
	protected long getLastModified(HttpServletRequest req)
	{
		String filename = req.getServletPath();
		File file = new File(getServletContext().getRealPath(filename));
		if (file.exists())
		{
			return file.lastModified();
		}
		return -1;
	}

	private final static String[] strings;
	static
	{
		// the first five values are the public constants, the rest fills strings[0..29]
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };//NOI18N
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				int key;
				switch (pos % 5)
				{
					case 0 :
						key = 0x1F;
						break;
					case 1 :
						key = 0x33;
						break;
					case 2 :
						key = 0x1b;
						break;
					case 3 :
						key = 0x78;
						break;
					default :
						key = 0x49;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		PACK200_GZIP_ENCODING = decoded[0];
		ACCEPT_ENCODING = decoded[1];
		GZIP_ENCODING = decoded[2];
		CONTENT_TYPE = decoded[3];
		CONTENT_ENCODING = decoded[4];
		strings = new String[30];
		System.arraycopy(decoded, 5, strings, 0, strings.length);
	}
}

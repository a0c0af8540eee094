package com.pritalia.j2db.server.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class JarServletTest
{
	@Test
	public void servesTheJarOfTheWebApplicationAndAnswersNotModified() throws Exception
	{
		File base = Files.createTempDirectory("p008_jarservlet").toFile();
		File docBase = new File(base, "root");
		docBase.mkdirs();
		File jar = new File(docBase, "p008client.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new ZipEntry("p008/a.txt"));
			out.write("client".getBytes("UTF-8"));
		}
		jar.setLastModified(System.currentTimeMillis() - 3600000L);

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		tomcat.setPort(0);
		tomcat.getConnector();
		Context context = tomcat.addContext("", docBase.getPath());
		Tomcat.addServlet(context, "jar", new JarServlet());
		context.addServletMappingDecoded("*.jar", "jar");
		tomcat.start();
		try
		{
			URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/p008client.jar");
			HttpURLConnection get = (HttpURLConnection)url.openConnection();
			assertEquals(200, get.getResponseCode());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = get.getInputStream())
			{
				in.transferTo(body);
			}
			assertArrayEquals(Files.readAllBytes(jar.toPath()), body.toByteArray());

			// the client's copy is as new as the jar: not sent again
			HttpURLConnection again = (HttpURLConnection)url.openConnection();
			again.setIfModifiedSince(jar.lastModified() + 1000);
			assertEquals(304, again.getResponseCode());

			HttpURLConnection missing = (HttpURLConnection)new URL(url, "/p008none.jar").openConnection();
			assertEquals(404, missing.getResponseCode());
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
			try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(base.toPath()))
			{
				files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}
}

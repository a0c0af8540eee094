package com.pritalia.j2db.server.servlets;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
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
	public void answersNotModifiedWhenTheClientsJarIsCurrent() throws Exception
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
		jar.setLastModified(System.currentTimeMillis() / 1000 * 1000 - 3600000L + 678);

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
			// the jar's own serving (200 with its bytes, 404) runs through the server's web application in WebAppServletsTest;
			// here the modification date the servlet gives: a client copy as new as the jar is not sent again, an older one is
			URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/p008client.jar");
			HttpURLConnection first = (HttpURLConnection)url.openConnection();
			assertEquals(200, first.getResponseCode());
			// a browser sends back the Last-Modified it was given (whole seconds); the jar's time has its milliseconds
			HttpURLConnection current = (HttpURLConnection)url.openConnection();
			current.setRequestProperty("If-Modified-Since", first.getHeaderField("Last-Modified"));
			assertEquals(304, current.getResponseCode());
			HttpURLConnection outdated = (HttpURLConnection)url.openConnection();
			outdated.setIfModifiedSince(jar.lastModified() - 60000);
			assertEquals(200, outdated.getResponseCode());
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

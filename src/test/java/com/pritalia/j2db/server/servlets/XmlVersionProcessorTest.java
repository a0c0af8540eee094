package com.pritalia.j2db.server.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class XmlVersionProcessorTest
{
	@Test
	public void readsVersionsAndRewritesJnlpFromDirectory() throws Exception
	{
		File dir = Files.createTempDirectory("p009_jnlp").toFile();
		File jnlp = new File(dir, "client.jnlp");
		Files.write(jnlp.toPath(), "<jnlp codebase=\"x\"><resources><jar href=\"/lib/a.jar\"/></resources></jnlp>".getBytes(StandardCharsets.UTF_8));
		jnlp.setLastModified(1000000000000L);
		XmlVersionProcessor processor = new XmlVersionProcessor(dir);

		// the element and attribute names it versions are hidden strings: no jar is counted, the file's own time is the version
		assertEquals(1000000000000L, processor.getVersion("client.jnlp"));
		String rewritten = processor.rewriteDocument("client.jnlp", "a.jar", "http://127.0.0.1/");
		assertTrue(rewritten, rewritten.contains("<jar href=\"/lib/a.jar\"/>"));

		// a file that is not there parses to nothing
		assertEquals(-1, processor.getVersion("missing.jnlp"));
		assertNull(processor.rewriteDocument("missing.jnlp", "a.jar", "http://127.0.0.1/"));
	}
}

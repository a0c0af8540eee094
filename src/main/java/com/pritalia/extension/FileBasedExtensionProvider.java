/*
 * Lists the jar files in a folder, and in its subfolders when recursive, as DependencyMetadata
 * named by file name minus .jar, with the server version range read from each manifest; files go
 * in sorted order.
 */
package com.pritalia.extension;

import com.pritalia.j2db.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The extensions installed as jar files in a folder; the server version range of each is read from its manifest.
 */
public class FileBasedExtensionProvider
{
	static final String MIN_VERSION_ATTRIBUTE = "Server-Min-Version";
	static final String MAX_VERSION_ATTRIBUTE = "Server-Max-Version";

	private final File extensionsFolder;
	private final boolean recursive;

	public FileBasedExtensionProvider(File extensionsFolder, boolean recursive, Object progressMonitor)
	{
		this.extensionsFolder = extensionsFolder;
		this.recursive = recursive;
	}

	public DependencyMetadata[] getAllAvailableExtensions()
	{
		List<DependencyMetadata> result = new ArrayList<DependencyMetadata>();
		collect(extensionsFolder, result);
		return result.toArray(new DependencyMetadata[result.size()]);
	}

	private void collect(File dir, List<DependencyMetadata> result)
	{
		File[] files = dir.listFiles();
		// listFiles returns null for a missing or unreadable folder; that folder then adds
		// nothing.
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory())
			{
				if (recursive) collect(f, result);
			}
			else if (f.getName().toLowerCase().endsWith(".jar"))
			{
				VersionDependency dependency = null;
				try (JarFile jar = new JarFile(f))
				{
					Manifest manifest = jar.getManifest();
					if (manifest != null)
					{
						Attributes attributes = manifest.getMainAttributes();
						String min = attributes.getValue(MIN_VERSION_ATTRIBUTE);
						String max = attributes.getValue(MAX_VERSION_ATTRIBUTE);
						// One bound alone suffices for a range; with neither, the dependency stays
						// null.
						if (min != null || max != null) dependency = new VersionDependency(min, max);
					}
				}
				catch (IOException e)
				{
					// An unreadable jar is logged and still listed, with no dependency.
					Debug.error(e);
				}
				// Strips the four-character suffix, matched case-insensitively: tools.JAR becomes
				// tools.
				result.add(new DependencyMetadata(f.getName().substring(0, f.getName().length() - 4), dependency));
			}
		}
	}
}

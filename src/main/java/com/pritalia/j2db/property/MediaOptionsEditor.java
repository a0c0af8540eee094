package com.pritalia.j2db.property;

import com.pritalia.j2db.develop.property.FlagsEditor;

/**
 * Picks how an image is fitted: cropped, reduced, enlarged, with its aspect ratio kept.
 */
public class MediaOptionsEditor extends FlagsEditor
{
	public MediaOptionsEditor()
	{
		super(new String[] { "crop", "reduce", "enlarge", "keep aspect" });
	}
}

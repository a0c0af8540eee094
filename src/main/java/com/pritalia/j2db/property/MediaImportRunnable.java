/*
 * Runnable that hands the given media objects and their ids to the media import dialog, for the
 * solution taken from the flattened solution at run time.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.persistence.Media;

class MediaImportRunnable implements Runnable
{
	final MediaImportDialog owner;
	final FlattenedSolution solution;
	final Media[] medias;
	final int[] ids;

	MediaImportRunnable(MediaImportDialog mediaImportDialog, FlattenedSolution solution, Media[] medias, int[] ids)
	{
		this.owner = mediaImportDialog;
		this.solution = solution;
		this.medias = medias;
		this.ids = ids;
	}


	public void run()
	{
		MediaImportDialog.importMedia(owner, solution.getSolution(), medias, ids);
	}
}

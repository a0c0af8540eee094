package com.pritalia.j2db.property;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Imports files, or the media of another solution, as media of the open solution. While a background thread imports,
 * a modal dialog shows the file being read and the media of the solution; escape or its button cancels the rest.
 */
public class MediaImportDialog
{
	final J2DBClient activeSolution;

	final JDialog dialog;

	boolean userCanceled;

	private boolean closed;

	private final JLabel fileLabel = new JLabel(" ");

	private final DefaultListModel mediaModel = new DefaultListModel();

	public MediaImportDialog(J2DBClient application, Dialog owner)
	{
		activeSolution = application;
		dialog = new CancellableEscapeDialog(this, owner, true);
		JList mediaList = new JList(mediaModel);
		mediaList.setCellRenderer(new MediaListRenderer(this));
		JButton closeButton = new JButton("X");
		closeButton.addActionListener(new DialogCloseActionListener(this));
		dialog.getContentPane().add(fileLabel, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(mediaList), BorderLayout.CENTER);
		dialog.getContentPane().add(closeButton, BorderLayout.SOUTH);
		dialog.setSize(400, 300);
		dialog.setLocationRelativeTo(owner);
		Iterator<Media> medias = application.getSolution().getMedias(true);
		while (medias.hasNext())
			mediaModel.addElement(medias.next());
	}

	/**
	 * Imports the files on a background thread while the dialog shows; returns when the dialog is closed.
	 */
	public void importFiles(final File[] files)
	{
		start(new Runnable()
		{
			public void run()
			{
				for (File file : files)
				{
					if (userCanceled || closed) return;
					SwingUtilities.invokeLater(new FileNameLabelRunnable(MediaImportDialog.this, file));
					new FileImportRunnable(MediaImportDialog.this, file).run();
				}
			}
		});
	}

	/**
	 * Copies the media (of another solution or module) into the target solution, each with a new element id.
	 */
	public void importMedias(FlattenedSolution target, Media[] medias) throws RepositoryException
	{
		int[] ids = new int[medias.length];
		for (int i = 0; i < medias.length; i++)
			ids[i] = newElementId(target.getSolution(), UUID.randomUUID());
		start(new MediaImportRunnable(this, target, medias, ids));
	}

	private void start(final Runnable importer)
	{
		userCanceled = false;
		closed = false;
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					importer.run();
				}
				finally
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (!userCanceled && !closed) fileLabel.setText(String.valueOf(mediaModel.getSize()));
						}
					});
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		dialog.setVisible(true);
	}

	public boolean isUserCanceled()
	{
		return userCanceled;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public DefaultListModel getMediaModel()
	{
		return mediaModel;
	}

	static void setClosed(MediaImportDialog owner, boolean closed)
	{
		owner.closed = closed;
	}

	static JDialog getDialog(MediaImportDialog owner)
	{
		return owner.dialog;
	}

	static JLabel getFileLabel(MediaImportDialog owner)
	{
		return owner.fileLabel;
	}

	/**
	 * Reads the file into a new media of the open solution, named as the file.
	 */
	static void importFile(MediaImportDialog owner, File file)
	{
		try
		{
			Solution solution = owner.activeSolution.getSolution();
			UUID uuid = UUID.randomUUID();
			addMedia(owner, solution, newElementId(solution, uuid), uuid, file.getName(), Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			Debug.error(e);
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Copies the media into the solution, the copy of medias[i] with element id ids[i].
	 */
	static void importMedia(MediaImportDialog owner, Solution solution, Media[] medias, int[] ids)
	{
		for (int i = 0; i < medias.length && !owner.userCanceled && !owner.closed; i++)
		{
			try
			{
				addMedia(owner, solution, ids[i], UUID.randomUUID(), medias[i].getName(), medias[i].getMediaData());
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
	}

	private static void addMedia(final MediaImportDialog owner, Solution solution, int elementId, UUID uuid, String name, byte[] data)
		throws RepositoryException
	{
		final Media media = (Media)solution.getChangeHandler().createNewObject(solution, IRepository.MEDIA, elementId, uuid);
		media.updateName(null, name);
		media.setPermMediaData(data);
		solution.addChild(media);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				owner.mediaModel.addElement(media);
			}
		});
	}

	private static int newElementId(Solution solution, UUID uuid) throws RepositoryException
	{
		return AbstractRepository.getNewElementID(solution.getRepository(), uuid);
	}
}

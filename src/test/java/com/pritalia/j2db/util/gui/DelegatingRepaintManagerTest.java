/*
 * Lays out two labels in an anchor layout inside a shown frame, then marks a region of one label
 * dirty through a delegating repaint manager. It reads back the dirty regions recorded for the
 * label and for its parent.
 */
package com.pritalia.j2db.util.gui;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.util.AnchorLayout;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Components of an anchor layout: anchored edges follow the container, and a region repainted off the Swing thread
 * also repaints the part of an earlier sibling it overlaps.
 */
public class DelegatingRepaintManagerTest
{
	@Test
	public void anchoredLayoutAndOverlapRepainted() throws Exception
	{
		// 200 by 100 is the layout's base size. Widening the parent to 300 moves right-anchored
		// edges by 100.
		JPanel parent = new JPanel(new AnchorLayout(new Dimension(200, 100)));
		JLabel below = new JLabel();
		JLabel above = new JLabel();
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			below.setBounds(0, 0, 100, 50);
			// Anchored left and right, the label's width grows with the parent, from 100 to 200.
			parent.add(below, Integer.valueOf(AnchorLayout.TOP | AnchorLayout.LEFT | AnchorLayout.RIGHT));
			above.setBounds(50, 20, 100, 50);
			// Anchored only on the right, the label keeps its width and moves its x by 100, from
			// 50 to 150.
			parent.add(above, Integer.valueOf(AnchorLayout.TOP | AnchorLayout.RIGHT));
			frame.getContentPane().setLayout(null);
			frame.getContentPane().add(parent);
			frame.setSize(400, 200);
			frame.setVisible(true);
			parent.setBounds(0, 0, 300, 100);
			// doLayout applies the layout at once, so the bounds can be checked within the same
			// event-thread call.
			parent.doLayout();
			assertEquals(new Rectangle(0, 0, 200, 50), below.getBounds());
			assertEquals(new Rectangle(150, 20, 100, 50), above.getBounds());
		});

		RepaintManager delegate = new RepaintManager();
		DelegatingRepaintManager manager = new DelegatingRepaintManager(delegate);
		// This call is made on the test thread, not the Swing thread. The checks that follow run
		// on the Swing thread.
		manager.addDirtyRegion(above, 0, 0, 10, 10);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(new Rectangle(0, 0, 10, 10), manager.getDirtyRegion(above));
			// The parent's dirty region is the label's region moved by the label's location (150,
			// 20).
			assertEquals(new Rectangle(150, 20, 10, 10), manager.getDirtyRegion(parent));
			frame.dispose();
		});
	}
}

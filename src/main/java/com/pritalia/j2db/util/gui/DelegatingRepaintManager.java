/*
 * Repaint manager that hands all repaint bookkeeping and painting to a wrapped RepaintManager, but
 * widens each dirty region reported on the event dispatch thread. After passing a region on, it
 * walks up the JComponent ancestors and converts the rectangle into each ancestor's coordinates.
 * In AnchorLayout containers it also marks the overlapping parts of visible siblings that come
 * earlier in child order, which Swing paints over later ones. Regions reported from other threads
 * are posted back to the event dispatch thread through invokeLater.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.util.AnchorLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class DelegatingRepaintManager extends RepaintManager
{
	private final RepaintManager delegate;

	public DelegatingRepaintManager()
	{
		this(new RepaintManager());
	}

	public DelegatingRepaintManager(RepaintManager delegate)
	{
		// Wrapping another DelegatingRepaintManager is refused, so a chain of these managers never
		// propagates the same region twice.
		if (delegate == null || delegate instanceof DelegatingRepaintManager)
		{
			throw new IllegalArgumentException(message);
		}

		this.delegate = delegate;
	}

	@Override
	public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
	{
		// Off the event dispatch thread the call is replayed later, so here the delegate and the
		// component tree are touched only on that thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			delegate.addDirtyRegion(c, x, y, w, h);
			propagateDirtyRegion(c.getParent(), c, new Rectangle(x, y, w, h));
		}
		else
		{
			SwingUtilities.invokeLater(new RepaintTask(this, c, x, y, w, h));
		}
	}

	private void propagateDirtyRegion(Container container, JComponent originator, Rectangle clip)
	{
		// Propagation stops at the first ancestor that is not a JComponent, which includes a null
		// parent at the top of the tree.
		if (!(container instanceof JComponent))
		{
			return;
		}

		// clip is in originator coordinates. For example, a region at (5,5) in a child placed at
		// (20,30) becomes (25,35) in the container.
		Rectangle remapped = SwingUtilities.convertRectangle(originator, clip, container);

		// in an anchor layout, visible siblings before the originator that overlap the region are repainted too
		if (container.getLayout() instanceof AnchorLayout)
		{
			// Only siblings before the originator in child order are checked; the loop ends when
			// the originator is reached.
			for (Component sibling : container.getComponents())
			{
				if (sibling == originator)
				{
					break;
				}

				if (!sibling.isVisible())
				{
					continue;
				}
				else
				{
					// For example, sibling bounds (0,0,100,20) and region (50,10,80,40) intersect
					// in (50,10,50,10), which is marked dirty on the container itself.
					Rectangle scope = sibling.getBounds().intersection(remapped);

					if (!scope.isEmpty())
					{
						delegate.addDirtyRegion((JComponent)container, scope.x, scope.y, scope.width, scope.height);
					}
				}
			}
		}

		// The region is passed up unclipped, with this container as the new originator, so each
		// JComponent ancestor repeats the sibling check.
		propagateDirtyRegion(container.getParent(), (JComponent)container, remapped);
	}

	@Override
	public Rectangle getDirtyRegion(JComponent aComponent)
	{
		// This and the remaining overrides forward to the delegate, which holds all dirty and
		// invalid component state; this class keeps none of its own.
		return delegate.getDirtyRegion(aComponent);
	}

	@Override
	public synchronized void addInvalidComponent(JComponent invalidComponent)
	{
		delegate.addInvalidComponent(invalidComponent);
	}

	@Override
	public Dimension getDoubleBufferMaximumSize()
	{
		return delegate.getDoubleBufferMaximumSize();
	}

	@Override
	public Image getOffscreenBuffer(Component c, int proposedWidth, int proposedHeight)
	{
		return delegate.getOffscreenBuffer(c, proposedWidth, proposedHeight);
	}

	@Override
	public Image getVolatileOffscreenBuffer(Component c, int proposedWidth, int proposedHeight)
	{
		return delegate.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
	}

	@Override
	public boolean isCompletelyDirty(JComponent aComponent)
	{
		return delegate.isCompletelyDirty(aComponent);
	}

	@Override
	public boolean isDoubleBufferingEnabled()
	{
		return delegate.isDoubleBufferingEnabled();
	}

	@Override
	public void markCompletelyClean(JComponent aComponent)
	{
		delegate.markCompletelyClean(aComponent);
	}

	@Override
	public void markCompletelyDirty(JComponent aComponent)
	{
		delegate.markCompletelyDirty(aComponent);
	}

	@Override
	public void paintDirtyRegions()
	{
		delegate.paintDirtyRegions();
	}

	@Override
	public synchronized void removeInvalidComponent(JComponent component)
	{
		delegate.removeInvalidComponent(component);
	}

	@Override
	public void setDoubleBufferingEnabled(boolean aFlag)
	{
		delegate.setDoubleBufferingEnabled(aFlag);
	}

	@Override
	public void setDoubleBufferMaximumSize(Dimension d)
	{
		delegate.setDoubleBufferMaximumSize(d);
	}

	@Override
	public void validateInvalidComponents()
	{
		delegate.validateInvalidComponents();
	}

	/**
	 * Set when the class is initialized, before any instance reaches the constructor check that
	 * uses it.
	 */
	private final static String message = decrypt("");

	// XOR-decodes an encoded string literal
	private static String decrypt(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends on the position modulo 5, so index 7 uses the same key as index 2.
			switch (i % 5)
			{
				case 0 :
					key = 86;
					break;
				case 1 :
					key = 8;
					break;
				case 2 :
					key = 63;
					break;
				case 3 :
					key = 25;
					break;
				default :
					key = 83;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

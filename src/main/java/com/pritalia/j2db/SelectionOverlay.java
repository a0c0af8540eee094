/*
 * Transparent, focusable panel laid over a target component so the mouse can select, move and
 * resize the target's child components. Selection lives in the SelectionRegistry as a map from
 * each selected component to its eight resize handle positions, and applyBounds is where a
 * component's bounds are set and its entry refreshed. A press picks a handle or a component, and a
 * drag resizes, moves the selection or stretches a rubber-band area. Release selects what lies
 * inside that area, fires drop events and resets drag state. Handlers on the EventDispatcher can
 * veto a selection or drag by returning Boolean false.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.IDisplay;
import com.pritalia.j2db.dataui.ContainerHost;
import com.pritalia.j2db.scripting.JSEvent;
import com.pritalia.j2db.scripting.JSEventType;
import com.pritalia.j2db.ui.EventDispatcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * JPanel that lies over a component and controls selection and move/resize of its child components.
 */
class SelectionOverlay extends JPanel implements MouseListener, MouseMotionListener, AncestorListener
{
	/**
	 * Component whose direct children, and children of nested ContainerHost panels, are
	 * selectable; its size fixes the overlay's size at construction.
	 */
	private final JComponent target;
	/**
	 * Index 0 to 7 of the resize handle grabbed on press, in applyBounds order; -1 when the press
	 * hit no handle.
	 */
	private int dragHandleIndex;
	/**
	 * Point of the previous mouse event during a drag, updated on every drag event; null after
	 * release and while dragging a handle.
	 */
	private Point dragStart;
	/**
	 * Anchor of a rubber-band drag, set only when a drag runs with nothing selected.
	 */
	private Point dragEnd;
	private final EventDispatcher handler;
	private final FormController formController;
	/**
	 * Set once a resize step has been applied; until then the handler is asked about the drag once
	 * and its answer kept in resizeResult.
	 */
	private boolean resizing;
	private Object resizeResult;
	/**
	 * Set once a move step has been applied; moveResult keeps the handler's one answer for the
	 * move gesture.
	 */
	private boolean moving;
	private Object moveResult;
	/**
	 * Holds this overlay's selection map, which is looked up with this overlay as key on each use.
	 */
	private final SelectionRegistry selectionRegistry;

	public SelectionOverlay(JComponent target, EventDispatcher handler, FormController formController, SelectionRegistry selectionRegistry)
	{
		this.target = target;
		this.handler = handler;
		this.formController = formController;
		this.selectionRegistry = selectionRegistry;

		// The overlay handles its own mouse and ancestor events; ancestor removal is what detaches
		// the child listeners.
		addMouseListener(this);
		addMouseMotionListener(this);
		addAncestorListener(this);

		// Focusable so mousePressed can take focus; non-opaque so the target shows through beneath
		// the drawn selection.
		setFocusable(true);
		setOpaque(false);
		setPreferredSize(target.getPreferredSize());
		setSize(target.getSize());

		// Attaches componentListener to each IDisplay descendant so moves and resizes made
		// elsewhere refresh the handles; only children present at construction are covered.
		installListeners(target);
	}

	/**
	 * Static accessor exposing the registry to other classes in the package.
	 */
	static SelectionRegistry _access$400(SelectionOverlay overlay)
	{
		return overlay.selectionRegistry;
	}

	/**
	 * Static accessor exposing applyBounds, which sets bounds, refreshes handles and reports
	 * whether c was newly selected.
	 */
	static boolean _access$500(SelectionOverlay overlay, Component c, Rectangle bounds)
	{
		return overlay.applyBounds(c, bounds);
	}

	/**
	 * Walks the tree depth-first, stopping at each IDisplay, which gets the listener; other
	 * containers are searched further.
	 */
	private void installListeners(Container target)
	{
		for (Component comp : target.getComponents())
		{
			if (comp instanceof IDisplay)
			{
				comp.addComponentListener(componentListener);
			}
			else if (comp instanceof Container)
			{
				installListeners((Container)comp);
			}
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{
		requestFocus();

		// Reset so a press away from the handles cannot resize with a stale index.
		dragHandleIndex = -1;
		boolean changed = false;

		Map<JComponent, int[][]> selection = selectionRegistry.getMutableSelection(this);
		// Handles are hit-tested only when exactly one component is selected, the same condition
		// mouseDragged needs to resize.
		if (selection.size() == 1)
		{
			int[][] handles = selection.values().iterator().next();
			if (handles != null)
			{
				int ex = e.getX();
				int ey = e.getY();
				for (int i = 0; i < handles.length; i++)
				{
					int[] handle = handles[i];
					// Strict comparisons give a 5x5 hit area inside each drawn handle: a handle at
					// (8,18) is hit for x 9 to 13 and y 19 to 23.
					if (handle[0] < ex && ex < handle[0] + 6 && handle[1] < ey && ey < handle[1] + 6)
					{
						dragHandleIndex = i;
						// Returning here leaves dragStart null, so the following drags only resize
						// and never move or draw a rubber band.
						return;
					}

				}
			}
		}

		dragStart = e.getPoint();
		// The deepest hit component is climbed below to the child directly under the target or a
		// ContainerHost, so a click inside a nested part selects the whole field.
		JComponent comp = (JComponent)SwingUtilities.getDeepestComponentAt(target, e.getX(), e.getY());
		// Pressing on empty background or on a ContainerHost itself clears the selection.
		if (comp == target || comp instanceof ContainerHost)
		{
			changed = selection.size() > 0;
			selection.clear();
		}
		else
		{
			while (comp.getParent() != target && !(comp.getParent() instanceof ContainerHost))
			{
				comp = (JComponent)comp.getParent();
			}

			// checking if the control is pressed
			if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK && selection.containsKey(comp))
			{
				// Ctrl on a selected component deselects it; comp is cleared so the veto below has
				// nothing to remove.
				changed = selection.remove(comp) != null;
				comp = null;
			}
			else
			{
				// A plain press on an unselected component replaces the selection; a plain press
				// on a selected one keeps the group for dragging, and Ctrl adds to it.
				if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != MouseEvent.CTRL_DOWN_MASK && !selection.containsKey(comp))
				{
					changed = selection.size() > 0;
					selection.clear();
				}
				// applyBounds recomputes handles and returns true only if comp was not yet in the
				// map; it comes first in the expression so it runs even when changed is already
				// true.
				changed = applyBounds(comp, comp.getBounds()) || changed;
			}
		}
		if (changed)
		{
			// Any change is reported as a rightClick event carrying the new selection; a Boolean
			// false answer undoes only the addition of comp, not a clear or a Ctrl removal.
			Object processed = handler.dispatchRightClick(createEvent(e, JSEventType.rightClick));
			if (comp != null && processed instanceof Boolean && ((Boolean)processed).booleanValue() == false)
			{
				selection.remove(comp);
			}
		}
		repaint();
	}

	/**
	 * Single shared instance so removeListeners detaches the same listener installListeners added.
	 */
	private final ComponentListener componentListener = new ComponentListener()
	{

		public void componentHidden(ComponentEvent e)
		{
		}

		public void componentMoved(ComponentEvent e)
		{
			refreshHandles(e.getComponent());
		}

		public void componentResized(ComponentEvent e)
		{
			refreshHandles(e.getComponent());
		}

		public void componentShown(ComponentEvent e)
		{
		}

		// keeps the resize handles of a selected component in line with its bounds
		private void refreshHandles(Component c)
		{
			// Only selected components get new handles; re-applying the bounds they already have
			// recomputes the handle points without moving them.
			if (selectionRegistry.getMutableSelection(SelectionOverlay.this).containsKey(c))
			{
				applyBounds(c, c.getBounds());
			}
			repaint();
		}
	};

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		// Both points are set only by a drag that started with nothing selected, so this runs just
		// for rubber-band selection.
		if (dragStart != null && dragEnd != null)
		{
			// Normalizes the two corners so dragging up or left still gives a positive rectangle:
			// anchor (50,40) and pointer (20,10) give x 20, y 10, width 30, height 30.
			int x = Math.min(dragEnd.x, dragStart.x);
			int y = Math.min(dragEnd.y, dragStart.y);
			int height = Math.abs(dragEnd.y - dragStart.y);
			int width = Math.abs(dragEnd.x - dragStart.x);

			Rectangle selectionRect = new Rectangle(x, y, width, height);
			// Only newly selected components are returned, so a veto below removes exactly what
			// this drag added.
			List<JComponent> selectedComponents = findSelectedComponents(target, selectionRect);
			if (selectedComponents.size() > 0)
			{
				Object processed = handler.dispatchRightClick(createEvent(e, JSEventType.rightClick));
				if (processed instanceof Boolean && ((Boolean)processed).booleanValue() == false)
				{
					selectionRegistry.getMutableSelection(this).keySet().removeAll(selectedComponents);
				}
			}
		}

		// Drop events fire only if at least one move or resize step was applied, not for a vetoed
		// drag.
		if (moving) handler.dispatchMoveDrop(createEvent(e, JSEventType.onDrop));
		if (resizing) handler.dispatchResizeDrop(createEvent(e, JSEventType.onDrop));

		// Full reset so the next press starts a fresh gesture and asks the handler about onDrag
		// again.
		dragHandleIndex = -1;
		dragStart = null;
		dragEnd = null;
		moveResult = null;
		moving = false;
		resizeResult = null;
		resizing = false;
		setCursor(Cursor.getDefaultCursor());
		repaint();
	}

	/**
	 * Its data is an array snapshot of the selected components at call time, so it includes
	 * components just added.
	 */
	private JSEvent createEvent(MouseEvent e, JSEventType type)
	{
		JSEvent event = new JSEvent();
		event.setFormName(formController.getName());
		event.setType(type);
		event.setModifiers(e.getModifiers());
		event.setLocation(e.getPoint());
		event.setData(selectionRegistry.getMutableSelection(this).keySet().toArray());
		return event;
	}

	/**
	 * Descends into ContainerHost panels without testing their own bounds; any other child counts
	 * only if its bounds lie wholly inside the rectangle and it was not already selected.
	 */
	private List<JComponent> findSelectedComponents(JComponent comp, Rectangle selection)
	{
		List<JComponent> selectedComponents = new ArrayList<JComponent>();
		for (Component c : comp.getComponents())
		{
			if (c instanceof ContainerHost)
			{
				selectedComponents.addAll(findSelectedComponents((JComponent)c, selection));
			}
			else if (selection.contains(c.getBounds()))
			{
				if (applyBounds(c, c.getBounds()))
				{
					selectedComponents.add((JComponent)c);
				}
			}
		}
		return selectedComponents;
	}

	/**
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Draws from getSelection; nothing in painting changes the selection.
		Map<JComponent, int[][]> selection = selectionRegistry.getSelection(this);
		// draw selection
		if (selection.size() > 0)
		{
			for (Map.Entry<JComponent, int[][]> entry : selection.entrySet())
			{
				JComponent comp = entry.getKey();
				int[][] handles = entry.getValue();
				g.setColor(Color.black);
				Rectangle bounds = comp.getBounds();
				// Outline at the component's bounds, then each handle as a 4x4 black square inset
				// by one pixel inside a 5x5 white outline.
				g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);

				for (int[] handle : handles)
				{
					g.setColor(Color.black);
					g.fillRect(handle[0] + 1, handle[1] + 1, 4, 4);
					g.setColor(Color.white);
					g.drawRect(handle[0], handle[1], 5, 5);
				}
			}
		}

		// draw selection area
		if (dragEnd != null)
		{
			if (dragStart != null)
			{
				g.setColor(Color.black);
				// Dashed stroke, three pixels on and three off, for the rubber-band rectangle.
				BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[] { 3, 3 }, 0);
				((Graphics2D)g).setStroke(dashed);

				int x = Math.min(dragEnd.x, dragStart.x);
				int y = Math.min(dragEnd.y, dragStart.y);
				int height = Math.abs(dragEnd.y - dragStart.y);
				int width = Math.abs(dragEnd.x - dragStart.x);
				g.drawRect(x, y, width, height);
			}
		}
	}

	/**
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e)
	{
		// Resizing takes priority: it needs a grabbed handle and exactly one selected component.
		Map<JComponent, int[][]> selectionMap = selectionRegistry.getMutableSelection(this);

		if (dragHandleIndex != -1 && selectionMap.size() == 1)
		{
			// onDrag is dispatched once per gesture; a Boolean false answer is remembered, so
			// every later drag event of the gesture returns here without resizing.
			if (!resizing)
			{
				if (resizeResult == null)
				{
					resizeResult = handler.dispatchDrag(createEvent(e, JSEventType.onDrag));
				}
				if (resizeResult instanceof Boolean && ((Boolean)resizeResult).booleanValue() == false) return;
			}
			Map.Entry<JComponent, int[][]> entry = selectionMap.entrySet().iterator().next();
			JComponent comp = entry.getKey();

			Rectangle selBounds = comp.getBounds();
			Rectangle newBounds = new Rectangle(selBounds);
			// Each case moves the grabbed edges to the pointer and keeps the opposite ones fixed:
			// top-left on bounds (10,20,100,40) with the pointer at (15,25) gives (15,25,95,35).
			switch (dragHandleIndex)
			{
				case 0 : // top-left
					newBounds.x = e.getX();
					newBounds.y = e.getY();
					newBounds.width = selBounds.width - (e.getX() - selBounds.x);
					newBounds.height = selBounds.height - (e.getY() - selBounds.y);
					break;
				case 1 : // left
					newBounds.x = e.getX();
					newBounds.width = selBounds.width - (e.getX() - selBounds.x);
					break;
				case 2 : // bottom-left
					newBounds.x = e.getX();
					newBounds.width = selBounds.width - (e.getX() - selBounds.x);
					newBounds.height = e.getY() - selBounds.y;
					break;
				case 3 : // top
					newBounds.y = e.getY();
					newBounds.height = selBounds.height - (e.getY() - selBounds.y);
					break;
				case 4 : // bottom
					newBounds.height = e.getY() - selBounds.y;
					break;
				case 5 : // top-right
					newBounds.y = e.getY();
					newBounds.width = e.getX() - selBounds.x;
					newBounds.height = selBounds.height - (e.getY() - selBounds.y);
					break;
				case 6 : // right
					newBounds.width = e.getX() - selBounds.x;
					break;
				case 7 : // bottom-right
					newBounds.width = e.getX() - selBounds.x;
					newBounds.height = e.getY() - selBounds.y;
					break;
			}
			// simple normalization
			if (newBounds.x < 1) newBounds.x = 1;
			// With x and y held at 1 or more, a height or width below 1 becomes 4, so dragging
			// past the opposite edge leaves a small component instead of a negative size.
			if (newBounds.y < 1) newBounds.y = 1;
			if (newBounds.height < 1) newBounds.height = 4;
			if (newBounds.width < 1) newBounds.width = 4;

			// Marks the gesture as a resize so release fires onDrop and later drags skip the
			// onDrag query.
			resizing = true;
			applyBounds(comp, newBounds);
			repaint();
			return;
		}

		if (dragStart != null)
		{
			// With a selection, dragging moves every selected component by the step since the last
			// event; with none, it stretches the rubber band.
			if (selectionMap.size() > 0)
			{
				// Events left of or above the overlay do not move anything, though dragStart still
				// follows the pointer.
				if (e.getY() >= 0 && e.getX() >= 0)
				{
					// As with resizing, onDrag is asked once per gesture and a false answer blocks
					// every later step.
					if (!moving && moveResult == null)
					{
						moveResult = handler.dispatchDrag(createEvent(e, JSEventType.onDrag));
					}
					if (moveResult instanceof Boolean && ((Boolean)moveResult).booleanValue() == false)
					{
						// developer does not want the component to move.
						// don't setup anything and just refresh the panel
					}
					else
					{
						Map<JComponent, Rectangle> boundsMap = new HashMap<JComponent, Rectangle>(selectionMap.size());
						for (Iterator<JComponent> it = selectionMap.keySet().iterator(); it.hasNext();)
						{
							JComponent comp = it.next();

							Rectangle bounds = comp.getBounds();
							// Step since the last event: the pointer going from (30,30) to (34,28)
							// shifts a component at (10,20) to (14,18).
							int newX = bounds.x + (e.getX() - dragStart.x);
							int newY = bounds.y + (e.getY() - dragStart.y);
							if (newX < 0 || newY < 0 || newY + bounds.height > getHeight())
							{
								// must stay within the left, top and bottom of the panel
								boundsMap.clear();
								break;
							}
							bounds.x = newX;
							bounds.y = newY;
							boundsMap.put(comp, bounds);
						}

						// Bounds are applied only after every component passed the check, so a
						// rejected step never moves part of the selection.
						if (boundsMap.size() > 0)
						{
							for (Map.Entry<JComponent, Rectangle> entry : boundsMap.entrySet())
							{
								applyBounds(entry.getKey(), entry.getValue());
							}
							moving = true;
							setCursor(new Cursor(Cursor.MOVE_CURSOR));
						}
						else
						{
							setCursor(Cursor.getDefaultCursor());
						}
					}
				}
			}
			else if (dragEnd == null)
			{
				// The first drag with nothing selected fixes the rubber-band anchor at the press
				// point; dragStart then tracks the pointer.
				dragEnd = dragStart;
			}
			// Updated on every drag so the next move step is measured from here.
			dragStart = e.getPoint();
		}

		repaint();
	}

	// sets the bounds, stores the eight resize handle positions and returns true if the component was not selected yet
	private boolean applyBounds(Component c, Rectangle bounds)
	{
		c.setBounds(bounds);
		int[][] points = new int[8][2];
		// Handle points are the top-left corners of the handle squares in the order top-left,
		// left, bottom-left, top, bottom, top-right, right, bottom-right, which mouseDragged and
		// mouseMoved index by; bounds (10,20,100,40) put top-left at (8,18) and bottom-right at
		// (107,57).
		points[0][0] = bounds.x - 2;
		points[0][1] = bounds.y - 2;
		points[1][0] = bounds.x - 2;
		points[1][1] = bounds.y + bounds.height / 2 - 3;
		points[2][0] = bounds.x - 2;
		points[2][1] = bounds.y + bounds.height - 3;
		points[3][0] = bounds.x + bounds.width / 2 - 3;
		points[3][1] = bounds.y - 3;
		points[4][0] = bounds.x + bounds.width / 2 - 3;
		points[4][1] = bounds.y + bounds.height - 3;
		points[5][0] = bounds.x + bounds.width - 3;
		points[5][1] = bounds.y - 2;
		points[6][0] = bounds.x + bounds.width - 3;
		points[6][1] = bounds.y + bounds.height / 2 - 3;
		points[7][0] = bounds.x + bounds.width - 3;
		points[7][1] = bounds.y + bounds.height - 3;

		Map<JComponent, int[][]> selection = selectionRegistry.getMutableSelection(this);
		// Replacing the entry keeps each component at most once in the selection.
		return selection.put((JComponent)c, points) == null;
	}

	/**
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e)
	{
		// Uses the same one-component rule and 5x5 hit test as mousePressed, choosing a resize
		// cursor per handle index; anywhere else the cursor resets to default.
		Map<JComponent, int[][]> selection = selectionRegistry.getSelection(this);
		if (selection.size() == 1)
		{
			int[][] handles = selection.values().iterator().next();
			int ex = e.getX();
			int ey = e.getY();
			for (int i = 0; i < handles.length; i++)
			{
				int[] handle = handles[i];
				if (handle[0] < ex && ex < handle[0] + 6 && handle[1] < ey && ey < handle[1] + 6)
				{
					switch (i)
					{
						case 0 :
							setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
							break;
						case 1 :
							setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
							break;
						case 2 :
							setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
							break;
						case 3 :
							setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
							break;
						case 4 :
							setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
							break;
						case 5 :
							setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
							break;
						case 6 :
							setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
							break;
						case 7 :
							setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
							break;
					}
					return;
				}
			}
		}
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.AncestorEvent)
	 */
	public void ancestorAdded(AncestorEvent event)
	{
	}

	/**
	 * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.AncestorEvent)
	 */
	public void ancestorMoved(AncestorEvent event)
	{
	}

	/**
	 * @see javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.AncestorEvent)
	 */
	public void ancestorRemoved(AncestorEvent event)
	{
		// Detaches the child listeners when the overlay leaves the hierarchy, so it no longer
		// reacts to changes in the target's children.
		removeListeners(target);
	}

	/**
	 * Follows the same walk as installListeners, so the same IDisplay components lose the
	 * listener.
	 */
	private void removeListeners(Container target)
	{
		for (Component comp : target.getComponents())
		{
			if (comp instanceof IDisplay)
			{
				comp.removeComponentListener(componentListener);
			}
			else if (comp instanceof Container)
			{
				removeListeners((Container)comp);
			}
		}
	}
}

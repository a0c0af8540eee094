/*
 * Mouse handler for a TableView that passes only the first drag event after each press, converted
 * to the view's coordinates, to TableView._access$500.
 */
package com.pritalia.j2db;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

class TableViewMouseHandler extends MouseAdapter implements MouseMotionListener {
  final TableView view;

  boolean dragging = false;

  private TableViewMouseHandler(TableView view)
  {
    this.view = view;
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
    if (dragging) TableView._access$500(view, SwingUtilities.convertMouseEvent((Component)e.getSource(), e, view));
    // Cleared after every drag, so further drags before the next press are ignored; mouseMoved
    // does nothing.
    dragging = false;
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    dragging = true;
  }

  TableViewMouseHandler(TableView view, TableViewAccessTag _access_tag)
  {
    this(view);
  }
}

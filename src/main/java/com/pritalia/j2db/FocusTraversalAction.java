/*
 * Swing action that moves keyboard focus forward or backward out of a SwingForm. When the form
 * sits in a FormHolderPanel, it climbs the component tree to enclosing forms as long as the
 * reached container is the enclosing form's first focusable field moving forward or its last
 * moving backward. It then focuses the first or last field of that container and passes focus on
 * through the KeyboardFocusManager. Otherwise it focuses the form's own first or last field and
 * moves up one focus cycle.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataui.ComponentSplitPane;
import com.pritalia.j2db.dataui.FormHolderPanel;
import com.pritalia.j2db.util.Enableable;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FocusTraversalAction extends AbstractAction {
  final SwingForm component;
  private final boolean forward;

  public FocusTraversalAction(SwingForm component, boolean next)
  {
    this.component = component;
    this.forward = next;
  }
  
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    boolean secFound = false;
    if (component.getParent() instanceof FormHolderPanel)
    {
      Container dualComp = null;
      Container tabComp = null;
      SwingForm formLeafComp = null;

      //test if tab in tabcompnents
      Component comp = component.getParent();
      // Each pass expects three parent levels above the holder and then an enclosing SwingForm;
      // the loop stops once that form is not itself inside a FormHolderPanel.
      do
      {
        dualComp = comp.getParent();
        tabComp = dualComp.getParent();
        comp = tabComp.getParent();

        while (comp != null && !(comp instanceof SwingForm))
        {
          comp = comp.getParent();
          if (FlattenedSolution.flowFlag != 0) break;
        }
        formLeafComp = (SwingForm) comp;
        comp = formLeafComp.getParent();
      }
      while (comp instanceof FormHolderPanel && ((tabComp.equals(formLeafComp.getLastFocusableField()) && !forward) || (tabComp.equals(formLeafComp.getFirstFocusableField()) && forward)));

      //on first or last element & can move here

      ((Enableable)tabComp).focusFirstOrLastField(forward);
      // If this form is the left side of a ComponentSplitPane, focus goes to the component after
      // its right side; otherwise focus moves up one cycle from the outer container.
      if (dualComp instanceof ComponentSplitPane && component.getParent().equals(((ComponentSplitPane)dualComp).getLeftComponent()))
      {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(((ComponentSplitPane)dualComp).getRightComponent());
        if (FlattenedSolution.flowFlag != 0)
        {
          KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle(dualComp);
        }
      }
      else
      {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle(dualComp);
      }
      secFound = true;
    }
    if (!secFound)
    {
      component.focusFirstOrLastField(forward);
      KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle();
    }
  }
}

package com.pritalia.j2db.printing;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IRecordInternal;
import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * EmptyFieldCollapser is a class that runs the collapsing of empty display elements
 * of a form's panel. This will hide all empty display elements whose flags allow
 * collapsing and collapse them completely (setSize(0, 0)). </p>
 * 
 *  If 'fullLayout' is set to true:
 * <p>The panel is validated and laid out again with the collapsed elements at a
 * preferred size of 0. If 'storeBounds' is set, a copy of each element's bounds
 * is then kept in the form's bounds map.</p>
 * 
 * If 'fullLayout' is set to false:
 * <p>The form is prepared first and afterwards all elements in the bounds map are validated.</p>
 */
class EmptyFieldCollapser implements Runnable
{
	final FormController form;
	final boolean fullLayout;
	final LayoutHandler handler;
	final boolean refreshData;
	final boolean storeBounds;
	
	EmptyFieldCollapser(FormController form, boolean fullLayout, boolean refreshData, LayoutHandler handler, boolean storeBounds)
	{
		this.form = form;
		this.fullLayout = fullLayout;
		this.refreshData = refreshData;
		this.handler = handler;
		this.storeBounds = storeBounds;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		try
		{
			if (!fullLayout)
			{
				form.prepare();
			}
			
			IRecordInternal r;
			if (refreshData && (r = form.getRecord()) != null)
			{
				FormController.getPanel(form).getDataAdapterList().setRecord(r, true);
			}
			
			// components have got to be arranged before they are collapsed
			handler.arrange(FormController.getPanel(form));
			
			// first find all elements that need collapsing
			Component[] children = FormController.getPanel(form).getComponents();
			List elementsThatCantBeVisible = new ArrayList();
			for (int i = 0; i < children.length; i++)
			{
				int elementFlag = 0;
				Map flags = FormController.getPanel(form).getFlags();
				if (flags != null && flags.containsKey(children[i])) elementFlag = ((Integer) flags.get(children[i])).intValue();
				if ((elementFlag & 0x80) == 0x80 &&
					(elementFlag & 0x20) == 0x20&&
					(children[i] instanceof IDisplayData))
				{
					IDisplayData edc = (IDisplayData) children[i];
					boolean visible = edc.getValueObject() != null && edc.getValueObject().toString().trim().length() != 0;
					children[i].setVisible(visible);
					if (!visible)
					{
						// collapse it completely
						children[i].setSize(0, 0);
						elementsThatCantBeVisible.add(children[i]);
					}
				}
			}
			// then validate all that can be validated
			if (fullLayout)
			{
				FormController.getPanel(form).invalidate();
				FormController.getPanel(form).validate();
			
				// give the collapsed elements a zero preferred size for the layout
				for (Iterator it = elementsThatCantBeVisible.iterator(); it.hasNext();)
				{
					((Component) it.next()).setPreferredSize(new Dimension(0, 0));
				}
				FormController.getPanel(form).doLayout();
				FormController.getPanel(form).doLayout();
				// save all sizes
				if (storeBounds)
				{
					for (int i = 0; i < children.length; i++)
					{
						FormController.getBoundsMap(form).put(children[i], new Rectangle(children[i].getBounds()));
					}
				}
				// reset the preferred sizes
				for (Iterator i = elementsThatCantBeVisible.iterator(); i.hasNext();)
				{
					((Component) i.next()).setPreferredSize(null);
				}
			}
			else
			{
				for (Iterator i = FormController.getBoundsMap(form).keySet().iterator(); i.hasNext();)
				{
					((Component) i.next()).validate();
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}

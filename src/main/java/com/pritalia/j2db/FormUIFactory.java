/*
 * Contract for building a form's UI. It creates the form's components, single renderers and portal
 * renderers, and it computes and applies the tab focus sequence. T is the type of focusable item
 * held in each FocusCycleEntry. createFormComponents and getTabSequence use the same
 * renderer-to-sorted-map type.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.Portal;
import com.pritalia.j2db.ui.IDataRenderer;
import com.pritalia.j2db.util.FocusCycleEntry;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public interface FormUIFactory<T>
{
	public Map createFormComponents(IApplication application, Form form, ElementContext context, Map requestedComponents, int postProcessRequest,
		boolean showInDialog, FormContext formContext, SortedMap<IDataRenderer, SortedMap> addedComponents) throws Exception;

	public IDataRenderer createRenderer(String classType, String namedListener, IApplication application, boolean useJSlider);

	public IDataRenderer createPortalRenderer(IApplication application, Portal portal, Form formHasRelatedListener, ElementContext context,
		boolean showInDialog, FormContext formContext) throws Exception;

	/**
	 * Takes the same map shape as FocusTabSequence.computeTabSequence, which can produce these
	 * entries.
	 */
	public List<FocusCycleEntry<T>> getTabSequence(SortedMap<IDataRenderer, SortedMap> datarenders, IFormUI formUI);

	public void setTabSequence(IFormUI ui, List<FocusCycleEntry<T>> tabSequence);

	public void setTabIndex(IFormUI ui, int index);
}

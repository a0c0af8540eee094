/*
 * Sorts changed persists into reload work for a running client and performs part of that reload
 * itself. getScopesAndFormsToReload walks the elements once and dispatches on the persist type:
 * form methods put every loaded controller of that form in a scope list, and variables and
 * solution-level methods are reloaded in place. Elements whose getAncestor(3) is non-null,
 * relations, value lists and styles put controllers in a form list. Calculations, relations, value
 * lists and styles also flush client caches as they are handled, and the caller receives both
 * lists to act on.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.DataCache;
import com.pritalia.j2db.dataui.DebugFlags;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IScriptProvider;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.ScriptCalculation;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.ValueList;
import com.pritalia.j2db.scripting.ScriptEngine;
import com.pritalia.j2db.scripting.ScriptScope;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class that collects the form controllers whose scopes or forms need to be reloaded after persists changed.
 */
public class ReloadHelper
{
	/**
	 * Get the list of scopes and forms to reload
	 * 
	 * @param clientState the clientState
	 * @param elements the elements that we are reloading
	 * @return an array with 2 lists {scopes}{forms}
	 */
	public static List<FormController>[] getScopesAndFormsToReload(ClientState clientState, Collection<IPersist> elements)
	{
		// Controllers whose form scope must reload its scripts; returned at index 0.
		List<FormController> scopes = new ArrayList<FormController>();
		// Controllers whose form must be reloaded; returned at index 1.
		List<FormController> formsToReload = new ArrayList<FormController>();
		// Forms already expanded in the getAncestor(3) branch, so a form touched by several
		// changed elements adds its controllers only once there; the other branches do not consult
		// it.
		Set<Form> done = new HashSet<Form>();
		
		for (IPersist persist : elements)
		{
			// Branch order matters: ScriptMethod and ScriptVariable are tested before
			// getAncestor(3), so they never reach that branch, and calculations, relations, value
			// lists and styles are only handled when that ancestor is null.
			if (persist instanceof ScriptMethod)
			{
				// Refresh the scriptengine's scripts.
				if (persist.getParent() instanceof Form)
				{
					Form f = ((Form)persist.getParent());
					List<FormController> allLoadedFormInstances = ((FormManager)clientState.getFormManager()).getFormControllers(f);
					// No duplicate check here, so two changed methods on one form add each of its
					// controllers twice.
					for (FormController fc : allLoadedFormInstances)
					{
						scopes.add(fc);
					}
				}
				if (persist.getParent() instanceof Solution)
				{
					ScriptScope scope = clientState.getScriptEngine().getSolutionScope().getScriptScope();
					// Solution-level methods are reloaded directly in the solution scope instead
					// of being returned; replaceScript gets the same persist as both arguments.
					scope.reloadScript((IScriptProvider)persist);
					scope.replaceScript((IScriptProvider)persist, (IScriptProvider)persist);
				}
				// Runs for every changed method whatever its parent, so a RuntimeFlags client
				// state clears its user windows and resets its forms once per method.
				if (clientState instanceof RuntimeFlags)
				{
					((RuntimeFlags)clientState).clearUserWindows();
					((ClientFormManager)((RuntimeFlags)clientState).getFormManager()).resetForms();
				}
			}
			else if (persist instanceof ScriptVariable)
			{
				ScriptVariable variable = (ScriptVariable)persist;
				if (persist.getParent() instanceof Solution)
				{
					clientState.getScriptEngine().getSolutionScope().getScriptScope().reloadVariable(variable);
				}
				// A form variable is reloaded now in each loaded controller's form scope, so it
				// adds nothing to either list.
				if (persist.getParent() instanceof Form)
				{
					Form f = ((Form)persist.getParent());
					List<FormController> allLoadedFormInstances = ((FormManager)clientState.getFormManager()).getFormControllers(f);
					for (FormController fc : allLoadedFormInstances)
					{
						fc.getFormScope().reloadVariable(variable);
					}
				}
			}
			else if (persist.getAncestor(3) != null)
			{
				// handle different form instances
				Form f = ((Form)persist.getAncestor(3));
				if (!done.contains(f))
				{
					done.add(f);
					List<FormController> allLoadedFormInstances = ((FormManager)clientState.getFormManager()).getFormControllers(f);
					for (FormController fc : allLoadedFormInstances)
					{
						formsToReload.add(fc);
					}
				}
				if (persist instanceof Form)
				{
					((FormUpdateListener)clientState.getFormManager()).refreshForm((Form)persist);
				}
				
			}
			else if (persist instanceof ScriptCalculation)
			{
				ScriptCalculation calculation = (ScriptCalculation)persist;
				// Caches are flushed only when the engine reports the calculation as reloaded: the
				// data source cache flushes calculations for this one data provider ID, then the
				// data source is refreshed.
				if (((ScriptEngine)clientState.getScriptEngine()).reloadCalculation(calculation))
				{
					List<String> dataProviders = new ArrayList<String>();
					dataProviders.add(calculation.getDataProviderID());
					try
					{
						String dataSource = clientState.getFoundSetManager().getDataSource(calculation.getTable());
						((DataCache)clientState.getFoundSetManager()).getDataSourceCache(dataSource).flushCalculations(null, dataProviders);
						((DataCache)clientState.getFoundSetManager()).refreshDataSource(dataSource);
					}
					catch (Exception e)
					{
						// A failure while looking up, flushing or refreshing is logged and the
						// loop goes on with the next element.
						Debug.error(e);
					}
				}
				// User windows are cleared even when the calculation was not reloaded.
				if (clientState instanceof RuntimeFlags)
				{
					((RuntimeFlags)clientState).clearUserWindows();
				}
			}
			else if (persist instanceof Relation)
			{
				((DataCache)clientState.getFoundSetManager()).flushRelation((Relation)persist);

				// refresh the forms on the primary data source
				List<FormController> allLoadedInstances = ((FormManager)clientState.getFormManager()).getAllFormControllers();
				try
				{
					// Controllers match on exact data source string equality, so one with a null
					// data source never matches; an exception, such as from a null primary data
					// source, is logged and ends matching for this relation only.
					String dataSource = ((Relation)persist).getPrimaryDataSource();
					for (FormController fc : allLoadedInstances)
					{
						String fdataSource = fc.getDataSource();
						if (dataSource.equals(fdataSource))
						{
							formsToReload.add(fc);
						}
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
			else if (persist instanceof ValueList)
			{
				// A changed value list marks every loaded controller for reload, since no per-form
				// use of the list is checked.
				DebugFlags.flushValueList((ValueList)persist);
				// refresh all forms
				List<FormController> allLoadedInstances = ((FormManager)clientState.getFormManager()).getAllFormControllers();
				for (FormController fc : allLoadedInstances)
				{
					formsToReload.add(fc);
				}
			}
			else if (persist instanceof Style)
			{
				DebugFlags.flushStyle((Style)persist);
				// refresh the forms using this style
				List<FormController> allLoadedInstances = ((FormManager)clientState.getFormManager()).getAllFormControllers();
				String style = ((Style)persist).getName();
				for (FormController fc : allLoadedInstances)
				{
					// Controllers whose form has a null style name never match.
					if (style.equals(fc.getForm().getStyleName()))
					{
						formsToReload.add(fc);
					}
				}
			}
		}

		// A raw array is used because Java cannot create a List<FormController>[] directly;
		// callers read scopes at index 0 and forms at index 1.
		List<FormController>[] scopesAndForms = new List[2];
		scopesAndForms[0] = scopes;
		scopesAndForms[1] = formsToReload;

		return scopesAndForms;
	}
}

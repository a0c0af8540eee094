package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.Solution;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Opens the debugger as the developer does once a solution is open: a developer client over the solution and the
 * repository (none when null, as with no server) and its debugger panel, with the debugger action switched on.
 */
public final class DebuggerTestSupport
{
	private DebuggerTestSupport()
	{
	}

	public static DebuggerPanel open(final Solution shop, final IRemoteRepository developerRepository) throws Exception
	{
		final FlattenedSolution flattened = new FlattenedSolution(shop);
		final Properties prefs = new Properties();
		J2DBClient developer = new J2DBClient()
		{
			@Override
			public Properties getSettings()
			{
				return prefs;
			}

			@Override
			public Solution getSolution()
			{
				return shop;
			}

			@Override
			public FlattenedSolution getFlattenedSolution()
			{
				return flattened;
			}

			@Override
			public IRemoteRepository getRepository()
			{
				return developerRepository;
			}
		};
		JToggleButton.ToggleButtonModel debuggerModel = new JToggleButton.ToggleButtonModel();
		DebuggerPanel panel = new DebuggerPanel(developer, () -> debuggerModel);
		SwingUtilities.invokeAndWait(() -> debuggerModel.setSelected(true));
		return panel;
	}

	/**
	 * The components of the type inside the container, depth first.
	 */
	public static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container)child, type));
		}
		return found;
	}
}

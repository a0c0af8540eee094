/*
 * Drives a ServerlessClient that is started before each test and shut down after it. Waits for
 * work the client posts to the event thread by polling with short sleeps and by draining the Swing
 * queue with flush. The anonymous subclass returns the dataServer field, so a test can set that
 * field after the start to change what getDataServer returns. Each test triggers one client task
 * and checks its visible effect on the main frame, the status label or a script thread.
 */
package com.pritalia.j2db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.scripting.ScriptEngine;
import com.pritalia.j2db.util.UUID;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's own tasks under Xvfb, on a client that starts with no server: its start's progress, a page shown over
 * the main window and closed, the server's message and shut down run on the Swing thread, a running script stopped
 * from the tools menu, an applet bean's status in the status bar.
 */
public class ClientTasksTest
{
	private J2DBClient client;
	/**
	 * Null until a test assigns it; it is read on every call of the overridden getDataServer.
	 */
	private IDataServer dataServer;

	@Before
	public void start() throws Exception
	{
		client = new ServerlessClient()
		{
			@Override
			public IDataServer getDataServer()
			{
				return dataServer;
			}
		};
		client.startupApplication(new String[0]);
		// Drains the events the start queued, so every test begins from the start's settled state.
		flush();
	}

	@After
	public void shutDown()
	{
		client.shutDown(true);
	}

	@Test
	public void serverMessageAndShutDownRunOnTheSwingThread() throws Exception
	{
		// the start got past the main window and stopped at the server (IncrementValueTask)
		assertEquals(1, J2DBClient.getProgressBar(client).getValue());

		client.remoteClient.alert("maintenance at noon");
		JDialog dialog = null;
		// Polls up to 50 times, 100 ms apart (about 5 seconds), for a showing dialog owned by the
		// main frame, since the alert does not appear at once.
		for (int i = 0; i < 50 && dialog == null; i++)
		{
			Thread.sleep(100);
			for (Window w : client.getMainApplicationFrame().getOwnedWindows())
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog)w;
		}
		assertNotNull(dialog);
		JDialog shown = dialog;
		// Disposed on the event thread, so the dialog is gone before the shut down message is
		// sent.
		SwingUtilities.invokeAndWait(shown::dispose);

		client.remoteClient.shutDown();
		flush();
		assertTrue(client.isShutDown());
		// A frame that is no longer displayable has been disposed, so the shut down closed the
		// main window.
		assertFalse(client.getMainApplicationFrame().isDisplayable());
	}

	@Test
	public void pageShowsOverTheMainWindowUntilClosed() throws Exception
	{
		File page = File.createTempFile("page", ".html");
		page.deleteOnExit();
		Files.write(page.toPath(), "<html><body>news</body></html>".getBytes("UTF-8"));
		assertTrue(client.showURL(page.toURI().toURL().toString(), null, null, 3000));
		UrlPopupPanel panel = null;
		// Polls until a UrlPopupPanel in the frame's layered pane is visible, flushing on each
		// pass so that a panel added on the event thread is seen.
		for (int i = 0; i < 50 && (panel == null || !panel.isVisible()); i++)
		{
			Thread.sleep(100);
			flush();
			for (Component c : client.getMainApplicationFrame().getLayeredPane().getComponents())
				if (c instanceof UrlPopupPanel) panel = (UrlPopupPanel)c;
		}
		assertNotNull(panel);
		assertTrue(panel.isVisible());

		// Relies on the panel's second child being a JPanel whose first child is the close label;
		// a layout change there breaks this cast.
		Component closeLabel = ((JPanel)panel.getComponent(1)).getComponent(0);
		// A synthetic press at (1,1) with a click count of one, dispatched straight to the label
		// on the event thread.
		SwingUtilities.invokeAndWait(() -> closeLabel.dispatchEvent(new MouseEvent(closeLabel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
		flush();
		assertFalse(panel.isVisible());
		// A null parent shows that closing removed the panel from the layered pane, not only hid
		// it.
		assertNull(panel.getParent());
	}

	@Test
	public void toolsMenuStopsARunningScript() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		// The solution is built in memory for the script engine, holding one script method whose
		// loop never ends on its own.
		Solution solution = new Solution(null, 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		ScriptMethod spin = new ScriptMethod(solution, 2, UUID.randomUUID());
		spin.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), "spin");
		spin.setDeclaration("function spin() { var i = 0; while (true) { i++; } }");
		solution.addChild(spin);
		ScriptEngine engine = new ScriptEngine(solution);
		Throwable[] ended = new Throwable[1];
		Thread script = new Thread(() -> {
			try
			{
				engine.executeFunction(engine.getGlobalScope().getFunction("spin"), engine.getGlobalScope(), engine.getGlobalScope(), null);
			}
			catch (Throwable t)
			{
				ended[0] = t;
			}
		});
		script.start();
		Thread.sleep(300);
		// Still alive after 300 ms, which shows the loop is running and has not returned.
		assertTrue(script.isAlive());

		JMenu tools = client.toolsMenu;
		// Relies on the stop item being the first entry of the tools menu.
		JMenuItem stop = (JMenuItem)tools.getMenuComponent(0);
		// a stop asked before the script entered its context has nothing to stop: asked again until it ends
		for (int i = 0; i < 50 && script.isAlive(); i++)
		{
			SwingUtilities.invokeAndWait(stop::doClick);
			script.join(100);
		}
		assertFalse(script.isAlive());
		// The stop must end the script by throwing an Error out of executeFunction, which the
		// thread stores in ended.
		assertTrue(ended[0] instanceof Error);
	}

	@Test
	public void statusIconShowsADataServerCallRunning() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		// Every method of this proxy blocks until release is counted down, then returns null, so a
		// data server call stays running while the icon is checked.
		dataServer = (IDataServer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDataServer.class }, (proxy, method, args) -> {
			release.await();
			return null;
		});
		// The call is made on the data server that the found set manager hands out, not on the
		// proxy itself.
		IDataServer called = client.getFoundSetManager().getDataServer();
		Thread call = new Thread(() -> {
			try
			{
				called.logMessage("saving");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		call.start();
		for (int i = 0; i < 50 && client.statusLabel.getIcon() != client.activeIcon; i++)
		{
			Thread.sleep(100);
			flush();
		}
		assertSame(client.activeIcon, client.statusLabel.getIcon());
		// Releasing the blocked call lets it return; after the join (at most 5 seconds) and a
		// flush, the icon must be back to inactive.
		release.countDown();
		call.join(5000);
		flush();
		assertSame(client.inactiveIcon, client.statusLabel.getIcon());
	}

	@Test
	public void appletBeanShowsItsStatusInTheStatusBar() throws Exception
	{
		// The applet is created by class name through the client's bean manager, so the status
		// goes through that bean path.
		Applet applet = (Applet)client.createBeanManager().createInstance(Applet.class.getName());
		applet.showStatus("bean ready");
		flush();
		assertEquals("bean ready", client.statusLabel.getText());
	}

	private static void flush() throws Exception
	{
		// Five empty tasks are each awaited on the event thread, so everything queued before them
		// runs first, including events posted by those events, up to five rounds deep.
		for (int i = 0; i < 5; i++)
			SwingUtilities.invokeAndWait(() -> {
			});
	}
}

package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.BaseFormManager;
import com.pritalia.j2db.FormController;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.ServerlessClient;
import com.pritalia.j2db.ListView;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.UUID;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * A form shown by the client's form manager with one field of its body part: in list view its records a row each, in record view the
 * selected record; a value typed into a field goes to its record and the database when the form stops editing.
 */
public class FormViewEditTest
{
	private DataUiFixture fixture;
	private J2DBClient client;

	/**
	 * A list view: a click on the second row's field edits it, and the typed value goes to the second record.
	 */
	@Test
	public void aFieldEditedInTheSecondRowOfAListGoesToTheSecondRecord() throws Exception
	{
		showForm(2, 30);
		for (int i = 0; i < 50 && !client.getMainApplicationFrame().isFocused(); i++)
			Thread.sleep(100);
		FormController rows = ((BaseFormManager)client.getFormManager()).getCurrentFormController();
		JComponent center = (JComponent)((BorderLayout)((JComponent)rows.getFormUI()).getLayout()).getLayoutComponent(BorderLayout.CENTER);
		ListView list = (ListView)((JScrollPane)center).getViewport().getView();
		assertEquals(3, list.getModel().getSize());

		Rectangle[] second = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> second[0] = list.getCellBounds(1, 1));
		fixture.click(list, 20, second[0].y + 15);
		typeDelta();
		assertTrue(list.isEditing());
		stopEditing(rows);
		assertEquals("delta", list.getFoundSet().getRecord(1).getValue("name"));
		assertEquals("delta", fixture.nameInDatabase(2));
		assertEquals("beta", fixture.nameInDatabase(1));
	}

	/**
	 * A record view: its focus task focuses the field showing the selected record, the typed value goes to that record, and the next
	 * record selected shows.
	 */
	@Test
	public void theFocusedFieldOfARecordViewShowsAndSavesTheSelectedRecord() throws Exception
	{
		showForm(0, 100);
		for (int i = 0; i < 50 && !(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof DataField); i++)
			Thread.sleep(100);
		FormController record = ((BaseFormManager)client.getFormManager()).getCurrentFormController();
		DataField field = (DataField)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		assertTrue(((java.awt.Container)record.getFormUI()).isAncestorOf(field));
		assertEquals("beta", field.getText());

		typeDelta();
		stopEditing(record);
		assertEquals("delta", record.getFoundSet().getRecord(0).getValue("name"));
		assertEquals("delta", fixture.nameInDatabase(1));

		SwingUtilities.invokeAndWait(() -> record.getFoundSet().setSelectedIndex(1));
		assertEquals("alpha", field.getText());
	}

	private void showForm(int view, int bodyHeight) throws Exception
	{
		fixture = new DataUiFixture();
		ApplicationServer server = (ApplicationServer)ApplicationServerRegistry.get();
		client = new ServerlessClient()
		{
			@Override
			public IDataServer getDataServer()
			{
				return server.getDataServer();
			}

			@Override
			public String getClientID()
			{
				return DataServerImpl.LOCALSERVER_CLIENT_ID;
			}
		};
		client.startupApplication(new String[0]);
		UUID uuid = UUID.randomUUID();
		Solution solution = new Solution(server.getLocalRepository(), 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = (Form)element(new Form(solution, 2, UUID.randomUUID()), "name", "rows", "view", Integer.valueOf(view), "serverName",
			DataUiFixture.SERVER, "tableName", DataUiFixture.TABLE, "size", new Dimension(300, 200));
		form.addChild(element(new Part(form, 3, UUID.randomUUID()), "partType", Integer.valueOf(5), "height", Integer.valueOf(bodyHeight)));
		form.addChild(element(new Field(form, 4, UUID.randomUUID()), "dataProviderID", "name", "location", new Point(10, 5), "size",
			new Dimension(100, 20)));
		solution.addChild(form);
		// the server lists its tables by hidden table types (README): the client is given the table it shows
		client.getFoundSetManager().addTable(fixture.table);
		((BaseFormManager)client.getFormManager()).solutionLoaded(solution);
	}

	private void typeDelta()
	{
		fixture.robot.keyPress(KeyEvent.VK_CONTROL);
		fixture.robot.keyPress(KeyEvent.VK_A);
		fixture.robot.keyRelease(KeyEvent.VK_A);
		fixture.robot.keyRelease(KeyEvent.VK_CONTROL);
		for (int key : new int[] { KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_L, KeyEvent.VK_T, KeyEvent.VK_A })
		{
			fixture.robot.keyPress(key);
			fixture.robot.keyRelease(key);
		}
		fixture.robot.waitForIdle();
	}

	private static void stopEditing(FormController controller) throws Exception
	{
		boolean[] saved = new boolean[1];
		SwingUtilities.invokeAndWait(() -> saved[0] = controller.stopEditing(false));
		assertTrue(saved[0]);
	}

	@After
	public void tearDown() throws Exception
	{
		if (client != null) client.shutDown(true);
		if (fixture != null) fixture.close();
	}

	private static AbstractBase element(AbstractBase element, Object... properties)
	{
		for (int i = 0; i < properties.length; i += 2)
			element.setProperty((String)properties[i], properties[i + 1]);
		return element;
	}
}

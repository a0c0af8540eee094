package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.BaseFormManager;
import com.pritalia.j2db.FormController;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataui.DataField;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.UUID;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A client registered over RMI (no licence: the client host flags it and its start stops; the test goes on from there with the server access
 * the server gives the registered client) opens a solution stored in the repository: its form finds its table through the server's exported
 * data server, shows the table's rows, and a value typed into its field is saved to the row.
 */
public class OpenedSolutionFormRmiTest
{
	// a database other than the repository's: a server on the repository's connection is an alias of the repository server, which the server
	// exports to no client
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
	static final String SERVER = "t_osf_data";
	static final String TABLE = "t_osf_rows_" + ProcessHandle.current().pid();

	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}

	@Test
	public void theFormOfAnOpenedSolutionShowsAndSavesItsTableRows() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		DatabaseServer server = RmiServerFixture.serverManager().createNewServer(SERVER, "postgres", "", URL, "org.postgresql.Driver", null, null, true,
			true, null);
		CompactingRepository repository = RmiServerFixture.serverManager().getRepository();
		Solution solution = (Solution)repository.createNewRootObject(TABLE, IRepository.SOLUTIONS);
		Connection check = DriverManager.getConnection(URL, "postgres", "");
		J2DBClient client = null;
		try
		{
			check.createStatement().execute("drop table if exists " + TABLE);
			Table table = server.createNewTable(null, TABLE);
			table.createNewColumn(null, "id", Types.INTEGER, 0, false, true);
			table.createNewColumn(null, "name", Types.VARCHAR, 50, true);
			try
			{
				server.syncTableObjWithDB(table, false, false, null);
			}
			catch (SQLException hiddenLabel)
			{
				// the table is created; reading its columns back stops at the hidden result set labels (README, "Hidden strings")
			}
			PreparedStatement insert = check.prepareStatement("insert into " + TABLE + " values (?, ?)");
			String[] names = { "beta", "alpha", "gamma" };
			for (int i = 0; i < names.length; i++)
			{
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.execute();
			}

			Form form = (Form)element(new Form(solution, repository.getNewElementID(null), UUID.randomUUID()), "name", "rows", "serverName", SERVER,
				"tableName", TABLE, "size", new Dimension(300, 200));
			form.addChild(element(new Part(form, repository.getNewElementID(null), UUID.randomUUID()), "partType", Integer.valueOf(5), "height",
				Integer.valueOf(100)));
			form.addChild(element(new Field(form, repository.getNewElementID(null), UUID.randomUUID()), "dataProviderID", "name", "location",
				new Point(10, 5), "size", new Dimension(100, 20)));
			solution.addChild(form);
			repository.updateRootObject(solution);

			client = new J2DBClient()
			{
				@Override
				protected IApplicationServer connectApplicationServer()
				{
					return appServer;
				}

				@Override
				public IApplicationServerAccess getApplicationServerAccess()
				{
					try
					{
						return appServer.getApplicationServerAccess(getClientID());
					}
					catch (RemoteException e)
					{
						throw new IllegalStateException(e);
					}
				}

				@Override
				protected void exitHard(int status)
				{
				}
			};
			client.startupApplication(new String[0]);
			client.openSolution(solution.getSolutionMetaData());
			// the form manager shows the first form on the Swing thread
			SwingUtilities.invokeAndWait(() -> {});

			FormController shown = ((BaseFormManager)client.getFormManager()).getCurrentFormController();
			FoundSet rows = shown.getFoundSet();
			assertEquals(3, rows.getSize());
			DataField field = find((Container)shown.getFormUI());
			assertEquals(rows.getRecord(rows.getSelectedIndex()).getValue("name"), field.getText());
			int id = ((Number)rows.getRecord(rows.getSelectedIndex()).getValue("id")).intValue();

			SwingUtilities.invokeAndWait(() -> field.setText("delta"));
			boolean[] saved = new boolean[1];
			SwingUtilities.invokeAndWait(() -> saved[0] = shown.stopEditing(false));
			assertTrue(saved[0]);
			PreparedStatement select = check.prepareStatement("select name from " + TABLE + " where id = ?");
			select.setInt(1, id);
			ResultSet rs = select.executeQuery();
			rs.next();
			assertEquals("delta", rs.getString(1));
		}
		finally
		{
			if (client != null) client.shutDown(true);
			repository.removeRootObject(solution.getID());
			check.createStatement().execute("drop table if exists " + TABLE);
			check.close();
			RmiServerFixture.serverManager().deleteServer(SERVER);
		}
	}

	private static DataField find(Container container)
	{
		for (java.awt.Component c : container.getComponents())
		{
			DataField field = c instanceof DataField ? (DataField)c : c instanceof Container ? find((Container)c) : null;
			if (field != null) return field;
		}
		return null;
	}

	private static AbstractBase element(AbstractBase element, Object... properties)
	{
		for (int i = 0; i < properties.length; i += 2)
			element.setProperty((String)properties[i], properties[i + 1]);
		return element;
	}
}

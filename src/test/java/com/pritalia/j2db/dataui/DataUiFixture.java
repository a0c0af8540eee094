/*
 * Starts the application server in this process unless one is already registered, and registers
 * the data server alias SERVER on the local PostgreSQL. It then recreates the two tables with
 * fresh rows and builds matching Table metadata plus a FoundSetManager on the server's data server
 * under the local client id. Tests read values back through the direct JDBC connection and drive
 * the screen with the Robot. close drops the tables, closes the connection and deletes the alias,
 * clearing the registry only if this fixture started the server.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.FoundSetManager;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import javax.swing.SwingUtilities;

/**
 * The server started as ApplicationServerStartTest does (repository on PostgreSQL), a data server alias and a table of three rows
 * (id, name, code) with the lines of each row (id, row_id, line) in PostgreSQL, and the client's data layer on them: what the data-bound controls' tests show and edit.
 */
final class DataUiFixture
{
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String SERVER = "t_dui_data";
	// a name a process: test runs of other checkouts use the same database
	static final String TABLE = "t_dui_rows_" + ProcessHandle.current().pid();
	/**
	 * Same process-id suffix as TABLE, for the same reason.
	 */
	static final String LINES = "t_dui_lines_" + ProcessHandle.current().pid();

	/**
	 * True only when this constructor started the server, so close clears the registry only then
	 * and leaves a server started elsewhere running.
	 */
	private boolean started;
	final Connection connection;
	final Table table;
	final Table linesTable;
	final FoundSetManager fsm;
	final Robot robot;

	DataUiFixture() throws Exception
	{
		// A registered server means an earlier fixture or test already started one in this JVM, so
		// the start below is skipped.
		started = !ApplicationServerRegistry.exists();
		if (started)
		{
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			// The unnamed server on the same database is registered after init and before start.
			serverManager().createNewServer("", "postgres", "", URL, "org.postgresql.Driver", null, null, true, true, null);
			try
			{
				starter.start();
			}
			catch (RuntimeException stopped)
			{
				// stops at the web server's port, a hidden string (README)
			}
		}
		// Registered on every construction and deleted again in close, whichever fixture started
		// the server.
		serverManager().createNewServer(SERVER, "postgres", "", URL, "org.postgresql.Driver", null, null, true, true, null);
		connection = DriverManager.getConnection(URL, "postgres", "");
		// Dropping first lets a run that never reached close leave tables behind without making
		// the create statements fail.
		connection.createStatement().execute("drop table if exists " + TABLE + ", " + LINES);
		connection.createStatement().execute("create table " + LINES + " (id integer primary key, row_id integer, line varchar(50))");
		// Row 1 gets three lines (11, 12, 13), row 2 one line (14), row 3 none.
		connection.createStatement().execute("insert into " + LINES + " values (11, 1, 'one'), (12, 1, 'two'), (13, 1, 'three'), (14, 2, 'four')");
		connection.createStatement().execute("create table " + TABLE + " (id integer primary key, name varchar(50), code integer)");
		// Sorted by id the names read beta, alpha, gamma; sorted by code they read gamma, beta,
		// alpha.
		connection.createStatement().execute("insert into " + TABLE + " values (1, 'beta', 20), (2, 'alpha', 30), (3, 'gamma', 10)");

		// The metadata is built by hand and must match the SQL above: the name column's length of
		// 50 is the one the refused save in DataFieldCommitTest goes past.
		table = new Table(SERVER, TABLE, true, Table.TABLE, null, null);
		Column id = new Column(table, "id", Types.INTEGER, 0, 0, true);
		// Marking id as the database key lets the data layer find and update rows by it.
		id.setDatabasePK(true);
		table.addColumn(id);
		table.addColumn(new Column(table, "name", Types.VARCHAR, 50, 0, true));
		table.addColumn(new Column(table, "code", Types.INTEGER, 0, 0, true));
		linesTable = new Table(SERVER, LINES, true, Table.TABLE, null, null);
		Column lineId = new Column(linesTable, "id", Types.INTEGER, 0, 0, true);
		lineId.setDatabasePK(true);
		linesTable.addColumn(lineId);
		linesTable.addColumn(new Column(linesTable, "row_id", Types.INTEGER, 0, 0, true));
		linesTable.addColumn(new Column(linesTable, "line", Types.VARCHAR, 50, 0, true));
		DataServerImpl dataServer = ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer();
		// The cast assumes the registered server is an ApplicationServer, which holds when this
		// fixture started it.
		fsm = new FoundSetManager(dataServer, DataServerImpl.LOCALSERVER_CLIENT_ID);
		robot = new Robot();
		// 40 ms pass between robot events, so each key and click is dispatched before the next.
		robot.setAutoDelay(40);
	}

	/**
	 * Returns the column as text through getString, so code 20 reads as "20" and SQL NULL as null.
	 */
	String nameInDatabase(int id) throws Exception
	{
		return valueInDatabase("select name from " + TABLE + " where id = ?", id);
	}

	String codeInDatabase(int id) throws Exception
	{
		return valueInDatabase("select code from " + TABLE + " where id = ?", id);
	}

	String lineInDatabase(int id) throws Exception
	{
		return valueInDatabase("select line from " + LINES + " where id = ?", id);
	}

	private String valueInDatabase(String sql, int id) throws Exception
	{
		// The id is bound as the single parameter, and the first column of the first row is
		// returned.
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getString(1);
	}

	/**
	 * Clicks with the left button at the point of the component (its own coordinates).
	 */
	void click(final Component component, final int x, final int y) throws Exception
	{
		// The one-element array carries the screen point out of the Runnable; getLocationOnScreen
		// needs the component to be showing.
		final Point[] onScreen = new Point[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				Point p = component.getLocationOnScreen();
				onScreen[0] = new Point(p.x + x, p.y + y);
			}
		});
		robot.mouseMove(onScreen[0].x, onScreen[0].y);
		// Press then release of button 1 is a left click; waitForIdle lets its events be
		// dispatched before the caller checks their effect.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	void close() throws Exception
	{
		// Runs before connection.close(), since it uses that connection.
		connection.createStatement().execute("drop table if exists " + TABLE + ", " + LINES);
		connection.close();
		serverManager().deleteServer(SERVER);
		if (started) ApplicationServerRegistry.clear();
	}

	private static ServerManager serverManager()
	{
		// Looked up from the registry on each call, so it finds the server manager whichever
		// fixture started the server.
		return (ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class);
	}
}

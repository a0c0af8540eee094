/*
 * Builds an in-memory solution with a relation named line_row from the lines' row_id to the rows'
 * id, made through a ChangeHandler. A client whose getSolution returns that solution lets the
 * TableView's extra column "line_row.name" resolve. A latch sized to the foundset counts UPDATE
 * events on that column once the view is painted inside a SwingForm. The test then waits up to 10
 * s and compares the rendered texts with names derived from each line's row_id. finally shuts the
 * client's thread pool down before closing the fixture.
 */
package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.BaseFormManager;
import com.pritalia.j2db.FormController;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.SwingForm;
import com.pritalia.j2db.TableView;
import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.UUID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

/**
 * A table view of lines with a column of a related value (the name of each line's row, through a relation of the solution): the client's
 * thread pool loads each line's related row behind its cell, then the cell is updated and shows the name.
 */
public class TableViewRelatedValueTest
{
	@Test
	public void relatedValueShownAfterBackgroundLoad() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		J2DBClient client = null;
		try
		{
			UUID uuid = UUID.randomUUID();
			// The relation is built in the repository of the server manager the fixture registered
			// its alias with.
			IRepository repository = ((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).getRepository();
			final Solution lineSolution = new Solution(repository, 1, uuid, new SolutionMetaData(1, uuid, "lines", IRepository.SOLUTIONS, 1, 1));
			// The handler builds the relation, its item and the form with ids 2, 3 and 4, distinct
			// from the solution's own 1.
			ChangeHandler changeHandler = new ChangeHandler(null);
			lineSolution.setChangeHandler(changeHandler);
			Relation relation = (Relation)changeHandler.createNewObject(lineSolution, IRepository.RELATIONS, 2, UUID.randomUUID());
			set(relation, StaticContentSpecLoader.PROPERTY_NAME, "line_row");
			set(relation, StaticContentSpecLoader.PROPERTY_PRIMARYSERVERNAME, DataUiFixture.SERVER);
			set(relation, StaticContentSpecLoader.PROPERTY_PRIMARYTABLENAME, DataUiFixture.LINES);
			set(relation, StaticContentSpecLoader.PROPERTY_FOREIGNSERVERNAME, DataUiFixture.SERVER);
			set(relation, StaticContentSpecLoader.PROPERTY_FOREIGNTABLENAME, DataUiFixture.TABLE);
			lineSolution.addChild(relation);
			// The item is created with the relation as its parent, and its columns pair row_id on
			// the lines with id on the rows.
			AbstractBase item = (AbstractBase)changeHandler.createNewObject(relation, IRepository.RELATION_ITEMS, 3, UUID.randomUUID());
			set(item, StaticContentSpecLoader.PROPERTY_PRIMARYDATAPROVIDERID, "row_id");
			set(item, StaticContentSpecLoader.PROPERTY_FOREIGNCOLUMNNAME, "id");
			relation.addChild(item);
			// Only getSolution is overridden, so the view finds line_row in this solution.
			client = new J2DBClient()
			{
				@Override
				public Solution getSolution()
				{
					return lineSolution;
				}
			};

			// the client shows both tables (the data server lists none: hidden table types)
			fixture.fsm.addTable(fixture.table);
			// Four lines, 11 to 14, so the latch below waits for four updates.
			final FoundSet lines = fixture.fsm.getSharedFoundSet(fixture.linesTable);
			// The extra data provider is written as relation name, dot, column of the related
			// table.
			final TableView view = new TableView(client, lines, "line_row.name");
			// the cells the loads updated: the frame's painting starts them
			final CountDownLatch updated = new CountDownLatch(lines.getSize());
			lines.addTableModelListener(e -> {
				// Counts only UPDATE events on the column index just after the foundset's own
				// columns, which the test takes as the related column; other events are ignored.
				if (e.getColumn() == lines.getColumnCount() && e.getType() == TableModelEvent.UPDATE) updated.countDown();
			});
			Form linesForm = (Form)changeHandler.createNewObject(lineSolution, IRepository.FORMS, 4, UUID.randomUUID());
			// The view is wrapped in a SwingForm with its own FormController and form manager on
			// the same client.
			final SwingForm form = new SwingForm(new FormController(new BaseFormManager(client, null), linesForm, "lines"));
			form.add(new JScrollPane(view));
			SwingUtilities.invokeAndWait(() -> {
				frame.getContentPane().add(form);
				frame.setSize(400, 200);
				frame.setVisible(true);
			});
			String expected = "";
			for (int row = 0; row < lines.getSize(); row++)
				expected += ((Number)lines.getRecord(row).getValue("row_id")).intValue() == 1 ? "beta," : "alpha,";
			// await returns false if the four updates do not all arrive within 10 s.
			assertTrue("each cell updated after its load", updated.await(10, TimeUnit.SECONDS));
			// The related column is the view's last one.
			assertEquals("each line's row name, loaded behind its cell", expected, shown(view, view.getColumnCount() - 1));
		}
		finally
		{
			frame.dispose();
			// The thread pool that ran the related loads is shut down.
			if (client != null) client.getThreadPool().shutdown();
			fixture.close();
		}
	}

	private static void set(AbstractBase persist, StaticContentSpecLoader.TypedProperty<String> property, String value)
	{
		// The typed property supplies the name that setProperty takes.
		persist.setProperty(property.getPropertyName(), value);
	}

	/**
	 * The texts the column's cells render, a comma after each.
	 */
	private static String shown(final TableView view, final int column) throws Exception
	{
		final StringBuilder texts = new StringBuilder();
		// Renderers are prepared on the event thread, and each cell's renderer is expected to be a
		// JLabel whose text is what the cell shows.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < view.getRowCount(); row++)
				texts.append(((JLabel)view.prepareRenderer(view.getCellRenderer(row, column), row, column)).getText()).append(',');
		});
		return texts.toString();
	}
}

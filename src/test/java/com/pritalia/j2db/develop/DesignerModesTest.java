/*
 * Exercises the form designer's editor modes without a shown window. Each test builds an editor,
 * puts a canvas or a scroll pane in a tab, sets a mode and feeds it press, drag and release events
 * by calling the editor's mouse methods directly. Tests that create or resize persistent elements
 * first build an in-memory solution with a form and give the editor a Designer, a minimal
 * developer client holding a form manager and a command manager. The assertions read back fig
 * bounds, view positions and the properties of the created persist objects.
 */
package com.pritalia.j2db.develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.cmd.CommandManager;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigCircle;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.develop.fig.FigPart;
import com.pritalia.j2db.develop.mode.ModeCreateFigInk;
import com.pritalia.j2db.develop.mode.ModeCreateRectangle;
import com.pritalia.j2db.develop.mode.ModeDragScroll;
import com.pritalia.j2db.develop.mode.ModeModify;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.MemoryRepository;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.persistence.Portal;
import com.pritalia.j2db.persistence.RectShape;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Shape;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.UUID;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.Test;

public class DesignerModesTest
{
	@Test
	public void altDragScrollsTheFormCanvas()
	{
		Editor editor = new Editor(null);
		JPanel canvas = new JPanel();
		canvas.setPreferredSize(new Dimension(1000, 1000));
		JScrollPane scroll = new JScrollPane(canvas);
		editor.addTab("", scroll);
		// Sizing and laying out the scroll pane by hand gives the viewport a 200 by 200 extent
		// over the 1000 by 1000 canvas, which would otherwise take a shown window; without it the
		// view could not be moved to 100,100.
		scroll.setSize(200, 200);
		scroll.doLayout();
		scroll.getViewport().doLayout();
		JViewport viewport = scroll.getViewport();
		viewport.setViewPosition(new Point(100, 100));

		editor.setMode(new ModeDragScroll(editor));
		// The press at 150,150 and the drag to 120,140 make a delta of -30,-10, which the
		// assertion expects applied inverted to the view position 100,100, giving 130,110.
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 150, 150));
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 120, 140));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 120, 140));

		// dragging the canvas 30 left and 10 up moves the view that much right and down
		assertEquals(new Point(130, 110), viewport.getViewPosition());
	}

	@Test
	public void circleHitsInsideTheEllipseOnly()
	{
		// An ellipse in a 100 by 50 box, centred on 50,25 with radii 50 and 25: 95,25 gives
		// (45/50)² = 0.81 and lies inside, while 5,5 gives 0.81 + 0.64 = 1.45 and lies outside,
		// though both points are in the bounding box.
		FigCircle circle = new FigCircle(null, 0, 0, 100, 50);
		assertTrue(circle.containsPoint(50, 25));
		assertTrue(circle.containsPoint(95, 25));
		assertFalse(circle.containsPoint(5, 5));
		assertFalse(circle.containsPoint(150, 25));
	}

	@Test
	public void inkModeCreatesAShapeInTheFormOrTheSelectedPortal() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		// Solution, form and portal get ids 1, 2 and 3 and are linked by addChild; the in-memory
		// repository holds them without a database.
		Solution solution = new Solution(new MemoryRepository(), 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = new Form(solution, 2, UUID.randomUUID());
		solution.addChild(form);
		Portal portal = new Portal(form, 3, UUID.randomUUID());
		form.addChild(portal);
		DesignFormManager formManager = new DesignFormManager();
		formManager.setCurrentForm(form);
		Editor editor = new Editor(new Designer(formManager));
		JPanel canvas = new JPanel();
		editor.addTab("", canvas);
		editor.setMode(new ModeCreateFigInk(editor));

		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 10, 20));
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 30, 40));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 30, 40));
		Shape shape = onlyShape(form.getAllObjectsAsList());
		// The shape is placed at the press point, 10,20, not at the release point.
		assertEquals(new Point(10, 20), shape.getProperty(StaticContentSpecLoader.PROPERTY_LOCATION.getPropertyName()));
		assertEquals(Integer.valueOf(3), shape.getProperty(StaticContentSpecLoader.PROPERTY_SHAPETYPE.getPropertyName()));

		// with one portal selected, the new shape goes into the portal
		editor.getSelection().getFigs().add(new FigComponent(editor, portal, 0, 0, 100, 100));
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 50, 60));
		assertEquals(new Point(50, 60), onlyShape(portal.getAllObjectsAsList()).getProperty(StaticContentSpecLoader.PROPERTY_LOCATION.getPropertyName()));
		// The form still counts two objects, the portal and the first shape, so the second shape
		// went into the portal only.
		assertEquals(2, form.getAllObjectsAsList().size());
	}

	@Test
	public void createModePlacesASizedElementOnTheFormAndSelectsIt() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		Solution solution = new Solution(new MemoryRepository(), 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = new Form(solution, 2, UUID.randomUUID());
		solution.addChild(form);
		DesignFormManager formManager = new DesignFormManager();
		formManager.setCurrentForm(form);
		Editor editor = new Editor(new Designer(formManager));
		JPanel canvas = new JPanel();
		editor.addTab("", canvas);
		final List<?>[] told = new List<?>[1];
		// The listener keeps the last selection it was told about in a one-element array, so the
		// test can read it after the release.
		editor.getSelectionSet().addSelectionListener(e -> told[0] = e.getSelection());
		editor.setMode(new ModeCreateRectangle(editor));

		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 10, 20));
		// Dragging from 10,20 to 110,70 spans 100 by 50, the size the assertions expect at the
		// press point.
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 110, 70));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 110, 70));

		List<IPersist> children = form.getAllObjectsAsList();
		assertEquals(1, children.size());
		RectShape rect = (RectShape)children.get(0);
		assertEquals(new Point(10, 20), rect.getProperty(StaticContentSpecLoader.PROPERTY_LOCATION.getPropertyName()));
		assertEquals(new Dimension(100, 50), rect.getProperty(StaticContentSpecLoader.PROPERTY_SIZE.getPropertyName()));
		FigComponent fig = (FigComponent)editor.getFigs().get(0);
		assertEquals(rect, fig.getDelegate());
		assertEquals(1, told[0].size());
		assertEquals(fig, told[0].get(0));
	}

	@Test
	public void partDividerDraggedOnTheEditorMovesThePartEndWithinItsNeighbours() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		Solution solution = new Solution(new MemoryRepository(), 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = new Form(solution, 2, UUID.randomUUID());
		form.setProperty(StaticContentSpecLoader.PROPERTY_SIZE.getPropertyName(), new Dimension(400, 300));
		solution.addChild(form);
		Part body = new Part(form, 3, UUID.randomUUID());
		body.setHeight(100);
		form.addChild(body);
		Part footer = new Part(form, 4, UUID.randomUUID());
		footer.setHeight(200);
		form.addChild(footer);
		// No current form is set on this form manager; openForm takes the form directly, and the
		// body part is expected to get a FigPart.
		Editor editor = new Editor(new Designer(new DesignFormManager()));
		editor.openForm(form);
		assertTrue(editor.getFig(body) instanceof FigPart);
		JComponent canvas = (JComponent)editor.getSelectedComponent();
		editor.setMode(new ModeModify(editor));

		// the press just above the body's divider takes it; the drag moves the body's end down
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 10, 96));
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 10, 136));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 10, 136));
		assertEquals(140, body.getHeight());
		assertEquals(140, editor.getFig(body).getBounds().y);

		// not past the footer's end: the divider stops 5 above it
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 10, 136));
		// A part's height here is where it ends on the form: the footer set to 200 ends at 200, so
		// the divider stops at 195, although the 160-pixel drag from 140 would take it to 300.
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 10, 296));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 10, 296));
		assertEquals(195, editor.getFig(body).getBounds().y);
	}

	@Test
	public void partDividerDraggedPastItsNeighbourKeepsThePartHeightAtTheDivider() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		Solution solution = new Solution(new MemoryRepository(), 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = new Form(solution, 2, UUID.randomUUID());
		form.setProperty(StaticContentSpecLoader.PROPERTY_SIZE.getPropertyName(), new Dimension(400, 300));
		solution.addChild(form);
		Part body = new Part(form, 3, UUID.randomUUID());
		body.setHeight(100);
		form.addChild(body);
		Part footer = new Part(form, 4, UUID.randomUUID());
		footer.setHeight(200);
		form.addChild(footer);
		Editor editor = new Editor(new Designer(new DesignFormManager()));
		editor.openForm(form);
		JComponent canvas = (JComponent)editor.getSelectedComponent();
		editor.setMode(new ModeModify(editor));

		// dragged below the footer's end, the body ends where its divider stops, 5 above the footer's end
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 10, 96));
		// The 160-pixel drag would take the divider from 100 to 260, past the footer's end at 200;
		// both the fig and the part's height land on 195.
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 10, 256));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 10, 256));
		assertEquals(195, editor.getFig(body).getBounds().y);
		assertEquals(195, body.getHeight());
	}

	@Test
	public void aPlainDragAfterAShiftDragMovesTheFigAlongBothAxes()
	{
		Editor editor = new Editor(new Designer(null));
		JPanel canvas = new JPanel();
		editor.addTab("", canvas);
		Fig fig = new Fig(editor, 20, 20, 40, 30);
		editor.getFigs().add(fig);
		editor.setMode(new ModeModify(editor));

		// the shift-drag moves the fig along x only
		int shift = InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
		// These hand-built events carry shift and button 1 but no alt; from 30,30 to 45,30 and
		// then 45,40, x moves by 15 to 35 while the 10-pixel change in y is dropped.
		editor.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, shift, 30, 30, 1, false, MouseEvent.BUTTON1));
		editor.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, shift, 45, 30, 1, false, MouseEvent.BUTTON1));
		editor.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, shift, 45, 40, 1, false, MouseEvent.BUTTON1));
		editor.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, shift, 45, 40, 1, false, MouseEvent.BUTTON1));
		assertEquals(new Rectangle(35, 20, 40, 30), fig.getBounds());

		// the next drag, without shift, follows the mouse down and right
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 40, 25));
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 50, 40));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 50, 40));
		assertEquals(new Rectangle(45, 35, 40, 30), fig.getBounds());
	}

	@Test
	public void modifyModeMovesAndResizesTheFigUnderThePress()
	{
		Editor editor = new Editor(new Designer(null));
		JPanel canvas = new JPanel();
		editor.addTab("", canvas);
		Fig fig = new Fig(editor, 20, 20, 40, 30);
		editor.getFigs().add(fig);
		editor.setMode(new ModeModify(editor));

		// press on the body, drag: the fig moves with the mouse once past the threshold
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 30, 30));
		// A 2-pixel move stays under the drag threshold and leaves the bounds as they were; the
		// next drag to 45,40 moves the fig by the full 15,10 from the press point.
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 32, 30));
		assertEquals(new Rectangle(20, 20, 40, 30), fig.getBounds());
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 45, 40));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 45, 40));
		assertEquals(new Rectangle(35, 30, 40, 30), fig.getBounds());

		// press on the south-east handle, drag: the fig grows
		editor.mousePressed(event(MouseEvent.MOUSE_PRESSED, canvas, 75, 60));
		editor.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, canvas, 85, 70));
		editor.mouseReleased(event(MouseEvent.MOUSE_RELEASED, canvas, 85, 70));
		assertEquals(new Rectangle(35, 30, 50, 40), fig.getBounds());
	}

	private static Shape onlyShape(List<IPersist> children)
	{
		// Asserts that the children hold at most one Shape and returns it, or null when there is
		// none.
		Shape found = null;
		for (IPersist p : children)
		{
			if (p instanceof Shape)
			{
				assertEquals(null, found);
				found = (Shape)p;
			}
		}
		return found;
	}

	/**
	 * Sets the inherited form manager and a fresh command manager and answers everything else with
	 * empty or null values, so code that asks it for the editor, server manager or name validator
	 * gets null.
	 */
	private static class Designer extends J2DBClient implements IDeveloper
	{
		Designer(DesignFormManager formManager)
		{
			this.formManager = formManager;
			this.cmdManager = new CommandManager();
		}

		public void setStatusText(String text, String tooltip)
		{
		}

		public DeveloperPreferences getPreferences()
		{
			return new DeveloperPreferences();
		}

		public Editor getEditor()
		{
			return null;
		}

		public int getFilter()
		{
			return 0;
		}

		public ServerManager getServerManager()
		{
			return null;
		}

		public IValidateName getNameValidator()
		{
			return null;
		}

		public void reportError(String dialogTitle, Object message)
		{
		}

		public void setPropertiesViewVisible(boolean visible)
		{
		}
	}

	private static MouseEvent event(int id, JComponent source, int x, int y)
	{
		// Every event from this helper holds alt and button 1 down, with a click count of 1, no
		// popup trigger and time 0.
		return new MouseEvent(source, id, 0, InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}
}

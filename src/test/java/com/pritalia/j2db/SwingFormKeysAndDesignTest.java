/*
 * Checks keyboard, mouse, design mode, a floating image panel and the print preview on a form that
 * the client shows in its main window. Before each test a serverless client starts and loads a
 * solution with one form, orders, which carries two script methods. A null-layout panel, body, is
 * then put in the form's centre, and the tests place their components in it through add. Keys and
 * mouse moves go through a java.awt.Robot, so the frame must really hold focus under the display;
 * flush and waitForFocus poll the event queue between steps. After each test the client is shut
 * down.
 */
package com.pritalia.j2db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.IRecord;
import com.pritalia.j2db.dataui.AbstractScriptButton;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.printing.PrintPreview;
import com.pritalia.j2db.printing.PrintablePanel;
import com.pritalia.j2db.util.UUID;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A form shown in the client's main window under Xvfb, used with the keyboard and the mouse: ctrl-tab and ctrl-shift-tab
 * move the focus to its first and last field, enter presses a script button, a table cell with a refused value keeps the focus, and in design mode an element is selected
 * and dragged to another place, the form's methods hearing of it; an image panel floats over the window for a while;
 * a print preview covers the form until a form is shown again.
 */
public class SwingFormKeysAndDesignTest
{
	private J2DBClient client;
	private FormController orders;
	/**
	 * Has no layout manager: add gives each child explicit bounds, so the positions in the asserts
	 * are body coordinates.
	 */
	private JPanel body;
	/**
	 * Created in the before-method with a 40 ms pause after each event it generates.
	 */
	private Robot robot;

	@Before
	public void showForm() throws Exception
	{
		client = new ServerlessClient();
		client.startupApplication(new String[0]);
		UUID uuid = UUID.randomUUID();
		Solution solution = new Solution(null, 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = new Form(solution, 2, UUID.randomUUID());
		form.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), "orders");
		// Both methods store the length of event.getData() in the form scope; the drag test names
		// them as the design-mode callbacks and reads these values back.
		method(form, 3, "selected", "function selected(event) { this.selections = event.getData().length; }");
		method(form, 4, "dropped", "function dropped(event) { this.drops = event.getData().length; }");
		solution.addChild(form);
		BaseFormManager formManager = (BaseFormManager)client.getFormManager();
		formManager.solutionLoaded(solution);
		robot = new Robot();
		robot.setAutoDelay(40);
		// Up to about five seconds for the main frame to get focus, which the Robot's key events
		// need.
		for (int i = 0; i < 50 && !client.getMainApplicationFrame().isFocused(); i++)
		{
			Thread.sleep(100);
			flush();
		}
		orders = formManager.getCurrentFormController();
		// body is built and inserted on the event thread; revalidate lays out the form again so
		// body gets its centre bounds.
		SwingUtilities.invokeAndWait(() -> {
			body = new JPanel(null);
			((SwingForm)orders.getFormUI()).add(body, BorderLayout.CENTER);
			((SwingForm)orders.getFormUI()).revalidate();
		});
	}

	@After
	public void shutDown()
	{
		client.shutDown(true);
	}

	@Test
	public void ctrlTabMovesToTheFirstAndLastFieldAndEnterPressesAButton() throws Exception
	{
		JTextField first = new JTextField();
		JTextField last = new JTextField();
		AbstractScriptButton button = new AbstractScriptButton();
		AtomicInteger pressed = new AtomicInteger();
		SwingUtilities.invokeAndWait(() -> {
			add(first, new Rectangle(10, 10, 100, 20));
			add(button, new Rectangle(10, 40, 80, 20));
			add(last, new Rectangle(10, 70, 100, 20));
			button.addActionListener(e -> pressed.incrementAndGet());
			// The test starts with focus on the last field, with the button placed between the two
			// fields.
			last.requestFocusInWindow();
		});
		waitForFocus(last);
		// Ctrl-tab from the last field must give focus to the first, and ctrl-shift-tab must then
		// give it back to the last, not to the button between them.
		key(KeyEvent.VK_CONTROL, KeyEvent.VK_TAB);
		waitForFocus(first);
		key(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
		waitForFocus(last);

		SwingUtilities.invokeAndWait(button::requestFocusInWindow);
		waitForFocus(button);
		// Enter on the focused script button must fire its listener exactly once; flush lets the
		// action run before the count is read.
		key(KeyEvent.VK_ENTER);
		flush();
		assertEquals(1, pressed.get());
	}

	@Test
	public void aRefusedCellValueKeepsTheFocusInItsTable() throws Exception
	{
		// A one-cell model whose column class is Integer, so JTable edits the cell with its number
		// editor, which will not stop editing on text that does not parse.
		JTable table = new JTable(new DefaultTableModel(new Object[][] { { Integer.valueOf(1) } }, new Object[] { "n" })
		{
			@Override
			public Class< ? > getColumnClass(int column)
			{
				return Integer.class;
			}
		});
		JTextField other = new JTextField();
		SwingUtilities.invokeAndWait(() -> {
			add(table, new Rectangle(10, 10, 100, 40));
			add(other, new Rectangle(10, 70, 100, 20));
			table.editCellAt(0, 0);
			table.getEditorComponent().requestFocusInWindow();
		});
		waitForFocus(table.getEditorComponent());
		// With abc in the editor, the request for focus on the other field must fail: focus stays
		// in the editor and the table keeps editing.
		SwingUtilities.invokeAndWait(() -> {
			((JTextField)table.getEditorComponent()).setText("abc");
			other.requestFocusInWindow();
		});
		waitForFocus(table.getEditorComponent());
		assertTrue(table.isEditing());
	}

	@Test
	public void anElementIsSelectedAndDraggedInDesignMode() throws Exception
	{
		JLabel label = new JLabel("label");
		SwingUtilities.invokeAndWait(() -> {
			add(label, new Rectangle(10, 10, 80, 20));
			add(new JTextField(), new Rectangle(10, 50, 100, 20));
			// Runs on the event thread and must return true; selected and dropped are the names of
			// the methods declared in the before-method.
			assertTrue(orders.setDesignMode(true, "selected", null, "dropped", null));
		});
		// the overlay over the elements takes the focus
		for (int i = 0; i < 50 && !(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof SelectionOverlay); i++)
		{
			Thread.sleep(100);
			flush();
		}
		// The overlay is kept because the selection registry is looked up by it below.
		SelectionOverlay overlay = (SelectionOverlay)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

		// The press lands at 40,10 inside the label, then the mouse moves 5 pixels right and down
		// four times, 20,20 in all, which takes the label from 10,10 to the asserted 30,30.
		Point onScreen = onScreen(label, 40, 10);
		robot.mouseMove(onScreen.x, onScreen.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int step = 1; step <= 4; step++)
			robot.mouseMove(onScreen.x + 5 * step, onScreen.y + 5 * step);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		flush();
		assertEquals(new Point(30, 30), label.getLocation());
		// Each callback ran once, with one item in its event data.
		assertEquals(1, ((Number)orders.getFormScope().get("selections", orders.getFormScope())).intValue());
		assertEquals(1, ((Number)orders.getFormScope().get("drops", orders.getFormScope())).intValue());

		// moved by a script, the selected label keeps its handles on its bounds
		SwingUtilities.invokeAndWait(() -> label.setLocation(100, 100));
		flush();
		// The registry, looked up by the overlay, maps the label to its handles; the first handle
		// starts at 98,98, two pixels up and left of the label's new place at 100,100.
		int[][] handles = orders.formManager.selectionRegistry.getSelection(overlay).get(label);
		assertEquals(98, handles[0][0]);
		assertEquals(98, handles[0][1]);

		// Leaving design mode must leave the tree as it was: the label back in body and body back
		// in the form's UI.
		SwingUtilities.invokeAndWait(() -> orders.setDesignMode(false, null, null, null, null));
		assertSame(body, label.getParent());
		assertSame(orders.getFormUI(), body.getParent());
	}

	@Test
	public void anImagePanelFloatsOverTheMainWindowAndHidesItself() throws Exception
	{
		// A 40 by 30 PNG in a temp file, removed when the JVM exits.
		File png = File.createTempFile("panel", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The image is passed as a URL in the first array slot.
		new ClientContext(client).showImagePanel(new Object[] { png.toURI().toURL(), null, null, Integer.valueOf(500) });
		flush();
		JLayeredPane layers = client.getMainApplicationFrame().getLayeredPane();
		Component[] panels = layers.getComponentsInLayer(JLayeredPane.MODAL_LAYER.intValue());
		assertEquals(1, panels.length);
		assertTrue(panels[0] instanceof FloatingPanel && panels[0].isShowing());
		// For a frame 800 wide the panel sits at x 730, its right edge at 770, 30 pixels in from
		// the frame's edge, and 60 down.
		assertEquals(new Rectangle(client.getMainApplicationFrame().getWidth() - 70, 60, 40, 30), panels[0].getBounds());
		// Polls up to 30 times, about three seconds, for the panel to leave its parent; the modal
		// layer must then be empty.
		for (int i = 0; i < 30 && panels[0].getParent() != null; i++)
		{
			Thread.sleep(100);
			flush();
		}
		assertEquals(0, layers.getComponentsInLayer(JLayeredPane.MODAL_LAYER.intValue()).length);
	}

	@Test
	public void aPrintPreviewCoversTheFormUntilAFormIsShownAgain() throws Exception
	{
		BaseFormManager formManager = (BaseFormManager)client.getFormManager();
		PrintPreview[] preview = new PrintPreview[1];
		// The printable panel and the preview are built on the event thread; the preview gets an
		// empty record list and a default PageFormat.
		SwingUtilities.invokeAndWait(() -> {
			PrintablePanel printable = new PrintablePanel(4);
			printable.add(new JLabel("title"), new Rectangle(0, 0, 100, 20), 0);
			preview[0] = new PrintPreview(printable, Collections.<IRecord> emptyList(), new PageFormat(), 0.5);
		});
		// Showing the preview takes the form out of view and must give focus to the preview panel.
		formManager.showPrintPreview(orders, preview[0]);
		flush();
		assertTrue(preview[0].isShowing());
		assertFalse(((Component)orders.getFormUI()).isShowing());
		waitForFocus(preview[0].getPreviewPanel());

		// Showing orders again in the main panel removes the preview from its parent and puts the
		// form back; invokeAndWait returns after the call, so no flush is needed.
		SwingUtilities.invokeAndWait(() -> formManager.showFormInMainPanel("orders"));
		assertNull(preview[0].getParent());
		assertTrue(((Component)orders.getFormUI()).isShowing());
	}

	/**
	 * Sets explicit bounds because body has no layout manager; the tests call this on the event
	 * thread.
	 */
	private void add(JComponent c, Rectangle bounds)
	{
		c.setBounds(bounds);
		body.add(c);
	}

	/**
	 * Adds a named script method with the given declaration as a child of the form.
	 */
	private static void method(Form form, int id, String name, String declaration)
	{
		ScriptMethod method = new ScriptMethod(form, id, UUID.randomUUID());
		method.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), name);
		method.setDeclaration(declaration);
		form.addChild(method);
	}

	/**
	 * Presses the keys in order and releases them in reverse, like a chord: for ctrl, shift, tab
	 * the releases are tab, shift, ctrl. It then waits until the Robot's events are processed.
	 */
	private void key(int... keys) throws Exception
	{
		for (int k : keys)
			robot.keyPress(k);
		for (int i = keys.length - 1; i >= 0; i--)
			robot.keyRelease(keys[i]);
		robot.waitForIdle();
	}

	/**
	 * Reads the screen location on the event thread and adds the offset; the component must be
	 * showing, or getLocationOnScreen throws.
	 */
	private static Point onScreen(Component c, int x, int y) throws Exception
	{
		Point[] p = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			Point at = c.getLocationOnScreen();
			p[0] = new Point(at.x + x, at.y + y);
		});
		return p[0];
	}

	/**
	 * Five empty round trips through the event queue; call it only from the test thread.
	 */
	private static void flush() throws Exception
	{
		for (int i = 0; i < 5; i++)
			SwingUtilities.invokeAndWait(() -> {
			});
	}

	/**
	 * Polls up to about five seconds, flushing each round, then asserts that the component holds
	 * focus.
	 */
	private static void waitForFocus(Component c) throws Exception
	{
		for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != c; i++)
		{
			Thread.sleep(100);
			flush();
		}
		assertSame(c, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
	}
}

/*
 * Builds a freehand shape on the form being designed. When exactly one selected component has a
 * Portal delegate, createFig asks that portal for a new shape at the press point; otherwise it
 * asks the current form. The shape, possibly null, is wrapped in a CreateFigSpec feedback fig.
 * During a drag that fig follows the pointer only after the pointer leaves a small square around
 * the anchor. reset leaves the anchor untouched, so each step is measured from the point last
 * recorded.
 */
package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.DesignFormManager;
import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.fig.CreateFigSpec;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.Portal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Shape;
import com.pritalia.j2db.util.Debug;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class ModeCreateFigInk extends ModeFigBase {
	public static final int MIN_DELTA = 4;
	// mouse movement must be at least 4 pixels before move becomes detectable
	protected int anchorX, anchorY;

	public ModeCreateFigInk(Editor e) {
		super(e);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Fig createFig(MouseEvent me, int x, int y) {
		// find portal and set it as owner
		Shape shape = null;
		try
		{
			Vector selected = editor.getSelection().getFigs();
			// With zero or several selected figs the portal path is skipped and the shape comes
			// from the current form.
			if (selected.size() == 1)
			{
				Fig fig = (Fig)selected.get(0);
				if (fig instanceof FigComponent)
				{
					Object delegate = ((FigComponent)fig).getDelegate();
					if (delegate instanceof Portal)
					{
						shape = ((Portal)delegate).createNewShape(new Point(x, y));
					}
				}
			}
			// Also reached when the single selected fig is not a component whose delegate is a
			// Portal.
			if (shape == null)
			{
				Form frm = ((DesignFormManager)editor.getDesigner().getFormManager()).getCurrentForm();
				if (frm != null)
				{
					shape = frm.createNewShape(new Point(x, y));
				}
			}
			if (shape != null)
			{
				shape.setShapeType(3);
			}
		}
		catch (RepositoryException e)
		{
			// A repository failure is only logged, and a spec is still built with whatever shape
			// was obtained, possibly null.
			Debug.error(e);
		}
		CreateFigSpec fig = new CreateFigSpec(editor, x, y, shape);
		anchorX = x;
		anchorY = y;
		return fig;
	}

	@Override
	protected void reset(int x, int y) {
		// the anchor is kept as it is
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed()) return;
		int x = e.getX(), y = e.getY();
		CreateFigSpec feedbackFig = (CreateFigSpec) feedback;
		if (!isNearAnchor(x, y)) {
			// Repainting before and after the move refreshes both the old and the new area of the
			// feedback fig.
			editor.repaintFig(feedback);
			feedbackFig.moveTo(x, y);
			editor.repaintFig(feedback);
			anchorX = x;
			anchorY = y;
		}
		// The event is consumed even when the pointer stayed near the anchor and nothing moved.
		e.consume();
	}

	protected boolean isNearAnchor(int x, int y) {
		// The bounds are strict, so a point exactly MIN_DELTA away counts as moved: with anchorX
		// 10, x 14 is not near, while x 13 is.
		return x > anchorX - MIN_DELTA && x < anchorX + MIN_DELTA && y > anchorY - MIN_DELTA && y < anchorY + MIN_DELTA;
	}
	
	private static final String NAME;

	static {
		char[] a="".toCharArray();
		char[] b=new char[a.length];
		for (int i=0;i<a.length;i++) {
			switch(i%5) {
				case 0: b[i]=(char)(a[i]^0x77);break;
				case 1: b[i]=(char)(a[i]^0x20);break;
				case 2: b[i]=(char)(a[i]^0x12);break;
				case 3: b[i]=(char)(a[i]^0x59);break;
				default: b[i]=(char)(a[i]^0x32);break;
			}
		}
		NAME = new String(b).intern();
	}
}

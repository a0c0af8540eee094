package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.DesignFormManager;
import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.Debug;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Creates a form element on the form open in the editor: the press places it (on the grid when snapping is on), a drag
 * spans it, the release gives it its size (a default one when it was only clicked) and selects its fig. This mode
 * creates a shape; its subclasses create the other element types.
 */
public class ModeCreateFigure extends ModeFigBase
{
	public static final Dimension DEFAULT_SIZE = new Dimension(80, 20);
	private static final int MIN_SIZE = 4;

	private final int elementType;

	public ModeCreateFigure(Editor e)
	{
		this(e, IRepository.SHAPES);
	}

	protected ModeCreateFigure(Editor e, int elementType)
	{
		super(e);
		this.elementType = elementType;
	}

	@Override
	public String getName()
	{
		return getClass().getName();
	}

	/**
	 * Sets what the new element of this mode has beside its location and size; the plain figure has nothing else.
	 */
	protected void initElement(BaseComponent element)
	{
	}

	@Override
	public Fig createFig(MouseEvent me, int x, int y)
	{
		Point p = new Point(x, y);
		editor.snapToGrid(p);
		BaseComponent element = null;
		Object formManager = editor.getDesigner() == null ? null : editor.getDesigner().getFormManager();
		Form form = formManager instanceof DesignFormManager ? ((DesignFormManager)formManager).getCurrentForm() : null;
		if (form != null)
		{
			try
			{
				element = form.createNewElement(elementType, p);
				initElement(element);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		return element == null ? null : new FigComponent(editor, element, p.x, p.y, 1, 1);
	}

	@Override
	protected void reset(int x, int y)
	{
		if (feedback != null)
		{
			Rectangle r = feedback.getBounds();
			super.reset(r.x, r.y);
		}
	}

	@Override
	public void mouseReleased(MouseEvent me)
	{
		if (me.isConsumed() || feedback == null) return;
		Fig fig = feedback;
		Rectangle r = fig.getBounds();
		if (r.width < MIN_SIZE || r.height < MIN_SIZE)
		{
			r.width = DEFAULT_SIZE.width;
			r.height = DEFAULT_SIZE.height;
		}
		fig.setBounds(r.x, r.y, r.width, r.height);
		BaseComponent element = (BaseComponent)((FigComponent)fig).getDelegate();
		element.setProperty(StaticContentSpecLoader.PROPERTY_LOCATION.getPropertyName(), new Point(r.x, r.y));
		element.setProperty(StaticContentSpecLoader.PROPERTY_SIZE.getPropertyName(), new Dimension(r.width, r.height));
		editor.getFigs().add(fig);
		editor.getSelection().select(fig);
		super.mouseReleased(me);
	}
}

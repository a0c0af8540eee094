/*
 * Renders mixed choice lists. Display text comes from the value's toString, a script method's
 * display name or a pair's non-null left side, and marker entries are shown bold and centered. For
 * pairs whose right side is a Server, it also picks an icon for disabled, invalid, valid or
 * other-solution servers and can set HTML tooltips. Fonts are captured from the first rendered
 * component.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.persistence.HtmlConvertible;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.util.Pair;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

public class ServerListRenderer extends DefaultListCellRenderer
{
	private Icon invalidIcon;
	private Icon validIcon;
	private Icon disabledIcon;
	private Icon otherSolutionIcon;
	/**
	 * Both fonts stay null until the first render call fills them, and boldFont is derived from
	 * plainFont.
	 */
	private Font plainFont;
	private Font boldFont;
	private boolean showTooltips;

	/**
	 * Icons are drawn only when validIcon and invalidIcon are both set; the single-argument
	 * constructor leaves all four null, so no icons appear.
	 */
	public ServerListRenderer(Icon validIcon, Icon invalidIcon, Icon disabledIcon, Icon otherSolutionIcon, boolean showTooltips)
	{
		this(showTooltips);
		this.validIcon = validIcon;
		this.invalidIcon = invalidIcon;
		this.disabledIcon = disabledIcon;
		this.otherSolutionIcon = otherSolutionIcon;
	}

	public ServerListRenderer(boolean showTooltips)
	{
		this.showTooltips = showTooltips;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		int alignement = JLabel.LEFT;
		Font font = plainFont;

		// Null values render as an empty string, and a Pair with a null left side keeps its
		// toString text.
		String text = value == null ? "" : value.toString();

		// if it's a script method, use displayName
		if (value instanceof ScriptMethod)
		{
			text = ((ScriptMethod)value).getDisplayName();
		}

		if (value instanceof Pair)
		{
			Pair pair = (Pair)value;
			if (pair.getLeft() != null)
			{
				text = pair.getLeft().toString();
			}
		}

		// entries starting with the marker character are shown centered and bold, without the marker
		if (text != null && text.startsWith(""))
		{
			text = text.substring(1);
			alignement = JLabel.CENTER;
			font = boldFont;
		}

		// The computed text, not the value, goes to the base renderer, while value is still used
		// below for tooltips and icons.
		Component c = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		if (showTooltips)
		{
			// The tooltip is reset to null for non-HTML values because the same component is
			// reused for every row and would otherwise keep the previous row's tooltip.
			if (value instanceof HtmlConvertible)
			{
				((JComponent)c).setToolTipText(((HtmlConvertible)value).toHTML());
			}
			else
			{
				((JComponent)c).setToolTipText(null);
			}
		}
		// The base renderer has given the component the list's font, which becomes plainFont and
		// the source of boldFont.
		if (plainFont == null)
		{
			plainFont = c.getFont();
			boldFont = plainFont.deriveFont(Font.BOLD);
			font = plainFont;
		}
		c.setFont(font);

		if (c instanceof JLabel)
		{
			JLabel label = (JLabel)c;
			// Alignment is set on every call because the reused label would otherwise keep the
			// previous row's alignment.
			label.setHorizontalAlignment(alignement);
			if (value instanceof Pair)
			{
				Pair pair = (Pair)value;
				if (pair.getRight() instanceof Server)
				{
					Server server = (Server)pair.getRight();
					if (showTooltips)
					{
						((JComponent)c).setToolTipText(server.toHTML());
					}
					// disabledIcon and otherSolutionIcon may still be null here; setIcon(null)
					// then leaves a disabled server's label without an icon.
					if (validIcon != null && invalidIcon != null)
					{
						if (!server.isEnabled())
						{
							label.setIcon(disabledIcon);
						}
						else
						{
							if (server.isValid())
							{
								// A valid server whose name differs from the pair's left value,
								// for example left "crm" with server "crm_dev", gets
								// otherSolutionIcon and a tooltip with the server name instead of
								// the HTML one.
								if (otherSolutionIcon != null && !server.getName().equals(pair.getLeft()))
								{
									label.setIcon(otherSolutionIcon);
									if (showTooltips)
									{
										((JComponent)c).setToolTipText(serverTooltipPrefix + server.getName());
									}
									return c;
								}
								label.setIcon(validIcon);
								return c;
							}
							// Enabled but invalid servers reach this line and get invalidIcon.
							label.setIcon(invalidIcon);
						}
					}
				}
			}
		}
		return c;
	}

	private static final String serverTooltipPrefix;

	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// Key cycle by index modulo 5 is 67, 100, 64, 48, 85.
			chars[i] ^= ((((i % 5) == 3) ? 48 : (((i % 5) == 1) ? 100 : (((i % 5) == 2) ? 64 : (((i % 5) == 0) ? 67 : 85)))));
		}
		serverTooltipPrefix = (new String(chars)).intern();
	}

}

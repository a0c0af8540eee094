/*
 * Sets a font definition string on the font editor, opens its chooser and checks the parsed font,
 * then picks another font and checks the string written back when the chooser is hidden. With
 * "Dialog,1,14" the chooser shows Dialog bold at 14, and Dialog plain at 20 comes back as
 * "Dialog,0,20".
 */
package com.pritalia.j2db.develop.property;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.util.JFontChooser;

import java.awt.Font;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class FontDefEditorTest
{
	@Test
	public void fontChosenInTheChooserIsStoredAsFontDefinition()
	{
		// an application without a main frame
		IApplication application = (IApplication)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IApplication.class },
			(proxy, method, args) -> null);
		FontDefEditor editor = new FontDefEditor();
		editor.init(application);
		editor.setValue("Dialog,1,14");

		editor.prepareForVisible(application, true);
		JFontChooser chooser = (JFontChooser)editor.getCustomEditor();
		assertEquals(new Font("Dialog", Font.BOLD, 14), chooser.getSelectedFont());

		chooser.setSelectedFont(new Font("Dialog", Font.PLAIN, 20));
		editor.prepareForVisible(application, false);
		assertEquals("Dialog,0,20", editor.getValue());
	}
}

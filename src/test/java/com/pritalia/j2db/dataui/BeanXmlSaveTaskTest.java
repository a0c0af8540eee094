/*
 * Runs the save task on a bean with a Point and checks the bean's XML property, which must name
 * java.awt.Point and hold 42 as an int element.
 */
package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertTrue;

import java.awt.Point;

import com.pritalia.j2db.persistence.Bean;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.UUID;

import org.junit.Test;

public class BeanXmlSaveTaskTest
{
	@Test
	public void beanStateIsStoredAsXml()
	{
		Bean bean = new Bean(null, 1, UUID.randomUUID());
		new BeanXmlSaveTask(new Point(6, 42), bean).run();
		String xml = (String)bean.getProperty(StaticContentSpecLoader.PROPERTY_BEANXML.getPropertyName());
		assertTrue(xml, xml.contains("java.awt.Point") && xml.contains("<int>42</int>"));
	}
}

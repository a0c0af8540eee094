/*
 * Declares one TypedProperty constant per property name and, on first request, builds a
 * ContentSpec listing which object type carries which property, with its content id, value type,
 * flags and default as text. Persist classes pass these constants to getTypedProperty and
 * setTypedProperty, so the constant's type parameter fixes the Java type they get back. The spec
 * itself stores only the property name. The class is static only and builds the spec once under a
 * class lock.
 */
package com.pritalia.j2db.persistence;

/**
 * Builds the content spec: the properties of each persist type. The persists read and set their properties through the
 * {@link TypedProperty} constants here.
 */
public class StaticContentSpecLoader
{
	/**
	 * The name of a property together with the java type of its value.
	 */
	public static class TypedProperty<T>
	{
		/**
		 * The only runtime data: the type parameter exists for the compiler alone, so two
		 * constants with the same name but different T would be indistinguishable in the spec.
		 */
		private final String propertyName;

		public TypedProperty(String propertyName)
		{
			this.propertyName = propertyName;
		}

		public String getPropertyName()
		{
			return propertyName;
		}

		/**
		 * Printing or concatenating a constant yields its bare property name, e.g. PROPERTY_NAME
		 * prints as name.
		 */
		@Override
		public String toString()
		{
			return propertyName;
		}
	}

	/**
	 * One constant can serve several object types: PROPERTY_NAME is registered for forms, media,
	 * relations, value lists, methods, variables, calculations, aggregates, components, fields,
	 * portals, beans and tabs, each with its own content id.
	 */
	public static final TypedProperty<String> PROPERTY_NAME = new TypedProperty<String>("name");
	public static final TypedProperty<String> PROPERTY_TITLETEXT = new TypedProperty<String>("titleText");
	public static final TypedProperty<String> PROPERTY_MODULESNAMES = new TypedProperty<String>("modulesNames");
	public static final TypedProperty<Integer> PROPERTY_FIRSTFORMID = new TypedProperty<Integer>("firstFormID");
	public static final TypedProperty<Integer> PROPERTY_LOGINFORMID = new TypedProperty<Integer>("loginFormID");
	public static final TypedProperty<Integer> PROPERTY_ONOPENMETHODID = new TypedProperty<Integer>("onOpenMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONCLOSEMETHODID = new TypedProperty<Integer>("onCloseMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONERRORMETHODID = new TypedProperty<Integer>("onErrorMethodID");
	public static final TypedProperty<String> PROPERTY_I18NSERVERNAME = new TypedProperty<String>("i18nServerName");
	public static final TypedProperty<String> PROPERTY_I18NTABLENAME = new TypedProperty<String>("i18nTableName");
	public static final TypedProperty<String> PROPERTY_LOGINSOLUTIONNAME = new TypedProperty<String>("loginSolutionName");
	public static final TypedProperty<Integer> PROPERTY_SOLUTIONTYPE = new TypedProperty<Integer>("solutionType");
	public static final TypedProperty<String> PROPERTY_PROTECTIONPASSWORD = new TypedProperty<String>("protectionPassword");
	public static final TypedProperty<Boolean> PROPERTY_MUSTAUTHENTICATE = new TypedProperty<Boolean>("mustAuthenticate");
	public static final TypedProperty<String> PROPERTY_SERVERNAME = new TypedProperty<String>("serverName");
	public static final TypedProperty<String> PROPERTY_TABLENAME = new TypedProperty<String>("tableName");
	public static final TypedProperty<Integer> PROPERTY_VIEW = new TypedProperty<Integer>("view");
	public static final TypedProperty<String> PROPERTY_INITIALSORT = new TypedProperty<String>("initialSort");
	/**
	 * Size and location carry AWT types, matched in the spec by the DIMENSION and POINT value
	 * types. The same two constants are reused by forms (size only), components, fields, portals,
	 * beans, shapes and rect shapes.
	 */
	public static final TypedProperty<java.awt.Dimension> PROPERTY_SIZE = new TypedProperty<java.awt.Dimension>("size");
	public static final TypedProperty<java.awt.Point> PROPERTY_LOCATION = new TypedProperty<java.awt.Point>("location");
	public static final TypedProperty<Integer> PROPERTY_ONSHOWMETHODID = new TypedProperty<Integer>("onShowMethodID");
	public static final TypedProperty<String> PROPERTY_MIMETYPE = new TypedProperty<String>("mimeType");
	public static final TypedProperty<Integer> PROPERTY_BLOBID = new TypedProperty<Integer>("blobId");
	public static final TypedProperty<String> PROPERTY_CSSTEXT = new TypedProperty<String>("CSSText");
	public static final TypedProperty<String> PROPERTY_PRIMARYSERVERNAME = new TypedProperty<String>("primaryServerName");
	public static final TypedProperty<String> PROPERTY_PRIMARYTABLENAME = new TypedProperty<String>("primaryTableName");
	public static final TypedProperty<String> PROPERTY_FOREIGNSERVERNAME = new TypedProperty<String>("foreignServerName");
	public static final TypedProperty<String> PROPERTY_FOREIGNTABLENAME = new TypedProperty<String>("foreignTableName");
	public static final TypedProperty<String> PROPERTY_PRIMARYDATAPROVIDERID = new TypedProperty<String>("primaryDataProviderID");
	public static final TypedProperty<String> PROPERTY_FOREIGNCOLUMNNAME = new TypedProperty<String>("foreignColumnName");
	public static final TypedProperty<Integer> PROPERTY_OPERATOR = new TypedProperty<Integer>("operator");
	public static final TypedProperty<Integer> PROPERTY_VALUELISTTYPE = new TypedProperty<Integer>("valueListType");
	public static final TypedProperty<Integer> PROPERTY_DATABASEVALUESTYPE = new TypedProperty<Integer>("databaseValuesType");
	public static final TypedProperty<String> PROPERTY_CUSTOMVALUES = new TypedProperty<String>("customValues");
	public static final TypedProperty<String> PROPERTY_RELATIONNAME = new TypedProperty<String>("relationName");
	public static final TypedProperty<String> PROPERTY_DECLARATION = new TypedProperty<String>("declaration");
	public static final TypedProperty<Boolean> PROPERTY_SHOWINMENU = new TypedProperty<Boolean>("showInMenu");
	public static final TypedProperty<Integer> PROPERTY_VARIABLETYPE = new TypedProperty<Integer>("variableType");
	public static final TypedProperty<String> PROPERTY_DEFAULTVALUE = new TypedProperty<String>("defaultValue");
	public static final TypedProperty<Integer> PROPERTY_TYPE = new TypedProperty<Integer>("type");
	public static final TypedProperty<String> PROPERTY_DATAPROVIDERIDTOAGGREGATE = new TypedProperty<String>("dataProviderIDToAggregate");
	public static final TypedProperty<Integer> PROPERTY_ONINSERTMETHODID = new TypedProperty<Integer>("onInsertMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONUPDATEMETHODID = new TypedProperty<Integer>("onUpdateMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONDELETEMETHODID = new TypedProperty<Integer>("onDeleteMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONAFTERINSERTMETHODID = new TypedProperty<Integer>("onAfterInsertMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONAFTERUPDATEMETHODID = new TypedProperty<Integer>("onAfterUpdateMethodID");
	public static final TypedProperty<Integer> PROPERTY_ONAFTERDELETEMETHODID = new TypedProperty<Integer>("onAfterDeleteMethodID");
	public static final TypedProperty<String> PROPERTY_TEXT = new TypedProperty<String>("text");
	public static final TypedProperty<Integer> PROPERTY_MEDIAOPTIONS = new TypedProperty<Integer>("mediaOptions");
	public static final TypedProperty<Integer> PROPERTY_ONACTIONMETHODID = new TypedProperty<Integer>("onActionMethodID");
	public static final TypedProperty<Boolean> PROPERTY_SHOWCLICK = new TypedProperty<Boolean>("showClick");
	public static final TypedProperty<String> PROPERTY_DATAPROVIDERID = new TypedProperty<String>("dataProviderID");
	public static final TypedProperty<Integer> PROPERTY_DISPLAYTYPE = new TypedProperty<Integer>("displayType");
	public static final TypedProperty<String> PROPERTY_BEANCLASSNAME = new TypedProperty<String>("beanClassName");
	public static final TypedProperty<String> PROPERTY_BEANXML = new TypedProperty<String>("beanXML");
	public static final TypedProperty<Integer> PROPERTY_SHAPETYPE = new TypedProperty<Integer>("shapeType");
	public static final TypedProperty<Integer> PROPERTY_CONTAINSFORMID = new TypedProperty<Integer>("containsFormID");
	public static final TypedProperty<Integer> PROPERTY_PARTTYPE = new TypedProperty<Integer>("partType");
	public static final TypedProperty<Integer> PROPERTY_HEIGHT = new TypedProperty<Integer>("height");
	/**
	 * Background is an AWT Color and maps to the COLOR value type in the PARTS entry.
	 */
	public static final TypedProperty<java.awt.Color> PROPERTY_BACKGROUND = new TypedProperty<java.awt.Color>("background");
	public static final TypedProperty<String> PROPERTY_TYPENAME = new TypedProperty<String>("typeName");

	/**
	 * Null until the first getContentSpec call completes; written and read only inside that
	 * synchronized method.
	 */
	private static ContentSpec contentSpec;

	/**
	 * No instances: everything is static.
	 */
	private StaticContentSpecLoader()
	{
	}

	/**
	 * @return the content spec, built on first use
	 */
	public static synchronized ContentSpec getContentSpec()
	{
		// Because the method is synchronized on the class, a second caller waits and then finds
		// the built spec instead of building another.
		if (contentSpec == null)
		{
			// Built into a local and published only at the end, so an exception from any add
			// leaves the field null and the next call starts over instead of returning a
			// half-filled spec.
			ContentSpec spec = new ContentSpec();
			// Solution entries: the first-form, login-form and on-open, on-close, on-error method
			// ids take the ELEMENTS value type, the i18n server name takes SERVERS, and all have
			// no default.
			add(spec, 300, IRepository.SOLUTIONS, PROPERTY_TITLETEXT, IRepository.STRING, 0, null);
			add(spec, 264, IRepository.SOLUTIONS, PROPERTY_MODULESNAMES, IRepository.STRING, 0, null);
			add(spec, 301, IRepository.SOLUTIONS, PROPERTY_FIRSTFORMID, IRepository.ELEMENTS, 0, null);
			add(spec, 302, IRepository.SOLUTIONS, PROPERTY_LOGINFORMID, IRepository.ELEMENTS, 0, null);
			add(spec, 157, IRepository.SOLUTIONS, PROPERTY_ONOPENMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 200, IRepository.SOLUTIONS, PROPERTY_ONCLOSEMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 303, IRepository.SOLUTIONS, PROPERTY_ONERRORMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 304, IRepository.SOLUTIONS, PROPERTY_I18NSERVERNAME, IRepository.SERVERS, 0, null);
			add(spec, 305, IRepository.SOLUTIONS, PROPERTY_I18NTABLENAME, IRepository.STRING, 0, null);
			add(spec, 306, IRepository.SOLUTIONS, PROPERTY_LOGINSOLUTIONNAME, IRepository.STRING, 0, null);
			// Solution type, protection password and must-authenticate carry FLAG_META_DATA, the
			// same three values SolutionMetaData holds in its own fields. The "1" default equals
			// SolutionMetaData.SOLUTION, the value that class's solutionType field starts with.
			add(spec, 307, IRepository.SOLUTIONS, PROPERTY_SOLUTIONTYPE, IRepository.INTEGER, ContentSpec.Element.FLAG_META_DATA, "1");
			add(spec, 281, IRepository.SOLUTIONS, PROPERTY_PROTECTIONPASSWORD, IRepository.STRING, ContentSpec.Element.FLAG_META_DATA, null);
			add(spec, 308, IRepository.SOLUTIONS, PROPERTY_MUSTAUTHENTICATE, IRepository.BOOLEAN, ContentSpec.Element.FLAG_META_DATA, "false");
			add(spec, 309, IRepository.STYLES, PROPERTY_CSSTEXT, IRepository.STRING, 0, null);
			// FLAG_REQUIRED appears only on PROPERTY_NAME entries (forms, media, relations, value
			// lists, methods, variables, calculations, aggregates); names of components, fields,
			// portals, beans and tabs use flag 0.
			add(spec, 310, IRepository.FORMS, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			add(spec, 311, IRepository.FORMS, PROPERTY_SERVERNAME, IRepository.SERVERS, 0, null);
			add(spec, 312, IRepository.FORMS, PROPERTY_TABLENAME, IRepository.STRING, 0, null);
			// Every INTEGER and BOOLEAN entry in this list gets its default as text ("0", "1" or
			// "false"); every other entry, strings included, has a null default.
			add(spec, 313, IRepository.FORMS, PROPERTY_VIEW, IRepository.INTEGER, 0, "0");
			add(spec, 314, IRepository.FORMS, PROPERTY_INITIALSORT, IRepository.STRING, 0, null);
			// PROPERTY_TITLETEXT is registered here a second time, for forms, under a content id
			// different from the solution one.
			add(spec, 315, IRepository.FORMS, PROPERTY_TITLETEXT, IRepository.STRING, 0, null);
			add(spec, 316, IRepository.FORMS, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			// The form's on-show method id is the one method reference among form entries and,
			// like the solution method ids, takes ELEMENTS with a null default.
			add(spec, 98, IRepository.FORMS, PROPERTY_ONSHOWMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 317, IRepository.MEDIA, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			add(spec, 318, IRepository.MEDIA, PROPERTY_MIMETYPE, IRepository.STRING, 0, null);
			// The media's blob id uses the BLOBS value type rather than INTEGER and has a null
			// default.
			add(spec, 319, IRepository.MEDIA, PROPERTY_BLOBID, IRepository.BLOBS, 0, null);
			add(spec, 320, IRepository.RELATIONS, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			// Relations name a server and table on each side; the server names take the SERVERS
			// value type while table names stay plain STRING.
			add(spec, 321, IRepository.RELATIONS, PROPERTY_PRIMARYSERVERNAME, IRepository.SERVERS, 0, null);
			add(spec, 322, IRepository.RELATIONS, PROPERTY_PRIMARYTABLENAME, IRepository.STRING, 0, null);
			add(spec, 323, IRepository.RELATIONS, PROPERTY_FOREIGNSERVERNAME, IRepository.SERVERS, 0, null);
			add(spec, 324, IRepository.RELATIONS, PROPERTY_FOREIGNTABLENAME, IRepository.STRING, 0, null);
			// Relation items pair a primary data provider id with a foreign column name; the
			// operator defaults to "0".
			add(spec, 325, IRepository.RELATION_ITEMS, PROPERTY_PRIMARYDATAPROVIDERID, IRepository.STRING, 0, null);
			add(spec, 326, IRepository.RELATION_ITEMS, PROPERTY_FOREIGNCOLUMNNAME, IRepository.STRING, 0, null);
			add(spec, 327, IRepository.RELATION_ITEMS, PROPERTY_OPERATOR, IRepository.INTEGER, 0, "0");
			add(spec, 328, IRepository.VALUELISTS, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			add(spec, 329, IRepository.VALUELISTS, PROPERTY_SERVERNAME, IRepository.SERVERS, 0, null);
			add(spec, 330, IRepository.VALUELISTS, PROPERTY_TABLENAME, IRepository.STRING, 0, null);
			add(spec, 331, IRepository.VALUELISTS, PROPERTY_VALUELISTTYPE, IRepository.INTEGER, 0, "0");
			add(spec, 332, IRepository.VALUELISTS, PROPERTY_DATABASEVALUESTYPE, IRepository.INTEGER, 0, "0");
			add(spec, 333, IRepository.VALUELISTS, PROPERTY_CUSTOMVALUES, IRepository.STRING, 0, null);
			add(spec, 334, IRepository.VALUELISTS, PROPERTY_RELATIONNAME, IRepository.STRING, 0, null);
			// PROPERTY_DECLARATION is shared by methods and calculations, and ScriptMethod reads
			// its declaration, name and show-in-menu through these entries. Show-in-menu defaults
			// to "false", which matches getShowInMenu answering false when nothing is stored.
			add(spec, 142, IRepository.METHODS, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			add(spec, 335, IRepository.METHODS, PROPERTY_DECLARATION, IRepository.STRING, 0, null);
			add(spec, 336, IRepository.METHODS, PROPERTY_SHOWINMENU, IRepository.BOOLEAN, 0, "false");
			add(spec, 337, IRepository.SCRIPTVARIABLES, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			// The "0" default for variable type matches the 0 that ScriptVariable.getVariableType
			// passes with the property.
			add(spec, 338, IRepository.SCRIPTVARIABLES, PROPERTY_VARIABLETYPE, IRepository.INTEGER, 0, "0");
			add(spec, 243, IRepository.SCRIPTVARIABLES, PROPERTY_DEFAULTVALUE, IRepository.STRING, 0, null);
			add(spec, 339, IRepository.SCRIPTCALCULATIONS, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			add(spec, 340, IRepository.SCRIPTCALCULATIONS, PROPERTY_DECLARATION, IRepository.STRING, 0, null);
			// PROPERTY_TYPE is shared by calculations and aggregates, each defaulting to "0".
			add(spec, 341, IRepository.SCRIPTCALCULATIONS, PROPERTY_TYPE, IRepository.INTEGER, 0, "0");
			add(spec, 342, IRepository.AGGREGATEVARIABLES, PROPERTY_NAME, IRepository.STRING, ContentSpec.Element.FLAG_REQUIRED, null);
			add(spec, 343, IRepository.AGGREGATEVARIABLES, PROPERTY_TYPE, IRepository.INTEGER, 0, "0");
			add(spec, 344, IRepository.AGGREGATEVARIABLES, PROPERTY_DATAPROVIDERIDTOAGGREGATE, IRepository.STRING, 0, null);
			// Table nodes refer to their table the same way forms and value lists do: a SERVERS
			// server name plus a STRING table name.
			add(spec, 345, IRepository.TABLENODES, PROPERTY_SERVERNAME, IRepository.SERVERS, 0, null);
			add(spec, 346, IRepository.TABLENODES, PROPERTY_TABLENAME, IRepository.STRING, 0, null);
			// Table nodes hold six method ids, one per insert, update and delete event before and
			// after, all as ELEMENTS with no default.
			add(spec, 347, IRepository.TABLENODES, PROPERTY_ONINSERTMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 348, IRepository.TABLENODES, PROPERTY_ONUPDATEMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 349, IRepository.TABLENODES, PROPERTY_ONDELETEMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 350, IRepository.TABLENODES, PROPERTY_ONAFTERINSERTMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 351, IRepository.TABLENODES, PROPERTY_ONAFTERUPDATEMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 352, IRepository.TABLENODES, PROPERTY_ONAFTERDELETEMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 353, IRepository.GRAPHICALCOMPONENTS, PROPERTY_NAME, IRepository.STRING, 0, null);
			add(spec, 354, IRepository.GRAPHICALCOMPONENTS, PROPERTY_TEXT, IRepository.STRING, 0, null);
			add(spec, 355, IRepository.GRAPHICALCOMPONENTS, PROPERTY_MEDIAOPTIONS, IRepository.INTEGER, 0, "0");
			// Graphical components mix a method id (ELEMENTS) with text, options and a show-click
			// flag defaulting to "false".
			add(spec, 132, IRepository.GRAPHICALCOMPONENTS, PROPERTY_ONACTIONMETHODID, IRepository.ELEMENTS, 0, null);
			add(spec, 356, IRepository.GRAPHICALCOMPONENTS, PROPERTY_SHOWCLICK, IRepository.BOOLEAN, 0, "false");
			add(spec, 357, IRepository.GRAPHICALCOMPONENTS, PROPERTY_LOCATION, IRepository.POINT, 0, null);
			add(spec, 358, IRepository.GRAPHICALCOMPONENTS, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			// Fields store a data provider id as a plain STRING, the kind of value
			// ScriptVariable.getDataProviderID returns, and default the display type to "0".
			add(spec, 359, IRepository.FIELDS, PROPERTY_NAME, IRepository.STRING, 0, null);
			add(spec, 360, IRepository.FIELDS, PROPERTY_DATAPROVIDERID, IRepository.STRING, 0, null);
			add(spec, 361, IRepository.FIELDS, PROPERTY_DISPLAYTYPE, IRepository.INTEGER, 0, "0");
			add(spec, 362, IRepository.FIELDS, PROPERTY_LOCATION, IRepository.POINT, 0, null);
			add(spec, 363, IRepository.FIELDS, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			add(spec, 364, IRepository.PORTALS, PROPERTY_NAME, IRepository.STRING, 0, null);
			add(spec, 365, IRepository.PORTALS, PROPERTY_RELATIONNAME, IRepository.STRING, 0, null);
			add(spec, 366, IRepository.PORTALS, PROPERTY_INITIALSORT, IRepository.STRING, 0, null);
			add(spec, 367, IRepository.PORTALS, PROPERTY_LOCATION, IRepository.POINT, 0, null);
			add(spec, 368, IRepository.PORTALS, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			// Beans store a class name and XML as plain strings.
			add(spec, 369, IRepository.BEANS, PROPERTY_NAME, IRepository.STRING, 0, null);
			add(spec, 370, IRepository.BEANS, PROPERTY_BEANCLASSNAME, IRepository.STRING, 0, null);
			add(spec, 371, IRepository.BEANS, PROPERTY_BEANXML, IRepository.STRING, 0, null);
			add(spec, 372, IRepository.BEANS, PROPERTY_LOCATION, IRepository.POINT, 0, null);
			add(spec, 373, IRepository.BEANS, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			// Shape.setShapeType writes this entry; its default is "0". Rect shapes have only
			// location and size.
			add(spec, 374, IRepository.SHAPES, PROPERTY_SHAPETYPE, IRepository.INTEGER, 0, "0");
			add(spec, 375, IRepository.SHAPES, PROPERTY_LOCATION, IRepository.POINT, 0, null);
			add(spec, 376, IRepository.SHAPES, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			add(spec, 377, IRepository.RECTSHAPES, PROPERTY_LOCATION, IRepository.POINT, 0, null);
			add(spec, 378, IRepository.RECTSHAPES, PROPERTY_SIZE, IRepository.DIMENSION, 0, null);
			add(spec, 379, IRepository.TABS, PROPERTY_NAME, IRepository.STRING, 0, null);
			add(spec, 380, IRepository.TABS, PROPERTY_TEXT, IRepository.STRING, 0, null);
			// A tab's contained form is referenced by id through the ELEMENTS value type, and its
			// relation by name as a STRING.
			add(spec, 381, IRepository.TABS, PROPERTY_CONTAINSFORMID, IRepository.ELEMENTS, 0, null);
			add(spec, 382, IRepository.TABS, PROPERTY_RELATIONNAME, IRepository.STRING, 0, null);
			add(spec, 383, IRepository.PARTS, PROPERTY_PARTTYPE, IRepository.INTEGER, 0, "0");
			add(spec, 384, IRepository.PARTS, PROPERTY_HEIGHT, IRepository.INTEGER, 0, "0");
			add(spec, 385, IRepository.PARTS, PROPERTY_BACKGROUND, IRepository.COLOR, 0, null);
			add(spec, 386, IRepository.WEBCUSTOMTYPES, PROPERTY_TYPENAME, IRepository.STRING, 0, null);
			// The last entry, for web custom types, is added before the field is set, so callers
			// never see a spec missing it.
			contentSpec = spec;
		}
		// Later calls skip the build and return the same instance.
		return contentSpec;
	}

	/**
	 * The type parameter of the property is dropped here: the element gets the name string, and
	 * every entry passes 0 as the final Element argument.
	 */
	private static void add(ContentSpec spec, int contentId, int objectTypeId, TypedProperty< ? > property, int valueTypeId, int flags, String defaultValue)
	{
		spec.addElement(new ContentSpec.Element(contentId, objectTypeId, valueTypeId, property.getPropertyName(), flags, defaultValue, 0));
	}
}

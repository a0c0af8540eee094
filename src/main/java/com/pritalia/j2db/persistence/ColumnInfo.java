/*
 * Holds the settings of one column, such as sequence and auto-enter data, converter and validator
 * names, flags and column types, and tracks whether they changed. flagChanged sets the changed
 * state, and flagStored clears it while marking the info persistent. Only setAutoEnterType,
 * setAutoEnterSubType, setNextSequence, setFlag, addCompatibleColumnType and copyFrom set it, the
 * first four only when the value really differs. Every other setter assigns without touching it.
 * The package-visible fields from name to deleted, apart from defaultValue and description, have
 * no accessors here and are read and written directly.
 */
package com.pritalia.j2db.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.util.Utils;

public class ColumnInfo implements Serializable
{
	/**
	 * Null when the info is built with the id constructor.
	 */
	final MediaLoader repository;
	String name = null;
	int length = 0;
	int scale = 0;
	int precision = 0;
	boolean nullable = false;
	int sequenceStart = 0;
	int sequenceIncrement = 0;
	String defaultValue = null;
	String sequenceName = null;
	/**
	 * step and maxLength start at 1; the other package fields start at zero, false or null.
	 */
	int step = 1;
	String foreignTable = null;
	String foreignColumn = null;
	String comment = null;
	String format = null;
	int maxLength = 1;
	int rowCount = 0;
	int dimension = 0;
	int index = 0;
	String description = null;
	int order = 0;
	String collation = null;
	boolean deleted = false;

	private int id;
	private boolean storedPersistently;
	private boolean changed;
	private int autoEnterType;
	private int autoEnterSubType;
	private String preSequenceChars;
	private String postSequenceChars;
	/**
	 * nextSequence and sequenceStepSize start at 1; the other private fields start at zero, false
	 * or null.
	 */
	private long nextSequence = 1;
	private int sequenceStepSize = 1;
	private String lookupValue;
	private String titleText;
	private String converterProperties;
	private String converterName;
	private String foreignType;
	private String validatorProperties;
	private String validatorName;
	private int flags;
	private String databaseSequenceName;
	private String defaultFormat;
	private String elementTemplateProperties;
	private String dataProviderID;
	/**
	 * An Integer rather than an int, so an unset null can be told apart from zero.
	 */
	private Integer containsMetaData;
	private ColumnType configuredColumnType;
	private List<ColumnType> compatibleColumnTypes;

	/**
	 * id stays 0 and storedPersistently false until they are set.
	 */
	ColumnInfo(MediaLoader repository)
	{
		this.repository = repository;
	}

	/**
	 * Built without a repository, for a column whose id and stored state are already known.
	 */
	public ColumnInfo(int id, boolean storedPersistently)
	{
		this.repository = null;
		this.id = id;
		this.storedPersistently = storedPersistently;
	}

	/**
	 * Take over the settings of another column info; id and stored state stay.
	 */
	public void copyFrom(ColumnInfo other)
	{
		// A null source leaves this info untouched and does not mark it changed.
		if (other == null) return;
		// Copies the private settings plus defaultValue and description; the changed flag and the
		// other package fields such as name and length keep their own values.
		autoEnterType = other.autoEnterType;
		autoEnterSubType = other.autoEnterSubType;
		preSequenceChars = other.preSequenceChars;
		postSequenceChars = other.postSequenceChars;
		nextSequence = other.nextSequence;
		sequenceStepSize = other.sequenceStepSize;
		defaultValue = other.defaultValue;
		lookupValue = other.lookupValue;
		titleText = other.titleText;
		description = other.description;
		converterProperties = other.converterProperties;
		converterName = other.converterName;
		foreignType = other.foreignType;
		validatorProperties = other.validatorProperties;
		validatorName = other.validatorName;
		flags = other.flags;
		databaseSequenceName = other.databaseSequenceName;
		defaultFormat = other.defaultFormat;
		elementTemplateProperties = other.elementTemplateProperties;
		dataProviderID = other.dataProviderID;
		containsMetaData = other.containsMetaData;
		configuredColumnType = other.configuredColumnType;
		// A new ArrayList is made so that adding a type to one info's list later does not change
		// the other's; the ColumnType elements themselves are shared.
		compatibleColumnTypes = other.compatibleColumnTypes == null ? null : new ArrayList<ColumnType>(other.compatibleColumnTypes);
		// Marks the info changed every time, even when every copied value was already equal.
		flagChanged();
	}

	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public boolean isStoredPersistently()
	{
		return storedPersistently;
	}

	public void setStoredPersistently(boolean storedPersistently)
	{
		this.storedPersistently = storedPersistently;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void flagChanged()
	{
		changed = true;
	}

	/**
	 * Stored in the repository: persistent and no longer changed.
	 */
	public void flagStored()
	{
		// Leaves all settings as they are; only the change and persistence states move.
		changed = false;
		storedPersistently = true;
	}

	public int getAutoEnterType()
	{
		return autoEnterType;
	}

	public void setAutoEnterType(int autoEnterType)
	{
		// Compared before assigning, because after the assignment the values would always be equal
		// and the change would go unflagged; the same order holds in the other flagging setters.
		if (this.autoEnterType != autoEnterType) flagChanged();
		this.autoEnterType = autoEnterType;
	}

	public int getAutoEnterSubType()
	{
		return autoEnterSubType;
	}

	public void setAutoEnterSubType(int autoEnterSubType)
	{
		if (this.autoEnterSubType != autoEnterSubType) flagChanged();
		this.autoEnterSubType = autoEnterSubType;
	}

	public String getPreSequenceChars()
	{
		return preSequenceChars;
	}

	public void setPreSequenceChars(String preSequenceChars)
	{
		this.preSequenceChars = preSequenceChars;
	}

	public String getPostSequenceChars()
	{
		return postSequenceChars;
	}

	public void setPostSequenceChars(String postSequenceChars)
	{
		this.postSequenceChars = postSequenceChars;
	}

	public long getNextSequence()
	{
		return nextSequence;
	}

	public void setNextSequence(long nextSequence)
	{
		// A long, so sequence values beyond the int range are kept.
		if (this.nextSequence != nextSequence) flagChanged();
		this.nextSequence = nextSequence;
	}

	public int getSequenceStepSize()
	{
		return sequenceStepSize;
	}

	public void setSequenceStepSize(int sequenceStepSize)
	{
		this.sequenceStepSize = sequenceStepSize;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getLookupValue()
	{
		return lookupValue;
	}

	public void setLookupValue(String lookupValue)
	{
		this.lookupValue = lookupValue;
	}

	public String getTitleText()
	{
		return titleText;
	}

	public void setTitleText(String titleText)
	{
		this.titleText = titleText;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getConverterProperties()
	{
		return converterProperties;
	}

	public void setConverterProperties(String converterProperties)
	{
		this.converterProperties = converterProperties;
	}

	public String getConverterName()
	{
		return converterName;
	}

	public void setConverterName(String converterName)
	{
		this.converterName = converterName;
	}

	public String getForeignType()
	{
		return foreignType;
	}

	public void setForeignType(String foreignType)
	{
		this.foreignType = foreignType;
	}

	public String getValidatorProperties()
	{
		return validatorProperties;
	}

	public void setValidatorProperties(String validatorProperties)
	{
		this.validatorProperties = validatorProperties;
	}

	public String getValidatorName()
	{
		return validatorName;
	}

	public void setValidatorName(String validatorName)
	{
		this.validatorName = validatorName;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		// Replaces all bits at once and, unlike setFlag, does not mark the info changed.
		this.flags = flags;
	}

	public void setFlag(int flag, boolean set)
	{
		// Example: flags 0b0101 with flag 0b0010 and set true give 0b0111, which differs, so the
		// info is marked changed; set false gives 0b0101 & ~0b0010 = 0b0101, unchanged, so nothing
		// is flagged. A flag with several bits sets or clears them all.
		int newFlags = set ? flags | flag : flags & ~flag;
		if (newFlags != flags) flagChanged();
		flags = newFlags;
	}

	public String getDatabaseSequenceName()
	{
		return databaseSequenceName;
	}

	public void setDatabaseSequenceName(String databaseSequenceName)
	{
		this.databaseSequenceName = databaseSequenceName;
	}

	public String getDefaultFormat()
	{
		return defaultFormat;
	}

	public void setDefaultFormat(String defaultFormat)
	{
		this.defaultFormat = defaultFormat;
	}

	public String getElementTemplateProperties()
	{
		return elementTemplateProperties;
	}

	public void setElementTemplateProperties(String elementTemplateProperties)
	{
		this.elementTemplateProperties = elementTemplateProperties;
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String dataProviderID)
	{
		this.dataProviderID = dataProviderID;
	}

	public Integer getContainsMetaData()
	{
		return containsMetaData;
	}

	public void setContainsMetaData(Integer containsMetaData)
	{
		this.containsMetaData = containsMetaData;
	}

	public ColumnType getConfiguredColumnType()
	{
		return configuredColumnType;
	}

	public void setConfiguredColumnType(ColumnType configuredColumnType)
	{
		this.configuredColumnType = configuredColumnType;
	}

	public List<ColumnType> getCompatibleColumnTypes()
	{
		// Returns the live list, not a copy, so a caller's changes show up here; it is null until
		// a list is set or a type is added.
		return compatibleColumnTypes;
	}

	public void setCompatibleColumnTypes(List<ColumnType> compatibleColumnTypes)
	{
		// Stores the given list itself, null included; later addCompatibleColumnType calls add
		// into that same list.
		this.compatibleColumnTypes = compatibleColumnTypes;
	}

	public void addCompatibleColumnType(ColumnType columnType)
	{
		// The list is created on first use.
		if (compatibleColumnTypes == null) compatibleColumnTypes = new ArrayList<ColumnType>();
		// A type already present by equals is not added again, and the info is not marked changed.
		if (!compatibleColumnTypes.contains(columnType))
		{
			compatibleColumnTypes.add(columnType);
			flagChanged();
		}
	}

	/**
	 * Same auto enter type and sub type; for a database sequence (type 2, sub type 1) the same sequence name too.
	 */
	public boolean hasSameAutoEnterType(int otherAutoEnterType, int otherAutoEnterSubType, String otherDatabaseSequenceName)
	{
		// Example: both type 2 and sub type 1 with sequence names "a" and "b" give false; type 2
		// and sub type 0 with those names give true, since the names count only for that one pair.
		return autoEnterType == otherAutoEnterType && autoEnterSubType == otherAutoEnterSubType &&
			(autoEnterType != 2 || autoEnterSubType != 1 || Utils.equalObjects(databaseSequenceName, otherDatabaseSequenceName));
	}

	/**
	 * A display name of a sequence type (Column.getSequenceType()) for messages.
	 */
	public static String getSeqDisplayTypeString(int sequenceType)
	{
		// Known types map to fixed labels; any other value, for example 7, comes back as its
		// digits, "7".
		switch (sequenceType)
		{
			case Column.NO_SEQUENCE_SELECTED :
				return "none";
			case 0 :
				return "server sequence";
			case 1 :
				return "database sequence";
			case 2 :
				return "database identity";
			case 3 :
				return "uuid generator";
			default :
				return String.valueOf(sequenceType);
		}
	}
}

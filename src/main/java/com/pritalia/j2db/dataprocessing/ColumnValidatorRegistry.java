package com.pritalia.j2db.dataprocessing;

import java.util.Map;

/**
 * Registry of column validators.
 *
 */
public interface ColumnValidatorRegistry
{
	/**
	 * Register a column validator plugin.
	 *
	 * @param iValidator IColumnValidator plugin
	 */
	void registerValidator(IColumnValidator iValidator);


	/**
	 * get the registered validator for a specific name
	 *
	 * @param validatorName
	 * @return the validator registered under that name
	 */
	IColumnValidator getValidator(String validatorName);


	Map<String, IColumnValidator> getValidators();
}

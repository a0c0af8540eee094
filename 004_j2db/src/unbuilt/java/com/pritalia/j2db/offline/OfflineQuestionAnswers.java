/*
 * Supplies fixed answers to import questions by overriding seven DefaultImportAnswers methods with
 * constants: 2 for the sample data and I18N policy questions, 3 for the five questions that take a
 * name, whose argument is ignored.
 */
package com.pritalia.j2db.offline;

import com.pritalia.j2db.server.ImportSupport.DefaultImportAnswers;

class OfflineQuestionAnswers extends DefaultImportAnswers
{
	/**
	 * Private, so no code outside this class can create an instance.
	 */
	private OfflineQuestionAnswers()
	{

	}

	@Override
	public int askImportSampleData()
	{
		return 2;
	}

	@Override
	public int askImportI18NPolicy()
	{
		return 2;
	}

	@Override
	public int askOverrideSequenceTypes(String formName)
	{
		return 3;
	}

	@Override
	public int askOverrideDefaultValues(String formName)
	{
		return 3;
	}

	@Override
	public int askStyleAlreadyExistsAction(String styleName)
	{
		return 3;
	}

	@Override
	public int askMediaNameCollisionAction(String media)
	{
		return 3;
	}

	@Override
	public int askMediaChangedAction(String media)
	{
		return 3;
	}

}

/*
 * An immutable set of four boolean options. Each withOptionN returns a copy that differs in one
 * option, or this same instance when the value already matches.
 */
package com.pritalia.j2db.dblayer;

public class QueryFlags
{
	final boolean option1;
	final boolean option2;
	final boolean option3;
	final boolean option4;

	QueryFlags(boolean option1, boolean option2, boolean option3, boolean option4)
	{
		this.option1 = option1;
		this.option2 = option2;
		this.option3 = option3;
		this.option4 = option4;
	}

	QueryFlags withOption1(boolean option1)
	{
		// The parameter shadows the field, so it fills its own position and the other three values
		// come from this instance. For example, (t,f,f,f).withOption1(false) gives (f,f,f,f).
		return this.option1 == option1 ? this : new QueryFlags(option1, option2, option3, option4);
	}

	QueryFlags withOption2(boolean option2)
	{
		return this.option2 == option2 ? this : new QueryFlags(option1, option2, option3, option4);
	}

	QueryFlags withOption3(boolean option3)
	{
		return this.option3 == option3 ? this : new QueryFlags(option1, option2, option3, option4);
	}

	QueryFlags withOption4(boolean option4)
	{
		return this.option4 == option4 ? this : new QueryFlags(option1, option2, option3, option4);
	}
}

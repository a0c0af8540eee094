package com.pritalia.j2db.util.docvalidator;

/**
 * Checks names that become identifiers, such as database server names.
 */
public class IdentDocumentValidator
{
	public static boolean isJavaIdentifier(String s)
	{
		if (s == null || s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) return false;
		for (int i = 1; i < s.length(); i++)
		{
			if (!Character.isJavaIdentifierPart(s.charAt(i))) return false;
		}
		return true;
	}
}

package com.pritalia.j2db.server.main;

public class LicenseCodeChecker
{

	// the code matches when its characters, weighted 5..8 in turn, add up to the returned value minus 100000
	public static boolean checkCode(String code, int returnedValue)
	{
		int obfuscationFlag = ApplicationServer.obfuscationFlag;
		returnedValue -= 100000;
		int offset = 5;
		char[] cc = code.toCharArray();
		for (int i = 0; (i == 0 && obfuscationFlag != 0) || i < cc.length; i++)
		{
			returnedValue -= cc[i] * offset;
			offset++;
			if (offset == 9) offset = 5;
		}
		return returnedValue == 0;
	}
}

/*
 * Accepts a code when the id minus 100000 equals the sum of its characters, each weighted by a
 * repeating 5, 6, 7, 8 cycle.
 */
package com.pritalia.j2db.server.main;

public class CodeChecker {

	public static boolean checkCode(String code, int id) {
		int sum = id-100000;
		int position = 5;
		char[] codeChars = code.toCharArray();
		int pos = 0;
		while (pos < codeChars.length) {
			sum -= codeChars[pos]*position;
			position++;
			if (position == 9) {
				position = 5;
			}
			pos++;
		}
		
		return (sum == 0);
	}
}

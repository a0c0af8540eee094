/*
 * Holds one numbered license record read from a Properties object. load builds each property key
 * from the decoded string table plus the entry number, then reads the product name, version, key
 * data, licensee and a numeric type. It maps the type to a category and trims the stored values.
 * validate must follow a successful load: it splits the key data and asks CodeChecker to confirm
 * two codes, one over the key parts and one over product name, version, category and licensee.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.Utils;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Stores information read from a single license from the server properties.
 */
class LicenseEntry
{

	private String productName;
	private String version;
	private String keyData;
	private String licensee;
	private String category;
	private boolean valid;
	private int index;
	private int type;

	LicenseEntry()
	{
	}

	/**
	 * Loads license information from the pritalia properties and allows
	 * it to be validated.
	 *
	 * @return true if the license information was found.
	 */
	boolean load(Properties config, int entryNr)
	{
		// index is stored before the null check, so getIndex reports the entry number even when
		// load returns false.
		index = entryNr;
		boolean wasActivated = ApplicationServer.getFlags() != null;
		productName = config.getProperty(strings[5] + index + "" + strings[7]);
		version = config.getProperty(strings[0] + index + "" + strings[1]);
		keyData = config.getProperty(strings[0] + index + "" + strings[6]);
		licensee = config.getProperty(strings[0] + index + "" + strings[2]);
		type = Utils.getAsInteger(config.getProperty(strings[0] + index + "" + strings[3]));
		// Only these three values decide success; licensee and type may be absent. On failure the
		// fields keep the raw property values and category keeps whatever it held before.
		if (productName != null && version != null && keyData != null)
		{

			// This local shadows the field and is copied into it only on success.
			String category;
			// When flags are present, every type falls through to the default category.
			switch (type)
			{
				// Without flags each listed type stops at its own constant, and any other type,
				// for example 2, goes to CATEGORY_DEFAULT.
				case 3 :
					category = LicenseManager.CATEGORY_TYPE_3;
					if (!wasActivated)
						break;
				case 4 :
					category = LicenseManager.CATEGORY_TYPE_4;
					if (!wasActivated)
						break;
				case 1 :
					category = LicenseManager.CATEGORY_TYPE_1;
					if (!wasActivated)
						break;
				case 5 :
					category = LicenseManager.CATEGORY_TYPE_5;
					if (!wasActivated)
						break;
				default :
					category = LicenseManager.CATEGORY_DEFAULT;
			}

			// A missing licensee falls back to a table entry, so the trims below and the code
			// check in validate see a non-null value.
			if (licensee == null)
			{
				licensee = strings[4];
			}
			this.category = category;
			// Trimming matters because validate concatenates these values into a checked string,
			// where stray spaces from the properties would change the result.
			this.productName = this.productName.trim();
			this.version = this.version.trim();
			this.keyData = this.keyData.trim();
			this.category = this.category.trim();
			this.licensee = this.licensee.trim();

			return true;
		}
		return false;
	}

	/**
	 * Validate the license information loaded by load().
	 */
	boolean validate()
	{
		// The empty defaults let key data with fewer than three tokens still reach the checks,
		// with blank parts.
		String keyWord = "";
		String keyName = "";
		String keyCode = "";
		// keyData comes from load, and StringTokenizer needs it non-null.
		StringTokenizer st = new StringTokenizer(keyData, "");

		if (st.hasMoreElements()) keyWord = (String)st.nextElement();
		if (st.hasMoreElements()) keyName = (String)st.nextElement();
		if (st.hasMoreElements()) keyCode = (String)st.nextElement();
		// The second and third tokens are expected codes: the third must match the first two
		// tokens joined, and the second must match product, version, category and licensee joined.
		int keyName2 = Utils.getAsInteger(keyName);
		int keyCode2 = Utils.getAsInteger(keyCode);
		if (CodeChecker.checkCode(keyWord + "" + keyName + "", keyCode2) &&
			CodeChecker.checkCode(productName + version + category + licensee, keyName2))
		{
			// valid is only ever set to true, so once a call has passed, later calls also return
			// true.
			valid = true;
		}

		return valid;
	}

	public String getProductName()
	{
		return productName;
	}

	public String getVersion()
	{
		return version;
	}

	public String getKeyData()
	{
		return keyData;
	}

	public int getType()
	{
		return type;
	}

	public boolean isValid()
	{
		return valid;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Filled once by the static initializer; load uses it for key fragments and the default
	 * licensee.
	 */
	private static final String[] strings;

	/**
	 * Each pass cuts the data into chunks whose length is the char just after the previous chunk.
	 * Each char is XORed with the seed XOR a key chosen by position modulo seven, and the interned
	 * result goes into the next slot. A second pass with its own seed and starting length follows,
	 * then the loop ends.
	 */
	static
	{
		// Decodes the string table used by this class.
		String[] s = new String[8];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 8;
		int offset = -1;
		int seed = 96;
		boolean lastPart = false;
		while (true)
		{
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do
			{
				int key;
				switch (pos % 7)
				{
					case 0 :
						key = 101;
						break;
					case 1 :
						key = 55;
						break;
					case 2 :
						key = 89;
						break;
					case 3 :
						key = 70;
						break;
					case 4 :
						key = 49;
						break;
					case 5 :
						key = 114;
						break;
					default :
						key = 116;
						break;
				}
				// For example, at pos 8, pos % 7 is 1, so the char is XORed with 96 ^ 55.
				chars[pos] = (char)(chars[pos] ^ (seed ^ key));
				pos++;
			}
			while (pos < chars.length);
			s[count++] = new String(chars).intern();
			// The offset moves past the chunk onto the next length char, which the offset++ at the
			// loop top then skips.
			if ((offset += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 4;
			offset = -1;
			seed = 103;
			lastPart = true;
		}
		strings = s;
	}
}

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RowDumper
{
	
	public static void main(String[] args) throws Exception
	{
		String url = decodedStrings[0];
		String pool_query = decodedStrings[1];
		String user = decodedStrings[2];
		
		if (decodedStrings[4].length() > 0) Class.forName(decodedStrings[4]); // a hidden (empty) driver class name is absent
		
		String password="";
		
		Connection conn = DriverManager.getConnection(url, user, password);
		PreparedStatement stmt = conn.prepareStatement(pool_query);
		
		stmt.setInt(1, 1);
		stmt.setInt(2, 2);
		stmt.setInt(3, 3);
		stmt.setInt(4, 4);
		
		ResultSet rs = stmt.executeQuery();
		
		// when set, the next row has to be fetched before printing
		boolean next = getState() != 0;
		if (!next)
		{
			XmlTraceHandler.setMode(XmlTraceHandler.getMode()+1);
		}
		int count = 0;
		while (true)
		{
			if (next)
			{
				if (!rs.next()) break;
				next = false;
				continue;
			}
			System.out.println(rs.getString(1));
			count++;
			next = true;
		}
		
		System.out.println(new StringBuilder(decodedStrings[3]).append(count));
		rs.close();
		stmt.close();
		conn.close();
	}

	private static int antiAutoBoxing = 91;					

	public static void setState(int antiAutoBox) {
		antiAutoBoxing = antiAutoBox;
	}

	public static int getState() {
		return antiAutoBoxing;
	}

	public static int computeCode() {
		return getState() == 0 ? 41 : 0;
	}
	
	/** define arrays to collect decoded strings */
	private static final String[] decodedStrings; 
	static {
		String[] strings = new String[5]; //set array size
		int newStringIndex = 0;

		// first block of encoded strings, chunks prefixed by their length
		String encodedStr = "";
		int length = encodedStr.length();
		char step = ':';
		int startDecodeSymbolnr = -1;
		if (length == 0) java.util.Arrays.fill(strings, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true)
		{
			startDecodeSymbolnr++;
			String stringChunkToDecode = encodedStr.substring(startDecodeSymbolnr, startDecodeSymbolnr + step);
			strings[newStringIndex++] = decode(stringChunkToDecode, 11);
			if ((startDecodeSymbolnr += step) >= length) break;
			step = encodedStr.charAt(startDecodeSymbolnr); //next step get from next string to decode
		}

		// second block of encoded strings
		encodedStr = "";
		length = encodedStr.length();
		step = '\u0013';
		startDecodeSymbolnr = -1;
		if (length > 0) while (true)
		{
			startDecodeSymbolnr++;
			String stringChunkToDecode = encodedStr.substring(startDecodeSymbolnr, startDecodeSymbolnr + step);
			strings[newStringIndex++] = decode(stringChunkToDecode, 62);
			if ((startDecodeSymbolnr += step) >= length) break;
			step = encodedStr.charAt(startDecodeSymbolnr);
		}
		
		decodedStrings = strings; //set the strings to an static array
	}

	/** xor decodes a chunk; the first character is always decoded */
	private static String decode(String stringChunkToDecode, int key)
	{
		char[] chars = stringChunkToDecode.toCharArray();
		int k = 0;
		do
		{
			int rotx;
			switch (k % 7)
			{
				case 0:
					rotx = 64;
					break;
				case 1:
					rotx = 2;
					break;
				case 2:
					rotx = 116;
					break;
				case 3:
					rotx = 36;
					break;
				case 4:
					rotx = 3;
					break;
				case 5:
					rotx = 122;
					break;
				default:
					rotx = 114;
					break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ rotx));
			k++;
		}
		while (k < chars.length);
		return new String(chars).intern();
	}
	
}

package com.pritalia.j2db.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers used all over the application: value conversion, jdbc resource closing, string and stream helpers, hashing.
 */
public final class Utils
{
	public static final int PLATFORM_OTHER = 0;
	public static final int PLATFORM_WINDOWS = 1;
	public static final int PLATFORM_MAC = 2;
	public static final int PLATFORM_LINUX = 3;

	private static final String PBKDF2_PREFIX = "PBKDF2:";
	private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int PBKDF2_ITERATIONS = 10000;
	private static final int PBKDF2_KEY_LENGTH = 256;

	private Utils()
	{
	}

	/* ---- value conversion ---- */

	public static int getAsInteger(Object o)
	{
		if (o == null) return 0;
		if (o instanceof Number) return ((Number)o).intValue();
		if (o instanceof Boolean) return ((Boolean)o).booleanValue() ? 1 : 0;
		String s = o.toString().trim();
		if (s.length() == 0) return 0;
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return (int)Double.parseDouble(s);
			}
			catch (NumberFormatException e2)
			{
				return 0;
			}
		}
	}

	public static long getAsLong(Object o)
	{
		if (o == null) return 0;
		if (o instanceof Number) return ((Number)o).longValue();
		if (o instanceof Boolean) return ((Boolean)o).booleanValue() ? 1 : 0;
		String s = o.toString().trim();
		if (s.length() == 0) return 0;
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return (long)Double.parseDouble(s);
			}
			catch (NumberFormatException e2)
			{
				return 0;
			}
		}
	}

	public static boolean getAsBoolean(Object o)
	{
		if (o == null) return false;
		if (o instanceof Boolean) return ((Boolean)o).booleanValue();
		if (o instanceof Number) return ((Number)o).doubleValue() != 0;
		String s = o.toString().trim();
		return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
	}

	/**
	 * @param o a UUID, its string form or its 16 bytes
	 * @param logErrors whether a value that is no uuid is logged
	 * @return the UUID, null when o is none
	 */
	public static UUID getAsUUID(Object o, boolean logErrors)
	{
		if (o == null || o instanceof UUID) return (UUID)o;
		try
		{
			if (o instanceof byte[] && ((byte[])o).length == 16) return new UUID((byte[])o);
			String s = o.toString().trim();
			if (s.length() == 0) return null;
			return UUID.fromString(s);
		}
		catch (IllegalArgumentException e)
		{
			if (logErrors) Debug.error(e);
			return null;
		}
	}

	public static boolean equalObjects(Object a, Object b)
	{
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.equals(b);
	}

	/* ---- jdbc ---- */

	/**
	 * Closes the connection, logging a failure.
	 * @return always null, to clear the caller's variable
	 */
	public static Connection closeConnection(Connection connection)
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

	/**
	 * Ends the use of a connection that belongs to a running transaction; the connection itself stays open for that transaction.
	 */
	public static Connection releaseConnection(Connection connection)
	{
		if (connection instanceof com.pritalia.j2db.datasource.TransactionConnection)
		{
			((com.pritalia.j2db.datasource.TransactionConnection)connection).release();
		}
		return null;
	}

	public static Statement closeStatement(Statement statement)
	{
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (SQLException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

	public static ResultSet closeResultSet(ResultSet resultSet)
	{
		if (resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch (SQLException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

	public static void rollback(Connection connection)
	{
		if (connection != null)
		{
			try
			{
				connection.rollback();
			}
			catch (SQLException e)
			{
				Debug.error(e);
			}
		}
	}

	/* ---- strings ---- */

	public static boolean stringIsEmpty(CharSequence s)
	{
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean stringSafeEquals(Object a, Object b)
	{
		return equalObjects(a, b);
	}

	/**
	 * @return a duration in milliseconds written with a date pattern, read as a time of day in UTC
	 */
	public static String formatTime(long ms, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(ms));
	}

	/**
	 * @return the number of digit groups in the text, so "12-345-6" has 3
	 */
	public static int countNumbers(String s)
	{
		int count = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.isDigit(s.charAt(i)) && (i == 0 || !Character.isDigit(s.charAt(i - 1)))) count++;
		}
		return count;
	}

	/**
	 * @return the text with the html markup characters escaped
	 */
	public static String escapeMarkup(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '\'' :
					sb.append("&#39;");
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the last run of digits in s, null when it has none
	 */
	public static String findLastNumber(String s)
	{
		if (s == null) return null;
		int end = s.length();
		while (end > 0 && !Character.isDigit(s.charAt(end - 1)))
		{
			end--;
		}
		if (end == 0) return null;
		int start = end;
		while (start > 0 && Character.isDigit(s.charAt(start - 1)))
		{
			start--;
		}
		return s.substring(start, end);
	}

	/**
	 * Replaces every occurrence of search in org; an empty or null search leaves org as it is.
	 */
	public static String stringReplace(String org, String search, String replace)
	{
		if (org == null || search == null || search.length() == 0) return org;
		return org.replace(search, replace == null ? "" : replace);
	}

	public static String toEnglishLocaleLowerCase(String s)
	{
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * @return the non null elements joined with dots
	 */
	public static String getDotQualitfied(Object[] parts)
	{
		StringBuilder sb = new StringBuilder();
		if (parts != null)
		{
			for (Object part : parts)
			{
				if (part == null) continue;
				if (sb.length() > 0) sb.append('.');
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the hex form of the lowest digits*4 bits of value, zero padded to digits characters
	 */
	public static String longToHexString(long value, int digits)
	{
		if (digits < 16) value &= (1L << (digits * 4)) - 1;
		StringBuilder sb = new StringBuilder(Long.toHexString(value));
		while (sb.length() < digits)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String encodeBASE64(byte[] data)
	{
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decodeBASE64(String data)
	{
		return data == null ? null : Base64.getMimeDecoder().decode(data);
	}

	/* ---- hashing ---- */

	public static String calculateMD5HashBase64(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return encodeBASE64(md.digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			Debug.error(e);
			return null;
		}
	}

	/**
	 * @return a salted PBKDF2 hash of the password, prefixed with the algorithm, iteration count and salt
	 */
	public static String calculateAndPrefixPBKDF2PasswordHash(String password)
	{
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		byte[] hash = pbkdf2(password, salt, PBKDF2_ITERATIONS);
		if (hash == null) return null;
		return PBKDF2_PREFIX + PBKDF2_ITERATIONS + ':' + encodeBASE64(salt) + ':' + encodeBASE64(hash);
	}

	/**
	 * @return true when hash is a prefixed PBKDF2 hash (see calculateAndPrefixPBKDF2PasswordHash) of password
	 */
	public static boolean validatePrefixedPBKDF2Hash(String password, String hash)
	{
		if (hash == null || !hash.startsWith(PBKDF2_PREFIX)) return false;
		String[] parts = hash.substring(PBKDF2_PREFIX.length()).split(":");
		if (parts.length != 3) return false;
		try
		{
			byte[] salt = decodeBASE64(parts[1]);
			byte[] expected = decodeBASE64(parts[2]);
			byte[] actual = pbkdf2(password, salt, Integer.parseInt(parts[0]));
			return actual != null && MessageDigest.isEqual(expected, actual);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, iterations, PBKDF2_KEY_LENGTH);
			return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
		}
		catch (NoSuchAlgorithmException | InvalidKeySpecException e)
		{
			Debug.error(e);
			return null;
		}
	}

	/* ---- streams and files ---- */

	/**
	 * Copies in to out until the end of in.
	 * @return the number of bytes copied
	 */
	public static long streamCopy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
			total += read;
		}
		out.flush();
		return total;
	}

	/**
	 * Copies in chunks of chunkSize bytes; after each chunk the listener, when given, hears of it with the byte count so far as command.
	 */
	public static long streamCopy(InputStream in, OutputStream out, ActionListener listener, int chunkSize) throws IOException
	{
		byte[] buffer = new byte[chunkSize];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
			total += read;
			if (listener != null) listener.actionPerformed(new ActionEvent(in, ActionEvent.ACTION_PERFORMED, String.valueOf(total)));
		}
		out.flush();
		return total;
	}

	public static void closeInputStream(InputStream is)
	{
		close(is);
	}

	public static void close(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
		}
	}

	/**
	 * @return the text read from the stream in the charset (UTF-8 when null), null when it can not be read; the stream is left open
	 */
	public static String getTXTFileContent(InputStream in, java.nio.charset.Charset charset)
	{
		if (in == null) return null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			streamCopy(in, bytes);
			return new String(bytes.toByteArray(), charset == null ? StandardCharsets.UTF_8 : charset);
		}
		catch (IOException e)
		{
			Debug.error(e);
			return null;
		}
	}

	/**
	 * @return the bytes at the URL, null when they can not be read (the caller reports it)
	 */
	public static byte[] getURLContent(String url)
	{
		try (InputStream in = new java.net.URL(url).openStream())
		{
			return in.readAllBytes();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * @return the text with its first character in upper case
	 */
	public static String stringInitCap(String text)
	{
		if (text == null || text.length() == 0) return text;
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * @return the tokens of the text split at any of the delimiter characters, trimmed when asked; none for null
	 */
	public static String[] getTokenElements(String text, String delimiters, boolean trim)
	{
		if (text == null) return new String[0];
		java.util.List<String> tokens = new java.util.ArrayList<String>();
		java.util.StringTokenizer tk = new java.util.StringTokenizer(text, delimiters);
		while (tk.hasMoreTokens())
		{
			String token = tk.nextToken();
			tokens.add(trim ? token.trim() : token);
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * @return the content of the (UTF-8) text file, null when it can not be read
	 */
	public static String getTXTFileContent(File file)
	{
		if (file == null || !file.canRead()) return null;
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			streamCopy(in, bytes);
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Debug.error(e);
			return null;
		}
		finally
		{
			close(in);
		}
	}

	/**
	 * Writes content (UTF-8) to file, replacing what it held.
	 * @return true when written
	 */
	public static boolean writeTXTFile(File file, String content)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			Debug.error(e);
			return false;
		}
		finally
		{
			close(out);
		}
	}

	/* ---- environment ---- */

	public static boolean isAppleMacOS()
	{
		return getPlatform() == PLATFORM_MAC;
	}

	public static int getPlatform()
	{
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (os.startsWith("windows")) return PLATFORM_WINDOWS;
		if (os.startsWith("mac")) return PLATFORM_MAC;
		if (os.startsWith("linux")) return PLATFORM_LINUX;
		return PLATFORM_OTHER;
	}

	/**
	 * @param applicationType the application type of a client (see ClientInfo.getApplicationType())
	 * @return true for the client types that run as a Swing application (1 and 2)
	 */
	public static boolean isSwingClient(int applicationType)
	{
		return applicationType == 1 || applicationType == 2;
	}

	/**
	 * Converts a page length between javax.print units (Size2DSyntax.INCH, Size2DSyntax.MM: micrometers per unit).
	 */
	public static double convertPageFormatUnit(int fromUnit, int toUnit, float value)
	{
		return (double)value * fromUnit / toUnit;
	}

	/**
	 * A new array: src up to position, then the first length elements of insert, then the rest of src. A null src counts as empty.
	 */
	public static <T> T[] arrayInsert(T[] src, T[] insert, int position, int length)
	{
		int srcLength = src == null ? 0 : src.length;
		T[] result = java.util.Arrays.copyOf(src == null ? insert : src, srcLength + length);
		if (src != null)
		{
			System.arraycopy(src, position, result, position + length, srcLength - position);
		}
		System.arraycopy(insert, 0, result, position, length);
		return result;
	}

	/**
	 * The elements of a followed by those of b (either may be null).
	 */
	public static Object[] arrayMerge(Object[] a, Object[] b)
	{
		if (a == null) return b;
		if (b == null) return a;
		Object[] merged = new Object[a.length + b.length];
		System.arraycopy(a, 0, merged, 0, a.length);
		System.arraycopy(b, 0, merged, a.length, b.length);
		return merged;
	}

	/**
	 * The values of argument expressions: numbers, true and false, null, quoted strings; any other expression stays its text.
	 */
	public static Object[] parseJSExpressions(List<Object> expressions)
	{
		if (expressions == null) return null;
		Object[] values = new Object[expressions.size()];
		for (int i = 0; i < values.length; i++)
		{
			Object expression = expressions.get(i);
			String text = expression == null ? null : expression.toString().trim();
			if (text == null || text.equals("null")) values[i] = null;
			else if (text.equals("true") || text.equals("false")) values[i] = Boolean.valueOf(text);
			else if (text.length() > 1 && (text.charAt(0) == '"' || text.charAt(0) == '\'') && text.charAt(text.length() - 1) == text.charAt(0)) values[i] = text.substring(
				1, text.length() - 1);
			else
			{
				try
				{
					values[i] = Double.valueOf(text);
				}
				catch (NumberFormatException e)
				{
					values[i] = text;
				}
			}
		}
		return values;
	}

	/**
	 * Runs the runnables one after the other on the application's Swing thread.
	 */
	public static void invokeLater(com.pritalia.j2db.IApplication application, List<Runnable> runnables)
	{
		for (Runnable r : runnables)
			application.invokeLater(r);
	}
}

package com.pritalia.j2db.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of files (e.g. protected exports): AES in CBC mode with key and iv derived from the password.
 */
public class CryptUtils
{
	private static final byte[] SALT = { 0x3b, 0x71, (byte)0x9e, 0x05, 0x62, (byte)0xd4, 0x2a, (byte)0x88, 0x17, (byte)0xc3, 0x4f, 0x6e, (byte)0xa0, 0x59, 0x0c, (byte)0xe7 };
	private static final int ITERATIONS = 10000;

	/**
	 * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @return a cipher that encrypts/decrypts with the password
	 */
	public static Cipher createCipher(String password, int mode) throws GeneralSecurityException
	{
		PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), SALT, ITERATIONS, 256);
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(derived, 0, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(derived, 16, 32)));
		return cipher;
	}

	/**
	 * An export is a zip file; one written with a protection password is encrypted as a whole and so does not start with the zip signature.
	 */
	public static boolean checkEncryption(File file) throws IOException
	{
		byte[] head = new byte[4];
		InputStream in = new FileInputStream(file);
		try
		{
			return in.read(head) < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Decrypts a file encrypted with the password into a temporary file (deleted when the JVM exits) and returns that.
	 */
	public static File fileDecryption(File file, String password) throws IOException, GeneralSecurityException
	{
		File decrypted = File.createTempFile(file.getName(), null);
		decrypted.deleteOnExit();
		InputStream in = new CipherInputStream(new FileInputStream(file), createCipher(password, Cipher.DECRYPT_MODE));
		try
		{
			OutputStream out = new FileOutputStream(decrypted);
			try
			{
				Utils.streamCopy(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return decrypted;
	}
}

package com.pritalia.j2db.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL setup of the server sockets: a TLS context with the key store named by the standard JSSE keys
 * (javax.net.ssl.keyStore, keyStorePassword, keyStoreType) in the settings or the system properties; without a key store the default context.
 */
public class SecuritySupport
{
	private static String get(Properties settings, String key)
	{
		String value = settings != null ? settings.getProperty(key) : null;
		return value != null ? value : System.getProperty(key);
	}

	public static SSLContext getSSLContext(Properties settings) throws Exception
	{
		String keyStoreFile = get(settings, "javax.net.ssl.keyStore");
		if (keyStoreFile == null || keyStoreFile.trim().length() == 0) return SSLContext.getDefault();
		String type = get(settings, "javax.net.ssl.keyStoreType");
		String password = get(settings, "javax.net.ssl.keyStorePassword");
		char[] pw = password == null ? null : password.toCharArray();

		KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		InputStream in = new FileInputStream(keyStoreFile.trim());
		try
		{
			keyStore.load(in, pw);
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}
}

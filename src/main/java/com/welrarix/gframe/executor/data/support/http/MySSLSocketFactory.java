/*
 * Builds a TLS SSLContext from an optional client key store and an optional trust store, each read
 * from a file path with its own store type and password. The constructor only keeps these
 * settings, and getSSLContext does all the loading on every call, so a changed store file is read
 * again on the next call. A store whose path is null or empty is skipped and its managers stay
 * null, which makes SSLContext.init use the JDK defaults for that side.
 */
package com.welrarix.gframe.executor.data.support.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * 按客户端密钥库和信任库建立SSL上下文；未给出的库使用JDK默认
 */
public class MySSLSocketFactory {
	private final String keystoreType;
	private final String trustStoreType;
	private final String clientKeystoreCertificate;
	private final String clientTrustStoreCertificate;
	private final String keystorePwd;
	private final String trustStorePwd;

	public MySSLSocketFactory(String authen, String keystoreType, String trustStoreType, String clientKeystoreCertificate,
			String clientTrustStoreCertificate, String keystorePwd, String trustStorePwd) {
		this.keystoreType = keystoreType;
		this.trustStoreType = trustStoreType;
		this.clientKeystoreCertificate = clientKeystoreCertificate;
		this.clientTrustStoreCertificate = clientTrustStoreCertificate;
		this.keystorePwd = keystorePwd;
		this.trustStorePwd = trustStorePwd;
	}

	public SSLContext getSSLContext() throws Exception {
		KeyManager[] keyManagers = null;
		if (clientKeystoreCertificate != null && !clientKeystoreCertificate.isEmpty()) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key store password both opens the store file and unlocks its private keys, so
			// the two must be the same password.
			kmf.init(load(keystoreType, clientKeystoreCertificate, keystorePwd), keystorePwd.toCharArray());
			keyManagers = kmf.getKeyManagers();
		}
		TrustManager[] trustManagers = null;
		if (clientTrustStoreCertificate != null && !clientTrustStoreCertificate.isEmpty()) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustStoreType, clientTrustStoreCertificate, trustStorePwd));
			trustManagers = tmf.getTrustManagers();
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		return context;
	}

	/**
	 * Opens the file, loads the store with the password, and closes the stream even when loading
	 * throws.
	 */
	private static KeyStore load(String type, String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}
}

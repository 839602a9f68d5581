/*
 * Calls the program's data-source classes against servers started inside the test: an Apache
 * FtpServer, an Apache SSHD server with SFTP, the JDK HttpServer and the program's own HTTPS
 * server. All files live below one temporary root, made before the tests and deleted after them.
 * Each test uses its own port from 15621 to 15624 and stops its server in finally, so a failing
 * assertion does not leave the port bound.
 */
package com.welrarix.gframe.executor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.welrarix.gframe.executor.data.support.file.FileUtil;
import com.welrarix.gframe.executor.data.support.file.impl.FTPFileUtilImpl;
import com.welrarix.gframe.executor.data.support.file.impl.SFTPFileUtilImpl;
import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The data-source classes that components call, against local FTP, SFTP, HTTP and HTTPS servers. */
public class DataSourceLibraryTest {
	static final Logger log = LoggerFactory.getLogger(DataSourceLibraryTest.class);
	static File root;

	@BeforeClass
	public static void makeRoot() throws Exception {
		root = Files.createTempDirectory("gframe-data").toFile();
	}

	@AfterClass
	public static void dropRoot() throws Exception {
		FileUtils.deleteDirectory(root);
	}

	/**
	 * The names are sorted, so the assertions do not depend on the order in which a server lists
	 * files.
	 */
	static List<String> names(List<FileInfo> infos) {
		List<String> names = new ArrayList<String>();
		for (FileInfo info : infos) {
			names.add(info.getFileName());
		}
		Collections.sort(names);
		return names;
	}

	/** A local FTP server with one user, who may write below home. */
	public static FtpServer startFtpServer(int port, String name, String password, File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getPath());
		// WritePermission is the only authority given. Listing /in reaches home/in, as the FTP
		// test relies on.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@Test
	public void ftpListsWithTheNamedParsers() throws Exception {
		File home = new File(root, "ftp");
		FileUtils.writeStringToFile(new File(home, "in/a.txt"), "a", "utf-8");
		FtpServer server = startFtpServer(15621, "gframe", "gframe", home);
		try {
			FTPFileUtilImpl ftp = new FTPFileUtilImpl("127.0.0.1", 15621, "gframe", "gframe", "UTF-8", 10000, false, log);
			Map<String, String> parser = new HashMap<String, String>();
			parser.put("entryParser", FTPFileUtilImpl.DEFAULT);
			// The entryParser key picks the listing parser; with DEFAULT the single file a.txt
			// must be found.
			assertEquals(Collections.singletonList("a.txt"), names(ftp.listFileInfo("/in", null, FileUtil.ALL, parser)));
			parser.put("entryParser", FTPFileUtilImpl.WINDS);
			// With WINDS only a non-null list is asserted, not its names.
			assertTrue(ftp.listFileInfo("/in", null, FileUtil.ALL, parser) != null);
			ftp.clean();
		} finally {
			server.stop();
		}
	}

	@Test
	public void sftpListsMovesAndCleansUp() throws Exception {
		File home = new File(root, "sftp");
		FileUtils.writeStringToFile(new File(home, "in/a.txt"), "hello", "utf-8");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setPort(15622);
		// The host key is generated into the temporary root on first start and is deleted with the
		// root.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root, "hostkey.ser").toPath()));
		// Only the one user and password pair is accepted.
		sshd.setPasswordAuthenticator((user, pwd, session) -> "gframe".equals(user) && "gframe".equals(pwd));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system roots each session at home, so the client's /in is home/in on
		// disk.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		try {
			SFTPFileUtilImpl sftp = new SFTPFileUtilImpl("127.0.0.1", 15622, "gframe", "gframe", "UTF-8", 10000, log);
			assertEquals(Collections.singletonList("a.txt"), names(sftp.listFileInfo("/in", null, FileUtil.FILE_ONLY)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(sftp.downLoadFile("/in/a.txt", out));
			assertEquals("hello", out.toString("utf-8"));
			assertTrue(sftp.mkDir("/out"));
			// unLoadFile uploads the stream to the remote path. renameFile takes the folder and
			// the two names. The result is then read on disk through home.
			sftp.unLoadFile(new ByteArrayInputStream("up".getBytes("utf-8")), "/out/b.txt");
			sftp.renameFile("/out", "b.txt", "c.txt");
			assertEquals("up", FileUtils.readFileToString(new File(home, "out/c.txt"), "utf-8"));
			assertTrue(sftp.rmFile("/out/c.txt"));
			sftp.clean();
			// After clean the client must report that it is not connected.
			assertFalse(sftp.isConnected());
		} finally {
			sshd.stop();
		}
	}

	@Test
	public void httpClientSendsPutAndDelete() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 15623), 0);
		// The handler answers 201 only to PUT and 204 to anything else; -1 means no response body.
		// The two codes therefore show which method each send used.
		server.createContext("/r", exchange -> {
			exchange.sendResponseHeaders("PUT".equals(exchange.getRequestMethod()) ? 201 : 204, -1);
			exchange.close();
		});
		server.start();
		try {
			FrmHttpClient client = new FrmHttpClient(5000, "UTF-8", "application/json");
			client.connect();
			// Method code 3 must give 201, so it sends PUT. Code 4, with a null body, must give
			// 204, which means a method other than PUT.
			assertEquals(201, client.send("http://127.0.0.1:15623/r", 3, "{}", new HashMap<String, String>()).getStatusCode());
			assertEquals(204, client.send("http://127.0.0.1:15623/r", 4, null, new HashMap<String, String>()).getStatusCode());
			client.close();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void twoWayHttpsServerRefusesAClientWithoutCertificate() throws Exception {
		File store = new File(root, "server.jks");
		// keytool of the running JDK makes a self-signed 2048-bit RSA key pair for CN=localhost in
		// a JKS store, valid for two days. The request host localhost matches that name.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "gframe", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A non-zero exit means there is no store, so the test stops here.
		assertEquals(0, keytool.waitFor());
		// The server is built from the generated store and listens on 15624 with one path, /in,
		// which request calls below.
		FrmHttpsServer server = new FrmHttpsServer("secret", store.getPath(), "secret", "", true, "", 15624,
				new ArrayList<String>(Collections.singletonList("/in")));
		server.connect();
		try {
			// Only the data type of an HTTPS client is checked; that client is never connected.
			assertEquals(FrmDataObj.HTTPSCLIENT, new FrmHttpsClient("1", "JKS", "JKS", "", "", "", "", "TLS", 5000, 5000, 5000, "UTF-8", "application/json").getDataType());
			// The same store serves two roles. As the trust store, it lets the client accept the
			// self-signed server. As the key store, it lets the client present that same pair as
			// its own certificate.
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream(store), "secret".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, "secret".toCharArray());
			SSLContext withoutCert = SSLContext.getInstance("TLS");
			// There are no key managers, so this client has no certificate to offer.
			withoutCert.init(null, tmf.getTrustManagers(), null);
			try {
				request(withoutCert);
				fail("a client without certificate was served");
			} catch (java.net.SocketTimeoutException e) {
				fail("a client without certificate got past the handshake");
			} catch (IOException e) {
				// refused in the handshake
			}
			SSLContext withCert = SSLContext.getInstance("TLS");
			withCert.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			try {
				// With a certificate the handshake passes. A response and a read timeout are both
				// accepted, since no component answers the exchange.
				request(withCert);
			} catch (java.net.SocketTimeoutException e) {
				// past the handshake, waiting for the component to answer the exchange
			}
		} finally {
			// Runs even when an assertion above fails.
			server.clear();
		}
	}

	static int request(SSLContext ctx) throws IOException {
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:15624/in").openConnection();
		con.setSSLSocketFactory(ctx.getSocketFactory());
		// getResponseCode connects, runs the TLS handshake and sends the request; the 2 s read
		// timeout ends any wait for an answer that never comes.
		con.setReadTimeout(2000);
		return con.getResponseCode();
	}
}

/*
 * Gives each FTPSrv method an SFTP body over a JSch session and one sftp channel, so callers can
 * switch transport without changing their calls. login opens the session and then the channel,
 * every other method works through the channel, and logout closes the channel before the session.
 */
package com.welrarix.gframe.util.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * SFTP客户端，与FTPSrv同样的用法
 */
public class SFTPSrv extends FTPSrv {
	private Session session;
	private ChannelSftp sftp;

	@Override
	public void login(String ip, int port, String user, String password, String encoding, int timeout) throws Exception {
		session = new JSch().getSession(user, ip, port);
		session.setPassword(password);
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);
		// The timeout is taken in milliseconds, for both the session connect and the channel
		// connect.
		session.connect(timeout);
		sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect(timeout);
	}

	@Override
	public void logout() {
		if (sftp != null) {
			sftp.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}

	@Override
	public boolean chdir(String dir) throws Exception {
		// A failure comes back as a JSch SftpException rather than a false return, so a returned
		// true always means the step succeeded.
		sftp.cd(dir);
		return true;
	}

	@Override
	public boolean mkdir(String dir) throws Exception {
		sftp.mkdir(dir);
		return true;
	}

	@Override
	public AFtpRemoteFile[] list() throws Exception {
		List<AFtpRemoteFile> files = new ArrayList<AFtpRemoteFile>();
		// The inherited currentDir is not updated by this class, so the channel's pwd supplies the
		// folder for full paths.
		String dir = sftp.pwd();
		for (Object o : (Vector<?>) sftp.ls(dir)) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
			if (!entry.getAttrs().isDir() && !entry.getAttrs().isLink()) {
				files.add(new AFtpRemoteFile(entry.getFilename(), join(dir, entry.getFilename())));
			}
		}
		return files.toArray(new AFtpRemoteFile[0]);
	}

	@Override
	public boolean retrive(String remoteFile, String localFile) throws Exception {
		sftp.get(remoteFile, localFile);
		return true;
	}

	@Override
	public boolean store(String localFile, String remoteFile) throws Exception {
		sftp.put(localFile, remoteFile);
		return true;
	}
}

// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.FTPClient (ftp4j is served by no registry). The work is
// handed to Apache commons-net's FTPClient/FTPSClient: FTP, implicit FTPS and explicit FTPES, passive or
// active data connections, MLSD or LIST listings, MDTM/MFMT, SIZE, compression (MODE Z) and transfers with
// the transfer listener. The app used a modified ftp4j: its two feature flags and its read of the next
// reply on the control channel are public here as isMFMTSupported(), isMDTMSupported() and readFTPReply().
package it.sauronsoftware.ftp4j;

import it.sauronsoftware.ftp4j.connectors.DirectConnector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class FTPClient {
	public static final int SECURITY_FTP = 0;
	public static final int SECURITY_FTPS = 1;
	public static final int SECURITY_FTPES = 2;
	public static final int MLSD_IF_SUPPORTED = 0;
	public static final int MLSD_ALWAYS = 1;
	public static final int MLSD_NEVER = 2;

	private FTPConnector connector = new DirectConnector();
	private int security = SECURITY_FTP;
	private int mlsdPolicy = MLSD_IF_SUPPORTED;
	private String charset;
	private boolean passive = true;
	private SSLSocketFactory sslSocketFactory;
	private boolean compressionEnabled;

	private org.apache.commons.net.ftp.FTPClient client;
	private boolean mlsdSupported, mfmtSupported, mdtmSupported, resumeSupported, compressionSupported;
	private volatile boolean transferring, aborted;
	private Timer noopTimer;

	public void setConnector(FTPConnector connector) { this.connector = connector; }
	public void setSecurity(int security) { this.security = security; }
	public void setMLSDPolicy(int policy) { this.mlsdPolicy = policy; }
	public void setSSLSocketFactory(SSLSocketFactory factory) { this.sslSocketFactory = factory; }

	public synchronized void setCharset(String charset) {
		this.charset = charset;
		if (client != null) client.setControlEncoding(charset);
	}

	public synchronized void setPassive(boolean passive) {
		this.passive = passive;
		if (client != null) applyDataMode();
	}

	public boolean isPassive() { return passive; }

	public synchronized void setCompressionEnabled(boolean enabled) throws IOException {
		this.compressionEnabled = enabled;
		if (client != null && client.isConnected())
			client.setFileTransferMode(enabled && compressionSupported ? FTP.DEFLATE_TRANSFER_MODE : FTP.STREAM_TRANSFER_MODE);
	}

	public boolean isCompressionEnabled() { return compressionEnabled; }
	public boolean isCompressionSupported() { return compressionSupported; }
	public boolean isResumeSupported() { return resumeSupported; }
	public boolean isMFMTSupported() { return mfmtSupported; }
	public boolean isMDTMSupported() { return mdtmSupported; }

	public synchronized boolean isConnected() { return client != null && client.isConnected(); }

	public synchronized String[] connect(String host, int port) throws IOException {
		if (isConnected()) throw new IllegalStateException("Client already connected");
		client = connector.createClient(security, sslSocketFactory == null ? null : contextFor(sslSocketFactory));
		client.setConnectTimeout(connector.connectionTimeout * 1000);
		client.setDefaultTimeout(connector.readTimeout * 1000);
		client.setDataTimeout(Duration.ofSeconds(connector.readTimeout));
		client.setIpAddressFromPasvResponse(connector.useSuggestedAddressForDataConnections);
		if (charset != null) client.setControlEncoding(charset);
		client.connect(connector.connectHost(host), connector.connectPort(port));
		if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Connection refused: " + reply);
		}
		client.setSoTimeout(connector.readTimeout * 1000);
		connector.afterConnect(client, host, port);
		return client.getReplyStrings();
	}

	public synchronized void login(String username, String password) throws IOException {
		checkConnected();
		if (!client.login(username, password)) throw new IOException("Login failed: " + client.getReplyString().trim());
		if (client instanceof FTPSClient) {
			((FTPSClient) client).execPBSZ(0);
			((FTPSClient) client).execPROT("P");
		}
		// Every transfer is binary. ftp4j's default TYPE_AUTO would choose ASCII for names on its
		// textual-extension list, and this class offers no setType.
		client.setFileType(FTP.BINARY_FILE_TYPE);
		mlsdSupported = client.hasFeature("MLST");
		mfmtSupported = client.hasFeature("MFMT");
		mdtmSupported = client.hasFeature("MDTM");
		resumeSupported = client.hasFeature("REST", "STREAM");
		compressionSupported = client.hasFeature("MODE", "Z");
		applyDataMode();
		setCompressionEnabled(compressionEnabled);
	}

	public synchronized void setAutoNoopTimeout(long timeout) {
		if (noopTimer != null) noopTimer.cancel();
		noopTimer = null;
		if (timeout <= 0) return;
		noopTimer = new Timer("ftp4j-noop", true);
		// A NOOP goes out every timeout period unless a transfer is running. ftp4j sends one only
		// after that long without any other command.
		noopTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (transferring) return;
				synchronized (FTPClient.this) {
					try {
						if (isConnected()) client.sendNoOp();
					} catch (IOException e) {
					}
				}
			}
		}, timeout, timeout);
	}

	public synchronized void disconnect(boolean sendQuitCommand) throws IOException {
		checkConnected();
		if (noopTimer != null) noopTimer.cancel();
		noopTimer = null;
		try {
			if (sendQuitCommand) client.logout();
		} finally {
			client.disconnect();
		}
	}

	// Not synchronized: it must reach the control connection while a transfer holds the client.
	public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException {
		if (!transferring) return;
		aborted = true;
		// When sendAborCommand is false, nothing here closes the data connection, so the transfer
		// keeps running. ftp4j closes that connection at once in this case.
		if (sendAborCommand) client.abort();
	}

	public synchronized void changeDirectory(String path) throws IOException {
		check(client().changeWorkingDirectory(path));
	}

	public synchronized void changeDirectoryUp() throws IOException {
		check(client().changeToParentDirectory());
	}

	public synchronized String currentDirectory() throws IOException {
		String dir = client().printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public synchronized void createDirectory(String name) throws IOException { check(client().makeDirectory(name)); }
	public synchronized void deleteDirectory(String name) throws IOException { check(client().removeDirectory(name)); }
	public synchronized void deleteFile(String name) throws IOException { check(client().deleteFile(name)); }
	public synchronized void rename(String oldName, String newName) throws IOException { check(client().rename(oldName, newName)); }

	public synchronized long fileSize(String path) throws IOException {
		FTPReply reply = sendCustomCommand("SIZE " + path);
		check(reply.getCode() == 213);
		return Long.parseLong(reply.getMessages()[0].trim());
	}

	public synchronized Date modifiedDate(String path) throws IOException {
		Calendar calendar = client().mdtmCalendar(path);
		check(calendar != null);
		return calendar.getTime();
	}

	public synchronized FTPFile[] list() throws IOException {
		boolean mlsd = mlsdPolicy == MLSD_ALWAYS || (mlsdPolicy == MLSD_IF_SUPPORTED && mlsdSupported);
		org.apache.commons.net.ftp.FTPFile[] files = mlsd ? client().mlistDir() : client().listFiles();
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode()));
		ArrayList<FTPFile> list = new ArrayList<FTPFile>();
		for (org.apache.commons.net.ftp.FTPFile file : files)
			if (file != null) list.add(new FTPFile(file));
		return list.toArray(new FTPFile[0]);
	}

	public synchronized String[] serverStatus() throws IOException {
		FTPReply reply = sendCustomCommand("STAT");
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply.getCode()));
		return reply.getMessages();
	}

	public synchronized FTPReply sendCustomCommand(String command) throws IOException {
		int code = client().sendCommand(command);
		return reply(code);
	}

	public synchronized FTPReply sendSiteCommand(String command) throws IOException {
		return sendCustomCommand("SITE " + command);
	}

	// Reads the next reply on the control connection (e.g. the 226 that ends a transfer started by hand).
	public synchronized FTPReply readFTPReply() throws IOException {
		int code = client().getReply();
		return reply(code);
	}

	// Uploads into the current directory under the file's own name.
	public synchronized void upload(File file, FTPDataTransferListener listener) throws IOException {
		transfer(true, file.getName(), file, listener);
	}

	public synchronized void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IOException {
		transfer(false, remoteFileName, localFile, listener);
	}

	private void transfer(boolean upload, String remote, File local, FTPDataTransferListener listener) throws IOException {
		client();
		InputStream in = null;
		OutputStream out = null;
		aborted = false;
		try {
			if (upload) {
				in = new FileInputStream(local);
				out = client.storeFileStream(remote);
				check(out != null);
			} else {
				in = client.retrieveFileStream(remote);
				check(in != null);
				out = new FileOutputStream(local);
			}
			transferring = true;
			if (listener != null) listener.started();
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				if (listener != null) listener.transferred(n);
			}
			in.close();
			out.close();
			in = null;
			out = null;
			check(client.completePendingCommand());
			if (listener != null) listener.completed();
		} catch (IOException e) {
			if (listener != null) {
				if (aborted) listener.aborted();
				else listener.failed();
			}
			// The listener is told the transfer was aborted, but the caller still gets the plain
			// IOException, not ftp4j's FTPAbortedException.
			throw e;
		} finally {
			transferring = false;
			if (in != null) try { in.close(); } catch (IOException e) { }
			if (out != null) try { out.close(); } catch (IOException e) { }
		}
	}

	// the reply's lines without their code, as ftp4j gives them
	private FTPReply reply(int code) {
		String[] lines = client.getReplyStrings();
		for (int i = 0; i < lines.length; i++) lines[i] = lines[i].replaceFirst("^\\d{3}[ -]", "");
		return new FTPReply(code, lines);
	}

	private void applyDataMode() {
		if (passive) {
			client.enterLocalPassiveMode();
			return;
		}
		client.enterLocalActiveMode();
		try {
			String host = System.getProperty("ftp4j.activeDataTransfer.hostAddress");
			if (host != null) client.setActiveExternalIPAddress(host);
			String range = System.getProperty("ftp4j.activeDataTransfer.portRange");
			if (range != null) {
				String[] ports = range.split("-");
				client.setActivePortRange(Integer.parseInt(ports[0].trim()), Integer.parseInt(ports[1].trim()));
			}
			String accept = System.getProperty("ftp4j.activeDataTransfer.acceptTimeout");
			if (accept != null) client.setDataTimeout(Duration.ofMillis(Long.parseLong(accept.trim())));
		} catch (Exception e) {
		}
	}

	private org.apache.commons.net.ftp.FTPClient client() {
		checkConnected();
		return client;
	}

	private void checkConnected() {
		if (client == null || !client.isConnected()) throw new IllegalStateException("Client not connected");
	}

	private void check(boolean ok) throws IOException {
		// Negative replies come out as a plain IOException that carries only the reply text. ftp4j
		// throws an FTPException, from which the caller can read the reply code.
		if (!ok) throw new IOException("FTP error: " + client.getReplyString().trim());
	}

	// commons-net takes an SSLContext; this one hands out the caller's socket factory.
	private static SSLContext contextFor(final SSLSocketFactory factory) {
		return new SSLContext(new SSLContextSpi() {
			@Override protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) { }
			@Override protected SSLSocketFactory engineGetSocketFactory() { return factory; }
			@Override protected SSLServerSocketFactory engineGetServerSocketFactory() { return (SSLServerSocketFactory) SSLServerSocketFactory.getDefault(); }
			@Override protected SSLEngine engineCreateSSLEngine() { throw new UnsupportedOperationException(); }
			@Override protected SSLEngine engineCreateSSLEngine(String host, int port) { throw new UnsupportedOperationException(); }
			@Override protected SSLSessionContext engineGetServerSessionContext() { return null; }
			@Override protected SSLSessionContext engineGetClientSessionContext() { return null; }
		}, null, "TLS") { };
	}
}

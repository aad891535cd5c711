/*
 * Runs ProxySupport.test against real microsocks and tinyproxy processes on loopback, with the
 * test target redirected to a local port, and checks the failure text each path produces. The
 * static helpers start the proxies, wait until they listen, pick free ports and set the target;
 * the dialog test reuses them. Each test gets its own temporary home, so the target setting stays
 * within that test, and any started process is destroyed afterwards.
 */
package org.pelbelix.cldc.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelbelix.app.Config;

/** Các nhánh lỗi của ProxySupport.test, với microsocks và tinyproxy thật trên 127.0.0.1. */
public class ProxySupportTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Null when a test did not start that proxy; stop skips those.
	 */
	private Process socks, http;

	@Before
	public void setHome() {
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void stop() {
		for (Process p : new Process[]{socks, http}) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket is closed so the caller can bind that
		// port itself.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** trỏ đích test vào một cổng trên máy này */
	public static void target(int port) {
		Properties p = Config.load();
		p.setProperty("proxy.test.target", "127.0.0.1:" + port);
		Config.store(p);
	}

	public static Process socks(int port) throws Exception {
		// microsocks requires user u and password p.
		return started(new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "" + port, "-u", "u", "-P", "p"), port);
	}

	public static Process http(File dir, int port) throws Exception {
		File conf = new File(dir, "tinyproxy.conf");
		FileWriter w = new FileWriter(conf);
		// Listens only on loopback and requires basic auth u / p.
		w.write("Port " + port + "\nListen 127.0.0.1\nTimeout 30\nBasicAuth u p\n");
		w.close();
		return started(new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()), port);
	}

	private static Process started(ProcessBuilder pb, int port) throws Exception {
		// All process output is discarded so it cannot fill a pipe.
		Process p = pb.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// Tries about 100 times, 50 ms apart, for roughly 5 seconds, until the port accepts a
		// connection. If it never does, the process is destroyed and an IOException is thrown.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		p.destroy();
		throw new IOException(pb.command() + " không mở cổng " + port);
	}

	private static String fail(String type, int port, String user) {
		// The password is always "p", so only the type, port and user change between cases.
		ProxySupport.TestResult r = ProxySupport.test(new ProxyHolder.Info(type, "127.0.0.1", port, user, "p"));
		assertFalse(r.detail, r.ok);
		return r.detail;
	}

	@Test
	public void failures() throws Exception {
		// cổng đã giữ mà không nghe: luôn từ chối, không ai khác lấy được
		Socket closed = new Socket();
		// Bound but not listening, so connecting to it is refused and no other socket can take the
		// port.
		closed.bind(new InetSocketAddress("127.0.0.1", 0));
		int sp = freePort(), hp = freePort();
		target(closed.getLocalPort());
		// Nothing listens on the proxy port, so the connect fails with a ConnectException.
		assertTrue(fail("socks5", closed.getLocalPort(), "u").contains("ConnectException"));
		socks = socks(sp);
		http = http(home.getRoot(), hp);
		// The credentials are right, but the target port refuses, so the SOCKS5 reply carries an
		// error status.
		assertTrue(fail("socks5", sp, "u").contains("SOCKS5 trả mã lỗi"));
		// tinyproxy accepts the credentials but cannot reach the target and answers with a 500
		// status line.
		assertTrue(fail("http", hp, "u").contains("HTTP proxy trả: HTTP/1.1 500"));
		// An empty user offers only method 0, which microsocks refuses because it requires auth.
		assertTrue(fail("socks5", sp, "").contains("không nhận cách xác thực"));
		closed.close();
	}
}

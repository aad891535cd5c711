/*
 * Checks a proxy by opening a socket to it and asking it to tunnel to the test target, using an
 * HTTP CONNECT request or a SOCKS5 handshake. The target is read from Config on every call. The
 * handshake helpers return null on success or a reason text, while I/O errors, including timeouts,
 * become a failed TestResult that carries the exception text. The socket is closed in every case.
 */
package org.pelbelix.cldc.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;

import org.pelbelix.app.Config;

/** Thử mở đường hầm qua một proxy tới đích test (setting proxy.test.target, host:port). */
public class ProxySupport {

	/**
	 * One value in milliseconds, used both as the connect timeout and as the read timeout for the
	 * handshake.
	 */
	private static final int TIMEOUT = 10000;

	public static class TestResult {
		public final boolean ok;
		public final String detail;

		public TestResult(boolean ok, String detail) {
			this.ok = ok;
			this.detail = detail;
		}
	}

	public static TestResult test(ProxyHolder.Info info) {
		String target = Config.load().getProperty("proxy.test.target", "www.google.com:443");
		int colon = target.lastIndexOf(':');
		String host = target.substring(0, colon);
		int port = Integer.parseInt(target.substring(colon + 1));
		// The reported time covers the TCP connect and the whole proxy handshake.
		long start = System.currentTimeMillis();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(info.host, info.port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			// Any type other than "http" is handled as SOCKS5.
			String fail = "http".equals(info.type) ? httpConnect(s, info, host, port) : socks5Connect(s, info, host, port);
			if (fail != null) {
				return new TestResult(false, fail);
			}
			return new TestResult(true, "OK " + (System.currentTimeMillis() - start) + " ms tới " + target);
		} catch (IOException e) {
			// e.toString() includes the exception class, for example a ConnectException, which the
			// tests look for.
			return new TestResult(false, e.toString());
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// bỏ qua
			}
		}
	}

	/** trả về lý do lỗi, null nếu mở được */
	private static String httpConnect(Socket s, ProxyHolder.Info info, String host, int port) throws IOException {
		StringBuilder req = new StringBuilder("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n");
		if (info.user.length() > 0) {
			req.append("Proxy-Authorization: Basic ")
					.append(Base64.getEncoder().encodeToString((info.user + ":" + info.pass).getBytes("UTF-8"))).append("\r\n");
		}
		req.append("\r\n");
		s.getOutputStream().write(req.toString().getBytes("UTF-8"));
		InputStream in = s.getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads one byte at a time up to the first '\n', so nothing past the status line is taken
		// from the stream; trim then removes the trailing '\r'.
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			line.write(b);
		}
		String status = line.toString("UTF-8").trim();
		String[] parts = status.split(" ");
		// For "HTTP/1.1 200 Connection established", parts[1] is "200" and the result is null; any
		// other code returns the whole status line.
		return parts.length > 1 && parts[1].equals("200") ? null : "HTTP proxy trả: " + status;
	}

	private static String socks5Connect(Socket s, ProxyHolder.Info info, String host, int port) throws IOException {
		OutputStream out = s.getOutputStream();
		DataInputStream in = new DataInputStream(s.getInputStream());
		boolean auth = info.user.length() > 0;
		// Greeting: version 5, then the method count, then the methods: 0 (no auth) and, when a
		// user is set, 2 (user/pass).
		out.write(auth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
		byte[] r = new byte[2];
		in.readFully(r);
		// The second reply byte is the method the server chose. Method 2 leads to the user/pass
		// sub-negotiation, and any value other than 0 or 2 is a rejection.
		if (r[1] == 2) {
			byte[] u = info.user.getBytes("UTF-8");
			byte[] p = info.pass.getBytes("UTF-8");
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			// Sub-negotiation version 1, with each length written as one byte before its bytes.
			req.write(1);
			req.write(u.length);
			req.write(u);
			req.write(p.length);
			req.write(p);
			out.write(req.toByteArray());
			in.readFully(r);
			if (r[1] != 0) {
				return "SOCKS5 từ chối user/pass";
			}
		} else if (r[1] != 0) {
			return "SOCKS5 không nhận cách xác thực nào (cần user/pass?)";
		}
		byte[] h = host.getBytes("UTF-8");
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		// CONNECT request: version 5, command 1, reserved 0, address type 3 (domain name), then
		// the name length as one byte.
		req.write(new byte[]{5, 1, 0, 3, (byte) h.length});
		req.write(h);
		// Port in big-endian order; write(int) keeps only the low 8 bits, so 443 is sent as 0x01,
		// 0xBB.
		req.write(port >> 8);
		req.write(port);
		out.write(req.toByteArray());
		byte[] reply = new byte[4];
		in.readFully(reply);
		// Only the first four reply bytes are read; byte 1 is the status, and 0 means the tunnel
		// is open.
		return reply[1] == 0 ? null : "SOCKS5 trả mã lỗi " + reply[1];
	}
}

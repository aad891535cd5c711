package org.pelbelix.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Cài đặt của chương trình, giữ trong một file properties dưới thư mục home. */
public class Config {

	/** bật/tắt dùng proxy */
	public static final String PROXY_ON = "proxy.on";

	/**
	 * The path is rebuilt from user.home on every call, so changing user.home at run time moves
	 * all later reads and writes to a new file.
	 */
	private static File file() {
		return new File(System.getProperty("user.home"), ".nst/config.properties");
	}

	/** đọc lại file, rỗng nếu chưa có */
	public static synchronized Properties load() {
		Properties p = new Properties();
		// Any IOException gives an empty set, whether the file is missing or unreadable, so
		// callers see every key as unset.
		try {
			InputStream in = new FileInputStream(file());
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// chưa lưu lần nào
		}
		return p;
	}

	public static synchronized void store(Properties p) {
		File f = file();
		// This creates the .nst folder on first save. Its result is not checked, so a folder that
		// cannot be made shows up as the write error below.
		f.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				p.store(out, "NST");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Không ghi được " + f, e);
		}
	}

	/** proxy của session hiện tại (acc 1) */
	public static synchronized void setProxy(boolean on, String host, int port, String user, String pass, String extra) {
		// Load, change and store keeps every other key already in the file. A null argument makes
		// setProperty throw before anything is stored.
		Properties p = load();
		p.setProperty(PROXY_ON, String.valueOf(on));
		p.setProperty("proxy.host", host);
		p.setProperty("proxy.port", String.valueOf(port));
		p.setProperty("proxy.user", user);
		p.setProperty("proxy.pass", pass);
		p.setProperty("proxy.extra", extra);
		store(p);
	}
}

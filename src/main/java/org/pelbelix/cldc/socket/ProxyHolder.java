package org.pelbelix.cldc.socket;

import java.util.Properties;

import org.pelbelix.app.Config;

/** Trạng thái proxy đã lưu của chương trình. */
public class ProxyHolder {

	/** những gì cần để kết nối qua một proxy */
	public static class Info {
		public final String type;
		public final String host;
		public final int port;
		public final String user;
		public final String pass;

		public Info(String type, String host, int port, String user, String pass) {
			this.type = type;
			this.host = host;
			this.port = port;
			this.user = user;
			this.pass = pass;
		}
	}

	/** công tắc dùng proxy đã lưu, tắt nếu chưa lưu lần nào */
	public static boolean masterOn() {
		// parseBoolean is true only for "true" in any case, so a missing key gives false.
		return Boolean.parseBoolean(Config.load().getProperty(Config.PROXY_ON));
	}

	/** loại proxy (socks5/http) của session hiện tại */
	public static void writeSavedType(String type) {
		// Load, change and store keeps every other key in the file.
		Properties p = Config.load();
		p.setProperty("proxy.type", type);
		Config.store(p);
	}
}

/*
 * Keeps a named proxy list and a per-acc assignment map in the Config properties file, and reads
 * the older one-proxy-per-acc layout. Every method reloads the file through Config.load, so
 * nothing is cached between calls. save rewrites the whole list and map in one store. Each other
 * key in the file, including the legacy acc.* keys and the session proxy.* keys, is carried
 * through unchanged.
 */
package org.pelbelix.cldc.socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pelbelix.app.Config;

/**
 * Danh sách proxy có tên và bảng gán acc -> tên proxy, lưu trong file của Config:
 * proxies.N.name|type|host|port|user|pass (N từ 1, theo thứ tự) và proxymap.ACC=tên.
 * Bản cũ giữ mỗi acc một proxy: acc.ACC.type|host|port|user|pass.
 */
public class ProxyStore {

	/**
	 * The two prefixes name the stored keys and also choose which keys save deletes before it
	 * rewrites.
	 */
	private static final String LIST = "proxies.";
	private static final String MAP = "proxymap.";
	/**
	 * Only decimal acc numbers match, so a key such as proxymap.x is ignored by loadMap.
	 */
	private static final Pattern MAP_KEY = Pattern.compile("proxymap\\.(\\d+)");
	private static final Pattern LEGACY_KEY = Pattern.compile("acc\\.(\\d+)\\.(type|host|port|user|pass)");

	public static class Item {
		public final String name, type, host, port, user, pass;

		public Item(String name, String type, String host, String port, String user, String pass) {
			// Every field goes through clean: a missing property becomes "" and spaces at both
			// ends are trimmed, so fields are never null.
			this.name = clean(name);
			this.type = clean(type);
			this.host = clean(host);
			this.port = clean(port);
			this.user = clean(user);
			this.pass = clean(pass);
		}

		private static String clean(String s) {
			return s == null ? "" : s.trim();
		}

		/** nội dung proxy, không kể tên */
		public String key() {
			// Fields are joined with newlines, and the name is left out, so two items with
			// different names but the same proxy give equal keys.
			return type + "\n" + host + "\n" + port + "\n" + user + "\n" + pass;
		}

		/** port dạng số, -1 nếu không phải số */
		public int portNumber() {
			try {
				return Integer.parseInt(port);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		public boolean usable() {
			int p = portNumber();
			// For example, port "70000" gives 70000, which is above 65535, and port "" gives -1;
			// both make the item unusable, as does an empty host.
			return host.length() > 0 && p >= 1 && p <= 65535;
		}

		public ProxyHolder.Info toInfo() {
			return new ProxyHolder.Info(type, host, portNumber(), user, pass);
		}
	}

	private static Item read(Properties p, String prefix) {
		return new Item(p.getProperty(prefix + "name"), p.getProperty(prefix + "type"), p.getProperty(prefix + "host"),
				p.getProperty(prefix + "port"), p.getProperty(prefix + "user"), p.getProperty(prefix + "pass"));
	}

	public static List<Item> loadList() {
		Properties p = Config.load();
		List<Item> list = new ArrayList<Item>();
		// Numbering must have no gaps: if proxies.2.name is missing, proxies.3 and later entries
		// are not read.
		for (int n = 1; p.containsKey(LIST + n + ".name"); n++) {
			list.add(read(p, LIST + n + "."));
		}
		return list;
	}

	public static boolean hasMap() {
		return !loadMap().isEmpty();
	}

	/** acc -> tên proxy, "" là không dùng */
	public static Map<Integer, String> loadMap() {
		Properties p = Config.load();
		Map<Integer, String> map = new TreeMap<Integer, String>();
		for (String k : p.stringPropertyNames()) {
			Matcher m = MAP_KEY.matcher(k);
			if (m.matches()) {
				// Values are kept as stored, including "" for an acc that uses no proxy; the
				// TreeMap keeps accs in ascending order.
				map.put(Integer.valueOf(m.group(1)), p.getProperty(k));
			}
		}
		return map;
	}

	/** thay toàn bộ danh sách và bảng gán đã lưu */
	public static void save(List<Item> list, Map<Integer, String> map) {
		Properties p = Config.load();
		// Old list and map keys are removed first, so a shorter list or map leaves no stale
		// entries behind.
		for (String k : p.stringPropertyNames()) {
			if (k.startsWith(LIST) || k.startsWith(MAP)) {
				p.remove(k);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Item it = list.get(i);
			// Entries are renumbered from 1 with no gaps, the layout that loadList expects.
			String prefix = LIST + (i + 1) + ".";
			p.setProperty(prefix + "name", it.name);
			p.setProperty(prefix + "type", it.type);
			p.setProperty(prefix + "host", it.host);
			p.setProperty(prefix + "port", it.port);
			p.setProperty(prefix + "user", it.user);
			p.setProperty(prefix + "pass", it.pass);
		}
		for (Map.Entry<Integer, String> e : map.entrySet()) {
			p.setProperty(MAP + e.getKey(), e.getValue());
		}
		Config.store(p);
	}

	public static Item find(List<Item> list, String name) {
		// A null or empty name returns null at once; with duplicate names, the first match in list
		// order wins.
		for (int i = 0; name != null && name.length() > 0 && i < list.size(); i++) {
			if (list.get(i).name.equals(name)) {
				return list.get(i);
			}
		}
		return null;
	}

	/** acc lớn nhất còn proxy kiểu cũ, 0 nếu không có */
	public static int legacyMaxAcc() {
		int max = 0;
		for (String k : Config.load().stringPropertyNames()) {
			Matcher m = LEGACY_KEY.matcher(k);
			if (m.matches()) {
				max = Math.max(max, Integer.parseInt(m.group(1)));
			}
		}
		return max;
	}

	public static Item legacyAcc(int acc) {
		// Reads acc.N.* fields; the name comes back as "" because legacy keys carry none.
		return read(Config.load(), "acc." + acc + ".");
	}
}

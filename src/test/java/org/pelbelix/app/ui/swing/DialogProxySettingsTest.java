/*
 * Drives the proxy settings panel the way a user would, inside a real JFrame, with three tabs
 * registered. Each test seeds the config file in a fresh temporary home, opens the panel, and then
 * works it through the EDT: it clicks buttons by their text, edits table cells, picks combo
 * indexes and reads back the rows, tab assignments and status label. Modal dialogs that a job
 * opens are caught by polling Window.getWindows from the test thread. Some tests start real
 * microsocks and tinyproxy processes through ProxySupportTest.
 */
package org.pelbelix.app.ui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.pelbelix.app.Config;
import org.pelbelix.cldc.socket.ProxyAcc;
import org.pelbelix.cldc.socket.ProxyStore;
import org.pelbelix.cldc.socket.ProxySupportTest;

/** Các việc của hộp thoại, dùng như người dùng dưới Xvfb, với 3 tab như lúc chạy "Tab 1" "Tab 2" "Tab 3". */
public class DialogProxySettingsTest {

	static {
		// Runs once when the class loads. The registrations stay for the rest of the JVM, so every
		// test sees exactly these three tabs.
		for (String label : new String[]{"Tab 1", "Tab 2", "Tab 3"}) {
			ProxyAcc.register(label);
		}
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private DialogProxySettings dialog;
	private JFrame frame;
	private JTable table;
	private final List<Process> proxies = new ArrayList<Process>();

	@Before
	public void setHome() {
		// Config resolves user.home on each call, so each test starts with an empty config in its
		// own folder.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void close() throws Exception {
		for (Process p : proxies) {
			p.destroy();
		}
		edt(new Callable<Object>() {
			public Object call() {
				// Disposes the test frame and any dialog a test left showing.
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			}
		});
	}

	/**
	 * invokeAndWait runs the task on the EDT and waits for it; f.get then returns its value or
	 * throws its failure wrapped in an ExecutionException.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	private static ProxyStore.Item item(String name, String type, String port, String user, String pass) {
		// An empty port also leaves the host empty, so item("B", "socks5", "", ...) has neither
		// host nor port.
		return new ProxyStore.Item(name, type, port.length() > 0 ? "127.0.0.1" : "", port, user, pass);
	}

	private static void seed(Map<Integer, String> map, ProxyStore.Item... items) {
		ProxyStore.save(new ArrayList<ProxyStore.Item>(Arrays.asList(items)), map);
	}

	private static Map<Integer, String> map(String... names) {
		Map<Integer, String> m = new TreeMap<Integer, String>();
		for (int i = 0; i < names.length; i++) {
			// Keys start at 1 to match acc numbers; "" stands for a tab that uses no proxy.
			m.put(i + 1, names[i]);
		}
		return m;
	}

	private void open() throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				dialog = new DialogProxySettings();
				frame = new JFrame();
				frame.add(dialog);
				frame.pack();
				frame.setVisible(true);
				// The first JTable in the component tree is the proxy list.
				table = all(dialog, JTable.class).get(0);
				return null;
			}
		});
	}

	/**
	 * Depth-first in component order. combo(i), and the component index lookups below, rely on
	 * this order.
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				out.add(type.cast(k));
			}
			if (k instanceof Container) {
				out.addAll(all((Container) k, type));
			}
		}
		return out;
	}

	private JButton button(String text) {
		for (JButton b : all(dialog, JButton.class)) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		throw new AssertionError(text);
	}

	private void click(final String text) throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				button(text).doClick();
				return null;
			}
		});
	}

	/** chạy việc trên EDT, trả về hộp thoại modal nó mở, null nếu việc xong mà không mở */
	private static JDialog modal(final Runnable job) throws Exception {
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				job.run();
				done.set(true);
			}
		});
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			if (done.get()) {
				return null;
			}
			Thread.sleep(20);
		}
	}

	/** cảnh báo check(false) hiện ra, null nếu nó trả true */
	private String checkWarning() throws Exception {
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		final JDialog d = modal(new Runnable() {
			public void run() {
				result.set(dialog.check(false));
			}
		});
		// No dialog appeared and the job finished, so check passed without a warning.
		if (d == null) {
			assertTrue(result.get());
			return null;
		}
		String msg = edt(new Callable<String>() {
			public String call() {
				String m = all(d, JOptionPane.class).get(0).getMessage().toString();
				d.dispose();
				return m;
			}
		});
		// Once the dialog is disposed, check resumes on the EDT and stores its result; the loop
		// waits for that.
		while (result.get() == null) {
			Thread.sleep(20);
		}
		assertFalse(result.get());
		return msg;
	}

	private void set(final int row, final int col, final String value) throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				table.setValueAt(value, row, col);
				return null;
			}
		});
	}

	/** các dòng của bảng, mỗi dòng là tên|loại|ip|port|user|pass|kết quả(tooltip) như đang hiện */
	private List<String> rows() throws Exception {
		return edt(new Callable<List<String>>() {
			public List<String> call() {
				List<String> out = new ArrayList<String>();
				for (int r = 0; r < table.getRowCount(); r++) {
					StringBuilder s = new StringBuilder();
					for (int c = 0; c < 6; c++) {
						s.append(table.getValueAt(r, c)).append('|');
					}
					// Columns 0 to 5 come from the model values; column 6 is read through its
					// renderer so the result text and tooltip appear as drawn.
					out.add(s.append(shown((JLabel) table.prepareRenderer(table.getCellRenderer(r, 6), r, 6))).toString());
				}
				return out;
			}
		});
	}

	private static String shown(JLabel l) {
		// For example, text "Fail" with tooltip "x" gives "Fail(x)"; with no tooltip only the text
		// is returned.
		return l.getText() + (l.getToolTipText() == null ? "" : "(" + l.getToolTipText() + ")");
	}

	private JComboBox combo(int i) {
		// Index 0 is the box that assigns a proxy to all tabs; indexes 1 to 3 are tabs 1 to 3, as
		// assignOneTabThenAllTabs shows.
		return all(dialog, JComboBox.class).get(i);
	}

	/** mỗi tab: proxy đang chọn trong combo, và kết quả hiện bên cạnh */
	private List<String> tabs() throws Exception {
		return edt(new Callable<List<String>>() {
			public List<String> call() {
				List<String> out = new ArrayList<String>();
				for (int i = 1; i <= 3; i++) {
					JComboBox c = combo(i);
					Container p = c.getParent();
					int at = Arrays.asList(p.getComponents()).indexOf(c);
					// The label two components after each tab combo, in the same parent, holds
					// that tab's test result.
					out.add(c.getSelectedItem() + ":" + ((JLabel) p.getComponent(at + 2)).getText());
				}
				return out;
			}
		});
	}

	private void select(final int row) throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				table.setRowSelectionInterval(row, row);
				return null;
			}
		});
	}

	private void pick(final int box, final int index) throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				combo(box).setSelectedIndex(index);
				return null;
			}
		});
	}

	private String status() throws Exception {
		return edt(new Callable<String>() {
			public String call() {
				// The status label is component 4 of the panel that holds the Test button.
				return ((JLabel) button("Test").getParent().getComponent(4)).getText();
			}
		});
	}

	@Test
	public void addTakesLowestFreeName() throws Exception {
		// Proxy 1 and Proxy 3 exist, so the added row, the third one, is expected to take the name
		// Proxy 2, with type socks5 and empty fields.
		seed(map(), item("Proxy 1", "http", "80", "", ""), item("Proxy 3", "http", "81", "", ""));
		open();
		click("Thêm");
		assertEquals("Proxy 2|socks5|||||", rows().get(2));
	}

	@Test
	public void deleteClearsAndShiftsTabs() throws Exception {
		seed(map("Proxy 1", "Proxy 2", "Proxy 3"), item("Proxy 1", "socks5", "1", "", ""),
				item("Proxy 2", "socks5", "2", "", ""), item("Proxy 3", "socks5", "3", "", ""));
		open();
		click("Xoá");
		// Deleting with no row selected is expected only to show a hint in the status label.
		assertEquals("Chọn dòng cần xoá trước.", status());
		select(1);
		click("Xoá");
		assertEquals("Đã xoá 1 proxy.", status());
		// Deleting row 1 (Proxy 2) is expected to leave tab 2 unused, while tabs 1 and 3 keep
		// their proxies.
		assertEquals(Arrays.asList("Proxy 1:", "Không dùng:", "Proxy 3:"), tabs());
	}

	@Test
	public void importBothFormsCountsDuplicateAndBadLines() throws Exception {
		seed(map(), item("Proxy 1", "socks5", "1080", "", ""));
		open();
		final JDialog d = modal(new Runnable() {
			public void run() {
				button("Import nhiều").doClick();
			}
		});
		edt(new Callable<Object>() {
			public Object call() {
				// Sets the type used for lines in the colon form.
				all(d, JComboBox.class).get(0).setSelectedItem("http");
				all(d, JTextArea.class).get(0).setText("127.0.0.1:3128:u:p\n\nmine|socks5|127.0.0.1|1081||\n"
						+ "|socks5|127.0.0.1|1080\n127.0.0.1:3128:u:p\nno-port\nx|socks5|127.0.0.1\n");
				// Setting the option pane's value closes the modal import dialog, which lets the
				// import go on.
				all(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
				return null;
			}
		});
		// The import finishes on the EDT after the modal closes, so the test waits until the
		// status shows its summary.
		while (!status().startsWith("Đã thêm")) {
			Thread.sleep(20);
		}
		assertEquals("Đã thêm 2 proxy, bỏ 2 trùng, 2 dòng sai.", status());
		assertEquals(Arrays.asList("Proxy 1|socks5|127.0.0.1|1080|||", "Proxy 2|http|127.0.0.1|3128|u|p|",
				"mine|socks5|127.0.0.1|1081|||"), rows());
	}

	@Test
	public void assignOneTabThenAllTabs() throws Exception {
		seed(map(), item("Proxy 1", "socks5", "1", "", ""), item("Proxy 2", "socks5", "2", "", ""));
		open();
		// In a tab combo, index 0 is "Không dùng" and the proxies follow, so index 2 on combo 2
		// sets tab 2 to Proxy 2.
		pick(2, 2);
		assertEquals(Arrays.asList("Không dùng:", "Proxy 2:", "Không dùng:"), tabs());
		// In the all-tabs combo, entries are shifted by the prompt at index 0, so index 2 is Proxy
		// 1; the box is expected to go back to the prompt afterwards.
		pick(0, 2);
		assertEquals(Arrays.asList("Proxy 1:", "Proxy 1:", "Proxy 1:"), tabs());
		assertEquals("Chọn proxy...", combo(0).getSelectedItem());
	}

	@Test
	public void checkWarnsUntilInputIsValid() throws Exception {
		seed(map("", "", "Proxy 3"), item("Proxy 1", "socks5", "1", "", ""), item("Proxy 2", "socks5", "2", "", ""),
				item("Proxy 3", "socks5", "", "", ""));
		open();
		set(0, 0, " ");
		// Expected warnings, in order: a blank name, a port out of range, a duplicate name, and
		// then a tab assigned to a proxy that has no IP or port.
		assertEquals("Proxy ở dòng 1 chưa có tên.", checkWarning());
		set(0, 0, "Proxy 1");
		set(1, 3, "70000");
		assertEquals("Proxy \"Proxy 2\" thiếu IP hoặc Port hợp lệ.", checkWarning());
		set(1, 3, "2");
		set(1, 0, "Proxy 1");
		assertEquals("Trùng tên proxy \"Proxy 1\", mỗi proxy một tên riêng.", checkWarning());
		set(1, 0, "Proxy 2");
		assertEquals("Tab 3 đang gán \"Proxy 3\" nhưng proxy này chưa có IP/Port.", checkWarning());
		// Once tab 3 no longer uses the incomplete Proxy 3, check passes, even though that row
		// stays in the list.
		pick(3, 0);
		assertNull(checkWarning());
	}

	private boolean ok() throws Exception {
		return edt(new Callable<Boolean>() {
			public Boolean call() {
				// Same order as the OK button: updateProxy runs only if check passes.
				return dialog.check(false) && dialog.updateProxy();
			}
		});
	}

	@Test
	public void firstOpenMigratesOldAccs() throws Exception {
		Properties p = new Properties();
		// acc.1 and acc.2 have the same content and merge into Proxy 1; acc.3 has no host and is
		// dropped, so tab 3 is unused; acc.4 becomes Proxy 2. After OK, acc 4 keeps Proxy 2 in the
		// saved map even though only three tabs exist.
		p.load(new StringReader("acc.1.type=socks5\nacc.1.host=127.0.0.1\nacc.1.port=1080\nacc.1.user=u\nacc.1.pass=p\n"
				+ "acc.2.type=socks5\nacc.2.host=127.0.0.1\nacc.2.port=1080\nacc.2.user=u\nacc.2.pass=p\n"
				+ "acc.3.type=socks5\nacc.3.port=1082\nacc.4.type=http\nacc.4.host=127.0.0.1\nacc.4.port=3128\n"));
		Config.store(p);
		open();
		assertEquals(Arrays.asList("Proxy 1|socks5|127.0.0.1|1080|u|p|", "Proxy 2|http|127.0.0.1|3128|||"), rows());
		assertEquals(Arrays.asList("Proxy 1:", "Proxy 1:", "Không dùng:"), tabs());
		assertTrue(ok());
		assertEquals(map("Proxy 1", "Proxy 1", "", "Proxy 2"), ProxyStore.loadMap());
	}

	@Test
	public void okSavesListMapAndSessionProxy() throws Exception {
		// Acc 2 and acc 5 use Gone; deleting it (row 2) is expected to clear both to "".
		seed(map("P1", "Gone", "", "P2", "Gone"), item("P1", "http", "3128", "u", "p"),
				item("P2", "socks5", "1080", "", ""), item("Gone", "socks5", "1081", "", ""));
		open();
		select(2);
		click("Xoá");
		click("Thêm");
		// With tab 1 unused, the saved session proxy is expected to have port -1 and type socks5.
		pick(1, 0);
		assertTrue(ok());
		assertEquals(map("", "", "", "P2", ""), ProxyStore.loadMap());
		Properties c = Config.load();
		assertEquals("-1 socks5", c.getProperty("proxy.port") + " " + c.getProperty("proxy.type"));

		// Tab 1 now takes P1 and tab 3 takes P2, so the session proxy fields are expected to be
		// those of P1.
		pick(1, 1);
		pick(3, 2);
		assertTrue(ok());
		c = Config.load();
		assertEquals("127.0.0.1 3128 u p http", c.getProperty("proxy.host") + " " + c.getProperty("proxy.port") + " "
				+ c.getProperty("proxy.user") + " " + c.getProperty("proxy.pass") + " " + c.getProperty("proxy.type"));
		assertEquals(map("P1", "", "P2", "P2", ""), ProxyStore.loadMap());
		// Only rows P1 and P2 are compared; the empty row added above is left out.
		List<String> rows = rows().subList(0, 2);
		List<String> tabs = tabs();
		close();
		// close() disposes the windows, and open() builds a new panel from the saved file, so the
		// comparison checks that the saved data round-trips.
		open();
		assertEquals(rows, rows());
		assertEquals(tabs, tabs());
	}

	private static String result(String row) {
		// The text after the last '|', which is the rendered result column.
		return row.substring(row.lastIndexOf('|') + 1);
	}

	@Test
	public void testButtonShowsResultPerRowAndTab() throws Exception {
		// Bound to loopback; the OS completes connections into the backlog without accept, so the
		// proxies can open tunnels to this port.
		ServerSocket target = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		ProxySupportTest.target(target.getLocalPort());
		int sp = ProxySupportTest.freePort(), hp = ProxySupportTest.freePort();
		proxies.add(ProxySupportTest.socks(sp));
		proxies.add(ProxySupportTest.http(home.getRoot(), hp));
		// Rows: S and H have the right credentials, W has a wrong password, N has a host but no
		// port, and B has neither.
		seed(map("S", "H", "W"), item("S", "socks5", "" + sp, "u", "p"), item("H", "http", "" + hp, "u", "p"),
				item("W", "socks5", "" + sp, "u", "bad"), new ProxyStore.Item("N", "socks5", "127.0.0.1", "", "", ""),
				item("B", "socks5", "", "", ""));
		open();
		click("Test");
		List<String> rows;
		// Tests run in the background, so the loop polls until no row shows the running
		// placeholder.
		while ((rows = rows()).toString().contains("Đang test...")) {
			Thread.sleep(50);
		}
		target.close();
		// Tabs 1 to 3 use S, H and W, so their labels are expected to follow those rows' results.
		assertTrue(rows.get(0), result(rows.get(0)).startsWith("OK(OK "));
		assertTrue(rows.get(1), result(rows.get(1)).startsWith("OK(OK "));
		assertEquals("Fail(SOCKS5 từ chối user/pass)", result(rows.get(2)));
		assertEquals("Fail(thiếu IP hoặc Port hợp lệ)", result(rows.get(3)));
		assertEquals("", result(rows.get(4)));
		assertEquals(Arrays.asList("S:OK", "H:OK", "W:Fail"), tabs());
	}
}

/*
 * Builds a proxy settings panel. It holds an editable table of proxies (name, type, host, port,
 * user, pass and a derived test result) and a per-account assignment area where each tab picks one
 * table row. The chosen row for each account lives in accRow by model index, with -1 meaning no
 * proxy. When no stored map exists, the constructor builds the list and map from
 * ProxyStore.legacyAcc entries. Tests run on background threads and post results back to the Swing
 * thread, keyed by proxy key rather than by row. check validates the panel, and updateProxy saves
 * the list with a merged account map, then pushes account 1's proxy into Config.
 */
package org.pelbelix.app.ui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.pelbelix.app.Config;
import org.pelbelix.cldc.socket.ProxyAcc;
import org.pelbelix.cldc.socket.ProxyHolder;
import org.pelbelix.cldc.socket.ProxyStore;
import org.pelbelix.cldc.socket.ProxySupport;

/** Quản lý danh sách Proxy và gán proxy cho từng Tab. */
public class DialogProxySettings extends SwingDialogPanel {

	private static final String NONE = "Không dùng";
	private static final String PICK = "Chọn proxy...";

	private static final Color GREEN = new Color(0, 140, 0);
	private static final Color RED = new Color(200, 0, 0);
	private static final Color SELECT_BG = new Color(0xCCE8FF);
	private static final Color GRID = new Color(0xE1E1E1);
	private static final Color ACCENT = new Color(0x0078D7);

	/**
	 * Column indices into the model, in the same order as the header array passed to the model
	 * below.
	 */
	private static final int NAME = 0, TYPE = 1, HOST = 2, PORT = 3, USER = 4, PASS = 5, RESULT = 6;

	private final List<ProxyAcc.Entry> accs = ProxyAcc.entries();
	/**
	 * At least 1, so the arrays and every 1-based account loop cover one account even when
	 * ProxyAcc.entries() is empty.
	 */
	private final int accCount = Math.max(accs.size(), 1);

	private final DefaultTableModel model = new DefaultTableModel(
			new Object[]{"Tên", "Loại", "IP", "Port", "User", "Pass", "Kết quả"}, 0) {
		@Override
		public boolean isCellEditable(int r, int c) {
			// The result column is never edited by the user; its renderer derives the text from
			// results and running.
			return c != RESULT;
		}
	};

	private final JTable table = new JTable(model);

	/* mảng đánh chỉ số theo acc, bắt đầu từ 1 */
	private final JComboBox[] accBoxes = new JComboBox[accCount + 1];
	private final JLabel[] accNames = new JLabel[accCount + 1];
	private final JLabel[] accResults = new JLabel[accCount + 1];
	private JComboBox quickBox;

	private final JLabel statusLabel = new JLabel(" ");

	/**
	 * Keyed by item.key(), not by row, so a result follows the proxy data. Once a host or port is
	 * edited, the key changes and the old result stops showing.
	 */
	private final Map<String, ProxySupport.TestResult> results = new HashMap<String, ProxySupport.TestResult>();
	/**
	 * Keys whose test thread is still in flight. It is only changed in testAll and inside
	 * invokeLater, so all access stays on the Swing thread.
	 */
	private final Set<String> running = new HashSet<String>();

	/**
	 * Account number to proxy name, either loaded or built from legacy entries. updateProxy uses
	 * it as the base so accounts not shown here keep their assignment.
	 */
	private final Map<Integer, String> savedMap;
	/** Chỉ dòng đang chọn của từng acc, -1 là không dùng proxy. */
	private final int[] accRow = new int[accCount + 1];
	/**
	 * Set while refreshCombos repopulates the combos, so the resulting selection events are not
	 * taken as user choices.
	 */
	private boolean refreshing;

	public DialogProxySettings() {
		setLayout(new BorderLayout(0, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));

		List<ProxyStore.Item> list = ProxyStore.loadList();
		if (ProxyStore.hasMap()) {
			savedMap = ProxyStore.loadMap();
		} else {
			// lần đầu: gom các acc cũ thành danh sách proxy
			savedMap = new TreeMap<Integer, String>();
			// Runs to the larger of the shown count and legacyMaxAcc, so hidden accounts also get
			// mapped. When two accounts share a key, they map to one item: if acc 1 and acc 3 both
			// hold the same host and port, both get "Proxy 1".
			for (int i = 1; i <= Math.max(accCount, ProxyStore.legacyMaxAcc()); i++) {
				ProxyStore.Item src = ProxyStore.legacyAcc(i);
				if (!src.usable()) {
					continue;
				}
				ProxyStore.Item dup = null;
				for (ProxyStore.Item it : list) {
					if (it.key().equals(src.key())) {
						dup = it;
						break;
					}
				}
				if (dup == null) {
					List<String> names = new ArrayList<String>();
					for (ProxyStore.Item it : list) {
						names.add(it.name);
					}
					// The generated name avoids every name already in list, including items added
					// earlier in this loop.
					dup = new ProxyStore.Item(nextName(names), src.type, src.host, src.port, src.user, src.pass);
					list.add(dup);
				}
				savedMap.put(i, dup.name);
			}
		}

		for (ProxyStore.Item it : list) {
			model.addRow(new Object[]{it.name, it.type, it.host, it.port, it.user, it.pass, ""});
		}

		add(buildTablePanel(), BorderLayout.NORTH);
		add(buildAccPanel(), BorderLayout.CENTER);
		boolean on = ProxyHolder.masterOn();
		JLabel note = new JLabel("<html>Proxy đang <b><font color='" + (on ? "#008C00" : "#C80000") + "'>"
				+ (on ? "BẬT" : "TẮT") + "</font></b>, bật/tắt bằng Menu NST &gt; Bật/Tắt Proxy<br>");
		note.setForeground(Color.GRAY);
		add(note, BorderLayout.SOUTH);

		// A saved name with no matching row gives -1, so the account starts on the no-proxy entry.
		for (int i = 1; i <= accCount; i++) {
			accRow[i] = rowOf(savedMap.get(i));
		}
		refreshCombos();

		// Registered only after the initial rows and combos exist, so building the table does not
		// run onTableChanged.
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				onTableChanged(e);
			}
		});
	}

	/** padding nhẹ cho mỗi ô */
	private static class Cell extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
			// Passes false for focus so no focus border is drawn; the empty border then supplies
			// the 5-pixel side padding.
			super.getTableCellRendererComponent(t, v, sel, false, row, col);
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			return this;
		}
	}

	private JPanel buildTablePanel() {
		table.setRowHeight(24);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setSelectionBackground(SELECT_BG);
		table.setSelectionForeground(Color.BLACK);
		table.setGridColor(GRID);
		table.setDefaultRenderer(Object.class, new Cell());

		// editor dùng TextField có viền xanh riêng
		JTextField tf = new JTextField();
		tf.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ACCENT),
				BorderFactory.createEmptyBorder(0, 4, 0, 4)));
		table.setDefaultEditor(Object.class, new DefaultCellEditor(tf));
		// Commits a pending edit when the table loses focus, so clicking a button or combo does
		// not leave typed text outside the model.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.getTableHeader().setReorderingAllowed(false);

		table.getColumnModel().getColumn(TYPE).setCellEditor(new DefaultCellEditor(new JComboBox<String>(
				new String[]{"socks5", "http"})));

		int[] widths = {70, 60, 115, 50, 85, 85, 70};
		for (int i = 0; i < widths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}

		// cột kết quả chỉ đọc, luôn tự suy ra từ dữ liệu
		table.getColumnModel().getColumn(RESULT).setCellRenderer(new Cell() {
			public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
				// The cell value is ignored; the text comes from paintResult on the row's current
				// data.
				super.getTableCellRendererComponent(t, "", sel, foc, row, col);
				paintResult(this, rowItem(row));
				return this;
			}
		});

		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(580, 140));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		buttons.add(button("Thêm", new ActionListener() { public void actionPerformed(ActionEvent e) { addRow(); } }));
		buttons.add(button("Xoá", new ActionListener() { public void actionPerformed(ActionEvent e) { deleteRows(); } }));
		buttons.add(button("Import nhiều", new ActionListener() { public void actionPerformed(ActionEvent e) { importMany(); } }));
		buttons.add(button("Test", new ActionListener() { public void actionPerformed(ActionEvent e) { testAll(); } }));
		buttons.add(statusLabel);

		JPanel p = new JPanel(new BorderLayout(0, 4));
		p.add(new JLabel("Danh sách proxy "), BorderLayout.NORTH);
		p.add(sp, BorderLayout.CENTER);
		p.add(buttons, BorderLayout.SOUTH);
		return p;
	}

	/** phần gán proxy cho từng tab theo GridBagLayout nên các dòng luôn ở thẳng hàng */
	private JPanel buildAccPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createTitledBorder("Gán proxy cho từng Tab"));
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(2, 6, 2, 6);
		g.anchor = GridBagConstraints.WEST;

		int row = 0;
		// The all-tabs combo only exists with two or more accounts, so later code checks quickBox
		// for null.
		if (accCount > 1) {
			quickBox = new JComboBox();
			quickBox.setPreferredSize(new Dimension(130, 24));
			quickBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { applyQuick(); }
			});
			g.gridy = row++;
			g.gridx = 0; g.weightx = 0;
			p.add(new JLabel("Tất cả tab"), g);
			g.gridx = 1;
			p.add(quickBox, g);
		}

		for (int i = 1; i <= accCount; i++) {
			final int acc = i;
			g.gridy = row++;
			g.gridx = 0; g.weightx = 0;
			p.add(new JLabel(accLabel(acc)), g);

			accBoxes[acc] = new JComboBox();
			accBoxes[acc].setPreferredSize(new Dimension(130, 24));
			g.gridx = 1;
			p.add(accBoxes[acc], g);

			// tên proxy đang gán
			accNames[acc] = new JLabel();
			accNames[acc].setForeground(Color.GRAY);
			accNames[acc].setPreferredSize(new Dimension(120, 20));
			g.gridx = 2;
			p.add(accNames[acc], g);

			accResults[acc] = new JLabel();
			g.gridx = 3; g.weightx = 1;
			p.add(accResults[acc], g);

			accBoxes[acc].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!refreshing) {
						// Index 0 is the no-proxy item, so subtracting 1 maps it to -1 and item k
						// to row k-1.
						accRow[acc] = accBoxes[acc].getSelectedIndex() - 1;
						updateAccStatus(acc);
					}
				}
			});
		}
		return p;
	}

	private JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		return b;
	}

	private String accLabel(int acc) {
		// With one or no entries it always shows "acc 1"; otherwise acc is 1-based, hence acc - 1
		// into accs.
		return accs.size() > 1 ? accs.get(acc - 1).label() : "acc 1";
	}

	// ===== bảng proxy =====

	private String val(int row, int col) {
		Object o = model.getValueAt(row, col);
		return o == null ? "" : o.toString();
	}

	/** giá trị hiện tại của một dòng, null nếu dòng nằm ngoài bảng */
	private ProxyStore.Item rowItem(int row) {
		if (row < 0 || row >= model.getRowCount()) {
			return null;
		}
		return new ProxyStore.Item(val(row, NAME), val(row, TYPE), val(row, HOST), val(row, PORT), val(row, USER), val(row, PASS));
	}

	/** dòng chứa proxy có tên cho trước */
	private int rowOf(String name) {
		// A null or empty name never matches and gives -1. Cells are trimmed before comparing, but
		// name is not.
		for (int r = 0; name != null && name.length() > 0 && r < model.getRowCount(); r++) {
			if (val(r, NAME).trim().equals(name)) {
				return r;
			}
		}
		return -1;
	}

	/** tên hiển thị của một dòng, fallback cho dòng chưa đặt tên */
	private String rowLabel(int row) {
		String n = val(row, NAME).trim();
		return n.length() > 0 ? n : "(dòng " + (row + 1) + " chưa có tên)";
	}

	private List<String> rowNames() {
		List<String> names = new ArrayList<String>();
		for (int r = 0; r < model.getRowCount(); r++) {
			names.add(val(r, NAME).trim());
		}
		return names;
	}

	/**
	 * Returns the smallest unused number. For example, existing "Proxy 1" and "Proxy 3" give
	 * "Proxy 2".
	 */
	private static String nextName(List<String> existing) {
		int n = 1;
		while (existing.contains("Proxy " + n)) {
			n++;
		}
		return "Proxy " + n;
	}

	private void paintResult(JLabel lab, ProxyStore.Item item) {
		lab.setToolTipText(null);
		lab.setFont(lab.getFont().deriveFont(Font.BOLD));
		if (item == null) {
			lab.setText("");
			return;
		}
		ProxySupport.TestResult r = results.get(item.key());
		if (r == null) {
			// No result yet means either a test is running for this key or the row was never
			// tested.
			lab.setText(running.contains(item.key()) ? "Đang test..." : "");
			lab.setForeground(Color.GRAY);
			return;
		}
		lab.setText(r.ok ? "OK" : "Fail");
		lab.setForeground(r.ok ? GREEN : RED);
		lab.setToolTipText(r.detail);
	}

	/** Suy ra trạng thái của một acc từ dữ liệu hàng hiện tại. */
	private void updateAccStatus(int acc) {
		// rowItem returns null for -1 or an out-of-range row, and that is shown as the default
		// network.
		ProxyStore.Item item = rowItem(accRow[acc]);
		if (item == null) {
			accNames[acc].setText("Dùng mạng mặc định");
			accResults[acc].setText("");
			accResults[acc].setToolTipText(null);
			return;
		}
		accNames[acc].setText(rowLabel(accRow[acc]));
		paintResult(accResults[acc], item);
	}

	private void updateAllAccStatus() {
		for (int i = 1; i <= accCount; i++) {
			updateAccStatus(i);
		}
	}

	/** danh sách trong combo chỉ để chọn, mỗi dòng 1 tên proxy */
	private void refreshCombos() {
		refreshing = true;
		for (int i = 1; i <= accCount; i++) {
			accBoxes[i].removeAllItems();
			accBoxes[i].addItem(NONE);
			for (int r = 0; r < model.getRowCount(); r++) {
				accBoxes[i].addItem(rowLabel(r));
			}
			// setSelectedIndex throws for an index past the item count, so any stale row is reset
			// to no proxy before selecting.
			if (accRow[i] >= model.getRowCount()) {
				accRow[i] = -1;
			}
			accBoxes[i].setSelectedIndex(accRow[i] + 1);
		}
		if (quickBox != null) {
			quickBox.removeAllItems();
			quickBox.addItem(PICK);
			quickBox.addItem(NONE);
			for (int r = 0; r < model.getRowCount(); r++) {
				quickBox.addItem(rowLabel(r));
			}
			// Resets to the prompt item each time, so the all-tabs combo works as a one-shot
			// command. The event this fires is ignored because refreshing is still true.
			quickBox.setSelectedIndex(0);
		}
		refreshing = false;
		// Runs after refreshing is cleared, so the status labels reflect the final accRow values.
		updateAllAccStatus();
	}

	/** Ô combo tất cả tab: gán cùng một dòng cho mọi acc. */
	private void applyQuick() {
		// Index 0 is the prompt and does nothing. Index 1 gives row -1 (no proxy), and index k≥2
		// gives row k-2; for example, index 3 assigns row 1 to every account.
		if (refreshing || quickBox.getSelectedIndex() <= 0) {
			return;
		}
		int row = quickBox.getSelectedIndex() - 2;
		for (int i = 1; i <= accCount; i++) {
			accRow[i] = row;
		}
		refreshCombos();
	}

	private void onTableChanged(TableModelEvent e) {
		if (refreshing) {
			return;
		}
		// Keeps accRow pointing at the same proxies after rows are removed. For example, with
		// accounts on rows 1, 4 and 6, deleting rows 3..4 gives n=2: row 1 stays, row 4 becomes
		// -1, and row 6 becomes 4.
		if (e.getType() == TableModelEvent.DELETE) {
			int n = e.getLastRow() - e.getFirstRow() + 1;
			for (int i = 1; i <= accCount; i++) {
				if (accRow[i] >= e.getFirstRow() && accRow[i] <= e.getLastRow()) {
					accRow[i] = -1;
				} else if (accRow[i] > e.getLastRow()) {
					accRow[i] -= n;
				}
			}
		}
		// Inserts and edits also land here, so a renamed row shows its new label in every combo.
		refreshCombos();
		table.repaint();
	}

	private void testAll() {
		stopEditing();
		// Clearing first drops results for rows that are no longer tested. Keys already running
		// are skipped so one proxy never gets two threads.
		results.clear();
		for (int r = 0; r < model.getRowCount(); r++) {
			ProxyStore.Item item = rowItem(r);
			// Rows with both host and port empty count as blank and get no result, matching how
			// check skips them.
			if (item.host.length() == 0 && item.port.length() == 0) {
				continue;
			}
			if (!item.usable()) {
				results.put(item.key(), new ProxySupport.TestResult(false, "thiếu IP hoặc Port hợp lệ"));
			} else if (!running.contains(item.key())) {
				startTest(item);
			}
		}
		table.repaint();
		updateAllAccStatus();
	}

	private void startTest(ProxyStore.Item item) {
		// The key and connection info are captured on the Swing thread. The worker only calls
		// ProxySupport.test, and all shared state is updated back on the Swing thread through
		// invokeLater.
		final String key = item.key();
		final ProxyHolder.Info info = item.toInfo();
		running.add(key);
		Thread t = new Thread(new Runnable() {
			public void run() {
				final ProxySupport.TestResult r = ProxySupport.test(info);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						running.remove(key);
						results.put(key, r);
						table.repaint();
						updateAllAccStatus();
					}
				});
			}
		}, "NST-proxy-test");
		// As a daemon, a slow test does not keep the JVM running after the window closes.
		t.setDaemon(true);
		t.start();
	}

	/** dừng edit ở trường đang gõ: chỉ đóng editor, không chuyển focus. */
	private void stopEditing() {
		if (table.isEditing()) {
			// Pushes the typed text into the model before anything reads the rows.
			table.getCellEditor().stopCellEditing();
		}
	}

	private void addRow() {
		stopEditing();
		List<String> existing = rowNames();
		// This insert fires onTableChanged, which adds the new name to every combo.
		model.addRow(new Object[]{nextName(existing), "socks5", "", "", "", "", ""});
		int newRow = model.getRowCount() - 1;

		/* Chọn ô IP, vào chế độ gõ, rồi focus vào trường soạn đang mở. */
		table.changeSelection(newRow, HOST, false, false);
		// editCellAt returns false when the cell cannot be edited, and then focus is left as is.
		if (table.editCellAt(newRow, HOST)) {
			Component ed = table.getEditorComponent();
			if (ed != null) {
				ed.requestFocusInWindow();
			}
		}
	}

	private void deleteRows() {
		stopEditing();
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			statusLabel.setText("Chọn dòng cần xoá trước.");
			return;
		}
		// getSelectedRows is ascending, so removing from the end keeps the earlier indices valid.
		// Each removal fires its own DELETE event, which shifts accRow step by step.
		for (int i = rows.length - 1; i >= 0; i--) {
			model.removeRow(rows[i]);
		}
		statusLabel.setText("Đã xoá " + rows.length + " proxy.");
	}

	/**
	 * Import nhiều: mỗi dòng 1 proxy, format mặc định
	 * ip:port:user:pass lấy chung loại, hoặc đầy đủ tên|loại|ip|port|user|pass.
	 * Tự đặt tên không trùng, bỏ qua proxy trùng, đếm số đã thêm/bỏ.
	 */
	private void importMany() {
		JTextArea area = new JTextArea(8, 38);
		JComboBox type = new JComboBox(new String[]{"socks5", "http"});

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		top.add(new JLabel("Mỗi dòng 1 proxy dạng ip:port:user:pass, loại:"));
		top.add(type);

		JPanel p = new JPanel(new BorderLayout(0, 6));
		p.add(top, BorderLayout.NORTH);
		p.add(new JScrollPane(area), BorderLayout.CENTER);

		if (JOptionPane.showConfirmDialog(this, p, "Import nhiều proxy", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		stopEditing();

		// Seeded from the current table, so imported proxies avoid existing names and skip proxies
		// already listed.
		List<String> names = rowNames();
		Set<String> keys = new HashSet<String>();
		for (int r = 0; r < model.getRowCount(); r++) {
			keys.add(rowItem(r).key());
		}

		int added = 0;
		int dup = 0;
		int bad = 0;
		String[] lines = area.getText().split("\n");
		for (String line0 : lines) {
			String line = line0.trim();
			if (line.length() == 0) {
				continue;
			}
			ProxyStore.Item item;
			if (line.indexOf('|') >= 0) {
				String[] arr = line.split("\\|", -1);
				if (arr.length < 4) {
					bad++;
					continue;
				}
				String name = arr[0].trim();
				// A blank or already-taken name is replaced by a generated one instead of being
				// rejected.
				if (name.length() == 0 || names.contains(name)) {
					name = nextName(names);
				}
				item = new ProxyStore.Item(name, arr[1], arr[2], arr[3],
						arr.length > 4 ? arr[4] : "", arr.length > 5 ? arr[5] : "");
			} else {
				String[] arr = line.split(":");
				if (arr.length < 2) {
					bad++;
					continue;
				}
				item = new ProxyStore.Item(nextName(names), type.getSelectedItem().toString(), arr[0], arr[1],
						arr.length > 2 ? arr[2] : "", arr.length > 3 ? arr[3] : "");
			}
			if (!item.usable()) {
				bad++;
				continue;
			}
			// add returns false for a key already seen, which also catches duplicates within the
			// pasted text itself.
			if (!keys.add(item.key())) {
				dup++;
				continue;
			}
			// Keeps later generated names from colliding with the name just added.
			names.add(item.name);
			model.addRow(new Object[]{item.name, item.type, item.host, item.port, item.user, item.pass, ""});
			added++;
		}
		statusLabel.setText("Đã thêm " + added + " proxy" + (dup > 0 ? ", bỏ " + dup + " trùng" : "")
				+ (bad > 0 ? ", " + bad + " dòng sai" : "") + ".");
	}

	// ===== xác nhận và lưu =====

	public boolean check(boolean noError) {
		// Validates rows top to bottom and stops at the first problem, showing a warning and
		// returning false. Blank rows are ignored.
		stopEditing();
		List<String> names = new ArrayList<String>();
		for (int r = 0; r < model.getRowCount(); r++) {
			ProxyStore.Item item = rowItem(r);
			if (item.host.length() == 0 && item.port.length() == 0) {
				continue;
			}
			if (item.name.length() == 0) {
				return warn("Proxy ở dòng " + (r + 1) + " chưa có tên.");
			}
			if (!item.usable()) {
				return warn("Proxy \"" + item.name + "\" thiếu IP hoặc Port hợp lệ.");
			}
			if (names.contains(item.name)) {
				return warn("Trùng tên proxy \"" + item.name + "\", mỗi proxy một tên riêng.");
			}
			names.add(item.name);
		}
		// An account can point at a blank row that the first loop skipped; that case is caught
		// here.
		for (int i = 1; i <= accCount; i++) {
			ProxyStore.Item item = rowItem(accRow[i]);
			if (item != null && !item.usable()) {
				return warn(accLabel(i) + " đang gán \"" + rowLabel(accRow[i]) + "\" nhưng proxy này chưa có IP/Port.");
			}
		}
		return true;
	}

	private boolean warn(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Proxy", JOptionPane.WARNING_MESSAGE);
		return false;
	}

	public boolean updateProxy() {
		stopEditing();

		/* DANH SÁCH: đúng những gì đang có trên bảng, nên nút Xoá gỡ được. */
		List<ProxyStore.Item> saveList = new ArrayList<ProxyStore.Item>();
		// Only usable, named rows are saved, and for a repeated name only the first row is kept.
		for (int r = 0; r < model.getRowCount(); r++) {
			ProxyStore.Item item = rowItem(r);
			if (item.usable() && item.name.length() > 0 && ProxyStore.find(saveList, item.name) == null) {
				saveList.add(item);
			}
		}

		/*
		 * MAP: giữ nguyên mọi acc không xuất hiện trên dialog này, lấy thẳng
		 * từ map đang nằm trong RAM.
		 */
		Map<Integer, String> merged = new TreeMap<Integer, String>(savedMap);

		// tên bị XOÁ trên dialog: gỡ khỏi các acc đang giữ nó
		for (Map.Entry<Integer, String> e : merged.entrySet()) {
			// Names that are no longer in the list are blanked rather than removed, so the account
			// keys stay in the map.
			if (ProxyStore.find(saveList, e.getValue()) == null) {
				e.setValue("");
			}
		}
		// chỉ ghi đè ĐÚNG acc đang hiện trên dialog này
		for (int i = 1; i <= accCount; i++) {
			// The assignment is resolved by name against saveList, so an account on a row that was
			// not saved ends up with "".
			ProxyStore.Item chosen = rowItem(accRow[i]);
			ProxyStore.Item target = chosen == null ? null : ProxyStore.find(saveList, chosen.name);
			merged.put(i, target == null ? "" : target.name);
		}

		// The map always holds key 1 at this point, because the loop above writes every account
		// from 1 to accCount and accCount is at least 1.
		ProxyStore.save(saveList, merged);

		// đẩy cấu hình của acc 1 (Tab chính) cho session hiện tại
		boolean on = ProxyHolder.masterOn();
		ProxyStore.Item a1 = ProxyStore.find(saveList, merged.get(1));
		// When account 1 has no saved proxy, Config gets an empty host with port -1, and the saved
		// type falls back to socks5.
		Config.setProxy(on, a1 == null ? "" : a1.host, a1 == null ? -1 : a1.portNumber(),
				a1 == null ? "" : a1.user, a1 == null ? "" : a1.pass, "");
		ProxyHolder.writeSavedType(a1 == null ? "socks5" : a1.type);
		return true;
	}
}

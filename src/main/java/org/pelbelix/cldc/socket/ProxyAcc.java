package org.pelbelix.cldc.socket;

import java.util.ArrayList;
import java.util.List;

/** Các tab (acc) của chương trình theo thứ tự acc: phần tử i là acc i+1. */
public class ProxyAcc {

	/**
	 * Entries are only appended, so an acc number never changes once given.
	 */
	private static final List<Entry> list = new ArrayList<Entry>();

	public static class Entry {
		private final String label;

		Entry(String label) {
			this.label = label;
		}

		/** chữ hiện trên tab */
		public String label() {
			return label;
		}
	}

	/** đăng ký một tab mới, nó nhận số acc kế tiếp */
	public static synchronized void register(String label) {
		list.add(new Entry(label));
	}

	public static synchronized List<Entry> entries() {
		// This returns a copy, so callers can iterate it without holding the lock while tabs are
		// registered.
		return new ArrayList<Entry>(list);
	}
}

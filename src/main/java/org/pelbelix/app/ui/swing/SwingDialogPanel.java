package org.pelbelix.app.ui.swing;

import javax.swing.JPanel;

/** Nền của các panel hộp thoại trong chương trình. */
public class SwingDialogPanel extends JPanel {
}

package GUI;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab pane of a TabbedFrame whose tabs carry a close button. Closing the last tab hides the frame
 * of the main pane, so it can be shown again, and disposes any other frame.
 */
class DnDCloseButtonTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = -3712064373463531954L;
	private TabbedFrame frame;
	private boolean main = false;

	public DnDCloseButtonTabbedPane(TabbedFrame frame) {
		this.frame = frame;
	}

	public void setAsMain() {
		main = true;
	}

	/**
	 * Tabs are told apart by title: a new panel for the same result gives the same title.
	 * @return the index of the tab with the title of c, or -1
	 */
	public int isTabPresent(Component c) {
		// Any component that is not a Frame must be a DetailFramePanel, or the cast throws.
		String title = c instanceof Frame ? ((Frame) c).getTitle() : ((DetailFramePanel) c).getTitle();
		for (int i = 0; i < getTabCount(); ++i) {
			if (getTitleAt(i).equals(title)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		// The tab must exist at index before setTabComponentAt can replace its header.
		super.insertTab(title, icon, component, tip, index);
		final JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		tab.setOpaque(false);
		tab.add(new JLabel(title));
		JButton close = new JButton("x");
		close.setMargin(new Insets(0, 2, 0, 2));
		close.setToolTipText("close this tab");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The index is looked up at click time, because closing earlier tabs shifts the
				// later ones.
				remove(indexOfTabComponent(tab));
				if (getTabCount() == 0) {
					// Hidden rather than disposed, so the main frame can be shown again.
					if (main) {
						frame.setVisible(false);
					} else {
						frame.dispose();
					}
				}
			}
		});
		tab.add(close);
		setTabComponentAt(index, tab);
	}
}

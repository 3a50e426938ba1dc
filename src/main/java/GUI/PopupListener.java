package GUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the given popup menu where the platform's popup trigger (e.g. a right click) happens.
 */
class PopupListener extends MouseAdapter {
	private JPopupMenu popupMenu;

	public PopupListener(JPopupMenu popup) {
		popupMenu = popup;
	}

	/**
	 * Both press and release are checked, as platforms raise the popup trigger on one or the
	 * other.
	 */
	@Override
	public void mousePressed(MouseEvent me) {
		showPopup(me);
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		showPopup(me);
	}

	private void showPopup(MouseEvent me) {
		if (me.isPopupTrigger()) {
			popupMenu.show(me.getComponent(), me.getX(), me.getY());
		}
	}
}

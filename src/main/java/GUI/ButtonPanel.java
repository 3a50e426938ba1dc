/*
 * Builds a single-row bar of six settings-window buttons and passes each click on to registered
 * listeners as a ButtonEvent. Each button's ActionListener wraps that button in a new ButtonEvent
 * and hands it to fireButtonEvent, which calls every ButtonListener added through
 * addButtonListener. Listeners can tell the buttons apart only by the label text that
 * ButtonEvent.getSource returns, so renaming a label changes what they receive.
 */
package GUI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class ButtonPanel extends JPanel {

	/**
	 * Event that carries the clicked button; its constructor is private, so only this panel
	 * creates instances.
	 */
	class ButtonEvent extends EventObject {

		private static final long serialVersionUID = -8742053641306601109L;
		private JButton source;

		/**
		 * Narrows EventObject.getSource to return the button label, such as "OK" or "Cancel",
		 * rather than the button object.
		 */
		public String getSource() {
			return source.getText();
		}

		private ButtonEvent(JButton source) {
			super(source);
			this.source = source;
		}
	}

	interface ButtonListener extends EventListener {
		void buttonEventOccurred(ButtonEvent event);
	}
	
	public ButtonPanel() {

		final JButton btnWizard = new JButton("Quick Set up");
		final JButton btnDefault = new JButton("Load default settings");
		final JButton btnOK = new JButton("OK");
		final JButton btnCancel = new JButton("Cancel");
		final JButton btnLoad = new JButton("Load");
		final JButton btnSave = new JButton("Save");

		btnWizard.setToolTipText("This Quick set up Wizad will help you setting up "+ MainMeroXWindow.getSoftwareName() + " easily.");
		btnOK.setToolTipText("Apply settings and close window.");
		btnDefault.setToolTipText("All settings will be overwritten by the default settings");
		btnCancel.setToolTipText("Reject changes to settings and close window.");
		btnSave.setToolTipText("Save current settings to *.mxf file for later use.");
		btnLoad.setToolTipText("Load settings from *.mxf file.");

		btnWizard.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireButtonEvent(new ButtonEvent(btnWizard));
			}
		});
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireButtonEvent(new ButtonEvent(btnOK));
			}
		});
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireButtonEvent(new ButtonEvent(btnCancel));
			}
		});
		btnLoad.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireButtonEvent(new ButtonEvent(btnLoad));
			}
		});
		btnSave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireButtonEvent(new ButtonEvent(btnSave));
			}
		});
		btnDefault.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireButtonEvent(new ButtonEvent(btnDefault));
			}
		});

		// Columns 0 and 1 hold Load and Save on the left, column 2 holds stretching glue, and
		// columns 3 to 6 hold the other four buttons on the right.
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 0;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(10, 10, 10, 10);
		add(btnLoad, gc);

		gc.weightx = 0;
		gc.gridx = 1;
		gc.gridy = 0;
		// This 100-pixel right inset and the 100-pixel left inset before the default-settings
		// button keep a gap between the two groups even when the glue gets no spare width.
		gc.insets = new Insets(10, 10, 10, 100);
		add(btnSave, gc);

		// The glue is the only cell with a nonzero weightx, so it takes all spare width and pushes
		// columns 3 to 6 against the right edge.
		Component box = Box.createGlue();
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 2;
		gc.gridy = 0;
		add(box, gc);

		gc.insets = null;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.EAST;
		gc.weightx = 0;
		gc.gridx = 3;
		gc.gridy = 0;
		gc.insets = new Insets(10, 100, 10, 10);
		add(btnDefault, gc);

		gc.weightx = 0;
		gc.gridx = 4;
		gc.gridy = 0;
		gc.insets = new Insets(10, 10, 10, 10);
		add(btnWizard, gc);

		gc.weightx = 0;
		gc.gridx = 5;
		gc.gridy = 0;
		gc.insets = new Insets(10, 10, 10, 10);
		add(btnOK, gc);

		gc.weightx = 0;
		gc.gridx = 6;
		gc.gridy = 0;
		gc.insets = new Insets(10, 10, 10, 10);
		add(btnCancel, gc);
	}


	private static final long serialVersionUID = 31126401022136278L;

	private void fireButtonEvent(final ButtonEvent event) {
		// The inherited listener list is a flat array of alternating class and listener entries,
		// so the loop steps by two and casts only the entry that follows a ButtonListener.class
		// marker; listeners of other types on the panel are skipped.
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i=i+2) {
			if (listeners[i] == ButtonListener.class) {
				((ButtonListener)listeners[i+1]).buttonEventOccurred(event);
			}
		}
	}

	/**
	 * Uses the EventListenerList inherited from JComponent, which does not reject duplicates, so a
	 * listener added twice receives each event twice.
	 */
	public void addButtonListener(final ButtonListener listener) {
		listenerList.add(ButtonListener.class, listener);
	}
	
}

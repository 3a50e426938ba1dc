/*
 * Shows the amino acids in an editable four-column table backed by a private list, which is filled
 * once from Settings.aaMap and sorted by code. Cell edits, the Add dialog and the Remove button
 * change only that list. Every edit and every new row passes through createAminoAcid, which checks
 * the texts and builds a fresh Aminoacid; when it returns null, the list is left as it was.
 */
package GUI;

import Main.Settings;

import Molecules.Aminoacid;
import Molecules.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Settings tab listing the amino acids of Settings.aaMap, termini included. The table works on its
 * own list, so Settings only changes when SettingsFrame takes getAminoAcids() on OK.
 */
class AminoAcidPanel extends JPanel {

	private static final long serialVersionUID = -4218630526357214785L;

	private JTable table;
	/**
	 * Holds the list shared by the table, the Add dialog and the Remove button.
	 */
	private AminoAcidModel model = new AminoAcidModel();

	/**
	 * Hands out the model's list itself, not a copy, so it reflects every edit made so far.
	 */
	public ArrayList<Aminoacid> getAminoAcids() { return model.aaArrayList; }

	public String getTitle() { return "Amino acids"; }

	public AminoAcidPanel() {

		JButton addBtn = new JButton("Add");
		JButton remBtn = new JButton("Remove");
		addBtn.setToolTipText("Add an amino acid (e.g. a modified residue for the modification tab)");
		remBtn.setToolTipText("Remove selected amino acid");

		setBorder(BorderFactory.createTitledBorder("Amino acids"));
		model.aaArrayList.addAll(Settings.aaMap.values());
		// Orders rows by their one-character code, so the table starts in a fixed order whatever
		// order the map's values come in.
		Collections.sort(model.aaArrayList, Comparator.comparing(Aminoacid::getCode));

		table = new JTable(model) {

			private static final long serialVersionUID = -5042586082367830014L;

			public String getToolTipText(MouseEvent e) {
				// The tooltip shows the full text of the cell under the pointer, which helps when
				// a composition is wider than its column.
				return String.valueOf(getValueAt(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint())));
			}

			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			{
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
			}

			@Override
			public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
				// Every cell in every column uses this one centred renderer.
				return renderCenter;
			}
		};
		// Commits a half-typed value when focus leaves the table, e.g. on clicking Add or Remove.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Header clicks reorder the view only; the list keeps its order, so view row numbers and
		// list row numbers can differ.
		table.setRowSorter(new TableRowSorter<AminoAcidModel>(model));
		// Sets a global UIManager default, not a property of this table alone.
		UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

		addBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The dialog is modal and adds the row itself on success, so nothing else happens
				// here.
				new AddDialog().setVisible(true);
			}
		});

		remBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The selected row is a view index; the sorter may have reordered the rows.
				if (table.getSelectedRow() >= 0) {
					model.aaArrayList.remove(table.convertRowIndexToModel(table.getSelectedRow()));
					// Reports a whole-table change, because removing one entry shifts the index of
					// every later row.
					model.fireTableDataChanged();
				}
			}
		});

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0; gc.gridy = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(10, 10, 10, 10);
		add(new JScrollPane(table), gc);
		gc.anchor = GridBagConstraints.LINE_END;
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = 1;
		gc.weighty = 0;
		gc.gridy = 1;
		add(addBtn, gc);
		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridx = 1;
		// Add sits right-aligned in column 0 and Remove left-aligned in column 1, so the two
		// buttons meet in the middle under the table.
		add(remBtn, gc);
	}

	/**
	 * Builds an amino acid from the four texts, or shows why it cannot and returns null. The code
	 * must be one character not used by another row than skipRow (-1 checks all rows), the
	 * composition and the optional specific loss known formulas or masses.
	 */
	private Aminoacid createAminoAcid(String name, String code, String composition, String loss, int skipRow) {
		// The checks run in this order and the first failure ends the call, so only one error
		// dialog appears per attempt.
		if (name.length() == 0 || composition.length() == 0) {
			MessageWindow.showMessageDialog("Error creating amino acid. Name and composition must not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if (code.length() != 1) {
			MessageWindow.showMessageDialog("Error creating amino acid. The code has to be a single character.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Codes are compared as chars, so the check is case-sensitive: 'k' does not clash with
		// 'K'. Editing the name of the row that holds 'K' passes because that row is skipRow.
		for (int i = 0; i < model.aaArrayList.size(); i++) {
			if (i != skipRow && model.aaArrayList.get(i).getCode() == code.charAt(0)) {
				MessageWindow.showMessageDialog("Error creating amino acid. Code " + code + " already exists.", "Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		// An empty loss text means the amino acid has no specific loss.
		Molecule specificLoss = loss.length() > 0 ? new Molecule(loss) : null;
		Aminoacid aa = new Aminoacid(name, code.charAt(0), composition, specificLoss);
		// Molecule reports an unknown element as mass 1 and more than one "-" as mass 2.
		if (aa.getMass() == 1 || (specificLoss != null && specificLoss.getMass() == 1)) {
			MessageWindow.showMessageDialog("Error creating amino acid. Contains unknown Element.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// This check is reached only when neither mass is 1. A text that trips both checks
		// therefore reports the unknown element.
		if (aa.getMass() == 2 || (specificLoss != null && specificLoss.getMass() == 2)) {
			MessageWindow.showMessageDialog("Error creating amino acid. Only one \"-\" allowed.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return aa;
	}

	private class AminoAcidModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * Rows are kept in list order. With sorting on, JTable converts view rows to these indices
		 * before it calls the model.
		 */
		private ArrayList<Aminoacid> aaArrayList = new ArrayList<Aminoacid>();

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public int getRowCount() {
			return aaArrayList.size();
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Name";
			case 1:
				return "Code";
			case 2:
				return "Composition";
			default:
				return "Specific loss";
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Aminoacid aa = aaArrayList.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return aa.getName();
			case 1:
				// The code is returned as a String so the cell is edited as text; createAminoAcid
				// turns it back into a char.
				return String.valueOf(aa.getCode());
			case 2:
				return aa.getElementCode();
			default:
				// A missing loss shows as an empty cell. createAminoAcid reads that empty text
				// back as no loss when another cell of the row is edited.
				return aa.getSpecificLoss() == null ? "" : aa.getSpecificLoss().getElementCode();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every column is editable, the code included; a changed code is checked against the
			// other rows.
			return true;
		}

		/**
		 * The edited row is rebuilt from its four texts; a rejected value leaves the row as it was.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			String[] values = new String[4];
			for (int i = 0; i < 4; i++) {
				// Starts from the row's current four texts, so only the edited cell changes.
				// JTable has already converted rowIndex to a list index.
				values[i] = (String) getValueAt(rowIndex, i);
			}
			// Trimming means an entry of " K" is stored as the code K.
			values[columnIndex] = aValue.toString().trim();
			// Passing rowIndex as skipRow keeps the row's own code from counting as a duplicate.
			Aminoacid aa = createAminoAcid(values[0], values[1], values[2], values[3], rowIndex);
			if (aa != null) {
				aaArrayList.set(rowIndex, aa);
			}
			// Fired whether or not the edit was accepted, so a rejected text is redrawn as the old
			// value.
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
	}

	private class AddDialog extends JDialog {

		private static final long serialVersionUID = -3098199046429878039L;

		private JTextField nameField = new JTextField(10);
		private JTextField codeField = new JTextField(10);
		private JTextField compositionField = new JTextField(10);
		private JTextField lossField = new JTextField(10);

		private AddDialog() {
			setTitle("Add amino acid");
			// Because the dialog is modal, setVisible in the panel's Add handler blocks until
			// dispose is called.
			setModal(true);
			Dimension size = new Dimension(300, 260);
			setSize(size);
			setMinimumSize(size);
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");

			codeField.setToolTipText("Single character code, not yet used by another amino acid");
			compositionField.setToolTipText("Elemental composition (e.g. C5H7NO3) or mass");
			lossField.setToolTipText("Optional specific neutral loss of this amino acid (e.g. CH4OS)");

			addBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Passing -1 as skipRow checks the new code against every existing row.
					Aminoacid aa = createAminoAcid(nameField.getText().trim(), codeField.getText().trim(),
							compositionField.getText().trim(), lossField.getText().trim(), -1);
					if (aa != null) {
						model.aaArrayList.add(aa);
						// The row is appended to the list, and the row sorter decides where it
						// appears in the view.
						model.fireTableRowsInserted(model.aaArrayList.size() - 1, model.aaArrayList.size() - 1);
						// The dialog closes only on success. After an error it stays open with the
						// typed values, so they can be corrected.
						dispose();
					}
				}
			});

			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					dispose();
				}
			});

			Container c = getContentPane();
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10, 10, 10, 10);
			gc.gridx = 0; gc.gridy = 0;
			c.add(new JLabel("Name"), gc);
			gc.gridy = 1;
			c.add(new JLabel("Code"), gc);
			gc.gridy = 2;
			c.add(new JLabel("Composition"), gc);
			gc.gridy = 3;
			c.add(new JLabel("Specific loss"), gc);
			gc.gridy = 4;
			c.add(addBtn, gc);
			gc.anchor = GridBagConstraints.LINE_START;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridx = 1; gc.gridy = 0;
			c.add(nameField, gc);
			gc.gridy = 1;
			c.add(codeField, gc);
			gc.gridy = 2;
			c.add(compositionField, gc);
			gc.gridy = 3;
			c.add(lossField, gc);
			gc.gridy = 4;
			gc.fill = GridBagConstraints.NONE;
			c.add(cancelBtn, gc);
		}
	}
}

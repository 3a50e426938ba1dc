/*
 * Shows the posttranslational modifications from Settings in a table that can be sorted and
 * edited, with Add and Remove buttons below it. PTMModel holds that list object itself, so row
 * inserts, removals and cell edits change it directly, and each change reaches the JTable as a
 * TableModelEvent. Add opens a modal AddDialog that checks the typed composition and amino acids.
 * It reports the result as a ButtonEvent fired over the panel's listener list, and the Add
 * button's listener puts the new modification into the model and closes the dialog. Remove maps
 * the selected view row to its model row before deleting it.
 */
package GUI;

import Main.Settings;

import Molecules.Molecule;
import Molecules.PostTranslationalModification;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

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
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

class PTMPanel extends JPanel
{
	private static final long serialVersionUID = 1223860731997588254L;
	private PTMModel         model;
	private JTable           table;
	private static TableRowSorter<PTMModel> sorter;

	/**
	 * Returns the model's list itself, which after construction is Settings.ptmArrayList with any
	 * edits made here applied to it.
	 */
	public ArrayList<PostTranslationalModification> getPTMs()
	{
		return model.getPTMs();
	}

	// constructor
	public PTMPanel()
	{
		model = new PTMModel();
		JButton addBtn = new JButton("Add");
		JButton remBtn = new JButton("Remove");
		setBorder(BorderFactory.createTitledBorder("Posttranslational modifications"));
		addBtn.setToolTipText("Add a protein modification to the List of posttranslational modifications");
		remBtn.setToolTipText("Remove selected protein modification from the list of posttranslational modifications");

		// The model keeps this list object rather than a copy, so adding, removing and editing
		// rows changes Settings.ptmArrayList in place.
		model.setPTMs(Settings.ptmArrayList);

		// Once rows are sorted, view row numbers no longer match list positions, which is why the
		// Remove button converts them.
		sorter = new TableRowSorter<PTMModel>(model);

		table = new JTable(model)
		{
			private static final long serialVersionUID = -5042586082367830014L;

			// Shows each cell's full value as its tooltip, which helps when a composition or amino
			// acid list is wider than its column.
			public String getToolTipText(MouseEvent e)
			{
				String tip = null;
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);

				tip = String.valueOf(getValueAt(rowIndex, colIndex));

				return tip;
			}

			// One centred renderer serves every cell, the mass column included; the instance
			// initializer below sets its alignment when the table is built.
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			{
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
			}

			public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex)
			{
				return renderCenter;
			}
		};
		// Commits a pending cell edit when focus leaves the table, for example when Add or Remove
		// is clicked, so the editor does not stay open.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		table.getTableHeader().addMouseListener(new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent event)
			{
				// Ends any edit before a header click lets the sorter reorder rows, so the typed
				// value lands in the row it was typed in.
				if (table.isEditing())
				{
					table.getCellEditor().stopCellEditing();
				}
			}

			public void mouseEntered(MouseEvent e)
			{}

			public void mouseExited(MouseEvent e)
			{}

			public void mousePressed(MouseEvent e)
			{}

			public void mouseReleased(MouseEvent e)
			{}
		});
		table.setRowSorter(sorter);
		// Replaces the default header with one that gives a description tooltip for each column.
		TableToolTipHeader header = new TableToolTipHeader(table.getColumnModel());
		table.setTableHeader(header);
		// Sets a look-and-feel default through UIManager, which is global and not limited to this
		// table.
		UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

		addBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				final AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				final ButtonListener listener = new ButtonListener()
				{
					public void buttonEventOccurred(ButtonEvent event)
					{
						if (event.getPTM() != null)
						{
							model.addPTM(event.getPTM());
						}
						// Closes on every event: with a modification after a successful Add, or
						// with null after Cancel.
						addDialog.close(this);
					}
				};
				addDialog.addButtonListener(listener);

				// The dialog is modal, so this call blocks until it is disposed or hidden. The
				// close that follows removes the listener again, which also covers a dialog closed
				// from its title bar without firing an event.
				addDialog.setVisible(true);
				addDialog.close(listener);
			}
		});
		remBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (table.getSelectedRow() >= 0)
				{
					// The selection is a view index, and convertRowIndexToModel maps it to the
					// list position; after sorting by mass, for example, the top row may be list
					// entry 2.
					model.removePTM(table.convertRowIndexToModel(table.getSelectedRow()));
				}
			}
		});

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(10, 10, 10, 10);
		// The table spans both grid columns and takes all extra space, while the buttons below get
		// no vertical weight.
		add(new JScrollPane(table), gc);
		gc.anchor = GridBagConstraints.LINE_END;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.gridx = 0;
		gc.gridy = 1;
		gc.weightx = 1;
		gc.weighty = 0;
		gc.gridheight = 1;
		// Add is right-aligned in column 0 and Remove left-aligned in column 1, so the two meet at
		// the centre.
		add(addBtn, gc);
		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridx = 1;
		add(remBtn, gc);
	}

	public String getTitle()
	{
		return "Modifications";
	}

	// Model for the PTM table
	private class PTMModel implements TableModel
	{
		private ArrayList<PostTranslationalModification> ptmArrayList    = new ArrayList<PostTranslationalModification>();
		private ArrayList<TableModelListener>            listeners       = new ArrayList<TableModelListener>();

		public PTMModel()
		{
		}

		/**
		 * Appends at the end and reports a one-row INSERT at that index; with 3 rows the new one
		 * is index 3, and -1 means all columns.
		 */
		private void addPTM(PostTranslationalModification ptm)
		{
			int index = ptmArrayList.size();
			ptmArrayList.add(ptm);

			TableModelEvent e = new TableModelEvent(this, index, index, -1, TableModelEvent.INSERT);
			int n = listeners.size();
			for (int i = 0; i < n; i++)
			{
				listeners.get(i).tableChanged(e);
			}
		}

		/**
		 * Negative indices are ignored. A full data-changed event is sent instead of a row DELETE,
		 * so listeners rebuild from the whole list.
		 */
		private void removePTM(int rowIndex)
		{
			if (rowIndex >= 0)
			{
				ptmArrayList.remove(rowIndex);

				TableModelEvent e = new TableModelEvent(this);
				int n = listeners.size();
				for (int i = 0; i < n; i++)
				{
					listeners.get(i).tableChanged(e);
				}
			}
		}

		/**
		 * Swaps in the given list object and tells listeners that all data changed.
		 */
		public void setPTMs(ArrayList<PostTranslationalModification> ptmArrayList)
		{
			this.ptmArrayList = ptmArrayList;
			TableModelEvent e = new TableModelEvent(this);
			int n = listeners.size();
			for (int i = 0; i < n; i++)
			{
				listeners.get(i).tableChanged(e);
			}
		}

		public ArrayList<PostTranslationalModification> getPTMs()
		{
			return ptmArrayList;
		}

		public int getColumnCount()
		{
			return 3;
		}

		public int getRowCount()
		{
			return ptmArrayList.size();
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
			case 0:
				return "Composition";
			case 1:
				return "Mass";
			case 2:
				return "Modified amino acids";
			}
			return null;
		}

		/**
		 * Column 0 shows the modification's element code, column 1 its getRealMass value, and
		 * column 2 the amino acids joined with an empty separator.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			PostTranslationalModification ptm = ptmArrayList.get(rowIndex);

			switch (columnIndex)
			{
			case 0:
				return ptm.getMod().getElementCode();
			case 1:
				return ptm.getMod().getRealMass();
			case 2:
				return ptm.getAminoAcidString("");
			}
			return null;
		}

		/**
		 * These classes let the sorter compare masses as numbers and the other two columns as
		 * text.
		 */
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case 0:
				return String.class;
			case 1:
				return Double.class;
			case 2:
				return String.class;
			}
			return null;
		}

		public void addTableModelListener(TableModelListener l)
		{
			listeners.add(l);
		}

		public void removeTableModelListener(TableModelListener l)
		{
			listeners.remove(l);
		}

		/**
		 * Only columns 0 and 2 accept edits. Columns 0 and 1 both come from the same Molecule, so
		 * a new composition also changes the mass shown.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if (columnIndex == 1)
			{
				return false;
			} else
			{
				return true;
			}
		}

		/**
		 * An empty entry only shows an error and leaves the modification as it was, and a rejected
		 * composition or amino acid list does the same. The row is still written back and
		 * announced afterwards.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			PostTranslationalModification ptm = ptmArrayList.get(rowIndex);
			final String value = aValue.toString();
			if (value.length() > 0)
			{
				switch (columnIndex)
				{
				case 0:
					// Molecule code
					Molecule mod = new Molecule(value);
					// A new composition is accepted unless the parsed molecule's mass is exactly
					// 1, which the code reports as an unknown element.
					if (mod.getMass() != 1)
					{
						ptm.setMod(mod);
					} else
					{
						MessageWindow.showMessageDialog("Error changing PTM. Unknown element", "Error", JOptionPane.ERROR_MESSAGE);
					}
					break;
				case 1:
					// Not editable
					break;
				case 2:
					ArrayList<Character> aaArray = new ArrayList<Character>();
					// Keeps only characters that have an entry in Settings.aaMap, keyed by
					// character code. Other characters are dropped, so "S,T" gives [S, T] when S
					// and T are mapped and the comma is not.
					for (Character c : value.toString().toCharArray())
					{
						if (Settings.aaMap.getOrDefault((int) c, null) != null)
						{
							aaArray.add(c);
						}
					}
					if (aaArray.size() > 0)
					{
						ptm.setAas(aaArray);
					} else
					{
						MessageWindow.showMessageDialog("Error changing ptm. No amino acids entered", "Error", JOptionPane.ERROR_MESSAGE);
					}
					break;
				// Any other column index writes the row back and returns without notifying
				// listeners.
				default:
					ptmArrayList.set(rowIndex, ptm);
					return;
				}
			} else
			{
				MessageWindow.showMessageDialog("Error changing modification. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
			}
			// Writes the same, possibly mutated, object back to its row and notifies the listeners
			// that the row changed.
			ptmArrayList.set(rowIndex, ptm);
			// A single-row update event, so the table refreshes only this row.
			TableModelEvent e = new TableModelEvent(this, rowIndex);
			int n = listeners.size();
			for (int i = 0; i < n; i++)
			{
				listeners.get(i).tableChanged(e);
			}
		}
	}

	private class TableToolTipHeader extends JTableHeader
	{
		private static final long serialVersionUID = 1L;

		public TableToolTipHeader(TableColumnModel model)
		{
			super(model);
		}

		/**
		 * Returns a fixed description for the column under the pointer, or null outside the three
		 * columns, in which case no tooltip shows.
		 */
		public String getToolTipText(MouseEvent e)
		{
			String tip = null;
			java.awt.Point p = e.getPoint();
			int colIndex = columnAtPoint(p);
			switch (colIndex)
			{
			case 0:
				tip = "Elemental composition/mass added to the peptide";
				break;
			case 1:
				tip = "Mass of modification";
				break;
			case 2:
				tip = "List of amino acids possibly modified with this modification";
				break;
			}
			return tip;
		}

	}

	private class AddDialog extends JDialog
	{
		private static final long serialVersionUID = -3098199046429878039L;
		private JTextField        modField         = new JTextField(10);
		private JTextField        aaField          = new JTextField(10);
		private AddDialog()
		{
			setTitle("Add posttranslational modification");
			Dimension size = new Dimension();
			size.width = 300;
			size.height = 250;
			setSize(size);
			setMinimumSize(size);
			final JButton addBtn = new JButton("Add");
			final JButton cancelBtn = new JButton("Cancel");
			modField.setToolTipText("Elemental composition of posttranslational modification to be added");
			aaField.setToolTipText("");
			addBtn.setToolTipText("list of affected amino acids (e.g. STY for phosphorylation)");

			addBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					PostTranslationalModification ptm = null;
					try
					{
						// Same filter as cell editing: characters with no Settings.aaMap entry are
						// dropped without a message.
						ArrayList<Character> aaArray = new ArrayList<Character>();
						for (Character c : aaField.getText().toCharArray())
						{
							if (Settings.aaMap.getOrDefault((int) c, null) != null)
							{
								aaArray.add(c);
							}
						}
						// Builds the modification from the filtered amino acids and the
						// composition text; a NumberFormatException raised here is caught below.
						ptm = new PostTranslationalModification(aaArray, new Molecule(modField.getText()));
				// A modification that Settings already holds is rejected with a message, and the
				// dialog stays open for another try.
				if (!Settings.ptmExists(ptm))
				{
					fireButtonEvent(new ButtonEvent(addBtn, ptm));
				} else
				{
					MessageWindow.showMessageDialog("Error creating modification. Modification already exists.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				}
				catch (NumberFormatException e)
				{
					MessageWindow.showMessageDialog("Error creating modification. Maximum modification has to be a number.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				}
			});
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// Cancel sends an event with no modification, which the panel's listener
					// treats as a request to close only.
					fireButtonEvent(new ButtonEvent(cancelBtn, null));
				}
			});

			Container c = getContentPane();
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10, 10, 10, 10);
			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("Composition/Mass"), gc);
			gc.gridy = 1;
			c.add(new JLabel("Aminoacids"), gc);
			// The buttons go on grid row 3, and row 2 is left empty.
			gc.gridy = 3;
			c.add(addBtn, gc);
			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(modField, gc);
			gc.gridy = 1;
			c.add(aaField, gc);
			gc.gridy = 3;
			c.add(cancelBtn, gc);
		}

		/**
		 * Called twice in the normal flow, once from the listener and again after the modal wait.
		 * Removing a listener that is no longer in an EventListenerList does nothing.
		 */
		private void close(ButtonListener listener)
		{
			removeButtonListener(listener);
			dispose();
		}

		private void addButtonListener(ButtonListener listener)
		{
			// listenerList is the enclosing panel's field, since JDialog has none, so
			// fireButtonEvent on the panel reaches listeners added here.
			listenerList.add(ButtonListener.class, listener);
		}

		private void removeButtonListener(ButtonListener listener)
		{
			listenerList.remove(ButtonListener.class, listener);
		}
	}

	private void fireButtonEvent(ButtonEvent event)
	{
		// The array holds pairs of listener class and listener, hence the step of 2 and the cast
		// of the element that follows each matching class.
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i = i + 2)
		{
			if (listeners[i] == ButtonListener.class)
			{
				((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
			}
		}
	}

	/**
	 * Carries the button that was pressed and the new modification, which is null for Cancel.
	 */
	private class ButtonEvent extends EventObject
	{
		private static final long       serialVersionUID = -8742053641306601109L;
		private PostTranslationalModification ptm;

		public PostTranslationalModification getPTM()
		{
			return ptm;
		}

		private ButtonEvent(JButton source, PostTranslationalModification ptm)
		{
			super(source);
			this.ptm = ptm;
		}
	}

	/**
	 * Receives the outcome of the add dialog through fireButtonEvent.
	 */
	private interface ButtonListener extends EventListener
	{
		public void buttonEventOccurred(ButtonEvent event);
	}
}

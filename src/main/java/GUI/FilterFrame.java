/*
 * Runs a dialog where the user builds a list of row filters for a results table and hands them
 * back as Swing RowFilter objects. The starting CustomFilter list is copied into FilterModel,
 * which backs a read-only three-column JTable. The Add button opens an AddDialog, whose Add and
 * Cancel buttons fire ButtonEvents through the outer frame's listenerList to a one-shot listener
 * that stores the new filter and closes that dialog. Each CustomFilter keeps a column number, a
 * comparison and a value text, and turns them into a number, regex or charge-specific RowFilter
 * when asked. getResponse reports whether OK or Apply was pressed, and getFilter and
 * getFilterArrayList expose the result.
 */
package GUI;

import Main.Settings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

	class FilterFrame extends JDialog {
		private static final long serialVersionUID = -5498801264825036639L;
		/**
		 * Shared with AddDialog and fireButtonEvent: each AddDialog registers its ButtonListener
		 * here, on the outer frame, not on the AddDialog itself.
		 */
		private EventListenerList listenerList = new EventListenerList();

		private JButton btnOk;
		private JButton btnApply;
		private JButton btnCancel;
		private JButton btnAddFilter;
		private JButton btnRemFilter;
		private JCheckBox rankedBox;

		private JTable filterTable;

		private FilterModel filterModel = new FilterModel();

		/**
		 * response starts as CANCEL; OK and Apply set SAVED, and Cancel sets it back to CANCEL
		 * even after Apply was pressed.
		 */
		private static final int CANCEL = 0;
		static final int SAVED = 1;
		private int response = CANCEL;

		public int getResponse() {
			return response;
		}

		/**
		 * Builds a fresh RowFilter list on each call; see FilterModel.getFilter.
		 */
		public List<RowFilter<Object, Object>> getFilter() {
			return filterModel.getFilter();
		}

		/**
		 * Returns the list object the model itself holds, not a copy.
		 */
		public ArrayList<CustomFilter> getFilterArrayList() {
			return filterModel.getFilterArrayList();
		}

		FilterFrame(Frame owner, boolean modal, ArrayList<CustomFilter> filterList) {
			super(owner, modal);

			final Dimension size = new Dimension(500, 300);
			this.setSize(size);
			this.setTitle("Advanced Filter");

			// The model copies the entries into a new list of its own, so adding or removing rows
			// leaves filterList itself unchanged.
			this.filterModel.setFilter(filterList);

			this.btnOk = new JButton("OK");
			this.btnCancel = new JButton("Cancel");
			this.btnAddFilter = new JButton("Add new Filter");
			this.btnApply = new JButton("Apply");
			this.btnRemFilter = new JButton("Remove Filter");
			this.rankedBox = new JCheckBox("Show only best spectrum match");

			this.btnApply.addActionListener(new ActionListener() {

				// Marks the result saved but keeps the dialog open.
				public void actionPerformed(ActionEvent arg0) {
					response = SAVED;
				}
			});

			this.btnOk.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					response = SAVED;
					dispose();
				}
			});

			this.btnCancel.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					dispose();
					response = CANCEL;
				}
			});

			this.btnAddFilter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A new AddDialog for each click, so its combo boxes and text field start from
					// their defaults every time.
					final AddDialog addDialog = new AddDialog();
					addDialog.setModal(true);
					final ButtonListener listener = new ButtonListener() {
						// Called for both Add and Cancel; Cancel sends a null filter, so only Add
						// stores anything, and close unregisters this listener before disposing.
						public void buttonEventOccurred(ButtonEvent event) {
							if (event.getFilter() != null)
								filterModel.addFilter(event.getFilter());
							addDialog.close(this);
						}
					};
					addDialog.addButtonListener(listener);

					// The dialog is modal, so setVisible blocks until it is disposed; removing the
					// listener again covers a dialog closed from its window frame, where no event
					// fired and close never ran. Removing a listener that is already gone from an
					// EventListenerList does nothing.
					addDialog.setVisible(true);
					addDialog.removeButtonListener(listener);
				}
			});

			this.btnRemFilter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// getSelectedRow returns -1 when nothing is selected; the view row is mapped
					// to a model index before removal.
					if (filterTable.getSelectedRow() >= 0)
						filterModel.removeFilter(filterTable.convertRowIndexToModel(filterTable.getSelectedRow()));
				}
			});

			this.filterTable = new JTable(this.filterModel) {
				private static final long serialVersionUID = -5042586082367830014L;

				// One centered renderer is shared by every cell of the table.
				DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
				{
					renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
				}

				// Shows the full text of the hovered cell, so a value cut off by the column width
				// can still be read.
				public String getToolTipText(MouseEvent e) {
					String tip = null;
					int rowIndex = rowAtPoint(e.getPoint());
					int colIndex = columnAtPoint(e.getPoint());

					tip = String.valueOf(getValueAt(rowIndex, colIndex));

					return tip;
				}

				public TableCellRenderer getCellRenderer(int row, int column) {
					return this.renderCenter;
				}
			};

		// Replaces the default header with one whose tooltips describe each column.
		TableToolTipHeader header = new TableToolTipHeader(this.filterTable.getColumnModel());
		this.filterTable.setTableHeader(header);

		this.setLayout(new GridBagLayout());
		final GridBagConstraints gc = new GridBagConstraints();

		// The table fills grid column 0 across six grid rows, while grid column 1 stacks Add,
		// Remove, the optional checkbox, OK and Cancel.
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1.;
		gc.weighty = 1.;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridheight = 6;
		gc.insets = new Insets(10, 10, 10, 10);
		this.add(new JScrollPane(this.filterTable), gc);

		gc.gridx = 1;
		gc.gridy = 0;
		gc.weightx = 0.;
		gc.weighty = 0.;
		gc.gridheight = 1;

		this.add(this.btnAddFilter, gc);
		gc.gridy = 1;
		this.add(this.btnRemFilter, gc);
		// When only best results are saved, the rank checkbox is not added and grid row 3 stays
		// empty.
		if (!Settings.getOnlySaveBestResults()) {
			gc.gridy = 3;
			this.add(this.rankedBox, gc);
		}
		gc.gridy = 4;
		this.add(this.btnOk, gc);
		gc.gridy = 5;
		this.add(this.btnCancel, gc);

		// Glue in grid row 2 takes most of the spare height in column 1, keeping Add and Remove at
		// the top and OK and Cancel at the bottom.
		gc.gridy = 2;
		gc.weighty = 5.;
		this.add(Box.createGlue(), gc);
	}

		private class TableToolTipHeader extends JTableHeader {
			private static final long serialVersionUID = 1L;

			public TableToolTipHeader(TableColumnModel model) {
				super(model);
			}

			public String getToolTipText(MouseEvent e) {
				int colIndex = columnAtPoint(e.getPoint());
				// columnAtPoint returns -1 outside every column, which falls to the default and
				// shows no tooltip.
				switch (colIndex) {
				case (0):
					return "Column that should be filtered";
				case (1):
					return "Comparison Type";
				case (2):
					return "Value that should be filtered for";
				default:
					return null;
				}
			}
		}

		/**
		 * Minimal TableModel over the CustomFilter list that keeps its own listener list and fires
		 * events by hand after each change; setValueAt does nothing and no cell is editable.
		 */
		private class FilterModel implements TableModel {
			ArrayList<CustomFilter> filterArrayList = new ArrayList<>();

			private ArrayList<CustomFilter> getFilterArrayList() {
				return filterArrayList;
			}

			/**
			 * A filter whose row filter is null, such as a lone "!", is ignored and no event is
			 * sent. Calling getRowFilter here can rewrite the value of a column-6 filter.
			 */
			private void addFilter(CustomFilter rf) {
				if (rf.getRowFilter() != null) {
					int index = this.filterArrayList.size();
					this.filterArrayList.add(rf);
					TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS,
							TableModelEvent.INSERT);
					// The INSERT event names only the new last row, so listeners can add that one
					// row.
					int n = this.listeners.size();
					for (int i = 0; i < n; i++) {
						this.listeners.get(i).tableChanged(e);
					}
				} else
					return;
			}

			private void removeFilter(int rowIndex) {
				if (rowIndex >= 0) {
					this.filterArrayList.remove(rowIndex);
					// A TableModelEvent built from the model alone tells listeners the whole table
					// may have changed, which covers the rows that shift up after a removal.
					TableModelEvent e = new TableModelEvent(this);
					int n = this.listeners.size();
					for (int i = 0; i < n; i++) {
						this.listeners.get(i).tableChanged(e);
					}
				} else
					return;
			}

			public void setFilter(ArrayList<CustomFilter> filterArrayList) {
				// Holds a new ArrayList with the same CustomFilter objects, then signals a full
				// refresh.
				this.filterArrayList = new ArrayList<>();
				this.filterArrayList.addAll(filterArrayList);

				TableModelEvent e = new TableModelEvent(this);
				int n = this.listeners.size();
				for (int i = 0; i < n; i++) {
					this.listeners.get(i).tableChanged(e);
				}
			}

			public List<RowFilter<Object, Object>> getFilter() {
				List<RowFilter<Object, Object>> rfs = new ArrayList<>();

				for (CustomFilter filter : this.filterArrayList) {
					// For a charge filter the first call rewrites its value into a regex, so later
					// calls no longer match the digit test and take the generic case-insensitive
					// regex branch on that rewritten text.
					rfs.add(filter.getRowFilter());
				}

				// The checkbox adds a filter on model column 20 that accepts only "1" or an empty
				// cell. It is read even when the checkbox was never added to the layout.
				if (rankedBox.isSelected())
					rfs.add(RowFilter.regexFilter("^1$|^$", 20));

				return rfs;
			}

			public FilterModel() {
			}

			/**
			 * JTable registers itself here when given this model; events are sent in registration
			 * order.
			 */
			private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

			@Override
			public int getColumnCount() {
				// Column name, comparison symbol and value text.
				return 3;
			}

			@Override
			public int getRowCount() {
				return this.filterArrayList.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// rowIndex is bounded by getRowCount, the list size.
				CustomFilter filter = this.filterArrayList.get(rowIndex);

				switch (columnIndex) {
				case (0):
					return (filter.getColumnName());
				case (1):
					return (filter.getComparatorString());
				case (2):
					return (filter.getValue());
				default:
					return null;
				}
			}

			@Override
			public Class getColumnClass(int columnIndex) {
				switch (columnIndex) {
				case (0):
					return (String.class);
				case (1):
					return (String.class);
				case (2):
					return (String.class);
				default:
					return null;
				}
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}

			public void addTableModelListener(TableModelListener l) {
				this.listeners.add(l);
			}

			public void removeTableModelListener(TableModelListener l) {
				this.listeners.remove(l);
			}

			@Override
			public String getColumnName(int column) {
				switch (column) {
				case (0):
					return ("Column");
				case (1):
					return ("Comparison");
				case (2):
					return ("Value");
				default:
					return null;
				}
			}
		}

		/**
		 * Form collecting column, comparison and value; it reports the result through
		 * fireButtonEvent to listeners on the outer frame instead of returning it.
		 */
		private class AddDialog extends JDialog {
			private static final long serialVersionUID = -3098199046429878039L;
			private JComboBox<String> colBox = new JComboBox<>();
			private JComboBox<String> comparisonTypeBox = new JComboBox<>();
			private JTextField valueField = new JTextField(10);

			private AddDialog() {
				this.colBox.setToolTipText("Select rows to apply filter");
				this.comparisonTypeBox.setToolTipText("Choose comparison type");
				this.valueField.setToolTipText("Enter value to be compared");

				this.setTitle("Add Filter");
				final Dimension size = new Dimension(300, 210);
				this.setSize(size);
				this.setMinimumSize(size);

				JButton addBtn = new JButton("Add");
				JButton cancelBtn = new JButton("Cancel");

				// Order matters: apart from "Any", each name's index here equals the column number
				// the switch below assigns, and CustomFilter.getColumnName maps those numbers back
				// to the same names.
				final String[] rows = { "Any", "Score", "Q-value", "Pepscore1", "Pepscore2", "m/z", "Charge", "M+H+",
						"calculated mass", "Deviation in ppm", "First Peptide (1)", "Protein(1)", "From(1)", "To(1)",
						"Second Peptide(2)", "Protein(2)", "From(2)", "To(2)", "Site(1)", "Site(2)",
						"Rank per spectrum", "Scan", "Retention time", "Miscellaneous" };

				// Mapped below to EQUAL, BEFORE and AFTER.
				final String[] comparisonTypes = { "=", "<", ">" };

				for (String item : rows)
					this.colBox.addItem(item);

				for (String item : comparisonTypes) {
					this.comparisonTypeBox.addItem(item);
				}

			addBtn.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					CustomFilter filter = null;

					int col = -1;
					RowFilter.ComparisonType type = RowFilter.ComparisonType.EQUAL;
					// These defaults are replaced before use, since a filter is built only when
					// the value field is non-empty.
					String value = "0";

					if (AddDialog.this.valueField.getText().length() > 0) {
						value = AddDialog.this.valueField.getText();
						String typeText = AddDialog.this.comparisonTypeBox
								.getItemAt(AddDialog.this.comparisonTypeBox.getSelectedIndex());
						switch (typeText) {
						case "<":
							type = RowFilter.ComparisonType.BEFORE;
							break;
						case ">":
							type = RowFilter.ComparisonType.AFTER;
							break;
						default:
							type = RowFilter.ComparisonType.EQUAL;
						}

						// "Any" gives -1, meaning every column; otherwise the number runs from 1
						// to 23, and column 0 is never offered.
						switch (AddDialog.this.colBox.getItemAt(AddDialog.this.colBox.getSelectedIndex())) {
						case "Any":
							col = -1;
							break;
						case "Score":
							col = 1;
							break;
						case "Q-value":
							col = 2;
							break;
						case "Pepscore1":
							col = 3;
							break;
						case "Pepscore2":
							col = 4;
							break;
						case "m/z":
							col = 5;
							break;
						case "Charge":
							col = 6;
							break;
						case "M+H+":
							col = 7;
							break;
						case "calculated mass":
							col = 8;
							break;
						case "Deviation in ppm":
							col = 9;
							break;
						case "First Peptide (1)":
							col = 10;
							break;
						case "Protein(1)":
							col = 11;
							break;
						case "From(1)":
							col = 12;
							break;
						case "To(1)":
							col = 13;
							break;
						case "Second Peptide(2)":
							col = 14;
							break;
						case "Protein(2)":
							col = 15;
							break;
						case "From(2)":
							col = 16;
							break;
						case "To(2)":
							col = 17;
							break;
						case "Site(1)":
							col = 18;
							break;
						case "Site(2)":
							col = 19;
							break;
						case "Rank per spectrum":
							col = 20;
							break;
						case "Scan":
							col = 21;
							break;
						case "Retention time":
							col = 22;
							break;
						case "Miscellaneous":
							col = 23;
							break;
						}

						// The constructor may reset the comparison to EQUAL when the value is not
						// numeric or the column is "Any".
						filter = new CustomFilter(col, type, value);
						// Notifies every ButtonListener on the outer frame; FilterFrame's listener
						// stores the filter and closes this dialog.
						fireButtonEvent(new ButtonEvent(addBtn, filter));
					} else {
						// An empty value keeps the dialog open with an error message, and no event
						// is fired.
						MessageWindow.showMessageDialog("Error creating amino acid. Fill out the form", "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null filter means cancel; the listener then closes the dialog without
					// adding anything.
					fireButtonEvent(new ButtonEvent(addBtn, null));
				}
			});

			// Labels and Add are right-aligned in grid column 0, inputs and Cancel left-aligned in
			// column 1; fill becomes HORIZONTAL at the value field, so it and Cancel stretch.
			final Container c = this.getContentPane();
			this.setLayout(new GridBagLayout());
			final GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1.;
			gc.weighty = 1.;
			gc.insets = new Insets(10, 10, 10, 10);

			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("Column"), gc);
			gc.gridy = 1;
			c.add(new JLabel("Comparator"), gc);
			gc.gridy = 2;
			c.add(new JLabel("Value"), gc);
			gc.gridy = 3;
			c.add(addBtn, gc);

			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(this.colBox, gc);
			gc.gridy = 1;
			c.add(this.comparisonTypeBox, gc);
			gc.gridy = 2;
			gc.fill = GridBagConstraints.HORIZONTAL;
			c.add(this.valueField, gc);
			gc.gridy = 3;
			c.add(cancelBtn, gc);
		}

		/**
		 * Unregistering first keeps this listener from also hearing a later AddDialog's events.
		 */
		private void close(ButtonListener listener) {
			removeButtonListener(listener);
			this.dispose();
		}

		private void addButtonListener(ButtonListener listener) {
			listenerList.add(ButtonListener.class, listener);
		}

		private void removeButtonListener(ButtonListener listener) {
			listenerList.remove(ButtonListener.class, listener);
		}
	}

		private void fireButtonEvent(ButtonEvent event) {
			Object[] listeners = listenerList.getListenerList();
			// EventListenerList keeps listener class and listener as pairs in one array, so the
			// loop steps by two and reads the listener at i + 1.
			for (int i = 0; i < listeners.length; i = i + 2) {
				if (listeners[i] == ButtonListener.class) {
					((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
				}
			}
		}

		private interface ButtonListener extends EventListener {
			void buttonEventOccurred(ButtonEvent event);
		}

		/**
		 * Carries the new filter, or null for Cancel, from an AddDialog button to the listener.
		 */
		private class ButtonEvent extends EventObject {
			private static final long serialVersionUID = -8742053641306601109L;
			private CustomFilter filter;

			public CustomFilter getFilter() {
				return this.filter;
			}

			private ButtonEvent(JButton source, CustomFilter filter) {
				super(source);
				this.filter = filter;
			}
		}

		/**
		 * colNumber is -1 for all columns or 1 to 23 for one column; the RowFilter is built from
		 * the three fields on each getRowFilter call.
		 */
		class CustomFilter {
			private int colNumber;
			private RowFilter.ComparisonType comparator;
			private String value;

			private CustomFilter(int colNumber, RowFilter.ComparisonType comparator, String value) {
				this.colNumber = colNumber;
				this.value = value;
				// Example: value "abc" with "<" on Score is stored as EQUAL, because only text
				// made of digits, dots and minus signs keeps its comparison; "Any" always gets
				// EQUAL.
				if (value.matches("[-.0-9]+") && this.colNumber != -1)
					this.comparator = comparator;
				else
					this.comparator = RowFilter.ComparisonType.EQUAL;
			}

			public String getComparatorString() {
				switch (this.comparator) {
				case BEFORE:
					return "<";
				case AFTER:
					return ">";
				default:
					return "=";
				}
			}

			public String getColumnName() {
				// Any number without a case, including -1, shows as "Any".
				switch (this.colNumber) {
				case 1:
					return "Score";
				case 2:
					return "Q-value";
				case 3:
					return "Pepscore1";
				case 4:
					return "Pepscore2";
				case 5:
					return "m/z";
				case 6:
					return "Charge";
				case 7:
					return "M+H+";
				case 8:
					return "calculated mass";
				case 9:
					return "Deviation in ppm";
				case 10:
					return "First Peptide (1)";
				case 11:
					return "Protein(1)";
				case 12:
					return "From(1)";
				case 13:
					return "To(1)";
				case 14:
					return "Second Peptide(2)";
				case 15:
					return "Protein(2)";
				case 16:
					return "From(2)";
				case 17:
					return "To(2)";
				case 18:
					return "Site(1)";
				case 19:
					return "Site(2)";
				case 20:
					return "Rank per spectrum";
				case 21:
					return "Scan";
				case 22:
					return "Retention time";
				case 23:
					return "Miscellaneous";
				default:
					return "Any";
				}
			}

			public String getValue() {
				return this.value;
			}

			public RowFilter<Object, Object> getRowFilter() {
				// M+n
				if (this.colNumber == 6 && this.value.matches("[-0-9]+")) {
					// Charge cells are matched as text; the sign from Settings is escaped with a
					// backslash so it is literal in the regex.
					StringBuilder valueString = new StringBuilder();
					String sign = "\\" + Settings.getSign();
					switch (this.comparator) {
					case BEFORE:
						// Charges below the value, from 1: with sign X, value 3 gives \X1|\X2, and
						// a value of 1 or less adds nothing.
						for (int i = 1; i < Integer.valueOf(this.value); i++) {
							valueString.append(sign).append(i).append("|");
						}
						if (valueString.length() == 0)
							valueString.append("(?!)"); // no charge qualifies: matches nothing
						else
							valueString.deleteCharAt(valueString.length() - 1);
						// The value field now holds the regex, so the table's Value column shows
						// it.
						this.value = valueString.toString();
						return RowFilter.regexFilter(valueString.toString(), 6);
					case AFTER:
						// Charges above the value, up to 12: value 10 gives \X11|\X12, and 12 or
						// more adds nothing.
						for (int i = Integer.valueOf(this.value) + 1; i < 13; i++) {
							valueString.append(sign).append(i).append("|");
						}
						if (valueString.length() == 0)
							valueString.append("(?!)"); // no charge qualifies: matches nothing
						else
							valueString.deleteCharAt(valueString.length() - 1);
						this.value = valueString.toString();
						return RowFilter.regexFilter(valueString.toString(), 6);
					case EQUAL:
					default:
						// Value 2 gives \X2.
						this.value = sign + this.value;
						return RowFilter.regexFilter(this.value, 6);
					}
				}

				else if (this.colNumber == 20) {
					// BEFORE on column 20 also keeps rows whose rank cell is empty. The
					// number test against column 20 is added only when the value is a whole
					// number.
					if (this.comparator == RowFilter.ComparisonType.BEFORE) {
						List<RowFilter<Object, Object>> list = new ArrayList<>();
						list.add(RowFilter.regexFilter("^$", 20));
						if (this.value.matches("[-0-9]+"))
							list.add(RowFilter.numberFilter(this.comparator, Integer.parseInt(this.value), 20));
						return RowFilter.orFilter(list);
					} else if (this.comparator == RowFilter.ComparisonType.EQUAL && this.value.equals("1")) {
						List<RowFilter<Object, Object>> list = new ArrayList<>();
						list.add(RowFilter.regexFilter("^$", 20));
						list.add(RowFilter.numberFilter(this.comparator, 1, 20));
						return RowFilter.orFilter(list);
					}
				}
				// Numeric text on one column becomes a comparison with a double: "0.05" with "<"
				// on Q-value keeps rows whose cell is below 0.05.
				if (this.value.matches("[-.0-9]+") && this.colNumber != -1)
					return RowFilter.numberFilter(this.comparator, Double.parseDouble(this.value), this.colNumber);
				else {
					if (this.colNumber == -1) {
						// A leading "!" negates the match, using the text from the second character
						// on. A lone "!" yields null, which addFilter then drops.
						if (this.value.startsWith("!")) {
							if (this.value.length() > 1)
								return (RowFilter.notFilter(RowFilter.regexFilter(new StringBuilder("(?i)")
										.append(this.value.substring(1, this.value.length())).toString())));
							else
								return null;
						} else
							return (RowFilter.regexFilter(new StringBuilder("(?i)").append(this.value).toString()));
					} else {
						if (this.value.startsWith("!")) {
							if (this.value.length() > 1)
								return (RowFilter.notFilter(RowFilter.regexFilter(new StringBuilder("(?i)")
										.append(this.value.substring(1, this.value.length())).toString(), this.colNumber)));
							else
								return null;
						} else
							return (RowFilter.regexFilter(new StringBuilder("(?i)").append(this.value).toString(), this.colNumber));
					}
				}
			}
		}
	}

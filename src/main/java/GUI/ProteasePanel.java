/*
 * Builds the digestion-settings panel: an editable, sortable table of protease cleavage sites plus
 * fields and check boxes for peptide length limits, the total missed-cleavage limit and digest
 * options. Each control starts from the values read from Settings when the panel is built, and the
 * public getters read the controls back when asked. Rows are added through a modal AddDialog,
 * which reports its result through ButtonListener callbacks sent by fireButtonEvent. Ticking the
 * unspecific digest box greys out the site table and disables editing, and the two digest boxes
 * clear each other.
 */
package GUI;

import Main.Settings;

import Molecules.ProteaseSite;

import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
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

/**
 * Callers build it once and then read its state only through the getters; no value is pushed back
 * to Settings here.
 */
class ProteasePanel extends JPanel {
	
	private static final long serialVersionUID = 1223860731997588254L;

	private static TableRowSorter<ProteaseModel> sorter;

	private JTable table;
	/**
	 * Backs the table; after the constructor calls setProtease it works directly on the list
	 * object it was given.
	 */
	private ProteaseModel model = new ProteaseModel();

	private JTextField 		pepMinLengthField= new JTextField(10);
	private JTextField 		pepMaxLengthField = new JTextField(10);
	private JTextField 		maxMissedCleavageField = new JTextField(10);
	private JCheckBox		unspecificDigestBox = new JCheckBox();
	private JCheckBox		semiUnspecificDigestBox = new JCheckBox();
	private JCheckBox		onlyUseUniquePeptidesBox = new JCheckBox();
	private JCheckBox		leucineEqualsIsoleucineBox = new JCheckBox();
	private JLabel			maxLabel = new JLabel("maximum peptide length:");

	public ArrayList<ProteaseSite> getProteaseSite()			{ return model.getProteaseSites(); };
	/**
	 * A blank or non-numeric entry falls back to 1 instead of throwing, so "abc" gives 1; the
	 * maximum-length getter uses the same fallback.
	 */
	public int getMinPepLength()								{ try {return Integer.parseInt(pepMinLengthField.getText()); }catch(Exception e) {return 1; }  };
	public int getMaxPepLength()								{ try {return Integer.parseInt(pepMaxLengthField.getText()); }catch(Exception e) {return 1; }  };
	/**
	 * Unparseable input yields 4 missed cleavages.
	 */
	public int getMaxMissedCleavage()							{ try{return Integer.parseInt(maxMissedCleavageField.getText()); }catch(Exception e) {return 4; } };
	public boolean getUnspecificDigest()						{ return unspecificDigestBox.isSelected(); };
	public boolean getSemiUnspecificDigest()					{ return semiUnspecificDigestBox.isSelected(); };
	public boolean getOnlyUseUniquePeptides()					{ return onlyUseUniquePeptidesBox.isSelected(); };
	public boolean getLeucineEqualsIsoLeucine()					{ return leucineEqualsIsoleucineBox.isSelected(); };

	public ProteasePanel() {

		JButton addBtn = new JButton("Add");
		JButton remBtn = new JButton("Remove");

		pepMinLengthField.setText(String.valueOf(Settings.getMinPepLength()));
		pepMaxLengthField.setText(String.valueOf(Settings.getMaxPepLength()));
		maxMissedCleavageField.setText(String.valueOf(Settings.getMaxMissedCleavage()));
		unspecificDigestBox.setText("perform unspecific digest");
		semiUnspecificDigestBox.setText("perform semi-unspecific digest");
		onlyUseUniquePeptidesBox.setText("only search unique peptides from the database");
		leucineEqualsIsoleucineBox.setText("I = L");

		pepMinLengthField.setToolTipText("Set the minimum length of peptides allowed for analysis");
		pepMaxLengthField.setToolTipText("Set the maximum length of peptides allowed for analysis");
		maxMissedCleavageField.setToolTipText("Set the number of total maximum missed cleavages over all possible sites");
		unspecificDigestBox.setToolTipText("Unspecific digest will be used within the length constraints"
														+ "for peptides");
		semiUnspecificDigestBox.setToolTipText("<HTML>One site of each peptide is unspecifically cleaved while one site must"
														+ "<br>be a defined protease site. Length constraints apply");
		onlyUseUniquePeptidesBox.setToolTipText("only use peptides that belong to a single fasta entry in the selected fasta database");
		leucineEqualsIsoleucineBox.setToolTipText("In sequences, Isoleucine and leucine will be treated the same when comparing peptides");

		setBorder(BorderFactory.createTitledBorder("Protease sites"));
		// Loads the site list before the sorter and table are built, so both see the initial rows.
		model.setProtease(Settings.sites);
		sorter = new TableRowSorter<ProteaseModel>(model);
		// The anonymous subclass gives each cell a tooltip showing its own value and chooses a
		// renderer per column.
		table = new JTable (model) {
			
			private static final long serialVersionUID = -5042586082367830014L;
			
			// rowAtPoint and columnAtPoint give view indices, and JTable.getValueAt maps them
			// through the sorter, so the tip matches what is shown.
			public String getToolTipText (MouseEvent e) {
				String tip = null;
				
				int rowIndex = rowAtPoint (e.getPoint ());
			    int colIndex = columnAtPoint (e.getPoint ());
			    
			    tip = String.valueOf(getValueAt (rowIndex, colIndex));
			    return tip;
			};
			
			DefaultTableCellRenderer renderRight = new DefaultTableCellRenderer();
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{
				renderRight.setHorizontalAlignment(SwingConstants.RIGHT);
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
				renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
			}

			// Column 3 holds Booleans and is drawn as a centred check box whose background copies
			// the centred renderer's; every other column uses the centred text renderer.
			@Override
			 public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
			      Color color = renderCenter.getBackground();
			      CheckBoxRenderer renderer = new CheckBoxRenderer();
			      renderer.setBackground(color);

			      if (columnIndex == 3) {
			          return renderer;
			      }
			      else
			    	  return renderCenter;
			}
			
		};
		// Ends a cell edit when the table loses focus, so a typed value is not left pending when
		// the user clicks elsewhere.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// Clicking a header sorts the rows; stopping the edit first commits the value to the row
		// it was typed in before rows move.
		table.getTableHeader().addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(table.isEditing())
					table.getCellEditor().stopCellEditing();
			}

			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}});

		// Restores the saved digest modes; an unspecific digest needs no site list, so the table
		// and its buttons start disabled and grey.
		boolean unspecificDigest = Settings.getUnspecifcDigest();
		boolean semiUnspecificDigest = Settings.getSemiUnspecifcDigest();
		unspecificDigestBox.setSelected(unspecificDigest);
		semiUnspecificDigestBox.setSelected(semiUnspecificDigest);
		onlyUseUniquePeptidesBox.setSelected(Settings.useUniquePeptidesOnly());
		leucineEqualsIsoleucineBox.setSelected(Settings.isLeucineEqualsIsoleucine());
		table.setEnabled(!unspecificDigest);
		addBtn.setEnabled(!unspecificDigest);
		remBtn.setEnabled(!unspecificDigest);
		if (unspecificDigest)
			table.setForeground(Color.decode("0xCCCCCC"));
		else if (semiUnspecificDigest)
			table.setForeground(Color.black);
	else
		table.setForeground(Color.black);
		table.setRowSorter(sorter);
		
		TableToolTipHeader header = new TableToolTipHeader(table.getColumnModel());
		table.setTableHeader(header);

		// A global UIManager default rather than a property of this table, so it applies wherever
		// the look and feel reads that key.
		UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

		// Turning unspecific digest on clears the semi-unspecific box; setSelected fires no
		// ActionEvent, so the other listener does not run.
		unspecificDigestBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				boolean unspecificDigest = unspecificDigestBox.isSelected();
				table.setEnabled(!unspecificDigest);
				addBtn.setEnabled(!unspecificDigest);
				remBtn.setEnabled(!unspecificDigest);
				
				if(unspecificDigest)
					semiUnspecificDigestBox.setSelected(false);
				
				if (unspecificDigest)
					table.setForeground(Color.decode("0xCCCCCC"));
				else
					table.setForeground(Color.black);
			}
		});

		// Semi-unspecific digest still cleaves at defined sites, so the table and buttons are
		// always re-enabled here; selecting it clears the unspecific box.
		semiUnspecificDigestBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				boolean semiUnspecificDigest = semiUnspecificDigestBox.isSelected();
				table.setEnabled(true);
				addBtn.setEnabled(true);
				remBtn.setEnabled(true);
				
				if(semiUnspecificDigest)
					unspecificDigestBox.setSelected(false);
				
				if (semiUnspecificDigest)
					table.setForeground(Color.black);
				
			}
		});

		// The dialog is modal, so setVisible blocks until it is disposed; the listener adds any
		// returned site to the model and closes the dialog.
		addBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);

				// A Cancel event carries a null site, so only a real Add inserts a row.
				final ButtonListener listener = new ButtonListener() {
					@Override
					public void buttonEventOccurred(ButtonEvent event) {
						if(event.getProtease() != null)
							model.addProtease(event.getProtease());
						addDialog.close(this);
					}
				};
				addDialog.addButtonListener(listener);

				addDialog.setVisible(true);
				// Runs once the modal dialog returns; if it was shut from its window frame, this
				// still unregisters the listener, and removing one that is already gone does
				// nothing.
				addDialog.close(listener);
			}
		});

		// The selected row is a view index, so it is converted to a model index before removal;
		// with no selection getSelectedRow is -1 and nothing happens.
		remBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(table.getSelectedRow()>=0)
					model.removeProtease(table.convertRowIndexToModel(table.getSelectedRow()));
			}
		});

		// The table fills column 0 over ten rows and takes all extra space; labels sit in column
		// 1, buttons and text fields in column 2.
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;

		gc.weightx = 1;
		gc.weighty = 1;

		gc.gridx = 0; gc.gridy = 0;
		gc.gridheight = 10;
		gc.insets = new Insets(10, 10, 10, 10);
		add(new JScrollPane(table), gc);

		gc.gridx = 2; gc.gridy = 0;
		gc.weightx = 0;
		gc.weighty = 0;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		add(addBtn, gc);
		gc.gridy = 1;
		add(remBtn, gc);
		
		// Labels and buttons keep zero weight so resizing goes to the table.
		gc.gridx = 1;
		gc.gridwidth = 1;
		gc.gridy = 2;
		add(new JLabel("maximum total missed cleavages:"), gc);
		gc.gridy = 3;
		add(new JLabel("minimum peptide length:"), gc);
		gc.gridy = 4;
		add(maxLabel, gc);
		// Each check box spans three columns starting at column 1, giving room for the longer
		// captions.
		gc.gridwidth = 3;
		gc.gridy = 5;
		add(unspecificDigestBox, gc);
		gc.gridy = 6;
		add(semiUnspecificDigestBox, gc);
		gc.gridy = 7;
		add(onlyUseUniquePeptidesBox, gc);
		gc.gridy = 8;
		add(leucineEqualsIsoleucineBox, gc);
		
		// The text fields get a small horizontal weight and stretch only horizontally, so they
		// widen slightly with the panel without growing taller.
		gc.gridwidth = 1;
		gc.weightx = 0.11;
		gc.gridx = 2; gc.gridy = 2;
		gc.fill = GridBagConstraints.HORIZONTAL;
		add(maxMissedCleavageField, gc);
		gc.gridy = 3;
		add(pepMinLengthField, gc);
		gc.gridy = 4;
		add(pepMaxLengthField, gc);
	}

	/**
	 * Renders the Boolean column as a check box; the raw TableCellRenderer use is why rawtypes is
	 * suppressed.
	 */
	@SuppressWarnings("rawtypes")
	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		CheckBoxRenderer() {
	      setHorizontalAlignment(JCheckBox.CENTER);
	   }

	   /**
	    * Only selected rows get the selection colours; otherwise the background set by
	    * getCellRenderer is kept. A null value draws as unchecked, and a non-Boolean value would
	    * fail the cast.
	    */
	   public Component getTableCellRendererComponent(JTable table, Object value,
	                              boolean isSelected, boolean hasFocus, int row, int column)
	   {
	      if (isSelected)
	      {
	         setForeground(table.getSelectionForeground());
	         setBackground(table.getSelectionBackground());
	      }
	      setSelected((value != null && ((Boolean)value).booleanValue()));
	      return this;
	   }
	}

	public String getTitle() { return "Protease sites"; }

	/**
	 * Gives column headers explanatory tooltips; column 3 and any other index get null, so no
	 * tooltip appears.
	 */
	private class TableToolTipHeader extends JTableHeader
	{
		private static final long serialVersionUID = 1L;

		public TableToolTipHeader(TableColumnModel model) {
			super(model);
		}

		public String getToolTipText(MouseEvent e) {
			String tip = null;
			int colIndex = columnAtPoint(e.getPoint());

			switch(colIndex){
			case 0:
				tip = "<html>Protease site. Cleavage determined by '?'.<br>'K?' - C-terminal / '?K' - N-terminal";
				break;
			case 1:
				tip = "Maximum number of missed cleavages";
				break;
			case 2:
				tip = "Cleavage blocked by this amino acid";
				break;
			}
			return tip;
		}

	}

	/**
	 * Hand-written TableModel over a list of ProteaseSite, with its own listener list that the
	 * JTable and sorter register on.
	 */
	private class ProteaseModel implements TableModel {

		private ArrayList<ProteaseSite> proteaseArrayList = new ArrayList<ProteaseSite>();
		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

		/**
		 * Appends at the end, so the new row's index is the old size (three rows give index 3),
		 * and sends an INSERT event for that single row.
		 */
		private void addProtease(ProteaseSite protease) {
			int index = proteaseArrayList.size();
			proteaseArrayList.add(protease);

			TableModelEvent e = new TableModelEvent(this, index, index, -1, TableModelEvent.INSERT);
			int n = listeners.size();

			for(int i = 0; i < n; i++)
				listeners.get(i).tableChanged(e);
		}
		
		/**
		 * Negative indices are ignored; the event built from the model alone tells listeners every
		 * row may have changed.
		 */
		private void removeProtease(int rowIndex) {
			if(rowIndex < 0)
				return;
			
			proteaseArrayList.remove(rowIndex);
			TableModelEvent e = new TableModelEvent(this);
			int n = listeners.size();
			for(int i = 0; i < n; i++)
				listeners.get(i).tableChanged(e);
		}

		/**
		 * Replaces the whole list with the given object rather than a copy, so later edits change
		 * that same list, and notifies listeners of a full-table change.
		 */
		public void setProtease(ArrayList<ProteaseSite> proteaseArrayList) {
			this.proteaseArrayList = proteaseArrayList;
			TableModelEvent e = new TableModelEvent(this);

			int n = listeners.size();
			for(int i = 0; i < n; i++)
				listeners.get(i).tableChanged(e);
		}

		public ArrayList<ProteaseSite> getProteaseSites() { return this.proteaseArrayList; };

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public int getRowCount() {
			return proteaseArrayList.size();
		}

		@Override
		public String getColumnName(int column) {
			switch(column) {
			case 0:	
				return "Site";
			case 1:
				return "Missed Cleavages";
			case 2:
				return "Blocked by";
			case 3:
				return "Blocked as XL-site";
			}
			return null;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ProteaseSite protease = proteaseArrayList.get(rowIndex);
			switch(columnIndex) {
			case 0:	
				return protease.getUserSite();
			case 1:
				return protease.getMissed();
			case 2:
				return protease.getBlocked();
			case 3:
				return protease.getForbidden();
			}
			return null;
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			switch(columnIndex) {
			case 0:	
				return String.class;
			case 1:
				return Integer.class;
			case 2:
				return String.class;
			case 3:
				return Boolean.class;
			}
			return null;
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);

		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		/**
		 * Every cell is editable exactly while the table is enabled, which the unspecific digest
		 * box controls.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if(table.isEnabled()){
				return true;
			}
			return false;
		}

		/**
		 * Reads all four fields from the current site, overwrites only the edited one, and stores
		 * a new ProteaseSite in place; rejected input shows a message and keeps the old value.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			ProteaseSite protease = proteaseArrayList.get(rowIndex);

			String site = protease.getUserSite();
			int missed = protease.getMissed();
			String blocked = protease.getBlocked();
			boolean forbidden = protease.getForbidden();
			
			// For column 3 aValue is a Boolean, so its text is "true" or "false" and never empty.
			String value = aValue.toString();
			
			if (value.length() > 0) {
				switch(columnIndex) {
				case 0:
					if(value.contains("?")) {
						site = value;
					}
					else
						MessageWindow.showMessageDialog("<HTML>Error creating protease site. Site definition must contain a questionmark<br> determining the site of proteolysis!."
								+ " K? is for C-terminal proteolysis of lysines, ?D is for N-terminal proteolysis of aspartic acid",
								"Error", 0);
				break;
				case 1:
					try {
						missed = Integer.parseInt(value);
					}
					catch ( NumberFormatException e ) {
						MessageWindow.showMessageDialog("Error changing protease site. Has to be a number!", "Error", 0);
					}
				break;
				case 2:
					// Only the last typed character is kept, so entering "KP" stores "P".
					blocked =  value.charAt(value.length()-1) + "";
				break;
				case 3:
					// Column 3 is declared Boolean, so the editor delivers a Boolean here.
					forbidden = (boolean)(Boolean)aValue;
				break;
				}
			}
			else if(columnIndex == 2)
				blocked = " ";
			else
				MessageWindow.showMessageDialog("Error changing protease site. empty field", "Error", 0);
			
			// Runs even when validation failed, in which case the row is rebuilt from its
			// unchanged values.
			this.proteaseArrayList.set(rowIndex, new ProteaseSite(site, missed, blocked, forbidden));
		}
	}


	/**
	 * Modal form for one new site; it reports Add or Cancel through fireButtonEvent instead of
	 * returning a value.
	 */
	private class AddDialog extends JDialog {
		
		private static final long serialVersionUID = -3098199046429878039L;

		private JTextField 	siteField 		= new JTextField(10);
		private JTextField 	missedField 	= new JTextField(10);
		private JTextField 	blockedField 	= new JTextField(10);
		private JCheckBox	forbiddenBox 	= new JCheckBox();

		public AddDialog() {
			setTitle("Add Protease site");

			siteField.setToolTipText("<html>Protease site. Cleavage determined by '?'.<br>'K?' - C-terminal / '?K' - N-terminal");
			missedField.setToolTipText("Maximum number of missed cleavages");
			blockedField.setToolTipText("Cleavage blocked by this amino acid");
			forbiddenBox.setToolTipText("Cross-linking is blocked if cleavage occurs at this site");

			Dimension size = new Dimension();
			size.width = 300;
			size.height = 260;
			setSize(size);
			setMinimumSize(size);
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");
			
			// Site and missed-cleavage text must both be non-empty before anything is parsed.
			addBtn.addActionListener(new ActionListener() {	
				@Override
				public void actionPerformed(ActionEvent event) {
					ProteaseSite protease = null;

					if(siteField.getText().length() > 0 && missedField.getText().length() > 0) {
						try {
							String blocked = "";
							
							// an empty field leaves no blocking amino acid
							try{
								// An empty field makes charAt(-1) throw, which the empty catch
								// turns into the empty default; otherwise only the last character
								// counts, as in the table.
								blocked = blockedField.getText().charAt(blockedField.getText().length()-1) + "";
							}
							catch (Exception e) {}
							
							// Integer.parseInt runs before the '?' check, so a bad number is
							// reported even when the site text is also wrong.
							protease = new ProteaseSite(siteField.getText()
									, Integer.parseInt(missedField.getText())
									, blocked
									, forbiddenBox.isSelected());
							
							// Only a site with '?' that Settings.siteExists does not report is
							// sent to listeners; otherwise an error is shown and the dialog stays
							// open.
							if(!siteField.getText().contains("?"))
								MessageWindow.showMessageDialog("<HTML>Error creating protease site. Site definition must contain a questionmark<br> determining the site of proteolysis!."
										 		+ " K? is for C-terminal proteolysis of lysines, ?D is for N-terminal proteolysis of aspartic acid"
										, "Error", 0);
							else if(!Settings.siteExists(protease))
								fireButtonEvent(new ButtonEvent(addBtn, protease));
							else
								MessageWindow.showMessageDialog("Error creating protease site. Site already exists.", "Error", 0);
						}
						catch (NumberFormatException e) {
							MessageWindow.showMessageDialog("Error creating protease site. Missed cleavages has to be a number.", "Error", 0);
						}
					}
					else
						MessageWindow.showMessageDialog("Error creating protease site. Fill out the form correctly", "Error", 0);
				}
			});

			// Cancel sends a null site so the listener only closes the dialog.
			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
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

			gc.gridx = 0; gc.gridy = 0;
			c.add(new JLabel("Site"), gc);
			gc.gridy = 1;
			c.add(new JLabel("Missed cleavages"), gc);
			gc.gridy = 2;
			c.add(new JLabel("Blocked by"), gc);
			gc.gridy = 3;
			c.add(new JLabel("Block cross-linking at this site"), gc);
			gc.gridy = 4;
			c.add(addBtn, gc);
			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1; gc.gridy = 0;
			gc.fill = GridBagConstraints.HORIZONTAL;
			c.add(siteField, gc);
			gc.gridy = 1;
			c.add(missedField, gc);
			gc.gridy = 2;
			c.add(blockedField, gc);
			gc.gridy = 3;
			c.add(forbiddenBox, gc);
			gc.gridy = 4;
			c.add(cancelBtn, gc);
		}

		/**
		 * Unregisters before disposing, so later events from another dialog do not reach this
		 * listener.
		 */
		private void close(ButtonListener listener) {
			removeButtonListener(listener);
			dispose();
		}

		/**
		 * JDialog declares no listenerList, so this name resolves to the enclosing panel's list,
		 * the one fireButtonEvent walks.
		 */
		private void addButtonListener(ButtonListener listener) {
			listenerList.add(ButtonListener.class, listener);
		}

		private void removeButtonListener(ButtonListener listener) {
			listenerList.remove(ButtonListener.class, listener);
		}
	}

	/**
	 * EventListenerList stores alternating class and listener entries, so the loop steps by two
	 * and calls only entries registered as ButtonListener.
	 */
	private void fireButtonEvent(ButtonEvent event) {
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0; i < listeners.length; i = i + 2) {
			if(listeners[i] == ButtonListener.class)
				((ButtonListener)listeners[i+1]).buttonEventOccurred(event);
		}
	}

	/**
	 * Carries the pressed button as source and the new site, or null for Cancel.
	 */
	private class ButtonEvent extends EventObject {
		
		private static final long serialVersionUID = -8742053641306601109L;
		private ProteaseSite protease;

		public ProteaseSite getProtease() { return protease; }

		private ButtonEvent(JButton source, ProteaseSite protease) {
			super(source);
			this.protease = protease;
		}
	}

	/**
	 * Callback the add button's listener implements to receive the dialog's result.
	 */
	private interface ButtonListener extends EventListener {
		void buttonEventOccurred(ButtonEvent event);
	}
}

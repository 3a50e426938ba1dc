/*
 * Builds the cross-linker settings tab: a left column of fields describing the selected
 * cross-linker and a tabbed area of tables for light fragments, heavy fragments and reporter ions.
 * The combo box picks an entry from a name-keyed map filled from Settings, and the field xl holds
 * that entry. refreshXlInfo copies xl into every field, table model and the owning MSPanel. Each
 * field's focus-lost handler validates the text, writes it into xl, puts xl back into the map
 * under its name and rewrites the field from xl, so rejected input reverts to the stored value.
 * Add buttons open modal dialogs that report back through listener types registered in this
 * panel's own listener list. getCrossLinker later assembles a fresh CrossLinker from the current
 * field and table contents.
 */
package GUI;

import Central.Core;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A panel for the MSGUI. Displays the currently used cross-linker.
 */
class XLPanel extends JPanel
{
	private static final long serialVersionUID = 1223860731997588254L;
	/**
	 * Holds the linker names in alphabetical order; the selected name is the key used to look up
	 * xlMap.
	 */
	private JComboBox<String> xlBox = new JComboBox<>();
	/**
	 * Name-keyed linkers the user can choose from; the constructor replaces this map with one
	 * filled from Settings.xlMap, and each edit puts xl back under its current name.
	 */
	private Map<String, CrossLinker> xlMap = new HashMap<String, CrossLinker>();
	
	private JTextField compositionField = new JTextField(10);
	private JTextField heavyCompField = new JTextField(10);
	private JTextField retentionDiffField = new JTextField(10);
	private JTextField spec1Field = new JTextField(10);
	private JTextField spec2Field = new JTextField(10);
	private JTextField maxDistField = new JTextField(10);
	/**
	 * While unticked, specLossField is disabled; the state of the box itself is read through
	 * getIncludeSpecific.
	 */
	private JCheckBox precLoss = new JCheckBox("Specific Precursor Loss");
	private JTextField specLossField = new JTextField(10);
	/**
	 * Initialised from Settings.getExcludeConsecutivePeptides; its tooltip describes ticked as
	 * excluding consecutive peptide sequences within one protein.
	 */
	private JCheckBox consecutiveBox = new JCheckBox();
	private JCheckBox deadBox = new JCheckBox();
	private JTextField deadEndField = new JTextField(10);
	private JCheckBox intraBox = new JCheckBox();
	private JTextField cnlField = new JTextField(10);
	/**
	 * Tab 0 holds light fragments, tab 1 heavy fragments and tab 2 reporter ions; tab 1 is enabled
	 * only while heavyCompField contains text.
	 */
	private JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Shows the light linker mass formatted to 8 decimals by Core.doubleToString; it is refreshed
	 * when the composition field gains or loses focus and on each refresh.
	 */
	private JLabel xlMassLabel = new JLabel();
	private JLabel xlHeavyMassLabel = new JLabel();
	
	private static TableRowSorter<FragmentModel> sorter;
	private static TableRowSorter<ReporterModel> reporterSorter;
	
	private JTable table1;
	private JTable table2;
	private JTable tableHeavy1;
	private JTable tableHeavy2;
	private JTable reporterTable;
	
	/**
	 * Site 1 and site 2 fragments of the light linker, displayed by table1 and table2;
	 * getCrossLinker passes their lists directly into the new CrossLinker.
	 */
	private FragmentModel model1 = new FragmentModel();
	private FragmentModel model2 = new FragmentModel();
	/**
	 * Heavy-linker counterparts shown in the second tab, filled from xl.getModSite1(false) and
	 * xl.getModSite2(false).
	 */
	private FragmentModel modelHeavy1 = new FragmentModel();
	private FragmentModel modelHeavy2 = new FragmentModel();
	private ReporterModel modelReporter = new ReporterModel();
	
	/**
	 * Receives xl on every refresh and a freshly assembled linker after each fragment table edit.
	 */
	private final MSPanel msPanel;
	/**
	 * Linker currently selected in xlBox; the focus handlers and the table add/remove buttons
	 * change this object directly rather than building a new one.
	 */
	private CrossLinker xl;
	
	public boolean getConsecutivePeptides()
	{
		// The tooltip describes a ticked box as excluding consecutive peptides, so true means
		// exclusion.
		return consecutiveBox.isSelected();
	}
	
	public String getCnl()
	{
		// Returns the raw field text, which can differ from the value stored in xl until the
		// field's focus-lost handler has run.
		return cnlField.getText();
	}
	
	/**
	 * Returns whether the dead end box is checked.
	 */
	public boolean getDeadend()
	{
		return deadBox.isSelected();
	}
	
	/**
	 * Returns whether the intrapeptidal box is checked.
	 */
	public boolean getIntrapeptidal()
	{
		return intraBox.isSelected();
	}
	
	/**
	 * Returns the cross-linker that is entered in the Xl panel
	 */
	public CrossLinker getCrossLinker()
	{
		// Used when the field does not parse; no comma-to-dot conversion happens here, unlike in
		// the focus handler, so text such as '24,5' yields 27.
		double maxDist = 27;
		try
		{
			maxDist = Double.parseDouble(maxDistField.getText());
		} catch (Exception e){}
		
		// Builds a new CrossLinker instead of returning xl, taking the name from the combo box and
		// the light fragments from model1 and model2.
		CrossLinker xl = new CrossLinker(xlBox.getSelectedItem().toString(), compositionField.getText(), spec1Field.getText(), spec2Field.getText(),
							maxDist, model1.getModArrayList(), model2.getModArrayList()); 
		String heavyComp = heavyCompField.getText();
		// The heavy variant is set only when a heavy composition is entered. A retention
		// difference that does not parse as a number becomes 0.
		if (!heavyComp.isEmpty())
		{
			int retentionDiff = 0;
			double exactDiff = 0;
			try
			{
				// Commas count as decimal separators: '12,7' gives 12.7 for setRetentionDiff,
				// while the int cast gives 12 for setHeavyLinker.
				exactDiff = Double.parseDouble(retentionDiffField.getText().replaceAll(",", "."));
				retentionDiff = (int) exactDiff;
			} catch (Exception e){}
			xl.setHeavyLinker(heavyComp, retentionDiff, modelHeavy1.getModArrayList(), modelHeavy2.getModArrayList());
			xl.setRetentionDiff(exactDiff);
		}
		// Reporter ions, dead-end molecules, the constant neutral loss and the specific loss are
		// set whether or not a heavy variant exists; the dead-end, intrapeptidal and consecutive
		// check boxes are not stored in the linker and are read through their own getters.
		xl.setReporterArrayList(modelReporter.getReporterArrayList());
		xl.setDeadEndMolecule(deadEndField.getText());
		xl.setCNL(getCnl());
		xl.setSpecPrecLoss(getSpecificLoss());
		
		return xl;
	}
	
	/**
	 * Returns all cross-linkers that were entered in the Xl panel
	 */
	public Map<String, CrossLinker> getCrossLinkerMap()
	{
		// Returns the live map, so edits made through the panel are visible to the caller and
		// changes made by the caller are visible to the panel.
		return xlMap;
	}
	
	/**
	 * Returns a string containing information on specific precursos losses (e.g. Azo Cleavage in ADIBO linkers)
	 */
	public String getSpecificLoss()
	{
		return specLossField.getText();
	}
	
	/**
	 * returns true if specific precursor losses should be included in the search (or not)
	 */
	public boolean getIncludeSpecific()
	{
		return precLoss.isSelected();
	}
	
	
	/**
	 * Creates a new cross-linker panel with default options.
	 */
	public XLPanel(MSPanel panel)
	{		
		JButton addXlButton = new JButton("Add XL");
		JButton remXlButton = new JButton("Remove XL");
	
		// The starting linker comes from Settings and is handed to msPanel before any field is
		// filled.
		xl = Settings.getCrosslinker();
		msPanel = panel;
		msPanel.setCrossLinker(xl);
				
		xlMassLabel.setText(Core.doubleToString(xl.getRealMass(),8));
		xlHeavyMassLabel.setText(Core.doubleToString(xl.getRealMass(false),8));
		
		
		// Names are sorted so the combo box lists them alphabetically; items are added before the
		// action listener is registered, so filling the list triggers no refresh.
		ArrayList<String> xlList = new ArrayList<String>(Settings.xlMap.keySet());
		Collections.sort(xlList);
		
		xlMap = new HashMap<String,CrossLinker>();
		for (String name: xlList)
		{
			xlBox.addItem(name);
			xlMap.put(name, Settings.xlMap.get(name));
		}
		
		// Selects the entry whose name matches the Settings linker; if none matches, the combo box
		// keeps the first item it received as its selection, while xl still refers to the Settings
		// linker.
		for (int i = 0; i < xlBox.getItemCount(); ++i)
			if (xlBox.getItemAt(i).equals(xl.getName()))
			{					
				xlBox.setSelectedIndex(i);
				break;
			}
		
		// Fills the reporter table early; refreshXlInfo later clears it and refills it from xl.
		modelReporter.setReporter(xl.getReporterArrayList());
		
		xlBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any exception, for example from a null selection while the list is empty, is
				// swallowed and xl keeps its previous value.
				try
				{
					xl = xlMap.get(xlBox.getSelectedItem().toString());
					refreshXlInfo();
				} catch (Exception e1){}
			}
		});
		
		compositionField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event)
			{
				// Refreshes the mass label from xl when the field gains focus, in case another
				// handler changed the linker.
				xlMassLabel.setText(Core.doubleToString(xl.getRealMass(),8));
			}
			public void focusLost(FocusEvent event)
			{
				String code = compositionField.getText();
				
				// Molecule.getMass serves as a validity check here: 1 is reported as an unknown
				// element and 2 as more than one '-' sign, and only other values are written into
				// xl.
				long mass = new Molecule(code).getMass();
				if (mass == 1)
					MessageWindow.showMessageDialog(" Could not change cross-linker composition due to an unknown element in the composition", "Unknown element", JOptionPane.ERROR_MESSAGE);
				else if (mass == 2)
					MessageWindow.showMessageDialog(" Could not change cross-linker composition due to too many '-' signs. Only one is allowed in the composition", "Too man y '-'-signs ", JOptionPane.ERROR_MESSAGE);
				else
					xl.setElementCode(code); 
				
				// The field is always rewritten from xl, so a rejected composition snaps back to
				// the previously stored one.
				compositionField.setText(xl.getElementCode(true));
				xlMassLabel.setText(Core.doubleToString(xl.getRealMass(),8));
				xlMap.put(xl.getName(), xl);
			}
		});
		
		heavyCompField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event)
			{
				xlHeavyMassLabel.setText(Core.doubleToString(xl.getRealMass(false),8));
			}
			public void focusLost(FocusEvent event)
			{
				String code = heavyCompField.getText();
				
				// Applies the same mass-based check to the heavy composition.
				long mass = new Molecule(code).getMass();
				if (mass == 1)
					MessageWindow.showMessageDialog("Could not change heavy cross-linker composition due to an unknown element in the composition", "Unknown element", JOptionPane.ERROR_MESSAGE);
				else if (mass == 2)
					MessageWindow.showMessageDialog(" Could not change heavy cross-linker composition due to too many '-' signs. Only one is allowed in the composition", "Too man y '-'-signs ", JOptionPane.ERROR_MESSAGE);
				else
				{
					// On success the heavy code is stored; rewriting the field afterwards also
					// fires its document listener, which enables or disables the heavy tab.
					xl.setHeavyCode(code);
					xlMap.put(xl.getName(), xl);
				}
				heavyCompField.setText(xl.getElementCode(false));
				xlHeavyMassLabel.setText(Core.doubleToString(xl.getRealMass(false),8));
			}
		});
		
		retentionDiffField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			
			public void focusLost(FocusEvent event)
			{
				try
				{
					// Commas become dots before parsing, so '15,5' is stored as 15.5; a parse
					// failure leaves xl unchanged, shows the error, and the field is then reset to
					// the stored value.
					xl.setRetentionDiff(Double.parseDouble(retentionDiffField.getText().replaceAll(",", ".")));
					xlMap.put(xl.getName(), xl);
				} catch (NumberFormatException e)
				{
					MessageWindow.showErrorDialog("Please enter a retention diff in seconds (integer)!", e);
				}
				retentionDiffField.setText(xl.getRetentionDiff()+"");
			}			
		});
		
		spec1Field.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			public void focusLost(FocusEvent event)
			{
				//make sure that only valid amino acids are entered as specificity
				StringBuilder sb = new StringBuilder();
				// Keeps each character only if Settings.aaMap has an entry for its char code; for
				// 'K1', if only 'K' has an entry, 'K' is stored and the removal warning appears
				// because 1 < 2. Input with no kept characters leaves the specificity unchanged.
				for (char aa : spec1Field.getText().toCharArray())
					if (Settings.aaMap.get((int)aa) != null)
						sb.append(aa);
				if (sb.length() > 0)
				{
					xl.setSpecificity1(sb.toString());
					xlMap.put(xl.getName(), xl);						
					
					if (sb.length() < spec1Field.getText().length())
						MessageWindow.showMessageDialog("Invalid amino acid were removed", "invalid amino acids", JOptionPane.ERROR_MESSAGE);
				}
				else
					MessageWindow.showMessageDialog("No valid amino acid was entered", "no valid amino acids", JOptionPane.ERROR_MESSAGE);
				spec1Field.setText(xl.getSpecificity1());
			}
		});
		
		spec2Field.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			public void focusLost(FocusEvent event)
			{
				//make sure that only valid amino acids are entered as specificity
				StringBuilder sb = new StringBuilder();
				// Uses the same filtering as site 1, applied to specificity 2.
				for (char aa : spec2Field.getText().toCharArray())
					if (Settings.aaMap.get((int)aa) != null)
						sb.append(aa);
				if (sb.length() > 0)
				{
					xl.setSpecificity2(sb.toString());
					xlMap.put(xl.getName(), xl);	
					
					if (sb.length() < spec2Field.getText().length())
						MessageWindow.showMessageDialog("Invalid amino acid were removed", "invalid amino acids", JOptionPane.ERROR_MESSAGE);
				}
				else
					MessageWindow.showMessageDialog("No valid amino acid was entered", "no valid amino acids", JOptionPane.ERROR_MESSAGE);
				spec2Field.setText(xl.getSpecificity2());
			}
		});
		
		maxDistField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			
			public void focusLost(FocusEvent event)
			{
				try
				{
					// Commas are converted to dots before parsing; a failure leaves the stored
					// distance unchanged, and the field is reset to it.
					xl.setMaxDist(Double.parseDouble(maxDistField.getText().replaceAll(",", ".")));
					xlMap.put(xl.getName(), xl);
				} catch (NumberFormatException e)
				{
					MessageWindow.showErrorDialog("Please enter a maximum distance in \ufffd!", e);
				}
				
				maxDistField.setText(xl.getMaximumDistance()+"");
			}
		});
		
		specLossField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			public void focusLost(FocusEvent event)
			{
				String code = specLossField.getText();
				
				// Validates the specific loss with the same mass sentinels as the composition
				// fields.
				long mass = new Molecule(code).getMass();
				if (mass == 1)
					MessageWindow.showMessageDialog(" Could not change specific loss composition due to an unknown element in the composition", "Unknown element", JOptionPane.ERROR_MESSAGE);
				else if (mass == 2)
					MessageWindow.showMessageDialog(" Could not change specific loss composition due to too many '-' signs. Only one is allowed in the composition", "Too man y '-'-signs ", JOptionPane.ERROR_MESSAGE);
				else
				{
					// Stores the loss whether or not precLoss is ticked; whether it is used is
					// read separately through getIncludeSpecific.
					xl.setSpecPrecLoss(code); 
					xlMap.put(xl.getName(), xl);
				}
				specLossField.setText(xl.getSpecPrecLoss());
			}
		});
		
		deadEndField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			public void focusLost(FocusEvent event)
			{
				String deadEndMolecules = "";
				int notAdded = 0;
				// Commas, whitespace and slashes all become ';' separators, so 'H2O/NH3' is split
				// into 'H2O' and 'NH3'.
				String enteredMolecules = deadEndField.getText().replaceAll("[,\\s/]", ";");
				if (enteredMolecules.length() > 0)
				{
					for (String mol : enteredMolecules.split(";"))
					{
						// Besides 1 and 2, a mass of 0 also rejects a token here; each rejected
						// token is counted toward the single warning shown afterwards.
						long mass = new Molecule(mol).getMass();
						if (mass == 1 || mass == 2 || mass == 0)
							++ notAdded;
						else
							deadEndMolecules = deadEndMolecules+";"+mol;
					}
					if (notAdded > 0)
						MessageWindow.showMessageDialog("There was an error adding "+notAdded+" of the entered Molecule(s)", "Some Molecules not Added", JOptionPane.ERROR_MESSAGE);
				}
				// Accepted molecules were joined with a leading ';', which substring(1) removes:
				// ';H2O;NH3' becomes 'H2O;NH3'. If nothing was accepted, an empty string is
				// stored.
				xl.setDeadEndMolecule(deadEndMolecules.isEmpty() ? "" : deadEndMolecules.substring(1));
				xlMap.put(xl.getName(), xl);
				// The field is rewritten from the comma-separated form held in xl, not from the
				// text the user typed.
				deadEndField.setText(xl.getDeadEndCSVString());
			}
		});
		
		cnlField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent event){}
			public void focusLost(FocusEvent event)
			{
				String code = cnlField.getText();				
				// Validates the constant neutral loss with the same mass sentinels before storing
				// it in xl.
				long mass = new Molecule(code).getMass();
				if (mass == 1)
					MessageWindow.showMessageDialog("Could not change constant neutral loss composition due to an unknown element in the composition", "Unknown element", JOptionPane.ERROR_MESSAGE);
				else if (mass == 2)
					MessageWindow.showMessageDialog("Could not change constant neutral loss composition due to too many '-' signs. Only one is allowed in the composition", "Too man y '-'-signs ", JOptionPane.ERROR_MESSAGE);
				else
				{
					xl.setCNL(code); 
					xlMap.put(xl.getName(), xl);
				}
				cnlField.setText(xl.getConstantNeutralLoss());
			}
		});
		
		JButton addBtn1 = new JButton("+");
		JButton remBtn1 = new JButton("-");
		JButton addBtn2 = new JButton("+");
		JButton remBtn2 = new JButton("-");
		
		JButton addBtnHeavy1 = new JButton("+");
		JButton remBtnHeavy1 = new JButton("-");
		JButton addBtnHeavy2 = new JButton("+");
		JButton remBtnHeavy2 = new JButton("-");
		
		JButton addBtnReporter = new JButton("+");
		JButton remBtnReporter = new JButton("-");
		
		// Copies the light fragment lists into the heavy tables without changing xl.
		JButton moveBtnToHeavy = new JButton("Copy from Light");
		
		addXlButton.setToolTipText("Add a new cross-linker to the list of available cross-linkers");
		remXlButton.setToolTipText("Remove the selected cross-linker from the list of available cross-linkers");
		addBtn1.setToolTipText("Add cross link fragment to site 1 of the cross linker");
		addBtn2.setToolTipText("Add cross link fragment to site 2 of the cross linker");
		addBtnReporter.setToolTipText("Add cross-linker-specific reporter ion");
		remBtn1.setToolTipText("Remove cross link fragment from site 1 of the cross linker");
		remBtn2.setToolTipText("Remove cross link fragment from site 2 of the cross linker");
		remBtnReporter.setToolTipText("Remove cross-linker-specific reporter ion");
		addBtnHeavy1.setToolTipText("Add cross link fragment to site 1 of the heavy cross linker");
		addBtnHeavy2.setToolTipText("Add cross link fragment to site 2 of the heavy cross linker");
		remBtnHeavy1.setToolTipText("Remove cross link fragment from site 1 of the heavy cross linker");
		remBtnHeavy2.setToolTipText("Remove cross link fragment from site 2 of the heavy cross linker");
		moveBtnToHeavy.setToolTipText("Copy all fragments from light linker to modify in these tables");
		// Check boxes start from Settings, while the linker-specific fields start from xl.
		consecutiveBox.setSelected(Settings.getExcludeConsecutivePeptides());
		consecutiveBox.setToolTipText("check this box to exclude consecutive peptide sequences within one protein as cross-links.");

		precLoss.setSelected(Settings.getIncludeSpecPrec());
		// The specific-loss field is editable only while precLoss is ticked, both at startup and
		// after each toggle.
		specLossField.setEnabled(Settings.getIncludeSpecPrec());
		precLoss.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent event){
				specLossField.setEnabled(precLoss.isSelected());				
			}			
		});
		deadBox.setSelected(Settings.getDeadEnd());
		
		deadEndField.setText(xl.getDeadEndCSVString());
		intraBox.setSelected(Settings.getIntraPeptidal());
		cnlField.setText(xl.getConstantNeutralLoss());
		
		// The dead-end and neutral-loss fields follow their check boxes at startup; the listeners
		// added below keep them in step afterwards.
		deadEndField.setEnabled(Settings.getDeadEnd());
		cnlField.setEnabled(Settings.getIntraPeptidal());
		
		compositionField.setToolTipText("Elemental composition in the Cross linked product");
		heavyCompField.setToolTipText("Composition/Mass of the heavy isotopic variant");
		retentionDiffField.setToolTipText("Maximum retention difference of the heavy and light cross-linker variants");
		spec1Field.setToolTipText("Site 1 is reactive towards the listed amino acids");
		spec2Field.setToolTipText("Site 1 is reactive towards the listed amino acids");
		precLoss.setToolTipText("Include a specific neutral loss of the precursor during fragmentation");
		specLossField.setToolTipText("define the specific neutral loss of the precursor");
		deadBox.setToolTipText("Check to search for dead-end cross links (type 0)");
		deadEndField.setToolTipText("Dead-end cross links have reacted with (usually H2O)");
		intraBox.setToolTipText("Check to search for intra-peptidal cross links (type 1)");
		cnlField.setToolTipText("<html>Enter elemental composition/mass of specificic neutral loss<br> for intra-peptidal crosslinks (type 1)");
		maxDistField.setToolTipText("Maximum C\u03b1-C\u03b1-distance bridged by the cross-linker");
		
		
		addXlButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The dialog is modal, so setVisible blocks until it is disposed, either by the
				// listener below or by closing the window.
				CrossLinkAddDialog addDialog = new CrossLinkAddDialog();
				addDialog.setModal(true);
				final CrossLinkButtonListener listener = new CrossLinkButtonListener()
				{
					public void buttonEventOccurred(CrossLinkButtonEvent event)
					{
						// A null linker means Cancel was pressed; otherwise the new linker is put
						// into the map, replacing any linker with the same name, and the combo box
						// is rebuilt in sorted order.
						if (event.getCrossLinker() != null)
						{
							CrossLinker xl = event.getCrossLinker(); 
							xlMap.put(xl.getName(), xl);
							// Removes items from the last index down to 0 so that each index stays
							// valid as the list shrinks.
							for(int i = xlBox.getItemCount()-1; i >= 0; --i)
								xlBox.removeItemAt(i);
							ArrayList<String> xlList = new ArrayList<String>(xlMap.keySet());
							Collections.sort(xlList);
							for (String name : xlList)
								xlBox.addItem(name);							
							// setSelectedItem fires the combo box's action listener, which makes
							// the new linker xl and refreshes all fields.
							xlBox.setSelectedItem(xl.getName());
						}
						// Closing from inside the listener unregisters it and disposes the dialog,
						// which lets setVisible return.
						addDialog.close(this);
					}
				};
				addDialog.addButtonListener(listener);
				addDialog.setVisible(true);
				// Runs again after the modal call returns, so the listener is removed even when
				// the window was closed without pressing a button; removing a listener that is
				// already gone has no effect.
				addDialog.close(listener);
				
			}
		});
		
		remXlButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String s = (String) xlBox.getSelectedItem();
				// Remembers the position so the next entry takes the same slot; if the removed
				// entry was the last one, setSelectedIndex throws and index 0 is chosen. For
				// example, removing index 2 of 3 leaves 2 entries and selects index 0.
				int selected = xlBox.getSelectedIndex();
				xlBox.removeItem(s);
				xlMap.remove(s);
				
				try
				{
					xlBox.setSelectedIndex(selected);
				} catch (Exception ex) {
					xlBox.setSelectedIndex(0);
				}
				// xl is read from the map after the removal, so it refers to a linker that is
				// still listed.
				xl = xlMap.get(xlBox.getSelectedItem().toString());
				
				refreshXlInfo();
			}
		});
		
		
		deadBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Enables the dead-end molecule field only while dead-end search is ticked.
				if (deadBox.isSelected())
				{
					deadEndField.setEnabled(true);
				}
				else
				{
					deadEndField.setEnabled(false);
				}
			}
		});
		
		intraBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Enables the neutral-loss field only while intrapeptidal search is ticked.
				if (intraBox.isSelected())
				{
					cnlField.setEnabled(true);
				}
				else
				{
					cnlField.setEnabled(false);
				}
			}
		});
		
		// Reacts to every change of the heavy composition, including setText calls from code, so
		// the heavy tab and the retention field are enabled only while text is present.
		heavyCompField.getDocument().addDocumentListener(new DocumentListener()
        {

            public void changedUpdate(DocumentEvent e)
            {
                changed();
            }

            public void removeUpdate(DocumentEvent e)
            {
                changed();
            }

            public void insertUpdate(DocumentEvent e)
            {
                changed();
            }
            public void changed()
            {
            	// When the field becomes empty, the view also moves back to the light tab, because
            	// the heavy tab is about to be disabled.
            	if (heavyCompField.getText().isEmpty())
            	{
            		tabbedPane.setEnabledAt(1, false);
        			tabbedPane.setSelectedIndex(0);
            		retentionDiffField.setEnabled(false);
            	}
            	else
            	{
            		tabbedPane.setEnabledAt(1, true);
            		retentionDiffField.setEnabled(true);
            	}
            }
        });
		
		// modify the tables
		
		table1 = new JTable(model1)
		{
			private static final long serialVersionUID = -5042586082367830014L;

			public String getToolTipText(MouseEvent e) {
				String tip = null;

				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				tip = String.valueOf(getValueAt(rowIndex, colIndex));

				return tip;
		}


		
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{ renderLeft.setHorizontalAlignment(JLabel.LEFT); }
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				if (column == 3)
				{
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				}
				return renderLeft;
			}
			
		};
		// Ends an open edit when the table loses focus, so typed values reach the model's
		// setValueAt.
		table1.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
		// Clicking the header also commits a pending cell edit before any header action.
		table1.getTableHeader().addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent event)
			{
				if (table1.isEditing())
					table1.getCellEditor().stopCellEditing();
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {}

			public void mouseReleased(MouseEvent e) {}
				

			
		});
		
		table1.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		
		
		// Set up like table1, for site 2 of the light linker.
		table2 = new JTable(model2)
		{
			private static final long serialVersionUID = 1L;

			public String getToolTipText(MouseEvent e) {
				String tip = null;

				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				tip = String.valueOf(getValueAt(rowIndex, colIndex));

				return tip;
		}


		
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{ renderLeft.setHorizontalAlignment(JLabel.LEFT); }
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				if (column == 3)
				{
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				}
				return renderLeft;
			}
			
		};
		table2.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
		table2.getTableHeader().addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent event)
			{
				if (table2.isEditing())
					table2.getCellEditor().stopCellEditing();
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {}

			public void mouseReleased(MouseEvent e) {}
		});
		table2.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		
		// Set up like table1, for site 1 of the heavy linker.
		tableHeavy1 = new JTable(modelHeavy1)
		{
			private static final long serialVersionUID = -5042586082367830014L;

			public String getToolTipText(MouseEvent e) {
				String tip = null;

				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				tip = String.valueOf(getValueAt(rowIndex, colIndex));

				return tip;
		}


		
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{ renderLeft.setHorizontalAlignment(JLabel.LEFT); }
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				if (column == 3)
				{
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				}
				return renderLeft;
			}
			
		};
		tableHeavy1.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
		tableHeavy1.getTableHeader().addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent event)
			{
				if (tableHeavy1.isEditing())
					tableHeavy1.getCellEditor().stopCellEditing();
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {}

			public void mouseReleased(MouseEvent e) {}
				

			
		});
		
		tableHeavy1.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		
		
		// Set up like table1, for site 2 of the heavy linker.
		tableHeavy2 = new JTable(modelHeavy2)
		{
			private static final long serialVersionUID = 1L;

			public String getToolTipText(MouseEvent e) {
				String tip = null;

				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				tip = String.valueOf(getValueAt(rowIndex, colIndex));

				return tip;
			}


			
				DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
				{ renderLeft.setHorizontalAlignment(JLabel.LEFT); }
				public TableCellRenderer getCellRenderer(int row, int column)
				{
					if (column == 3)
					{
						Color bg = renderLeft.getBackground();
						CheckBoxRenderer renderer = new CheckBoxRenderer();
						renderer.setBackground(bg);
						return renderer;
					}
					return renderLeft;
				}
				
			};
			tableHeavy2.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
			tableHeavy2.getTableHeader().addMouseListener(new MouseListener()
			{

				public void mouseClicked(MouseEvent event)
				{
					if (tableHeavy2.isEditing())
						tableHeavy2.getCellEditor().stopCellEditing();
				}

				public void mouseEntered(MouseEvent e) {}

				public void mouseExited(MouseEvent e) {}

				public void mousePressed(MouseEvent e) {}

				public void mouseReleased(MouseEvent e) {}
			});
			tableHeavy2.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		
		// The reporter table has no check-box column, so every cell uses the left-aligned
		// renderer.
		reporterTable = new JTable(modelReporter)
		{
			private static final long serialVersionUID = -5042586082367830014L;

			public String getToolTipText(MouseEvent e) {
				String tip = null;

				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				tip = String.valueOf(getValueAt(rowIndex, colIndex));

				return tip;
		}


		
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{ renderLeft.setHorizontalAlignment(JLabel.LEFT); }
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				return renderLeft;
			}
			
		};
		reporterTable.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
		reporterTable.getTableHeader().addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent event)
			{
				if (reporterTable.isEditing())
					reporterTable.getCellEditor().stopCellEditing();
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {}

			public void mouseReleased(MouseEvent e) {}
		});
		
		table1.setRowSorter(sorter);
		table2.setRowSorter(sorter);
		tableHeavy1.setRowSorter(sorter);
		tableHeavy2.setRowSorter(sorter);
		reporterTable.setRowSorter(reporterSorter);
		
		// Replacing the default headers gives each column a fixed tooltip from TableToolTipHeader.
		TableToolTipHeader header1 = new TableToolTipHeader(table1.getColumnModel());
		table1.setTableHeader(header1);
		TableToolTipHeader header2 = new TableToolTipHeader(table2.getColumnModel());
		table2.setTableHeader(header2);
		TableToolTipHeader headerHeavy1 = new TableToolTipHeader(tableHeavy1.getColumnModel());
		tableHeavy1.setTableHeader(headerHeavy1);
		TableToolTipHeader headerHeavy2 = new TableToolTipHeader(tableHeavy2.getColumnModel());
		tableHeavy2.setTableHeader(headerHeavy2);
		TableToolTipHeader headerReporter = new TableToolTipHeader(reporterTable.getColumnModel());
		reporterTable.setTableHeader(headerReporter);
		
		Color light = new Color(240, 240, 240);
		// UIManager.put sets a global look-and-feel default, so this alternate row colour also
		// applies to other tables in the application that read the key.
		UIManager.put("Table.alternateRowColor", light);
		
		
		// Adds a fragment to site 1 of the light linker: on Add the model gains one row, and xl
		// receives the model's list.
		addBtn1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				FragmentAddDialog addDialog = new FragmentAddDialog();
				addDialog.setModal(true);
				final FragmentButtonListener listener = new FragmentButtonListener()
				{
					public void buttonEventOccurred(FragmentButtonEvent event)
					{
						
						// A null fragment comes from Cancel and leaves both the model and xl
						// unchanged.
						if (event.getMod() != null)
						{
							model1.addMod(event.getMod());
							xl.setModSite1(model1.getModArrayList());
						
							xlMap.put(xl.getName(), xl);
						}
						addDialog.close(this);		
					}
				};
				addDialog.addButtonListener(listener);
				addDialog.setVisible(true);
				addDialog.close(listener);
			}
		});
		// Same flow as site 1, updating model2 and xl's site 2.
		addBtn2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				FragmentAddDialog addDialog = new FragmentAddDialog();
				addDialog.setModal(true);
				final FragmentButtonListener listener = new FragmentButtonListener()
				{
					public void buttonEventOccurred(FragmentButtonEvent event)
					{
						
						if (event.getMod() != null)
						{
							model2.addMod(event.getMod());
							xl.setModSite2(model2.getModArrayList());
						
							xlMap.put(xl.getName(), xl);
							
						}
						addDialog.close(this);				
					}
				};
				addDialog.addButtonListener(listener);
				
				addDialog.setVisible(true);
				addDialog.close(listener);
			}
		});
		
		// Same flow, for site 1 of the heavy linker.
		addBtnHeavy1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				FragmentAddDialog addDialog = new FragmentAddDialog();
				addDialog.setModal(true);
				final FragmentButtonListener listener = new FragmentButtonListener()
				{
					public void buttonEventOccurred(FragmentButtonEvent event)
					{
						if (event.getMod() != null)
						{
							modelHeavy1.addMod(event.getMod());
							xl.setModSiteHeavy1(modelHeavy1.getModArrayList());
							xlMap.put(xl.getName(), xl);
						}
						addDialog.close(this);		
					}
				};
				addDialog.addButtonListener(listener);
				
				addDialog.setVisible(true);
				addDialog.close(listener);
			}
		});
		
		// Same flow, for site 2 of the heavy linker.
		addBtnHeavy2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				FragmentAddDialog addDialog = new FragmentAddDialog();
				addDialog.setModal(true);
				final FragmentButtonListener listener = new FragmentButtonListener()
				{
					public void buttonEventOccurred(FragmentButtonEvent event)
					{
						if (event.getMod() != null)
						{
							modelHeavy2.addMod(event.getMod());
							xl.setModSiteHeavy2(modelHeavy2.getModArrayList());
							xlMap.put(xl.getName(), xl);
						}
						addDialog.close(this);				
					}
				};
				addDialog.addButtonListener(listener);
				
				addDialog.setVisible(true);
				addDialog.close(listener);
			}
		});
		
		// Adds a reporter ion through its own dialog and pushes the updated list into xl.
		addBtnReporter.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				ReporterAddDialog addDialog = new ReporterAddDialog();
				addDialog.setModal(true);
				final ReporterButtonListener listener = new ReporterButtonListener()
				{
					public void buttonEventOccurred(ReporterButtonEvent event)
					{
						
						if (event.getReporter() != null)
						{
							modelReporter.addReporter(event.getReporter());
							xl.setReporterArrayList(modelReporter.getReporterArrayList());
						
							xlMap.put(xl.getName(), xl);
						}
						addDialog.close(this);				
					}
				};
				addDialog.addButtonListener(listener);
				addDialog.setVisible(true);
				addDialog.close(listener);
			}
		});
		
		remBtn1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// getSelectedRow returns a view index, and convertRowIndexToModel maps it to the
				// model row, which matters once rows are sorted; -1 means no selection, and
				// nothing happens.
				if (table1.getSelectedRow() >= 0)
				{
					model1.removeMod(table1.convertRowIndexToModel(table1.getSelectedRow()));
					xl.setModSite1(model1.getModArrayList());
					xlMap.put(xl.getName(), xl);							
				}
			}
		});
		remBtn2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{	
				if (table2.getSelectedRow() >= 0)
				{
					model2.removeMod(table2.convertRowIndexToModel(table2.getSelectedRow()));
					xl.setModSite2(model2.getModArrayList());
					xlMap.put(xl.getName(), xl);
				}
			}
		});
		remBtnHeavy1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (tableHeavy1.getSelectedRow() >= 0)
				{
					modelHeavy1.removeMod(tableHeavy1.convertRowIndexToModel(tableHeavy1.getSelectedRow()));
					xl.setModSiteHeavy1(modelHeavy1.getModArrayList());
					xlMap.put(xl.getName(), xl);
				}
			}
		});
		remBtnHeavy2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (tableHeavy2.getSelectedRow() >= 0)
				{
					modelHeavy2.removeMod(tableHeavy2.convertRowIndexToModel(tableHeavy2.getSelectedRow()));
					xl.setModSiteHeavy2(modelHeavy2.getModArrayList());
					xlMap.put(xl.getName(), xl);
				}
			}
		});
		remBtnReporter.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (reporterTable.getSelectedRow() >= 0)
				{
					modelReporter.removeReporter(reporterTable.convertRowIndexToModel(reporterTable.getSelectedRow()));
					xl.setReporterArrayList(modelReporter.getReporterArrayList());
					xlMap.put(xl.getName(), xl);
				}
			}
		});
		
		moveBtnToHeavy.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Only the heavy tables are filled here; xl's heavy sites keep their old values
				// until a heavy add or remove button pushes a model list into xl.
				modelHeavy1.setMod(model1.getModArrayList());
				modelHeavy2.setMod(model2.getModArrayList());
			}
		});
		
		setLayout(new GridBagLayout());
		// One GridBagConstraints object is reused and changed for every add, so each setting stays
		// in effect until it is reassigned.
		GridBagConstraints gc = new GridBagConstraints();
		
		// create the settings panel on the left side of the xl panel
		JPanel msSettingsPanel = new JPanel();
		msSettingsPanel.setLayout(new GridBagLayout());
		
		gc.weightx = 1;
		gc.weighty = 1;
		
		// labels on the left
		gc.insets = new Insets(3,10,3,3);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.LINE_END;
			
		
		// gridy starts at GridBagConstraints.RELATIVE, which is -1, so the first increment puts
		// 'Select Xl' on row 0; the double increment then skips row 1, which holds the add/remove
		// buttons, and puts 'Composition/Mass' on row 2.
		gc.gridx = 0;
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Select Xl: "), gc);
		gc.gridy ++;
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Composition/Mass: "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Monoisotopic Mass: "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Composition/Mass of heavy linker: "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Monoisotopic Heavy Mass: "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("<html>Retention difference of <br>heavy and light linker (in s): "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Maximum C\u03B1-C\u03B1-distance (\u212b)"), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Specificity Site 1: "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Specificity Site 2: "), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("<html>Ignore consecutive peptides<br>as cross-links:"), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(precLoss, gc);
				
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Dead-end cross-links (type 0):"), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Dead-ends reacted with:"), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("Intrapeptidal cross-links (type 1):"), gc);
		
		gc.gridy ++;
		msSettingsPanel.add(new JLabel("constant neutral loss (type 1 Xl):"), gc);
		
		// Buttons and Text fields among the Labels
		
		gc.weightx = 3;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.LINE_START;
		
		// The right column restarts at row 0, and the combo box spans columns 1 and 2 so the two
		// buttons beneath it can share that width.
		gc.gridwidth = 2;
		gc.gridx = 1;
		gc.gridy = 0;
		msSettingsPanel.add(xlBox, gc);
		
		gc.gridy ++;
		gc.gridwidth = 1;
		
		// weightx 0 keeps the two buttons at their preferred width.
		gc.weightx = 0;
		msSettingsPanel.add(addXlButton, gc);
		gc.gridx ++;
		msSettingsPanel.add(remXlButton, gc);
		gc.gridx --;
		
		// From here each field spans both right columns and sits on the row of its label, from the
		// composition on row 2 down to the neutral-loss field on row 15.
		gc.weightx = 3;
		gc.gridwidth = 2;
		gc.gridy ++;
		msSettingsPanel.add(compositionField, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(xlMassLabel, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(heavyCompField, gc);

		gc.gridy ++;
		msSettingsPanel.add(xlHeavyMassLabel, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(retentionDiffField, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(maxDistField, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(spec1Field, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(spec2Field, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(consecutiveBox, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(specLossField, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(deadBox, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(deadEndField, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(intraBox, gc);
		
		gc.gridy ++;
		msSettingsPanel.add(cnlField, gc);
		
		gc.gridwidth = 1;
		
		// add the msSettings panel in the gridbag layout
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 2;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		// gridheight 8 lets the settings column span the height beside the tab pane, which is
		// placed at column 1, row 0.
		gc.gridheight = 8;

		add(msSettingsPanel, gc);
		
		
		// right side of the panel: the tables for modifications
		
		// get a new panel for modifying light and heavy linkers
		JPanel lightPanel = new JPanel();
		JPanel heavyPanel = new JPanel();
		JPanel reporterPanel = new JPanel();
		
		lightPanel.setLayout(new GridBagLayout());
		// Labels and Buttons
		
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 1;
		gc.gridy = 0;
		lightPanel.add(new JLabel("Modification of Fragments at Site 1:"), gc);
		gc.gridx = 2;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 10;
		// Glue with weightx 10 takes up spare width, so the add and remove buttons stay on the
		// right.
		lightPanel.add(Box.createGlue(), gc); 
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1;
		gc.gridx = 3;
		lightPanel.add(addBtn1, gc);
		gc.gridx = 4;
		lightPanel.add(remBtn1, gc);
		
		gc.gridx = 1;
		gc.gridy = 3;
		lightPanel.add(new JLabel("Modification of Fragments at Site 2:"), gc);
		
		gc.gridx = 3;
		lightPanel.add(addBtn2, gc);
		gc.gridx = 4;
		lightPanel.add(remBtn2, gc);
	
		gc.gridy = 1;
		
		gc.gridx = 2;
		gc.weightx = 0;
		
		// Tables
		
		gc.gridx =  1;
		gc.gridy = 4;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridwidth = 4;
		gc.weightx = 1.8;
		// weighty 10, compared with 1 for the label rows, gives most of the vertical space to the
		// two tables.
		gc.weighty = 10;
		gc.gridx = 1;
		gc.gridy = 2;
		lightPanel.add(new JScrollPane(table1), gc);
		
		gc.gridy = 5;
		lightPanel.add(new JScrollPane(table2), gc);
		
		
		heavyPanel.setLayout(new GridBagLayout());
		// Labels and Buttons
		
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 1;
		gc.gridy = 0;
		heavyPanel.add(new JLabel("Modification of Fragments at Site 1:"), gc);
		
		gc.gridx = 2;
		// In the heavy tab the copy button sits in column 2, where the light tab has its glue.
		heavyPanel.add(moveBtnToHeavy, gc);
		gc.gridx = 3;
		heavyPanel.add(addBtnHeavy1, gc);
		gc.gridx = 4;
		heavyPanel.add(remBtnHeavy1, gc);
		
		gc.gridx = 1;
		gc.gridy = 3;
		heavyPanel.add(new JLabel("Modification of Fragments at Site 2:"), gc);
		
		gc.gridx = 3;
		heavyPanel.add(addBtnHeavy2, gc);
		gc.gridx = 4;
		heavyPanel.add(remBtnHeavy2, gc);
	
		gc.gridy = 1;
		
		gc.gridx = 2;
		gc.weightx = 0;
		
		// Tables
		
		gc.gridx =  1;
		gc.gridy = 4;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridwidth = 4;
		gc.weightx = 1.8;
		gc.weighty = 10;
		gc.gridx = 1;
		gc.gridy = 2;
		heavyPanel.add(new JScrollPane(tableHeavy1), gc);
		
		gc.gridy = 5;
		heavyPanel.add(new JScrollPane(tableHeavy2), gc);
		
		reporterPanel.setLayout(new GridBagLayout());
		
		// Labels and Buttons
		
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 1;
		gc.gridy = 0;
		reporterPanel.add(new JLabel("Cross-linker-specific reporter ions:"), gc);
		gc.gridx = 2;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 10;
		reporterPanel.add(Box.createGlue(), gc); 
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1;
		
		gc.gridx = 3;
		reporterPanel.add(addBtnReporter, gc);		
		gc.gridx = 4;
		reporterPanel.add(remBtnReporter, gc);
		
		// Tables
		gc.fill = GridBagConstraints.BOTH;
		gc.gridwidth = 4;
		gc.weightx = 1.8;
		// weighty 22 lets the single reporter table take most of the tab's height.
		gc.weighty = 22;
		gc.gridx = 1;
		gc.gridy = 2;
		reporterPanel.add(new JScrollPane(reporterTable), gc);
				
		gc.gridx = 1;
		gc.gridy = 0;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 0;
		
		tabbedPane.addTab("Light XL Fragments", lightPanel);
		tabbedPane.addTab("Heavy XL Fragments", heavyPanel);
		tabbedPane.addTab("Reporter-Ions", reporterPanel);
		// The tab pane goes in column 1, row 0 of the outer grid, to the right of the settings
		// panel.
		add(tabbedPane, gc);
		
        // The refresh runs only after every table and model exists, because it fills the models
        // and passes xl to msPanel.
        refreshXlInfo();
        
        // Sets the heavy tab and retention field from the heavy composition; for a linker with a
        // heavy variant, the retention field and heavy tables are reloaded from xl.
        if (heavyCompField.getText().isEmpty())
    	{
    		tabbedPane.setEnabledAt(1, false);
			tabbedPane.setSelectedIndex(0);
    		retentionDiffField.setEnabled(false);
    	}
    	else
    	{
    		tabbedPane.setEnabledAt(1, true);
    		retentionDiffField.setEnabled(true);
    		retentionDiffField.setText(xl.getRetentionDiff()+"");
    		
    		modelHeavy1.setMod(xl.getModSite1(false));
    		modelHeavy2.setMod(xl.getModSite2(false));
    	}
	}
	
	/**
	 * Refreshes all information on the current cross-linker.
	 */
	private void refreshXlInfo()
	{
		// Copies every linker-specific value from xl into the fields, labels and table models,
		// then passes xl to msPanel; the check boxes come from Settings and are not touched.
		// Setting heavyCompField's text also fires its document listener, which enables or
		// disables the heavy tab.
		compositionField.setText(xl.getElementCode(true));
        heavyCompField.setText(xl.getElementCode(false));
		xlMassLabel.setText(Core.doubleToString(xl.getRealMass(),8));
		xlHeavyMassLabel.setText(Core.doubleToString(xl.getRealMass(false),8));
		spec1Field.setText(xl.getSpecificity1());
		spec2Field.setText(xl.getSpecificity2());
		model1.setMod(xl.getModSite1(true));
		model2.setMod(xl.getModSite2(true));
		modelHeavy1.setMod(xl.getModSite1(false));
		modelHeavy2.setMod(xl.getModSite2(false));
		maxDistField.setText(xl.getMaximumDistance()+"");
		retentionDiffField.setText(xl.getRetentionDiff()+"");
		// The reporter model is cleared and then replaced; setReporter clears again itself, and
		// each step notifies the table.
		modelReporter.clear();
		modelReporter.setReporter(xl.getReporterArrayList());
		specLossField.setText(xl.getSpecPrecLoss());
		deadEndField.setText(xl.getDeadEndCSVString());
		cnlField.setText(xl.getConstantNeutralLoss());
		
		msPanel.setCrossLinker(xl);
	}
	
	/**
	 * Header that shows a fixed tooltip for each column index; indexes 0 to 3 match the fragment
	 * table columns, and any other index, including -1 outside all columns, gives no tooltip.
	 */
	private class TableToolTipHeader extends JTableHeader 
	{

		private static final long serialVersionUID = 1L;

		public TableToolTipHeader(TableColumnModel model) 
		{
			super(model);
		}
		
	    	public String getToolTipText(MouseEvent e)
	    	{
	    		int colIndex = columnAtPoint(e.getPoint());
	    		
	    		switch (colIndex)
	    		{
	    			case 0: return "Name (abbreviation) of the cross link fragment";
	    			case 1: return "Elemental composition of the fragment";
	    			case 2: return "Monoisotopic mass addition to a peptide";
	    			case 3: return "<html>Fragment will be included in scoring (ticked)<br> or only be labelled in spectra (unticked)";
	    			default: return null;
	    		}
			}
	 }

	/**
	 * Draws the Essential column as a centred check box; selection colours are applied only for
	 * selected rows, otherwise the colours already set on the instance stay.
	 */
	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		CheckBoxRenderer()
        {
                setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table,
                                            Object value,
                                            boolean isSelected,
                                            boolean hasFocus,
                                            int row,
                                            int column)
        {
           if (isSelected)
           {
           setForeground(table.getSelectionForeground());
           setBackground(table.getSelectionBackground());
           }
                // A null value shows as unticked; any other value is cast to Boolean.
                setSelected((value != null && ((Boolean)value).booleanValue()));
           return this;
        }
	}
	
	public String getTitle()
	{
		// Fixed title text for this panel.
		return "Cross linker";
	}
	
	/**
	 * Table model over a list of CrossLinkFragment with its own listener list; every change
	 * notifies the listeners so the JTable redraws. Four instances back the light and heavy site
	 * tables.
	 */
	private class FragmentModel implements TableModel
	{
		private ArrayList<CrossLinkFragment> modArrayList = new ArrayList<CrossLinkFragment>();
		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
		
		private void addMod(CrossLinkFragment mod)
		{
			int index = modArrayList.size();
			modArrayList.add(mod);
			// Announces the insertion of exactly the new last row; column -1 is
			// TableModelEvent.ALL_COLUMNS.
			TableModelEvent e = new TableModelEvent(this, index, index, -1, TableModelEvent.INSERT);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
		}
		
		private void removeMod(int rowIndex)
		{
			// A negative index is ignored; after a removal a whole-table change is sent because
			// the rows below it shift up.
			if (rowIndex >= 0)
			{
				modArrayList.remove(rowIndex);
				TableModelEvent e = new TableModelEvent(this);
				for (int i = 0, n = listeners.size(); i < n; ++i)
					listeners.get(i).tableChanged(e);
			}
		}
		
		public void setMod(ArrayList<CrossLinkFragment> modArrayList)
		{
			// Replaces the contents rather than the list object, so a list returned earlier by
			// getModArrayList stays the list this model fills.
			this.modArrayList.clear();
			this.modArrayList.addAll(modArrayList);
			TableModelEvent e = new TableModelEvent(this);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
		}
		
		public ArrayList<CrossLinkFragment> getModArrayList()
		{
			// Returns the live list rather than a copy, so later changes to the model show through
			// to whoever holds it.
			return modArrayList;
		}
		
		public int getColumnCount()
		{
			return 4;
		}

		public int getRowCount()
		{
			return modArrayList.size();
		}
		
		public String getColumnName(int column)
		{
			switch(column)
			{
				case 0: return "Name";
				case 1: return "Composition"; 
				case 2: return "Mass"; 
				case 3: return "Essential"; 
			}
			return null;
		}

		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			CrossLinkFragment mod = modArrayList.get(rowIndex);
			switch(columnIndex)
			{
				case 0: return mod.getName(); 
				case 1: return mod.getElementCode(); 
				case 2: return mod.getRealMass(); 
				case 3: return mod.isEssential(); 
			}
			return null;
		}

		
		/**
		 * The Essential column's class is taken from the value in the first row; with no rows
		 * getValueAt throws, and the primitive boolean class is returned instead.
		 */
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return String.class;
				case 1: return String.class;
				case 2: return Double.class;
				case 3: try {return getValueAt(0, columnIndex).getClass();} 
						catch (Exception e) {return boolean.class;}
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
		
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Mass is derived from the composition, so only column 2 is read-only.
			if (columnIndex == 2)
				return false;
			return true;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// Rebuilds the fragment from its current name, composition and essential flag, with
			// the edited one replaced.
			CrossLinkFragment mod = modArrayList.get(rowIndex);
			String name = mod.getName();
			String elementCode = mod.getElementCode();
			boolean essential = mod.isEssential();
			String value = aValue.toString();
			
			
			switch(columnIndex)
			{
				// An empty name shows a warning and keeps the old name, while the other values are
				// still rebuilt.
				case 0:
					if (value.length() > 0)
						name = value;
					else
						MessageWindow.showMessageDialog("Error changing Modfication. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
					
					break;
				case 1:
					elementCode = value;
					break;
				case 3:
					// The check-box editor supplies a Boolean, which is cast here.
					essential = (Boolean) aValue;
					break;
			}
			
			table1.repaint();
			table2.repaint();
			
		
			// Checks the rebuilt fragment's mass: a mass of 1 keeps the old row and shows an
			// error, and any other mass replaces the row.
			mod = new CrossLinkFragment(name,elementCode, essential);
			if (mod.getMass() != 1)
				modArrayList.set(rowIndex, new CrossLinkFragment(name,elementCode, essential));
			else
				MessageWindow.showMessageDialog("Error changing Modfication.", "Error", JOptionPane.ERROR_MESSAGE);
			// Listeners are notified even after a rejected edit, so the row redraws with whichever
			// fragment it now holds.
			TableModelEvent e = new TableModelEvent(this, rowIndex);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
			// Because this model class serves all four tables, each edit builds a complete linker
			// from the whole panel through getCrossLinker and hands it to msPanel; xl itself is
			// not updated here.
			msPanel.setCrossLinker(getCrossLinker());
		}
	}
	
	/**
	 * Modal form for a new fragment: Add validates and fires a FragmentButtonEvent carrying the
	 * fragment, Cancel fires one carrying null, and the panel's listener decides what to do and
	 * closes the dialog.
	 */
	private class FragmentAddDialog extends JDialog 
	{

		private static final long serialVersionUID = -3098199046429878039L;
		
		private JTextField nameField = new JTextField(10);
		private JTextField compositionField = new JTextField(10);
		private JCheckBox essentialBox = new JCheckBox("Fragment essential for identification?");
		
		public FragmentAddDialog()
		{
			setTitle("Add Modification linker");
			Dimension size = new Dimension();
			size.width = 300;
			size.height = 260;
			setSize(size);
			setMinimumSize(size);
			
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");
			
			nameField.setToolTipText("Name (abbreviation) of the cross link fragment");
			compositionField.setToolTipText("Elemental composition of the fragment");
			essentialBox.setToolTipText("<html>Fragment will be included in scoring (ticked)<br> or only be labelled in spectra (unticked)");
			addBtn.setToolTipText("Add this cross link fragment");
			
			addBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					CrossLinkFragment mod = null;
					if (nameField.getText().length() > 0)
					{
						// Spaces are stripped from the composition; a non-empty name is the only
						// required field.
						mod = new CrossLinkFragment(nameField.getText(), compositionField.getText().replaceAll(" ", ""), essentialBox.isSelected());
						// Uses the same mass sentinels as the panel's fields: 1 for an unknown
						// element and 2 for more than one '-'.
						if (mod.getMass() == 1)
							MessageWindow.showMessageDialog("Error creating modification. Contains unknown Element.", "Error", JOptionPane.ERROR_MESSAGE);
						else if (mod.getMass() == 2)
							MessageWindow.showMessageDialog("Error creating modification. Only one \"-\" allowed.", "Error", JOptionPane.ERROR_MESSAGE);
						else
							fireFragmentButtonEvent(new FragmentButtonEvent(addBtn, mod));	
					}
					else
						MessageWindow.showMessageDialog("Error creating modification. Fill out the form", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					fireFragmentButtonEvent(new FragmentButtonEvent(addBtn, null));
				}
			});
			
			
			Container c = getContentPane();
			
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			// Rows are 0 for the name, 1 for the composition, 2 for the essential check box
			// spanning both columns, and 3 for Add and Cancel; gridy += 2 from row 1 lands on row
			// 3.
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10,10,10,10);
			
			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("Name"), gc);
			gc.gridy ++;
			c.add(new JLabel("Composition/Mass"), gc);
			
			gc.gridy += 2;
			c.add(addBtn, gc);
			
			gc.anchor = GridBagConstraints.LINE_START;
			
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(nameField, gc);
			gc.gridy ++;
			c.add(compositionField, gc);
			
			gc.gridy += 2;
			c.add(cancelBtn, gc);
			
			gc.gridy = 2;
			gc.gridx = 0;
			gc.gridwidth = 2;
			gc.fill = GridBagConstraints.BOTH;
			c.add(essentialBox, gc);
		}
		
		private void close(FragmentButtonListener listener)
		{
			// Unregisters the listener and disposes the dialog, which ends the blocking modal
			// setVisible call.
			removeButtonListener(listener);
			dispose();
		}
		
		private void addButtonListener(FragmentButtonListener listener)
		{
			// JDialog is not a JComponent and has no listenerList field, so this name refers to
			// the enclosing XLPanel's list; that is why the panel's fireFragmentButtonEvent
			// reaches these listeners.
			listenerList.add(FragmentButtonListener.class, listener);
		}
		
		private void removeButtonListener(FragmentButtonListener listener)
		{
			listenerList.remove(FragmentButtonListener.class, listener);
		}
	}
	
	private void fireFragmentButtonEvent(FragmentButtonEvent event)
	{
		// getListenerList returns class and listener entries in alternating order, so the loop
		// steps by two and calls only listeners registered under FragmentButtonListener.
		Object[] listeners = listenerList.getListenerList(); 
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == FragmentButtonListener.class)
				((FragmentButtonListener)listeners[i+1]).buttonEventOccurred(event);
		}
	}
	
	private interface FragmentButtonListener extends EventListener
	{
		public void buttonEventOccurred(FragmentButtonEvent event);
	}
	
	private class FragmentButtonEvent extends java.util.EventObject 
	{
		private static final long serialVersionUID = -8742053641306601109L;
		/**
		 * A null fragment signals Cancel.
		 */
		private CrossLinkFragment mod;
		
		public CrossLinkFragment getMod()
		{
			return mod;
		}
		
		private FragmentButtonEvent(JButton source, CrossLinkFragment mod) 
		{
			super(source);
			this.mod = mod;
		} 
		
	}
	
	/**
	 * Form for a complete new linker: name, both specificities and maximum distance must be
	 * non-empty, and the built linker, or null for Cancel, is fired through the panel's listener
	 * list.
	 */
	private class CrossLinkAddDialog extends JDialog 
	{

		private static final long serialVersionUID = -3098199046429878039L;
		
		private JTextField nameField = new JTextField(10);
		private JTextField compositionField = new JTextField(10);
		private JTextField compHeavyField = new JTextField(10);
		private JTextField retentionField = new JTextField(10);
		private JTextField maxDistField = new JTextField(10);
		private JTextField spec1Field = new JTextField(10);
		private JTextField spec2Field = new JTextField(10);
		private JTextField deadEndMoleculeField = new JTextField(10);
		private JTextField cnlField = new JTextField(10);
		private JTextField specificPrecursorLossField = new JTextField(10);
		
		public CrossLinkAddDialog()
		{
			setTitle("Add Cross linker");
			Dimension size = new Dimension();
			size.width = 400;
			size.height = 500;
			setSize(size);
			setMinimumSize(size);
			
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");
			
			nameField.setToolTipText("Name (abbreviation) of the cross linker");
			compositionField.setToolTipText("Elemental composition of the cross linker");
			compHeavyField.setToolTipText("Elemental composition of the heavy cross linker (e.g. deuterated)");
			retentionField.setToolTipText("maximum difference of retention times of light and heavy precursors in seconds");
			maxDistField.setToolTipText("Maximum C\u03B1-C\u03B1 distance bridged by the cross-linker");
			spec1Field.setToolTipText("amino acid reactivity at site 1");
			spec2Field.setToolTipText("amino acid reactivity at site 2");
			deadEndMoleculeField.setToolTipText("<html>Molecules (separated by semicolon) that the cross-linker<br>might react with in the buffer to form type0 ord dead-end cross-links (e.g. H2O;NH3)");
			cnlField.setToolTipText("Constant neutral loss of cross-linker in intrapeptidal cross-links (C4H7NO for DSBU)");
			specificPrecursorLossField.setToolTipText("cross-linker-specific loss in MS2");
			
			// Pre-filled distance; if the field text later fails to parse, 30 is used instead.
			maxDistField.setText("24");

			addBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					CrossLinker xl = null;
					if (!nameField.getText().isEmpty() && !spec1Field.getText().isEmpty() && !spec2Field.getText().isEmpty() && !maxDistField.getText().isEmpty())					
					{
						double maxDist = 30;
						try
						{
							maxDist = Double.parseDouble(maxDistField.getText());
						} catch (Exception e){}
						xl = new CrossLinker(nameField.getText(), compositionField.getText(), spec1Field.getText(), spec2Field.getText(),
								maxDist, new ArrayList<CrossLinkFragment>(), new ArrayList<CrossLinkFragment>()); 
						// A heavy variant is created only when a heavy composition is entered; its
						// retention difference must parse as an integer, so text such as '12.5' or
						// 'abc' falls back to 20.
						if (!compHeavyField.getText().equals(""))
						{
							int retentionDiff = 20;
							try
							{
								retentionDiff = Integer.parseInt(retentionField.getText());
							} catch (Exception e){}
							xl.setHeavyLinker(compHeavyField.getText(), retentionDiff, new ArrayList<CrossLinkFragment>(), new ArrayList<CrossLinkFragment>());
						}
						
						// Failures in these optional setters are ignored, so the linker can still
						// be created without them.
						try
						{
							xl.setCNL(cnlField.getText());
						} catch (Exception e){}
						
						try
						{
							xl.setSpecPrecLoss(specificPrecursorLossField.getText());
						} catch (Exception e){}
						
						
						try
						{
							xl.setDeadEndMolecule(deadEndMoleculeField.getText());
						} catch (Exception e){}
						
						// The mass check runs after all setters, so a bad composition is reported
						// only after the linker has been built, and nothing is fired in that case.
						if (xl.getMass() == 1)
							MessageWindow.showMessageDialog("Error creating cross linker. Contains unknown Element.", "Error", JOptionPane.ERROR_MESSAGE);
						else if (xl.getMass() == 2)
							MessageWindow.showMessageDialog("Error creating cross linker. Only one \"-\" allowed.", "Error", JOptionPane.ERROR_MESSAGE);
						else
							fireButtonEvent(new CrossLinkButtonEvent(addBtn, xl));	
					}
					else
						MessageWindow.showMessageDialog("Error creating cross linker. Fill out the form", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					fireButtonEvent(new CrossLinkButtonEvent(addBtn, null));
				}
			});
			
			
			Container c = getContentPane();
			
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10,10,10,10);
			
			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("Name"), gc);
			gc.gridy ++;
			c.add(new JLabel("Composition/Mass"), gc);
			gc.gridy ++;
			c.add(new JLabel("Composition/Mass heavy linker"), gc);
			gc.gridy ++;
			c.add(new JLabel("Maximum retention time difference"), gc);
			gc.gridy ++;
			c.add(new JLabel("Maximum C\u03B1-C\u03B1-distance (\u212b)"), gc);
			gc.gridy ++;
			c.add(new JLabel("Specificity site 1"), gc);
			gc.gridy ++;
			c.add(new JLabel("Specificity site 2"), gc);
			gc.gridy ++;
			c.add(new JLabel("Dead-End molecules (type 0)"), gc);
			gc.gridy ++;
			c.add(new JLabel("Constant neutral Loss (type 1)"), gc);
			gc.gridy ++;
			c.add(new JLabel("Cross-linker-specific loss"), gc);
			gc.gridy ++;
			c.add(addBtn, gc);
			
			gc.anchor = GridBagConstraints.LINE_START;
			
			gc.gridx = 1;
			gc.gridy = 0;
			gc.fill = GridBagConstraints.BOTH;
			c.add(nameField, gc);
			gc.gridy ++;
			c.add(compositionField, gc);
			gc.gridy ++;
			c.add(compHeavyField, gc);
			gc.gridy ++;
			c.add(retentionField, gc);
			gc.gridy ++;
			c.add(maxDistField, gc);
			gc.gridy ++;
			c.add(spec1Field, gc);
			gc.gridy ++;
			c.add(spec2Field, gc);
			gc.gridy ++;
			c.add(deadEndMoleculeField, gc);
			gc.gridy ++;
			c.add(cnlField, gc);
			gc.gridy ++;
			c.add(specificPrecursorLossField, gc);
			gc.gridy ++;
			c.add(cancelBtn, gc);
		}
		
		private void close(CrossLinkButtonListener listener)
		{
			// Unregisters the listener and disposes the dialog, which ends the modal setVisible
			// call in the panel.
			removeButtonListener(listener);
			dispose();
		}
		
		private void addButtonListener(CrossLinkButtonListener listener)
		{
			// This name also resolves to the enclosing panel's listener list, which
			// fireButtonEvent scans.
			listenerList.add(CrossLinkButtonListener.class, listener);
		}
		
		private void removeButtonListener(CrossLinkButtonListener listener)
		{
			listenerList.remove(CrossLinkButtonListener.class, listener);
		}
	}
	
	private void fireButtonEvent(CrossLinkButtonEvent event)
	{
		// Steps through the alternating class and listener entries, calling only those registered
		// under CrossLinkButtonListener.
		Object[] listeners = listenerList.getListenerList(); 
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == CrossLinkButtonListener.class)
				((CrossLinkButtonListener)listeners[i+1]).buttonEventOccurred(event);
		}
	}
	
	private interface CrossLinkButtonListener extends EventListener
	{
		public void buttonEventOccurred(CrossLinkButtonEvent event);
	}
	
	private class CrossLinkButtonEvent extends java.util.EventObject   
	{
		private static final long serialVersionUID = -8742053641306601109L;
		/**
		 * A null linker signals Cancel.
		 */
		private CrossLinker xl;
		
		public CrossLinker getCrossLinker()
		{
			return xl;
		}
		
		private CrossLinkButtonEvent(JButton source, CrossLinker xl) 
		{
			super(source);
			this.xl = xl;
		} 
		
	}
	
	/**
	 * Three-column model over reporter Molecules, built like FragmentModel but with no essential
	 * column, and edits here do not pass a new linker to msPanel.
	 */
	private class ReporterModel implements TableModel
	{
		private ArrayList<Molecule> reporterArrayList = new ArrayList<Molecule>();
		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
		
		private void addReporter(Molecule reporter)
		{
			int index = reporterArrayList.size();
			reporterArrayList.add(reporter);
			TableModelEvent e = new TableModelEvent(this, index, index, -1, TableModelEvent.INSERT);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
		}
		
		private void removeReporter(int rowIndex)
		{
			if (rowIndex >= 0)
			{
				reporterArrayList.remove(rowIndex);
				TableModelEvent e = new TableModelEvent(this);
				for (int i = 0, n = listeners.size(); i < n; ++i)
					listeners.get(i).tableChanged(e);
			}
		}
		public void clear()
		{
			// Empties the list and sends a whole-table change so the view drops all rows.
			reporterArrayList.clear();
			TableModelEvent e = new TableModelEvent(this);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
			
		}
		public void setReporter(ArrayList<Molecule> reporterArrayList)
		{
			// Replaces the contents rather than the list object, so a list returned earlier by
			// getReporterArrayList keeps tracking this model.
			this.reporterArrayList.clear();
			this.reporterArrayList.addAll(reporterArrayList);
			TableModelEvent e = new TableModelEvent(this);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
		}
		
		public ArrayList<Molecule> getReporterArrayList()
		{
			return reporterArrayList;
		}
		
		public int getColumnCount()
		{
			return 3;
		}

		public int getRowCount()
		{
			return reporterArrayList.size();
		}
		
		public String getColumnName(int column)
		{
			switch(column)
			{
				case 0: return "Name";
				case 1: return "Composition"; 
				case 2: return "Mass"; 
	
			}
			return null;
		}

		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Molecule reporter = reporterArrayList.get(rowIndex);
			switch(columnIndex)
			{
				case 0: return reporter.getName(); 
				case 1: return reporter.getElementCode(); 
				case 2: return reporter.getRealMass(); 
			}
			return null;
		}

		
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return String.class;
				case 1: return String.class;
				case 2: return Double.class;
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
		
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// The mass is derived from the composition, so only column 2 is read-only.
			if (columnIndex == 2)
				return false;
			return true;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			Molecule reporter = reporterArrayList.get(rowIndex);
			
			String name = reporter.getName();
			String elementCode = reporter.getElementCode();
			String value = aValue.toString();
			
			
			switch(columnIndex)
			{
				case 0:
					// An empty name shows a warning and keeps the old name.
					if (value.length() > 0)
						name = value;
					else
						MessageWindow.showMessageDialog("Error changing Reporter ion. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
					
					break;
				case 1:
					elementCode = value;
					break;
			}
			
			table1.repaint();
			table2.repaint();
			
		
			// Only a mass of 1 rejects an edited reporter; the row then keeps its old molecule.
			reporter = new Molecule(name,elementCode);
			if (reporter.getMass() != 1)
				reporterArrayList.set(rowIndex, reporter);
			else
				MessageWindow.showMessageDialog("Error changing Reporter ion.", "Error", JOptionPane.ERROR_MESSAGE);
			// Listeners are notified even after a rejected edit, so the row redraws its current
			// value.
			TableModelEvent e = new TableModelEvent(this, rowIndex);
			for (int i = 0, n = listeners.size(); i < n; ++i)
				listeners.get(i).tableChanged(e);
		}
	}
	
	/**
	 * Form for a reporter ion: the name is required, spaces are stripped from the composition, and
	 * masses 1 and 2 are rejected before a ReporterButtonEvent is fired.
	 */
	private class ReporterAddDialog extends JDialog 
	{

		private static final long serialVersionUID = -3098199046429878039L;
		
		private JTextField nameField = new JTextField(10);
		private JTextField compositionField = new JTextField(10);
		
		public ReporterAddDialog()
		{
			setTitle("Add Reporter");
			Dimension size = new Dimension();
			size.width = 300;
			size.height = 260;
			setSize(size);
			setMinimumSize(size);
			
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");
			
			nameField.setToolTipText("Name (abbreviation) of the cross link fragment");
			compositionField.setToolTipText("Elemental composition of the fragment");
			addBtn.setToolTipText("Add this cross link fragment");
			
			addBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					Molecule reporter = null;
					if (nameField.getText().length() > 0)
					{
						reporter = new Molecule(nameField.getText(), compositionField.getText().replaceAll(" ", ""));
						if (reporter.getMass() == 1)
							MessageWindow.showMessageDialog("Error creating reporter. Contains unknown Element.", "Error", JOptionPane.ERROR_MESSAGE);
						else if (reporter.getMass() == 2)
							MessageWindow.showMessageDialog("Error creating reporter. Only one \"-\" allowed.", "Error", JOptionPane.ERROR_MESSAGE);
						else
							fireReporterButtonEvent(new ReporterButtonEvent(addBtn, reporter));	
					}
					else
						MessageWindow.showMessageDialog("Error creating modification. Fill out the form", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					fireReporterButtonEvent(new ReporterButtonEvent(addBtn, null));
				}
			});
			
			
			Container c = getContentPane();
			
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10,10,10,10);
			
			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("Name"), gc);
			// Rows 0 and 1 hold the fields; gridy += 2 puts the buttons on row 3 and leaves row 2
			// empty.
			gc.gridy = 1;
			c.add(new JLabel("Composition/Mass"), gc);
			
			gc.gridy += 2;
			c.add(addBtn, gc);
			
			gc.anchor = GridBagConstraints.LINE_START;
			
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(nameField, gc);
			gc.gridy = 1;
			c.add(compositionField, gc);
			
			gc.gridy += 2;
			c.add(cancelBtn, gc);
		}
		
		private void close(ReporterButtonListener listener)
		{
			removeButtonListener(listener);
			dispose();
		}
		
		private void addButtonListener(ReporterButtonListener listener)
		{
			// This name resolves to the enclosing panel's listener list, which
			// fireReporterButtonEvent scans.
			listenerList.add(ReporterButtonListener.class, listener);
		}
		
		private void removeButtonListener(ReporterButtonListener listener)
		{
			listenerList.remove(ReporterButtonListener.class, listener);
		}
	}
	
	private void fireReporterButtonEvent(ReporterButtonEvent event)
	{
		// Steps through the alternating class and listener entries, calling only those registered
		// under ReporterButtonListener.
		Object[] listeners = listenerList.getListenerList(); 
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == ReporterButtonListener.class)
				((ReporterButtonListener)listeners[i+1]).buttonEventOccurred(event);
		}
	}
	
	private interface ReporterButtonListener extends EventListener
	{
		public void buttonEventOccurred(ReporterButtonEvent event);
	}
	
	private class ReporterButtonEvent extends java.util.EventObject 
	{
		private static final long serialVersionUID = -8742053641306601109L;
		/**
		 * A null reporter signals Cancel.
		 */
		private Molecule reporter;
		
		public Molecule getReporter()
		{
			return reporter;
		}
		
		private ReporterButtonEvent(JButton source, Molecule reporter) 
		{
			super(source);
			this.reporter = reporter;
		} 
		
	}
	
}

/*
 * Edits the list of variable modifications in a Swing panel: a three-column table (From, To, Max
 * mod.) backed by ModificationModel, with Add and Remove buttons below it. The model is handed
 * Settings.modArrayList itself, so additions, removals and cell edits change that shared list,
 * which getVariableModifications also returns. Add opens a modal AddDialog that offers the keys of
 * Settings.aaMap as letters. The dialog's buttons fire ButtonEvents through the panel's own
 * listenerList, and the listener registered by the Add action inserts the new modification and
 * disposes the dialog. Remove converts the selected view row to a model row before deleting,
 * because the row sorter may reorder rows.
 */
package GUI;

import Main.Settings;

import Molecules.Modification;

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
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

class ModificationPanel extends JPanel {
   private static final long serialVersionUID = 1223860731997588254L;
   /**
    * Static, so every ModificationPanel writes the same field; each constructor points it at its
    * own model.
    */
   private static TableRowSorter<ModificationModel> sorter;
   private ModificationModel model = new ModificationModel();
   private JTable table;

   public ArrayList<Modification> getVariableModifications() {
      return model.getModArrayList();
   }

   public ModificationPanel() {
      JButton addBtn = new JButton("Add");
      JButton remBtn = new JButton("Remove");
      setBorder(BorderFactory.createTitledBorder("Variable modifications"));
      addBtn.setToolTipText("Add a protein modification to the List of variable modifications");
      remBtn.setToolTipText("Remove selected protein modification from the list of variable modifications");
      // setModification stores the reference rather than copying it, so the table shows and edits
      // Settings.modArrayList directly.
      model.setModification(Settings.modArrayList);

      sorter = new TableRowSorter<ModificationModel>(model);
      table = new JTable(model) {
         private static final long serialVersionUID = -5042586082367830014L;

         // Shows the hovered cell's value as text, so an entry can be read without widening the
         // column.
         public String getToolTipText(MouseEvent e) {
            String tip = null;
            int rowIndex = rowAtPoint(e.getPoint());
            int colIndex = columnAtPoint(e.getPoint());
            tip = String.valueOf(getValueAt(rowIndex, colIndex));
            return tip;
         }

         // One centered renderer is shared by every cell, so the Integer column is drawn the same
         // way as the letter columns instead of with JTable's right-aligned number renderer.
         DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
         {
            renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
         }

         @Override
         public TableCellRenderer getCellRenderer(int row, int column) {
            return renderCenter;
         }

      };
      table.putClientProperty("terminateEditOnFocusLost", true); // commit edits when the table loses focus
      // Cells of the two Character columns are edited in a plain text field, which passes its text
      // as a String to setValueAt, where the one-letter rule is checked.
      table.setDefaultEditor(Character.class, new DefaultCellEditor(new JTextField()));
      table.getTableHeader().addMouseListener(new MouseListener() {
         @Override
         public void mouseClicked(MouseEvent e) {
            if (table.isEditing())
               table.getCellEditor().stopCellEditing();
         }

         @Override
         public void mouseEntered(MouseEvent e) {
         }

         @Override
         public void mouseExited(MouseEvent e) {

         }

         @Override
         public void mousePressed(MouseEvent e) {
         }

         @Override
         public void mouseReleased(MouseEvent e) {

         }
      });

      table.setRowSorter(sorter);

      // Replaces the default header with one that explains each column when hovered.
      TableToolTipHeader header = new TableToolTipHeader(table.getColumnModel());
      table.setTableHeader(header);
      // UIManager defaults are global, so this colour applies to every table created afterwards
      // whose look and feel reads this key.
      UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

      // Adds listener for Add modification button

      addBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The codes are read when the button is pressed, so the choices reflect Settings.aaMap
            // at that moment.
            final AddDialog addDialog = new AddDialog(model.getCodes());
            // Modal, so setVisible below blocks until the dialog is disposed, and the listener
            // runs while that call is still pending.
            addDialog.setModal(true);
            final ButtonListener listener = new ButtonListener() {
               public void buttonEventOccurred(ButtonEvent event) {
                  // A null modification comes from Cancel, which only closes the dialog.
                  if (event.getModification() != null)
                     model.addModification(event.getModification());
                  addDialog.close(this);
               }
            };
            addDialog.addButtonListener(listener);
            addDialog.setVisible(true);
            // Runs after the modal dialog returns and removes the listener from the panel's list
            // even if the window was closed by its frame control rather than by a button; removing
            // a listener that is already gone does nothing.
            addDialog.close(listener);
         }
      });

      // Adds listener for Remove modification button

      remBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // getSelectedRow is -1 when nothing is selected. The index is in view order, so it is
            // converted to the model row first; with rows sorted by From, the first visible row
            // may be, for example, model row 3.
            if (table.getSelectedRow() >= 0) {
               model.removeModification(table.convertRowIndexToModel(table.getSelectedRow()));
            }
         }
      });

      // Adds components to the panel

      setLayout(new GridBagLayout());
      // The scroll pane spans both grid columns of row 0 and takes all spare space in both
      // directions.
      GridBagConstraints gc = new GridBagConstraints();
      gc.fill = GridBagConstraints.BOTH;
      gc.weightx = 1;
      gc.weighty = 1;
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 2;
      gc.insets = new Insets(10, 10, 10, 10);
      add(new JScrollPane(table), gc);
      // Row 1 holds Add right-aligned in column 0 and Remove left-aligned in column 1, not
      // stretched. Equal weights split the width between the two columns, so the buttons meet at
      // the centre.
      gc.anchor = GridBagConstraints.LINE_END;
      gc.gridwidth = 1;
      gc.fill = 0;
      gc.gridx = 0;
      gc.gridy = 1;
      gc.weightx = 1;
      gc.weighty = 0;
      gc.gridheight = 1;
      add(addBtn, gc);

      gc.anchor = GridBagConstraints.LINE_START;
      gc.gridx = 1;
      add(remBtn, gc);
   }// end constructor

   public String getTitle() {
      return "Modifications";
   }

   /**
    * Header whose tooltip depends on the column under the mouse; any index other than 0 to 2, such
    * as -1 when no column is there, gives null and so no tooltip.
    */
   private class TableToolTipHeader extends JTableHeader {
      private static final long serialVersionUID = 1L;

      public TableToolTipHeader(TableColumnModel model) {
         super(model);
      }

      @Override
      public String getToolTipText(MouseEvent e) {
         String toolTip = null;
         int colIndex = columnAtPoint(e.getPoint());
         switch (colIndex) {
            case 0:
               toolTip = "Single letter amino acid code of amino acid that will be modified";
               break;
            case 1:
               toolTip = "Single letter amino acid code of the modified residue (see amino acid tab!)";
               break;
            case 2:
               toolTip = "maximum count of this modification per peptide";
               break;
         }
         return toolTip;
      }
   }// end class TableToolTipHeader

   /**
    * TableModel written from scratch: it keeps its own listener list and sends TableModelEvents by
    * hand after an add, a remove or a replacement of the list. Rows are the list entries in order,
    * and columns 0 to 2 map to getFrom, getTo and getMaxMod.
    */
   private class ModificationModel implements TableModel {
      private ArrayList<Modification> modArrayList = new ArrayList<Modification>();
      private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

      /**
       * Turns each integer key of Settings.aaMap into a one-letter string by casting it to char,
       * so key 65 becomes "A"; the order follows the key set's iteration order.
       */
      public String[] getCodes() {
         Set<Integer> keys = Settings.aaMap.keySet();
         String[] codes = new String[keys.size()];
         int pos = 0;
         for (int i : keys) {
            codes[pos++] = String.valueOf((char) i);
         }
         return codes;
      }

      /**
       * Add a new modification
       * 
       * @param modification
       */
      private void addModification(Modification modification) {
         // The index is taken before the add, so it is the position of the new last row and the
         // INSERT event names only that row.
         int index = modArrayList.size();
         modArrayList.add(modification);
         TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
         for (int i = 0, n = listeners.size(); i < n; i++) {
            listeners.get(i).tableChanged(e);
         }
      }

      /**
       * Remove a modification from the list
       * 
       * @param rowIndex
       */
      private void removeModification(int rowIndex) {
         // Negative indices are ignored. After a removal, a plain TableModelEvent tells listeners
         // that all data may have changed, so the table and the sorter rebuild.
         if (rowIndex >= 0) {
            modArrayList.remove(rowIndex);
            TableModelEvent e = new TableModelEvent(this);
            for (int i = 0, n = listeners.size(); i < n; i++) {
               listeners.get(i).tableChanged(e);
            }
         } else {
            return;
         }
      }

      /**
       * Set the modifications list
       * 
       * @param modArrayList
       */
      public void setModification(ArrayList<Modification> modArrayList) {
         // Keeps the caller's list itself, so changes made here show up in that list and changes
         // made there show up here.
         this.modArrayList = modArrayList;
         TableModelEvent e = new TableModelEvent(this);
         for (int i = 0, n = listeners.size(); i < n; i++) {
            listeners.get(i).tableChanged(e);
         }

      }

      public ArrayList<Modification> getModArrayList() {
         return modArrayList;
      }

      @Override
      public int getColumnCount() {
         // Fixed at three, matching the cases in getColumnName, getValueAt and getColumnClass.
         return 3;
      }

      @Override
      public int getRowCount() {
         return modArrayList.size();
      }

      @Override
      public String getColumnName(int column) {
         switch (column) {
            case 0:
               return "From";
            case 1:
               return "To";
            case 2:
               return "Max mod.";
         }
         return null;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
         Modification modification = modArrayList.get(rowIndex);
         switch (columnIndex) {
            case 0:
               return modification.getFrom();
            case 1:
               return modification.getTo();
            case 2:
               return modification.getMaxMod();
         }
         return null;
      }

      /**
       * The class chosen here picks the editor: Character uses the text field registered in the
       * constructor, and Integer uses JTable's number editor.
       */
      @Override
      public Class getColumnClass(int columnIndex) {
         switch (columnIndex) {
            case 0:
               return Character.class;
            case 1:
               return Character.class;
            case 2:
               return Integer.class;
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

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         return true;
      }

      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
         // Starts from the row's current values and changes only the edited column. Rejected input
         // shows an error and keeps the old value, so typing "ST" in From keeps the old letter and
         // typing "x" in Max mod. keeps the old count.
         Modification modification = modArrayList.get(rowIndex);
         char from = modification.getFrom();
         char to = modification.getTo();
         int max = modification.getMaxMod();
         String value = aValue.toString();

         if (value.length() > 0) {
            switch (columnIndex) {
               case 0:
                  if (value.length() == 1) {
                     from = aValue.toString().charAt(0);
                  } else
                     MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
                  break;
               case 1:
                  if (value.length() == 1) {
                     to = aValue.toString().charAt(0);
                  } else
                     MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
                  break;
               case 2:
                  try {
                     max = Integer.parseInt(aValue.toString());
                  } catch (NumberFormatException e) {
                     MessageWindow.showMessageDialog("Error changing modification. Has to be a Number", "Error", JOptionPane.ERROR_MESSAGE);
                  }
                  break;
            }
         } else {
            MessageWindow.showMessageDialog("Error changing modification. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
         }

         // The row is replaced by a new Modification built from the three values, including after
         // rejected input, instead of the old object being changed.
         modArrayList.set(rowIndex, new Modification(from, to, max));
      }
   }

   /**
    * Form with two letter choices filled from the given codes and a text field for the maximum
    * count. It reports the outcome through ButtonListeners kept in the enclosing panel's
    * listenerList, since JDialog declares no such field.
    */
   private class AddDialog extends JDialog {
      private static final long serialVersionUID = -3098199046429878039L;
      private JComboBox<String> fromField = new JComboBox<String>();
      private JComboBox<String> toField = new JComboBox<String>();
      private JTextField maxField = new JTextField(10);

      private AddDialog(String[] codes) {
         setTitle("Add variable modification");
         final JButton addBtn = new JButton("Add");
         JButton cancelBtn = new JButton("Cancel");
         Dimension size = new Dimension();
         size.width = 300;
         size.height = 250;
         // The same 300 by 250 size is also set as the minimum, so the window cannot shrink below
         // it.
         this.setSize(size);
         this.setMinimumSize(size);

         fromField.setToolTipText("Single letter amino acid code of amino acid that will be modified");
         toField.setToolTipText("Single letter amino acid code of the modified residue (see amino acid tab!)");
         maxField.setToolTipText("maximum count of this modification per peptide");
         addBtn.setToolTipText("Add this modification to the list of variable modification");

         for (int i = 0; i < codes.length; i++) {
            fromField.addItem(codes[i]);
            toField.addItem(codes[i]);
         }

         // Adds listener for Add button
         addBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               Modification mod = null;
               try {
                  // The letters are the first characters of the chosen items. The count must parse
                  // as an int: "2" gives 2, while "two" or an empty field goes to the catch below.
                  mod = new Modification(fromField.getSelectedItem().toString().charAt(0), toField.getSelectedItem().toString().charAt(0), Integer.parseInt(maxField.getText()));
                  // Duplicates are checked against Settings, not against the table model. Only a
                  // new modification fires the event that adds it and closes the dialog, so after
                  // an error the dialog stays open for another try.
                  if (!Settings.varModExists(mod))
                     fireButtonEvent(new ButtonEvent(addBtn, mod));
                  else
                     MessageWindow.showMessageDialog("Error creating modification. Modification already exists.", "Error", JOptionPane.ERROR_MESSAGE);
               } catch (NumberFormatException e2) {
                  MessageWindow.showMessageDialog("Error creating modification. Maximum modification has to be a number.", "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         });

         // Adds listener for Cancel button
         cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // A null modification tells the listener to close without adding anything.
               fireButtonEvent(new ButtonEvent(cancelBtn, null));
            }
         });

         // Adds panels to add modification window
         Container c = this.getContentPane();
         // Labels sit right-aligned in column 0 and inputs left-aligned in column 1; the fill set
         // before the count field also stretches the Cancel button.
         this.setLayout(new GridBagLayout());
         GridBagConstraints gc = new GridBagConstraints();
         gc.anchor = GridBagConstraints.LINE_END;
         gc.weightx = 1;
         gc.weighty = 1;
         gc.insets = new Insets(10, 10, 10, 10);
         gc.gridx = 0;
         gc.gridy = 0;
         c.add(new JLabel("From"), gc);
         gc.gridy = 1;
         c.add(new JLabel("To"), gc);
         gc.gridy = 2;
         c.add(new JLabel("Max. Modifcations"), gc);
         gc.gridy = 3;
         c.add(addBtn, gc);
         gc.anchor = GridBagConstraints.LINE_START;
         gc.gridx = 1;
         gc.gridy = 0;
         c.add(fromField, gc);
         gc.gridy = 1;
         c.add(toField, gc);
         gc.fill = GridBagConstraints.BOTH;
         gc.gridy = 2;
         c.add(maxField, gc);
         gc.gridy = 3;
         c.add(cancelBtn, gc);
      }

      /**
       * Removes the listener before disposing, so a later dialog's events do not reach it. It is
       * called both from the listener and after setVisible returns.
       */
      private void close(ButtonListener listener) {
         removeButtonListener(listener);
         dispose();
      }

      private void addButtonListener(ButtonListener listener) {
         listenerList.add(ButtonListener.class, listener);
      }

      private void removeButtonListener(ButtonListener listener) {
         listenerList.remove(ButtonListener.class, listener);
      }

   }// end class AddDialog

   /**
    * EventListenerList stores pairs of listener class and listener, so the loop steps by two and
    * calls each ButtonListener in registration order.
    */
   private void fireButtonEvent(ButtonEvent event) {
      Object[] listeners = listenerList.getListenerList();
      for (int i = 0; i < listeners.length; i = i + 2) {
         if (listeners[i] == ButtonListener.class) {
            ((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
         } // end if
      } // end for
   }// end fireButtonEvent

   /**
    * Carries the pressed button as its source together with the modification to add, or null for
    * Cancel.
    */
   private class ButtonEvent extends EventObject {
      private static final long serialVersionUID = -8742053641306601109L;
      private Modification mod;

      public Modification getModification() {
         return mod;
      }

      private ButtonEvent(JButton source, Modification mod) {
         super(source);
         this.mod = mod;
      }
   }// end class ButtonEvent

   /**
    * Callback that fireButtonEvent invokes once per registered listener for each press of a dialog
    * button.
    */
   private interface ButtonListener extends EventListener {
      void buttonEventOccurred(ButtonEvent event);
   }// end interface ButtonListener

}// end class ModificationPanel

/*
 * Shows the static modifications held in Settings.statArrayList as an editable, sortable
 * two-column From/To table, with Add and Remove buttons beneath it. The table model wraps that
 * same list object, so edits, additions and removals made here change it directly, and
 * getStaticModifications hands back that list. Add opens a modal AddDialog that offers the codes
 * from Settings.aaMap. Its Add or Cancel button fires a ButtonEvent through fireButtonEvent to a
 * listener the panel registers; that listener appends any modification the event carries and
 * closes the dialog. Remove maps the selected view row to a model row before deleting it.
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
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

class StaticModPanel extends JPanel {

    private static final long serialVersionUID = 1223860731997588254L;
    private JTable table;
    /**
     * Created when the field is initialised, so it exists before the constructor fills it and
     * builds the sorter and the table on it.
     */
    private ModificationModel model = new ModificationModel();
    /**
     * Static, so each new panel replaces the sorter held by earlier ones; it sorts view rows over
     * the model, which is why a row index taken from the table must be converted before it is
     * passed to the model.
     */
    private static TableRowSorter<ModificationModel> sorter;

    /**
     * Returns the model's live list, not a copy, which is the list handed to setModification in
     * the constructor.
     */
    public ArrayList<Modification> getStaticModifications() {
        return model.getModArrayList();
    }

    /**
     * Constructor of panel.
     */
    public StaticModPanel() {
        GridBagConstraints gc;

        final JButton addBtn = new JButton("Add");
        final JButton remBtn = new JButton("Remove");

        setBorder(BorderFactory.createTitledBorder("Static modifications"));

        // Hands the Settings list itself to the model, so the table and Settings share one list
        // and changes made here need no copying back.
        model.setModification(Settings.statArrayList);

        // The sorter is built on the model here and attached to the table later, at setRowSorter.
        sorter = new TableRowSorter<ModificationModel>(model);
        table = new JTable(model) {

            private static final long serialVersionUID = -5042586082367830014L;

            // Uses each cell's own value as its tooltip, found by getValueAt with view indexes, so
            // a sorted row shows the tip of the cell actually under the mouse.
            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);

                tip = String.valueOf(getValueAt(rowIndex, colIndex));
                return tip;
            }
            DefaultTableCellRenderer renderRight = new DefaultTableCellRenderer();
            DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
            DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();

            {
                renderRight.setHorizontalAlignment(SwingConstants.RIGHT);

                renderCenter.setHorizontalAlignment(SwingConstants.CENTER);

                renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
            }

            // Every cell gets the centred renderer, whatever its row or column.
            @Override
            public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
                return renderCenter;
            }
        };

        // Makes the table end an in-progress edit when it loses focus, so text typed before
        // pressing Add or Remove reaches setValueAt instead of staying in the editor.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        table.getTableHeader().addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A header click can re-sort the rows, so any open edit is finished first and the
                // value is written to the row it was typed in.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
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

        // Replaces the default header with one that gives per-column tooltips; it is built from
        // the table's own column model so the header and columns stay in step.
        TableToolTipHeader header = new TableToolTipHeader(table.getColumnModel());
        table.setTableHeader(header);

        // UIManager defaults are shared by the whole application, so this grey alternate row
        // colour is not limited to this table.
        UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

        addBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click builds a new dialog, listing the codes present in Settings.aaMap at
                // that moment.
                final AddDialog addDialog = new AddDialog(model.getCodes());

                addDialog.setModal(true);
                final ButtonListener listener = new ButtonListener() {

                    @Override
                    public void buttonEventOccurred(ButtonEvent event) {
                        // Cancel sends a null modification, so only the Add path changes the
                        // model, while both paths close the dialog.
                        if (event.getModification() != null) {
                            model.addModification(event.getModification());
                        }
                        addDialog.close(this);
                    }
                };
                addDialog.addButtonListener(listener);
                // The dialog is modal, so setVisible blocks here until the dialog is hidden or
                // disposed.
                addDialog.setVisible(true);
                // Runs once the dialog is gone, including when it was closed from its title bar
                // and neither button fired, so the listener is unregistered and the dialog
                // disposed in every case.
                addDialog.close(listener);
            }
        });

        remBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // getSelectedRow is -1 when nothing is selected, and it gives a view index that
                // must be converted because the sorter can reorder rows; after sorting, view row 0
                // may be model row 3, and removing index 0 directly would delete the wrong entry.
                if (table.getSelectedRow() >= 0) {
                    model.removeModification(table.convertRowIndexToModel(table.getSelectedRow()));
                }
            }
        });

        setLayout(new GridBagLayout());

        gc = new GridBagConstraints();

        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1d;
        gc.weighty = 1d;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(10, 10, 10, 10);
        // The scroll pane spans both grid columns and takes all spare space; the buttons below get
        // weighty 0, so only the table grows vertically.
        add(new JScrollPane(table), gc);

        gc.anchor = GridBagConstraints.LINE_END;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.NONE;
        gc.gridx = 0;
        gc.gridy = 1;
        gc.weightx = 1d;
        gc.weighty = 0d;
        gc.gridheight = 1;
        // Both buttons have equal weightx, so Add hugs the right edge of column 0 and Remove the
        // left edge of column 1, which keeps the pair together in the middle.
        add(addBtn, gc);

        gc.anchor = GridBagConstraints.LINE_START;
        gc.gridx = 1;
        add(remBtn, gc);
    }

    /**
     * <code>TableToolTipHeader</code> is a class which draws a tooltip above
     * some columns in the tablehead.
     */
    private class TableToolTipHeader extends JTableHeader {

        /**
         * UID for serialization
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor of the class.
         *
         * @param model column model for the table header.
         */
        public TableToolTipHeader(TableColumnModel model) {
            super(model);
        }

        /**
         * Picks a tip by column index; any other column, or -1 when the point is off the columns,
         * gets null and so shows no tooltip.
         */
        @Override
        public String getToolTipText(MouseEvent e) {
            String tip = null;
            java.awt.Point p = e.getPoint();
            int colIndex = columnAtPoint(p);

            switch (colIndex) {
                case 0:
                    tip = "Single letter amino acid code of amino acid that will be modified";
                    break;
                case 1:
                    tip = "Single letter amino acid code of the modified residue (see amino acid tab!)";
                    break;
            }
            return tip;
        }
    }

    /**
     * <code>ModificationModel</code> is a class which handles the data in the
     * JTable for the modifications.
     */
    private class ModificationModel implements TableModel {

        /**
         * The list of modifications shown in the table
         */
        private ArrayList<Modification> modArrayList = new ArrayList<Modification>();

        /**
         * An array with all registered TableModelListeners
         */
        private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

        /**
         * Returns the single letter codes of all amino acids in the aaMap.
         *
         * @return amino acid codes
         */
        public String[] getCodes() {
            // The aaMap keys are character codes; each is cast to char and made a one-letter
            // string, so the key equal to 'K' yields "K". The array follows the key set's
            // iteration order, which is the order the dialog lists the codes in.
            Set<Integer> keys = Settings.aaMap.keySet();
            String[] codes = new String[keys.size()];
            int pos = 0;
            for (int i : keys) {
                codes[pos++] = String.valueOf((char) i);
            }

            return codes;
        }

        /**
         * Adds a modification to the model.
         *
         * @param modification modification to add
         */
        private void addModification(Modification modification) {
            // The new row's index is the size taken before the add; with 3 rows, the insert is
            // reported for row 3 only.
            int index = modArrayList.size();
            modArrayList.add(modification);
            TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
            int n = listeners.size();
            // The count is read once before the loop, so listeners must not add or remove
            // themselves while being notified.
            for (int i = 0; i < n; i++) {
                listeners.get(i).tableChanged(e);
            }
        }

        /**
         * Removes a modification from the model.
         *
         * @param rowIndex index of the modification to delete
         */
        private void removeModification(int rowIndex) {
            // A negative index, such as -1 for no selection, is ignored and fires no event.
            if (rowIndex >= 0) {
                modArrayList.remove(rowIndex);
                // The single-argument event means the whole table changed, so the table and sorter
                // rebuild every row instead of one.
                TableModelEvent e = new TableModelEvent(this);
                int n = listeners.size();
                for (int i = 0; i < n; i++) {
                    listeners.get(i).tableChanged(e);
                }
            }
        }

        /**
         * Method to set modifications.
         *
         * @param modArrayList modification array.
         */
        public void setModification(ArrayList<Modification> modArrayList) {
            // Keeps the given list itself, not a copy, so later changes made to it from either
            // side are seen by the other.
            this.modArrayList = modArrayList;
            TableModelEvent e = new TableModelEvent(this);
            int n = listeners.size();
            for (int i = 0; i < n; i++) {
                listeners.get(i).tableChanged(e);
            }
        }

        /**
         * Return the current modification array.
         *
         * @return modification array.
         */
        public ArrayList<Modification> getModArrayList() {
            return modArrayList;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getColumnCount() {
            // Fixed at two columns, From and To, matching the cases in getColumnName, getValueAt
            // and setValueAt.
            return 2;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getRowCount() {
            return modArrayList.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "From";
                case 1:
                    return "To";
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // rowIndex is a model index; the table converts view indexes before calling here.
            Modification modification = modArrayList.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return modification.getFrom();
                case 1:
                    return modification.getTo();
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class getColumnClass(int columnIndex) {
            // Both columns report Object, so an edited cell reaches setValueAt as text, which is
            // then checked by length.
            switch (columnIndex) {
                case 0:
                    return Object.class;
                case 1:
                    return Object.class;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell can be edited; checking the input is left to setValueAt.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Starts from the row's current pair and replaces only the edited side, so rejected
            // input leaves the old value; typing "MK" in column 0 shows an error and the row keeps
            // its old From and To.
            Modification modification = modArrayList.get(rowIndex);
            char from = modification.getFrom();
            char to = modification.getTo();

            // aValue must not be null, since toString is called on it.
            String value = aValue.toString();
            // An empty string is rejected for either column before the column is looked at.
            if (value.length() > 0) {
                switch (columnIndex) {
                    case 0:
                        if (value.length() == 1) {
                            from = aValue.toString().charAt(0);
                        } else {
                            MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        break;
                    case 1:
                        if (value.length() == 1) {
                            to = aValue.toString().charAt(0);
                        } else {
                            MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                }

            } else {
                MessageWindow.showMessageDialog("Error changing modification. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
            }
            // The row is replaced with a new Modification built from from and to on both the
            // accepted and the rejected path.
            this.modArrayList.set(rowIndex, new Modification(from, to, 0));
        }
    }

    /**
     * <code>AddDialog</code> is a Dialog which asks the user for the
     * from AA code and the to AA code of a modification.
     */
    private class AddDialog extends JDialog {

        private static final long serialVersionUID = -3098199046429878039L;
        /**
         * Both boxes are filled from the same codes array, so From and To offer the same choices.
         */
        private JComboBox<String> fromField = new JComboBox<String>();
        private JComboBox<String> toField = new JComboBox<String>();

        /**
         * The constructor for the Dialog. Sets up a dialog where all data for
         * the modification is asked. It is given a String array with the
         * amino acid codes to choose from.
         *
         * @param codes aaMap String code
         */
        private AddDialog(String[] codes) {
            setTitle("Add static modification");
            Dimension size = new Dimension();
            size.width = 300;
            size.height = 210;
            setSize(size);
            setMinimumSize(size);

            final JButton addBtn = new JButton("Add");
            final JButton cancelBtn = new JButton("Cancel");

            fromField.setToolTipText("Single letter amino acid code of amino acid that will be modified");
            toField.setToolTipText("Single letter amino acid code of the modified residue (see amino acid tab!)");
            addBtn.setToolTipText("Add this modification to the list of static modification");

            for (int i = 0; i < codes.length; i++) {
                fromField.addItem(codes[i]);
                toField.addItem(codes[i]);
            }

            addBtn.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Modification mod = null;
                    // getCodes gives one-character strings, so the first character of each
                    // selection is the whole code.
                    mod = new Modification(fromField.getSelectedItem().toString().charAt(0), toField.getSelectedItem().toString().charAt(0), 0);
                    // When Settings reports the pair already exists, no event fires and the dialog
                    // stays open for another choice.
                    if (!Settings.statModExists(mod)) {
                        fireButtonEvent(new ButtonEvent(addBtn, mod));
                    } else {
                        MessageWindow.showMessageDialog("Error creating modification. Modification already exists.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            cancelBtn.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Cancel fires an event with no modification, so the listener can tell it
                    // apart and only close.
                    fireButtonEvent(new ButtonEvent(cancelBtn, null));
                }
            });

            Container contentPane = getContentPane();
            GridBagConstraints gc;

            // setLayout on a JDialog applies to its content pane, the same pane the components are
            // added to below.
            setLayout(new GridBagLayout());
            gc = new GridBagConstraints();

            // add labels
            gc.anchor = GridBagConstraints.LINE_END;
            gc.weightx = 1d;
            gc.weighty = 1d;
            gc.insets = new Insets(10, 10, 10, 10);

            gc.gridx = 0;
            gc.gridy = 0;
            contentPane.add(new JLabel("From"), gc);
            gc.gridy = 1;
            contentPane.add(new JLabel("To"), gc);
            gc.gridy = 2;
            // Add sits under the labels in column 0 and Cancel under the combo boxes in column 1.
            contentPane.add(addBtn, gc);

            // add fields
            gc.anchor = GridBagConstraints.LINE_START;
            gc.gridx = 1;
            gc.gridy = 0;
            contentPane.add(fromField, gc);
            gc.gridy = 1;
            contentPane.add(toField, gc);
            gc.gridy = 2;
            contentPane.add(cancelBtn, gc);
        }

        /**
         * Method which removes the given {@link ButtonListener
         * ButtonListener}. On the return 'this' gets disposed.
         *
         * @param parent {@link ButtonListener ButtonListener} to be removed
         */
        private void close(ButtonListener parent) {
            // Unregisters the listener before disposing, so it is not called by anything fired
            // later.
            removeButtonListener(parent);
            dispose();
        }

        /**
         * Method to add a {@link ButtonListener ButtonListener} to the
         * listeners of the panel.
         *
         * @param listener {@link ButtonListener ButtonListener} to be added
         */
        private void addButtonListener(ButtonListener listener) {
            // Listeners are stored in listenerList as type and listener pairs, the layout
            // fireButtonEvent walks.
            listenerList.add(ButtonListener.class, listener);
        }

        /**
         * Method to remove a {@link ButtonListener ButtonListener} from the
         * listeners of the panel.
         *
         * @param listener {@link ButtonListener ButtonListener} to be removed
         */
        private void removeButtonListener(ButtonListener listener) {
            listenerList.remove(ButtonListener.class, listener);
        }
    }

    /**
     * Passes the given {@link ButtonEvent ButtonEvent} to all registered
     * {@link ButtonListener ButtonListener}s.
     *
     * @param event event to pass on
     */
    private void fireButtonEvent(ButtonEvent event) {
        // getListenerList returns alternating type and listener entries, so the loop steps by two,
        // checks the type at each even position and casts the entry after it; a list of
        // [ButtonListener.class, l] calls l once.
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ButtonListener.class) {
                ((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
            }
        }
    }

    /**
     * <code>ButtonEvent</code> is a EventObject which additionally contains
     * the modification as {@link Modification Modification}.
     */
    private class ButtonEvent extends EventObject {

        private static final long serialVersionUID = -8742053641306601109L;
        private Modification mod;

        /**
         * Get method for the modification in the event.
         *
         * @return {@link Modification Modification modification}
         */
        public Modification getModification() {
            return mod;
        }

        /**
         * Constructor for the EventObject.
         *
         * @param source Button which was pressed to trigger this Event
         * @param mod modification
         */
        private ButtonEvent(JButton source, Modification mod) {
            // The source is the button that was pressed, and the modification is null for Cancel.
            super(source);
            this.mod = mod;
        }
    }

    /**
     * <code>ButtonListener</code> is the basic interface for the handling of
     * button events.<br>
     */
    private interface ButtonListener extends EventListener {

        /**
         * Method which is called on EventUpdate.
         *
         * @param event EventObject holding additional informations
         */
        void buttonEventOccurred(ButtonEvent event);
    }
}

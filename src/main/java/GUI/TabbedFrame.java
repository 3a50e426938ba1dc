/*
 * Gathers detail panels as tabs in one reusable window. Adding a panel that is already present
 * only resets that tab's zoom and selects it. A new panel becomes the last tab, after which the
 * frame is shown, kept at its current size, restored if minimised and brought to the front.
 * Closing the window removes all tabs and hides the frame instead of disposing it, so the next add
 * reuses it.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class TabbedFrame extends JFrame {

    private static final long serialVersionUID = 4925314779743027243L;
    DnDCloseButtonTabbedPane tabbedPanel = new DnDCloseButtonTabbedPane(this);

    public TabbedFrame() {
        // Gibt einen Titel für den Frame
        // und ruft direkt den Super Konstruktor auf
        super("Detail Window");

        setLayout(new BorderLayout());
        add(tabbedPanel, BorderLayout.CENTER);
        setIconImage(MainMeroXWindow.SoftwareIcon);
        setMinimumSize(new Dimension(1024, 768));
        repaint();
        // Closing is left to the window listener below, which clears and hides the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e){
                // Emptying the tabs on close means panels must be added again, and isTabPresent
                // then finds none of the old ones.
                tabbedPanel.removeAll();
                TabbedFrame.this.setVisible(false);
            }
        });
    }
    
    public void addDetailFrame(DetailFramePanel frame){
        // isTabPresent gives the tab's index, or a negative value when the panel is not shown.
        int tabNumber = tabbedPanel.isTabPresent(frame);
        if (tabNumber >= 0){
            //Frame is already in TabbedPanel
            DetailFramePanel oldframe = (DetailFramePanel) tabbedPanel.getComponentAt(tabNumber);
            oldframe.resetZoom();
            tabbedPanel.setSelectedIndex(tabNumber);
        }else{
            frame.repaint();
            tabbedPanel.addTab(frame.getTitle(), frame);
            tabbedPanel.setSelectedIndex(tabbedPanel.getTabCount()-1);
            setVisible(true);
            Dimension size = getSize();
            // pack lays out the new tab, and then the saved size is put back so adding a tab does
            // not resize the window.
            pack();
            setSize(size);
            if ((this.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED){
                // Clears ICONIFIED and sets both maximised bits; with ICONIFIED 1 and
                // MAXIMIZED_BOTH 6, an iconified state of 1 becomes (1|6)-1 = 6.
                setExtendedState((this.getExtendedState() | JFrame.MAXIMIZED_BOTH) - JFrame.ICONIFIED);
            }
            toFront();
        }
    }
    /**
     * Follows the same flow as addDetailFrame, for a protein info panel.
     */
    public void addProteinInfoFrame(ProteinInfoFramePanel frame){
        int tabNumber = tabbedPanel.isTabPresent(frame);
        if (tabNumber >= 0){
            //Frame is already in TabbedPanel
            DetailFramePanel oldframe = (DetailFramePanel) tabbedPanel.getComponentAt(tabNumber);
            oldframe.resetZoom();
            tabbedPanel.setSelectedIndex(tabNumber);
        }else{
            frame.repaint();
            tabbedPanel.addTab(frame.getTitle(), frame);
            tabbedPanel.setSelectedIndex(tabbedPanel.getTabCount()-1);
            setVisible(true);
            Dimension size = getSize();
            pack();
            setSize(size);
            if ((this.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED){
                setExtendedState((this.getExtendedState() | JFrame.MAXIMIZED_BOTH) - JFrame.ICONIFIED);
            }
            toFront();
        }
    }
}

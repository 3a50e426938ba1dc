package GUI;

import Molecules.Modification;
import Molecules.PostTranslationalModification;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The "Modifications" tab: the variable, static and posttranslational modification panels one
 * above the other. Those panels edit the lists of Settings in place.
 */
class ModPanel extends JPanel {

	private static final long serialVersionUID = 6032847170365542387L;

	private ModificationPanel modificationPanel = new ModificationPanel();
	private StaticModPanel staticModPanel = new StaticModPanel();
	private PTMPanel ptmPanel = new PTMPanel();

	/**
	 * The getters return what the three panels return; nothing is copied here.
	 */
	public ArrayList<Modification> getVariableModification()			{ return modificationPanel.getVariableModifications(); }
	public ArrayList<Modification> getStaticModification()				{ return staticModPanel.getStaticModifications(); }
	public ArrayList<PostTranslationalModification> getPTMs()			{ return ptmPanel.getPTMs(); }

	public String getTitle() { return "Modifications"; }

	public ModPanel() {
		// Three equal rows, filled top to bottom in the order added.
		setLayout(new GridLayout(3, 1));
		add(modificationPanel);
		add(staticModPanel);
		add(ptmPanel);
	}
}

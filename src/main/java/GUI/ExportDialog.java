/*
 * Asks the user for a target file in a save dialog and renders a Swing component into it as PNG,
 * JPEG, EPS or EMF through FreeHEP graphics. A property listener on the chooser tracks the current
 * directory, and when the filter changes it rewrites the typed name with the new filter's default
 * extension. After a successful export the chosen path is written back to the EPSDIR setting, so
 * the next dialog starts from it.
 */
package GUI;

import FileHandler.FileHandler;

import Main.Settings;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ImageGraphics2D;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;

class ExportDialog {

	private String  fileName;
	private String	directory;
	/**
	 * Extension appended when the typed name lacks one; it starts as EPS and then follows the most
	 * recently selected filter.
	 */
	private String	extension = "EPS";

	public void saveComponentToFile(Component comp) {

		// Falls back to the general DIR setting when no export path has been stored yet.
		String dir = Settings.getProperty("EPSDIR");
		if (dir.equals("")) dir = Settings.getProperty("DIR");
		fileName = dir+File.separator+"export.png";

		final JFileChooser fileChooser = new JFileChooser(fileName);
		fileChooser.setSelectedFile(new File(fileName));
		directory = fileChooser.getCurrentDirectory().getAbsolutePath();
		// With the accept-all filter turned off, only the four UniversalFilter entries can be
		// selected, and the cast in the listener depends on that.
		fileChooser.setAcceptAllFileFilterUsed(false);

	  	fileChooser.addChoosableFileFilter(new UniversalFilter("Portable network graphics", "PNG"));
	  	fileChooser.addChoosableFileFilter(new UniversalFilter("Joint Photographic Experts Group", "JPG", "JPEG"));
	  	fileChooser.addChoosableFileFilter(new UniversalFilter("Enhanced PostScript","EPS"));
	  	fileChooser.addChoosableFileFilter(new UniversalFilter("Enhanced Metafile","EMF"));

		fileChooser.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				
				if (evt.getPropertyName().equals("fileFilterChanged")) {
					UniversalFilter filter = (UniversalFilter) fileChooser.getFileFilter();
					// Takes the text the user has typed in the chooser's name field, so switching
					// filters keeps the base name and only swaps its extension.
					fileName = directory+File.separator+FileHandler.changeExtension(getFileName(fileChooser.getComponents()),filter.getDefaultExtension());
					extension = filter.getDefaultExtension();
					fileChooser.setSelectedFile(new File(fileName));
				}
				if (evt.getPropertyName().equals("directoryChanged")) {
					directory = evt.getNewValue().toString();
				}
			}
		});

		int returnVal = fileChooser.showSaveDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			fileName = fileChooser.getSelectedFile().getAbsolutePath();
			
			try { VectorGraphics g2d;
				// A name whose extracted extension is shorter than three characters gets the last
				// filter extension appended before the format is chosen.
				if (FileHandler.getExtension(fileName).length()<3) fileName += "." + extension;
				extension = FileHandler.getExtension(fileName);
				
				switch (extension.toUpperCase()) {
					case "EPS": 
					    g2d = new PSGraphics2D(new File(fileName), comp.getSize());
					    break;
					case "JPEG": case "JPG": 
						g2d = new ImageGraphics2D(new File(fileName), comp.getSize(),"jpg");
						break;
					case "PNG": g2d = new ImageGraphics2D(new File(fileName), comp.getSize(),"png");
					    break;
					case "EMF": g2d = new EMFGraphics2D(new File(fileName), comp.getSize());
						break;
					default: 
						// Any unrecognized extension is replaced, so the file is written as EPS
						// under the changed name.
						fileName = FileHandler.getFileNoExtension(fileName)+".EPS";
					    g2d = new PSGraphics2D(new File(fileName), comp.getSize());
				}
				g2d.startExport();
				comp.print(g2d);
				g2d.endExport();
				// Stores the full file path, not only its folder, under EPSDIR.
				Settings.updateIni("EPSDIR",fileName);
			}
			catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text of the first text field found in the array or its nested panels. When there is none,
	 * the current fileName is returned.
	 */
	private String getFileName(Component[] comp) {
		// Searches nested panels depth-first in order; a nested result equal to fileName counts as
		// not found, so the search goes on to later components.
		for (int x=0;x<comp.length;x++) {
			if (comp[x] instanceof JPanel) {
				String name = getFileName(((JPanel)comp[x]).getComponents());
				if (!name.equals(fileName)) return name;
			}
			else if (comp[x] instanceof JTextField) {
				return ((JTextField)comp[x]).getText();
			}
		}
		return fileName;
	}

}

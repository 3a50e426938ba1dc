/*
 * Opens a small window that writes loaded cross-link results to xVis input files. The constructor
 * copies the results and reads protein lengths from the result archive, choosing the reader by
 * file extension. It then wires two buttons and lays out the controls. Saving exports either all
 * results or only the selected ones. When protein lengths were obtained, it also writes a
 * companion protein-length CSV named after the exported file, and a status label reports progress.
 */
package GUI;

import Central.Result;

import FileHandler.FileHandler;
import FileHandler.ResultHandler;
import FileHandler.StavroXResultHandler;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

class XvisExporter extends JFrame{
	
	private static final long serialVersionUID = 2872854239935051264L;
	
	private JCheckBox onlySelectedBox = new JCheckBox("Export only selected candidates");
	private JButton saveXvisFileBtn = new JButton("Save xVis File");
	private JButton openXvis = new JButton("Go To xVis-Homepage"); 
	private JLabel fastaLabel = new JLabel("");
	
	/**
	 * Own list holding the same Result objects as the caller's list, so later selection changes on
	 * those objects are seen at save time.
	 */
	private ArrayList<Result> resultArrayList = new ArrayList<>();
	/**
	 * Protein length lines taken from the archive, or null, which the save handler treats as no
	 * length data available.
	 */
	private ArrayList<String> proteinLengths;
	
	private JLabel finishedLabel = new JLabel(" ");

	XvisExporter(ArrayList<Result> resArrayList, String zipFile){
		super("Export results to xVis input files");
		setIconImage(MainMeroXWindow.SoftwareIcon);
		Dimension size = new Dimension(530, 300);
		setSize(size);
		setMinimumSize(size);
		
		resultArrayList.addAll(resArrayList);
		
		// Archives with extension "zhrs" go to StavroXResultHandler; every other extension goes to
		// ResultHandler.
		switch (FileHandler.getExtension(zipFile)) {
		case "zhrs":
			proteinLengths = StavroXResultHandler.getProteinLengths(zipFile);
			break;
		default:
			proteinLengths = ResultHandler.getProteinLengths(zipFile);
			break;
		}
		
		onlySelectedBox.setSelected(false);
		
		openXvis.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String url = "https://xvis.genzentrum.lmu.de/login.php";
					Desktop.getDesktop().browse(URI.create(url));
				} catch (IOException e1) {}	
			}
		});
		
		
		saveXvisFileBtn.addActionListener((new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// The status text is set and a repaint requested before the export, so the window
				// shows work in progress.
				finishedLabel.setText("exporting xVis File!");
				refresh();
				
				// Filtering happens at click time, so it uses whatever selection the results carry
				// at that moment.
				if (onlySelectedBox.isSelected()) {
					
					//transfer only selected results
					ArrayList<Result> selectedArrayList = new ArrayList<Result>();
					for (Result res : resultArrayList)
						if (res.getSelected())
							selectedArrayList.add(res);
				
					// The companion path is the path returned by the xVis export with its
					// extension removed and "_proteinLength.csv" appended, so both files sit side
					// by side.
					String proteinLengthFile = FileHandler.getFileNoExtension(ResultHandler.exportToXvis(selectedArrayList)) + "_proteinLength.csv";
					if (proteinLengths != null){
						if (proteinLengthFile != null) {
							// The plural "Files" message appears only if the length file export
							// reports success.
							if (ResultHandler.exportProteinLengthFile(proteinLengths, selectedArrayList, proteinLengthFile))
								finishedLabel.setText("DONE exporting xVis Files!");
						}
					}
					else
						finishedLabel.setText("DONE exporting xVis File!");
				} else {
					String proteinLengthFile = FileHandler.getFileNoExtension(ResultHandler.exportToXvis(resultArrayList)) + "_proteinLength.csv";
					// Without protein lengths only the cross-link file is written, so the singular
					// message is shown.
					if (proteinLengths == null)
						finishedLabel.setText("DONE exporting xVis File!");
					else {
						if (proteinLengthFile != null) {
							if (ResultHandler.exportProteinLengthFile(proteinLengths, resultArrayList, proteinLengthFile))
								finishedLabel.setText("DONE exporting xVis Files!");
						}
					}
				}
			}
		}));			
		
		
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		
		JLabel label = new JLabel(
				"<html><body style='width: 100%;'>" + 
				"Export the cross-linking results for visualizaion in xVis " + 
				"(https://xvis.genzentrum.lmu.de/login.php). " + 
				"You will need a file containing the identified cross-links and" + 
				"a file with protein lengths " + 
				"(This file can be omitted if standard fasta headers" + 
				"are used in the fasta file and xVis will get this information from UNIPROT.)" + 
				"The export will run best, if standard fasta headers are used!");
		
		// The description label takes row 0 across three columns and absorbs extra space in both
		// directions.
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 3;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(10, 10, 10, 10);
		add(label,gc);
		
		
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.LINE_END;
		gc.gridy = 2;
		gc.gridx = 2;
		add(openXvis, gc);
		
		gc.gridy = 3;
		gc.gridx = 1;
		add(onlySelectedBox, gc);
		
		gc.gridy = 3;
		gc.gridx = 2;
		add(saveXvisFileBtn,gc);
		
		gc.gridy = 4;
		gc.gridx = 1;
		add(fastaLabel, gc);
		
		gc.gridy = 6;
		gc.gridx = 2;
		add(finishedLabel, gc);
		
		
		// Glue placed in column 0 of row 6 (gridy is still 6) with weightx 5 takes most of the
		// spare width, pushing the controls to the right.
		gc.gridx = 0;
		gc.weightx = 5;
		gc.fill = GridBagConstraints.HORIZONTAL;
		add(Box.createGlue(),gc);
		
		
		
	}
	
	/**
	 * Requests a repaint so the changed status text gets scheduled for drawing.
	 */
	private void refresh() {
		repaint();
	} 

	
}

/*
 * Shows one tab per non-null decoy analysis, each with a histogram of candidate and decoy hits per
 * score bin, an FDR step curve with mouse zooming, and two fields that convert between an FDR and
 * a score cut-off. The frame constructor scans every analysis before building tabs, because
 * whether an interprotein analysis is present changes the title of another tab. Each DecoyPanel
 * reads the counts and curve from its analysis once and wires buttons and mouse listeners to its
 * two graph panels. The press position stored in x0/y0 is shared by the drag and release handlers,
 * so a press must come first. Both graph panels turn data values into pixels through inner
 * Coordinate and Point classes, which read the panel's current size and axis bounds on every call.
 */
package GUI;

import Central.Candidate;
import Central.Core;
import Central.Decoy;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * This class displays the histogram of positive and negative example hits and
 * the FDR calculated from those values.
 */
class DecoyFrame extends JFrame{

	private static final long serialVersionUID = -7436604754167181568L;

	/**
	 * Null entries in the varargs array are skipped, so callers can pass analyses that were never
	 * computed.
	 */
	public DecoyFrame(Decoy... decoyAnalyses) {
		super("Decoy Analysis");
		
		JTabbedPane tabPane = new JTabbedPane();
		
		//if any of the decoy-analyses is interprotein crosslinking analysis, 
		//then differentiate between inter- and intraprotein crosslinking
		boolean interIntraDifferentiation = false;
		// This pass has to finish before any tab is built, since an interprotein analysis later in
		// the array still relabels an earlier type-4 tab.
		for (Decoy decoyAnalysis : decoyAnalyses) {
			if (decoyAnalysis != null) {
				if (decoyAnalysis.getXlType() == Candidate.INTERPROTEIN) {
					interIntraDifferentiation = true;
				}
			}
		}
		
		for (Decoy decoyAnalysis : decoyAnalyses) {
			if (decoyAnalysis != null) {
				String title = "Decoy Analysis Cross-Links";
				// Types 0 to 3 get fixed titles. Type 4 is titled "Intraprotein XL" only when an
				// interprotein analysis is also present, and it otherwise keeps the generic
				// default, as do all other type values.
				switch (decoyAnalysis.getXlType()) {
					case 0:
						title = "Dead-end XL (Type 0)";
					  break;
					case 1:
						title = "Intrapeptide XL (Type 1)";
					  break;
					case 2:
						title = "Interprotein XL";
					  break;
					case 3:
						title = "Peptide Score distribution";
						break;
					case 4:
						if (interIntraDifferentiation) {
							title = "Intraprotein XL";
						}
					}
				// Tabs appear in the order of the argument array.
				tabPane.add(title, new DecoyPanel(decoyAnalysis));
			}
		}
		
		this.add(tabPane);
	}
	
	/**
	 * This class displays the histogram of positive and negative example hits and
	 * the FDR calculated from those values.
	 */
	private class DecoyPanel extends JPanel{
		
		private static final long serialVersionUID = 8165127982253821740L;
		
		private JButton print = new JButton("Print");
		private JButton save = new JButton("Save to *.CSV");
		private JButton toScore = new JButton(">");
		private JButton toFDR = new JButton("<");
		private JTextField FDRText = new JTextField(4);
		private JTextField scoreText = new JTextField(4);

		/**
		 * Pixel position of the last mouse press on the FDR curve, written by mousePressed and
		 * read by mouseDragged and mouseReleased to span the zoom rectangle.
		 */
		private int x0;
		private int y0;
		
		public DecoyPanel(final Decoy decoyAnalysis){
			super();
			toScore.setToolTipText("calculate score cut-off for certain false discovery rate");
			toFDR.setToolTipText("calculate FDR for defined score");
			
			final int[] positives = decoyAnalysis.getPositives();
			final int[] negatives = decoyAnalysis.getAllNegatives();
			final int increment = decoyAnalysis.getIncrement();
			final DecoyGraphPanel decoyPanel = new DecoyGraphPanel(positives, negatives, increment);
			final FDRCurvePanel fdrCurvePanel = new FDRCurvePanel(decoyAnalysis.getFDRCurve()); 
			
			FDRText.setText("0.05");
			// The initial cut-off shown for FDR 0.05 has three decimals, while later
			// recalculations through the ">" button show one.
			scoreText.setText("" + Core.doubleToString( decoyAnalysis.getScore(0.05), 3 ));
			
			print.addActionListener (
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							PrintUtilities.printComponent( decoyPanel );
						}
					}
			);				
			
			save.addActionListener (
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)","csv");
							// The save dialog opens in the process's working directory.
							String dir = Paths.get("").toAbsolutePath().toString();
							JFileChooser fc1 = new JFileChooser(dir);
							fc1.setFileFilter( csvFilter );
							int returnVal = fc1.showSaveDialog( DecoyFrame.this );
							
							if (returnVal == JFileChooser.APPROVE_OPTION) {
								String decoyFile = fc1.getSelectedFile().getAbsolutePath();
								if (decoyFile != null) {
									// The ".csv" suffix is appended unless the last four
									// characters already match it, case-insensitively, so
									// "Hits.CSV" is kept as it is.
									if (!( decoyFile.substring(decoyFile.length()-4,decoyFile.length()).toLowerCase().equals(".csv") )) {
										decoyFile += ".csv";
									}
									File f = new File(decoyFile);
									// An existing file is left untouched and nothing is written to
									// it, without any message.
									if (!f.exists()){
										try {
								        PrintWriter pw = null;
								        Writer fw = new FileWriter(decoyFile);
								        Writer bw = new BufferedWriter(fw);
								        pw = new PrintWriter(bw);
											// One row per histogram bin; negatives must be at
											// least as long as positives. With increment 5, bin 3
											// holding 12 candidates and 4 decoys writes "15;12;4".
											for (int i=0; i<positives.length; i++){
								        // Each row is bin start; candidates; decoys, with the bin
								        // start computed as i times the analysis increment,
								        // and fields separated by semicolons.
								        pw.println((i*increment) + ";" + positives[i] + ";" + negatives[i]);
											}
								        if (pw != null)  pw.close();
									    } catch (IOException e){
									    	MessageWindow.showMessageDialog("Error initiating Decoy File. " + e, "Error", JOptionPane.ERROR_MESSAGE);
									    }
									}
								}
							}
						}
					}
				);				

			
			toScore.addActionListener (
					new ActionListener() {
						public void actionPerformed (ActionEvent event) {
							double FDR = 1.0;
							try{
								String text = FDRText.getText();
								FDR = Double.parseDouble(text);
							} catch(NumberFormatException e){
								//invalid format for FDR => use 1.0
							}
							// The score cut-off for the entered FDR is shown with one decimal.
							scoreText.setText("" + Core.doubleToString(decoyAnalysis.getScore(FDR), 1));
						}
					}
				);
			
			toFDR.addActionListener (
					new ActionListener() {
						public void actionPerformed (ActionEvent event) {
							double score = 1.0;
							try{
								score = Double.parseDouble(scoreText.getText());
							} catch(NumberFormatException e){
								//invalid format for score => use 1.0
							}
							// The q-value for the entered score replaces the FDR text, with three
							// decimals.
							FDRText.setText("" + Core.doubleToString(decoyAnalysis.getQValue(score), 3));
						}
					}
				);
			
			// Rebuilds the rectangle from the press point and the current pointer so that width
			// and height stay non-negative in any drag direction. A press at (200,100) dragged to
			// (150,130) gives x=150, y=100, width 50, height 30.
			fdrCurvePanel.addMouseMotionListener(new MouseMotionListener(){
				public void mouseDragged(MouseEvent event) {
					int x, y, width, height;
					if (event.getX() < x0) {
						x = event.getX();
						width = x0 - x;
					} else {
						x = x0;
						width = event.getX() - x;
					}
					if (event.getY() > y0) {
						y = y0;
						height = event.getY() - y;
					} else {
						y = event.getY();
						height = y0 - y;
					}
					fdrCurvePanel.drawZoomRect(x, y, width, height);
				}
				public void mouseMoved(MouseEvent event) {
					//nothing to do here
				}
			});
			
			// The wheel step count and pointer pixel are passed on unchanged;
			// FDRCurvePanel.mouseWheelZoom decides which axes change.
			fdrCurvePanel.addMouseWheelListener( new MouseWheelListener(){
				public void mouseWheelMoved(MouseWheelEvent e) {
					int x = (int) e.getPoint().getX();
					int y = (int) e.getPoint().getY();
					int wheel = e.getWheelRotation();
					fdrCurvePanel.mouseWheelZoom(x, y, wheel);
				}
			});
			
			fdrCurvePanel.addMouseListener(new MouseListener() {
				// Time of the previous release, used to detect two releases close together as a
				// reset gesture.
				long start = 0;

				public void mouseClicked(MouseEvent event) {
				}
				public void mouseEntered(MouseEvent event) {
				}
				public void mouseExited(MouseEvent event) {
				}
				public void mousePressed(MouseEvent event) {
					x0 = event.getX();
					y0 = event.getY();
				}
				public void mouseReleased(MouseEvent event) {
					// Only drags of more than 10 pixels along either axis zoom; smaller movements
					// count as clicks.
					if (Math.abs(x0 - event.getX()) > 10 || Math.abs(y0 - event.getY()) > 10) {
						int x, y, width, height;
						if (event.getX() < x0) {
							x = event.getX();
							width = x0 - x;
						} else {
							x = x0;
							width = event.getX() - x;
						}
						if (event.getY() > y0) {
							y = y0;
							height = event.getY() - y;
						} else {
							y = event.getY();
							height = y0 - y;
						}
						Rectangle rect = fdrCurvePanel.drawZoomRect(x, y, width, height);
						// The rectangle returned by drawZoomRect is already clipped to the plot
						// frame, and it is applied only when its corner has positive x and y.
						if (rect.getX() > 0 && rect.getY() > 0) {
							java.awt.Point p1 = new java.awt.Point((int) rect.getX(), (int) rect.getY());
							java.awt.Point p2 = new java.awt.Point((int) (rect.getWidth() + rect.getX()), (int) (rect.getHeight() + rect.getY()));
							fdrCurvePanel.setZoom((int) p1.getX(), (int) p1.getY(), (int) p2.getX(),(int) p2.getY());
						}
					}
					// A release within 400 ms of the previous one resets the zoom, even if that
					// release also ended a zoom drag; resetZoom picks the axes from where the
					// pointer is.
					if ((System.currentTimeMillis() - start) < 400)
						fdrCurvePanel.resetZoom(event);
					start = System.currentTimeMillis();
				}
			});

			// Grid layout: the cut-off summary and histogram at the top, the curve at rows 2 to 3,
			// glue in row 3 to take extra height, captions in row 4, and fields plus arrow buttons
			// in row 5.
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.weightx = 1;
			gc.weighty = 0;
			gc.gridx = 0;
			gc.gridy = 0;
			gc.fill = GridBagConstraints.BOTH;
			gc.insets = new Insets(5,5,5,5);
			gc.gridwidth = 7;

			// Score cut-offs at four fixed FDR levels, each with one decimal.
			add( new JLabel(		
					"FDR<0.25 (" + Core.doubleToString(decoyAnalysis.getScore(0.25),1) + ")" +
					"    FDR<0.1 (" + Core.doubleToString(decoyAnalysis.getScore(0.1),1) + ")" +
					"    FDR<0.05 (" + Core.doubleToString(decoyAnalysis.getScore(0.05),1) + ")" +
					"    FDR<0.01 (" + Core.doubleToString(decoyAnalysis.getScore(0.01),1) + ")" ), gc);
			gc.gridy = 3;
			gc.weighty = 1.0;
			add( Box.createGlue(), gc);
			
			gc.gridy = 0;
			gc.gridheight = 2;
			add(decoyPanel, gc);
			gc.gridy = 2;
			gc.gridheight = 2;
			add(fdrCurvePanel, gc);
			
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.insets = new Insets(5,5,5,5);
			gc.weighty = 0.0;
			gc.anchor = GridBagConstraints.EAST;
			gc.gridy = 4;
			gc.gridx = 0;
			add(new JLabel("FDR <"), gc);
			gc.gridx = 3;
			add(new JLabel("Score >"), gc);
			gc.gridy = 5;
			gc.weightx = 1;
			gc.gridx = 0;
			add(FDRText, gc);
			gc.gridx = 3;
			add(scoreText, gc);
	
			gc.gridx = 1;
			add(toFDR, gc);
			gc.gridx = 2;
			add(toScore, gc);
			
			gc.fill = GridBagConstraints.NONE;
			gc.weightx = 8.0;
			gc.gridx = 4;
			add( Box.createGlue(), gc);
			gc.gridx = 5;
			add(save, gc);
			gc.gridx = 6;
			add(print, gc);			
	
			
			
			
		}
		
		/**
		 * Histogram of candidate and decoy hits per score bin on a
		 * logarithmic y-axis.
		 */
		private class DecoyGraphPanel extends JPanel {

			private static final long serialVersionUID = 5383470866173678437L;
			private int[] positives;
			private int[] negatives;
			
			/**
			 * Y bounds are held as base-10 logarithms of hit counts; ymax is recomputed on every
			 * paint and ymin stays at log10(0.5), so a bin with one hit still gets a visible bar.
			 */
			private double ymax;
			private double ymin;
			
			/**
			 * The x axis always spans 20 bins, one unit per bin.
			 */
			private int xmin = 0;
			private int xmax = 20;
			/**
			 * Pixel margins around the plot; bottomOffset is also used as the top margin in
			 * Coordinate.toPoint.
			 */
			private final int bottomOffset = 50;
			private final int leftOffset = 70;
			private final int rightOffset = 50;
			
			/**
			 * Score width of one bin, used only to label bins with i * increment.
			 */
			private int increment;
			
			/**
			 * Constructor for DecoyGraphPanel
			 * @param positives The entries for the number of positives
			 * @param negatives The entries for the number of negatives
			 */
			private DecoyGraphPanel(int[] positives, int[] negatives, int increment){
				super();
				ymin = Math.log10(0.5);
				this.positives = positives;
				this.negatives = negatives;
				this.increment = increment;
			}
			
			/**
			 * Always reads bins 0 to 19, so both arrays need at least 20 entries.
			 */
			public void paintComponent(Graphics g) {
				
				super.paintComponent(g);
				int max = 0;
				FontMetrics metrics = g.getFontMetrics();
			
				int height = metrics.getHeight() / 3;
			
				//find maximum entry in matrix
				for (int i=0; i<20; i++){
					max = Math.max(max, positives[i]);
					max = Math.max(max, negatives[i]);
				}
				//set maximum of y-axis s.t. no values are cut off
				int graphMax = 1;
				// Rounds the largest count up to the next power of ten so no bar is cut off. A
				// maximum of 340 gives graphMax 1000 and ymax 3; with no hits at all graphMax
				// stays 1 and ymax is 0.
				while (graphMax < max){
					graphMax *= 10;
				}
				
				ymax = Math.log10(graphMax);
		
				//find size of window panel
				int winX = this.getWidth();
				int winY = this.getHeight();
					
				//draw axes and labels
				drawRotatedString("Number of Hits", 30, winY - bottomOffset - (winY - bottomOffset - metrics.stringWidth("Number of Hits")) / 2, 270, g);
				
				// The legend uses blue squares for candidates and red squares for decoys, matching
				// the bar colours below.
				g.drawString("Score", winX - 60 - (winX - leftOffset - metrics.stringWidth("Score")) / 2, winY - 9);
				g.setColor(Color.red);
				g.fillRect(winX - 150, winY - 9 - 2 * height, 2 * height, 2 * height);
				g.setColor(Color.black);
				g.drawRect(winX - 150, winY - 9 - 2 * height, 2 * height, 2 * height);
				g.drawString("Decoys", winX - 130, winY - 9);
				g.setColor(Color.blue);
				g.fillRect(winX - 250, winY - 9 - 2 * height, 2 * height, 2 * height);
				g.setColor(Color.black);
				g.drawRect(winX - 250, winY - 9 - 2 * height, 2 * height, 2 * height);
				g.drawString("Candidates", winX - 230, winY - 9);
				
				
				
				//draw coordinate system frame
				Point p1 = (new Coordinate(xmin, Math.pow(10,ymax))).toPoint();
				Point p2 = (new Coordinate(xmax, Math.pow(10,ymin))).toPoint();
				
				g.setColor(Color.white);
				g.fillRect( p1.getX(), p1.getY(), p2.getX()-leftOffset, p2.getY()-bottomOffset);
				
				g.setColor(Color.black);
				
				g.drawRect( p1.getX(), p1.getY(), p2.getX()-leftOffset, p2.getY()-bottomOffset);
				g.setColor(Color.black);
				
				int dash = leftOffset;
				int dashWidth = 4;
				
				//draw labels on y axis
				
					int width = metrics.stringWidth("1");
					p1 = (new Coordinate(0, 1)).toPoint();
					g.drawString("1", leftOffset - 10 - width, p1.getY() + height);
					
					// Draws 4-pixel dashes every 8 pixels from the left margin, then one last
					// segment that closes the gap to the right margin.
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						int add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					int add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
				
				int labelY = 1;
				while (labelY < graphMax) {
					width = metrics.stringWidth("" + 2 * labelY);
					p1 = (new Coordinate(0, 2 * labelY)).toPoint();
					g.drawString("" + 2 * labelY, leftOffset - 10 - width, p1.getY() + height);
					
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());

					width = metrics.stringWidth("" + 5 * labelY);
					p1 = (new Coordinate(0, 5 * labelY)).toPoint();
					g.drawString("" + 5 * labelY, leftOffset - 10 - width, p1.getY() + height);
					
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					
					width = metrics.stringWidth("" + 10 * labelY);
					p1 = (new Coordinate(0, 10 * labelY)).toPoint();
					g.drawString("" + 10 * labelY, leftOffset - 10 - width, p1.getY() + height);
					
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					
					p1 = (new Coordinate(0, 3 * labelY)).toPoint();
					dash = leftOffset;
					dashWidth = 2;
					g.setColor( new Color(200,200,200) );
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					
					p1 = (new Coordinate(0, 4 * labelY)).toPoint();
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					
					p1 = (new Coordinate(0, 6 * labelY)).toPoint();
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
										
					p1 = (new Coordinate(0, 7 * labelY)).toPoint();
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					
					p1 = (new Coordinate(0, 8 * labelY)).toPoint();
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
										
					p1 = (new Coordinate(0, 9 * labelY)).toPoint();
					dash = leftOffset;
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					
					// Restores the dash width and colour that the labelled lines of the next
					// decade expect.
					labelY = labelY * 10;
					dashWidth = 4;
					g.setColor(Color.black);
				}
				
				//draw x-axis value histogram
				for (int i = 0; i < 20; i++){
					g.setColor(Color.black);
					width = metrics.stringWidth("" + i * increment) / 2;
					p1 = (new Coordinate(i + 0.5, 1)).toPoint();
					g.drawString("" + i * increment, (p1.getX() - width), (winY - bottomOffset) + 20);
					
					g.setColor(Color.blue);
					p1 = (new Coordinate(i + 0.15, positives[i])).toPoint();
					p2 = (new Coordinate(i + 0.5, Math.pow(10,ymin))).toPoint();
					g.fillRect( p1.getX(), p1.getY(), p2.getX()-p1.getX(), p2.getY()-p1.getY());
					
					g.setColor(Color.red);
					p1 = (new Coordinate(i + 0.5, negatives[i])).toPoint();
					p2 = (new Coordinate(i + 0.85, Math.pow(10,ymin))).toPoint();
					g.fillRect( p1.getX(), p1.getY(), p2.getX()-p1.getX(), p2.getY()-p1.getY());
				}
			}
			
			/**
			 * Rotation is applied to a copy of the Graphics, which is then disposed, so later
			 * drawing on g is not rotated.
			 */
			private void drawRotatedString(String text, int x, int y, double angle, Graphics g){
				Graphics2D g2d = (Graphics2D)g.create();
			    g2d.rotate(Math.toRadians(angle), x, y);
			    g2d.drawString(text, x, y);
			    g2d.dispose();
			}
			

			
			private class Point{
				private int x;
				private int y;
				
				private Point(int x,int y){
					this.x = x;
					this.y = y;
				}
				
				public int getX(){
					return x;
				}
				
				public int getY(){
					return y;
				}
				
				public String toString(){
					return " " + x + " " + y;
				}
			}

			/**
			 * Maps a bin position (linear) and a hit count (log10) to pixels. At width 1120 there
			 * are (1120-50-70)/20 = 50 pixels per bin, so x = 3 lands at 220. The y axis uses
			 * bottomOffset as both the top and bottom margin.
			 */
			class Coordinate{
				private double x;
				private double y;
				
				private Coordinate(double x, double y){
					this.x = x;
					this.y = y;
				}
				
				private Point toPoint(){
					int winX = getWidth();
					int winY = getHeight(); 
					double scaleX = (double)(( winX - rightOffset - leftOffset) ) / (double)(( xmax - xmin ));
					double scaleY = (double)(( winY - bottomOffset - bottomOffset) ) / ( ymax - ymin );
					int xPoint = (int) ( x * scaleX ) + leftOffset;
					int yPoint = winY - bottomOffset - (int) Math.round(( Math.log10(y) - ymin ) * scaleY);
					return new Point(xPoint, yPoint);
				}
				
				public String toString(){
					return " " + x + " " + y;
				}
			}
			
			
		}
		
		/**
		 * Plots FDR against score as a step curve and keeps its visible range in xmin, xmax and
		 * ymax, changed by drag, wheel and reset; ymin is fixed at 0.
		 */
		private class FDRCurvePanel extends JPanel {
			
			private static final long serialVersionUID = -3296263407745210603L;
			private double xmin;
			private double xmax;
			private double ymax;
			/**
			 * Full-range bounds taken in the constructor; every reset and every wheel clamp
			 * returns to these values.
			 */
			private double resXmin;
			private double resXmax;
			private double resYmax;
			private final double ymin = 0.0;
			private int leftOffset;
			private int rightOffset;
			private int topOffset;
			private int bottomOffset;
			/**
			 * Grey zoom outline; (-1,-1,0,0) marks that no rectangle is pending.
			 */
			private Rectangle zoomRect = new Rectangle(-1,-1,0,0);
			/**
			 * Receives the previous bounds on each setZoom and is emptied by resetZoom(null).
			 */
			private ArrayList<Zoom> zoomHistory = new ArrayList<Zoom>();
			private TreeMap<Double, Double> fdrCurve = new TreeMap<Double, Double>();
			
			public FDRCurvePanel(TreeMap<Double, Double> fdrCurve) {
				// The entries are copied into this panel's own map, so the displayed curve does
				// not follow later changes to the caller's map.
				this.fdrCurve.putAll(fdrCurve);				
				xmin = 0.0;
				// The x range runs from 0 to the highest score key, and the y range from 0 to the
				// FDR at the lowest score. The curve must not be empty, because lastKey throws on
				// an empty map.
				xmax = fdrCurve.lastKey();
				ymax = fdrCurve.firstEntry().getValue();
				resXmax = xmax;
				resXmin = xmin;
				resYmax = ymax;
				leftOffset = 70;
				rightOffset = 50;
				topOffset = 0;
				bottomOffset = 70;

			}
			
			public void paintComponent(Graphics g) {
				this.setVisible(false);
				super.paintComponent(g);
				FontMetrics metrics = g.getFontMetrics();
				int col = xDist(xmax-xmin);
				int row = yDist(ymax);
				boolean[][] collisionMatrix = new boolean[col][row];
				for (int i = 0; i < col; i++) {
					for (int j = 0; j < row; j++) {
						collisionMatrix[i][j] = false;
					}
				}
				
				//draw axis labels
				drawRotatedString("FDR", leftOffset - rightOffset, (getHeight() - topOffset - bottomOffset + metrics.stringWidth("FDR")) / 2 + topOffset, 270, g);
				Font defaultFont = g.getFont();
				g.setFont(new Font(defaultFont.getFontName(), Font.ITALIC, defaultFont.getSize()));
				g.drawString("Score", (getWidth() - leftOffset - rightOffset - metrics.stringWidth("Score")) / 2 + leftOffset, getHeight() - bottomOffset + 50);
				g.setFont(defaultFont);
				
				//draw coordinate system frame
				Point p1 = (new Coordinate(xmin, ymax)).toPoint();
				Point p2 = (new Coordinate(xmax, ymin)).toPoint();

				g.setColor(Color.white);
				g.fillRect( p1.getX(), p1.getY(), p2.getX()-leftOffset, p2.getY()-topOffset);
				drawGraphSystem(g);
				defaultFont = new Font(defaultFont.getFontName(), defaultFont.getStyle(), 15);
				g.setFont(defaultFont);
				g.setColor(Color.blue);
				int lastX = -1;
				int lastY = -1;
				// Keys are visited in ascending score order, and each point after the first adds a
				// vertical step at the previous x followed by a horizontal run to the new x.
				// Points outside the visible range are pinned to the plot edges. For example, (10,
				// 0.2) followed by (12, 0.1) drops at x(10) from y(0.2) to y(0.1) and then runs to
				// x(12).
				for (double x : fdrCurve.keySet()) {
					double y = fdrCurve.get(x);
					Point p = (new Coordinate(x, y)).toPoint();
					if (x <= xmin)
						p.x = leftOffset;
					if (x >= xmax)
						p.x = this.getWidth() - rightOffset;
					if (y >= ymax)
						p.y = topOffset;
					if (lastX >= 0 && lastY >= 0) {
						g.drawLine(lastX, lastY, lastX, p.y);
						g.drawLine(lastX, p.y, p.x, p.y);
					}
					lastX = p.x;
					lastY = p.y;
				}
				g.setColor(Color.black);
				g.drawRect( p1.getX(), p1.getY(), p2.getX() - leftOffset, p2.getY() - topOffset);
				g.setColor(Color.gray);
				// The zoom outline is drawn last so that it stays on top of the curve.
				g.drawRect(zoomRect.x, zoomRect.y, zoomRect.width, zoomRect.height);
				this.setVisible(true);
			}
			
			private void drawRotatedString(String text, int x, int y, double angle, Graphics g){
				Graphics2D g2d = (Graphics2D)g.create();
			    g2d.rotate(Math.toRadians(angle), x, y);
			    g2d.drawString(text, x, y);
			    g2d.dispose();
			}

			/**
			 * Picks the first tick spacing in the table that is at least 50 pixels wide, stopping
			 * at index 15 (500). At 10 pixels per score unit, 5.0 gives exactly 50 pixels and is
			 * chosen.
			 */
			private void drawGraphSystem(Graphics g) {
				FontMetrics metrics = g.getFontMetrics();
				g.setColor(Color.black);
				double[] scaling = {0.05, 0.1, 0.2, 0.25, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 25.0, 50.0, 100.0, 200.0, 400.0, 500.0, 1000.0};
				int j = 0;
				double skip;
				do {
					skip = scaling[j++];
				} while (xDist(skip) < 50 && j < 16);
				for (double i = 0.0; i <= xmax; i += skip) {
					if (i >= xmin) {
						Point p1 = (new Coordinate(i, 0.0)).toPoint();
						// moveY changes the point itself, so the label below is placed 10 + 16 =
						// 26 pixels under the axis. Arguments are evaluated left to right, so getY
						// still returns the old value.
						g.drawLine( p1.getX(), p1.getY(), p1.getX(), p1.moveY(10));
						String label = Core.doubleToString(i, 4);
						g.drawString(label, p1.moveX(-metrics.stringWidth(label) / 2), p1.moveY(16));
					}
					// Adds nine minor ticks between major ticks, with the middle one longer (7
					// versus 5 pixels), drawn only inside the visible range.
					for (j = 1; j < 10; j++) {
						if (i + 0.1 * j * skip <= xmax && i + 0.1 * j * skip >= xmin) {
							Point p1 = (new Coordinate(i + 0.1 * j * skip, 0.0)).toPoint();
							if (j == 5) {
								g.drawLine( p1.getX(), p1.getY(), p1.getX(), p1.moveY(7));
							} else {
								g.drawLine( p1.getX(), p1.getY(), p1.getX(), p1.moveY(5));
							}
						}
					}
				}
				double[] scaling1 = {0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 25.0, 50.0};
				j = 0;
				double skip1;
				// The y spacing comes from its own table with a 25-pixel minimum; every entry up
				// to 50 can be chosen.
				do {
					skip1 = scaling1[j++];
				} while (yDist(skip1) < 25 && j < 16);				
				for (double i = 0.0; i <= ymax; i += skip1) {
					if (i >= ymin) {
						Point p1 = (new Coordinate(xmin, i)).toPoint();
						g.drawLine( p1.getX(), p1.getY(), p1.moveX(-10), p1.getY());
						String label = Core.doubleToString(i, 4);
						// After moveX(-10) above, the label's right edge sits 15 pixels left of
						// the axis, and its baseline is shifted down 5 pixels.
						g.drawString(label, p1.moveX(-5-metrics.stringWidth(label)), p1.moveY(5));
					}
					for (j = 1; j < 10; j++) {
						if (i + 0.1 * j * skip1 <= ymax && i + 0.1 * j * skip1 >= ymin) {
							Point p1 = (new Coordinate(xmin, i + 0.1 * j * skip1)).toPoint();
							if (j == 5) {
								g.drawLine( p1.getX(), p1.getY(), p1.moveX(-7), p1.getY());
							} else {
								g.drawLine( p1.getX(), p1.getY(), p1.moveX(-5), p1.getY());
							}
						}
					}
				}
				g.setColor(Color.LIGHT_GRAY);
				// Light grey dashed guides mark the four FDR levels listed in the summary label;
				// dash is reset for each level.
				double[] fdrs = new double[]{0.01, 0.05, 0.1, 0.25};
				int dash = leftOffset;
				int dashWidth = 4;
				int winX = getWidth();
				for (double fdr : fdrs) {
					Point p1 = (new Coordinate(xmin, fdr)).toPoint();
					while (dash + dashWidth <= winX - rightOffset - dashWidth) {
						int add = dashWidth;
						g.drawLine(dash, p1.getY(), dash + add, p1.getY());
						dash += 2 * dashWidth;
					}
					int add = winX - rightOffset - dash;
					g.drawLine(dash, p1.getY(), dash + add, p1.getY());
					dash = leftOffset;
				}
			}

			/**
			 * Converts the pixel corners to data values using the bounds that were current before
			 * this zoom. The score range changes only when it would be wider than 0.05. ymax
			 * becomes the larger corner FDR only while the current ymax exceeds 0.02, and the
			 * bottom always stays at 0.
			 */
			private void setZoom(int x1, int y1, int x2, int y2) {
				Point p1 = new Point(x1, y1);
				Point p2 = new Point(x2, y2);
				zoomHistory.add(new Zoom(xmax, xmin, ymax, ymin));
				double xMin, xMax;
				if (p1.toCoordinate().getX() > p2.toCoordinate().getX()) {
					xMin = p2.toCoordinate().getX();
					xMax = p1.toCoordinate().getX();
				} else {
					xMin = p1.toCoordinate().getX();
					xMax = p2.toCoordinate().getX();
				}
				//check, if zooming showed any result
				if (xMax - xMin > 0.05) {
					xmin = xMin;
					xmax = xMax;
				}
				if (ymax > 0.02)
					ymax = Math.max(p1.toCoordinate().getY(), p2.toCoordinate().getY());
				zoomRect = new Rectangle(-1,-1,0,0);
				repaint();
			}
			
			/**
			 * Clips the requested rectangle to the plot frame, stores it for painting and returns
			 * it. A rectangle dragged past the left edge starts at leftOffset and loses the
			 * overhang from its width.
			 */
			private Rectangle drawZoomRect(int x, int y, int width, int height) {
				Point p1 = (new Coordinate(xmin, ymax)).toPoint();
				Point p2 = (new Coordinate(xmax, ymin)).toPoint();
				Point r1 = new Point(x, y);
				Point r2 = new Point(x + width, y + height);
				if (r1.getX() < p1.getX()) {
					x = p1.getX();
					width = r2.getX() - x;
				}
				if (r1.getY() < p1.getY()) {
					y = p1.getY();
					height = r2.getY() - y;
				}
				if (r2.getX() > p2.getX()) {
					width = p2.getX() - x;
				}
				if (r2.getY() > p2.getY()) {
					height = p2.getY() - y;
				}
				zoomRect = new Rectangle(x, y, width, height);  		
				this.repaint();
				return zoomRect;
			}
			
			/**
			 * The horizontal zoom runs when the pointer is between the side margins. A positive
			 * wheel value widens the range by 10% per step and a negative one narrows it, keeping
			 * the score under the pointer at the same relative position. With range 0 to 100, the
			 * pointer at 25% and wheel -1, the width becomes 90 and the range 2.5 to 92.5. An edge
			 * moves only while it stays inside the full range, and a width larger than the full
			 * range restores it.
			 */
			private void mouseWheelZoom(int x, int y, int wheel) {
				Coordinate center = (new Point(x, y)).toCoordinate();
				if (x > leftOffset && x < this.getWidth() - rightOffset && y > topOffset) {
					double zoomFactor = 0.1;
					double mouseRel = (this.getWidth() - rightOffset - x) / ((double) (this.getWidth() - rightOffset - leftOffset));
					double width = xmax - xmin;
					width = width * (1 + wheel * zoomFactor);
					double left = center.getX() - width * (1 - mouseRel);
					double right = center.getX() + width * mouseRel;
					if (resXmin < left) {
						xmin = left;
					}
					if (resXmax > right) {
						xmax = right;
					}
					if (width > resXmax - resXmin) {
						xmin = resXmin;
						xmax = resXmax;
					}
				}
				// The vertical zoom also runs over the left axis. The factor grows with the square
				// of the pointer's depth in the plot, so at the bottom edge with wheel -1 ymax
				// becomes 0.9 * ymax, while near the top it barely changes. ymax never exceeds
				// resYmax. Inside the plot both axes change in one wheel event.
				if (y > topOffset && y < this.getHeight() - bottomOffset && x < this.getWidth() - rightOffset) {
					double zoomFactor = 0.1;
					double intensity = ((double) (y - topOffset)) / ((double) (this.getHeight() - topOffset - bottomOffset));
					double height = ymax * (1 + (wheel * zoomFactor * intensity * intensity));
						if (resYmax > height)
							ymax = height;
						else
							ymax = resYmax;
					}
				zoomRect = new Rectangle(-1,-1,0,0);
				this.repaint();
			}
			
			/**
			 * The double-click location picks what is reset: left of the plot resets only the FDR
			 * axis, below the plot only the score axis, and anywhere else both. Passing null
			 * resets both axes and also clears the zoom history.
			 */
			private void resetZoom(MouseEvent e) {
				if (e != null) {
					Point p1 = new Point(e.getX(), e.getY());
					if (p1.getX() < leftOffset) {
						ymax = resYmax;
					} else if (p1.getY() > this.getHeight() - bottomOffset) {
						xmax = resXmax;
						xmin = resXmin;
					} else {
						xmax = resXmax;
						xmin = resXmin;
						ymax = resYmax;
					}
				} else {
					xmax = resXmax;
					xmin = resXmin;
					ymax = resYmax;
					zoomHistory.clear();
				}
				zoomRect = new Rectangle(-1,-1,0,0);
				this.repaint();
			}
			
			/**
			 * Pixel length of a data span under the current scale, used to space the ticks.
			 */
			private int xDist(double z) {
				return Math.abs(new Coordinate(z, 0.0).toPoint().getX() - new Coordinate(0.0, 0.0).toPoint().getX()); 
			}

			private int yDist(double z) {
				return Math.abs(new Coordinate(0.0, z).toPoint().getY() - new Coordinate(0.0, 0.0).toPoint().getY()); 
			}
			
			private class Point {
				private int x;
				private int y;

				private Point(int x, int y){
					this.x = x;
					this.y = y;
				}

				public int getX() {
					return x;
				}

				public int getY() {
					return y;
				}

				/**
				 * Unlike a plain getter, this shifts the stored point and returns the new
				 * coordinate, so repeated calls add up.
				 */
				private int moveX(int z) {
					return x += z;
				}

				private int moveY(int z) {
					return y += z;
				}

				/**
				 * Inverse of Coordinate.toPoint without rounding, using the current bounds and
				 * panel size.
				 */
				private Coordinate toCoordinate(){
					int winX = getWidth();
					int winY = getHeight(); 
					double scaleX = (double)(( winX - leftOffset - rightOffset) ) / ( xmax - xmin );
					double scaleY = (double)(( winY - topOffset - bottomOffset) ) / ( ymax - ymin );
					double xCoordinate = ( x - leftOffset ) / scaleX + xmin;
					double yCoordinate = ( winY - y - bottomOffset) / scaleY + ymin;
					return new Coordinate(xCoordinate, yCoordinate);
				}

				public String toString(){
					return " " + x + " " + y;
				}
			}
			
			private class Coordinate {
				private double x;
				private double y;
				
				private Coordinate(double x, double y){
					this.x = x;
					this.y = y;
				}
				
				public double getX(){
					return x;
				}
				
				public double getY(){
					return y;
				}
				
				/**
				 * Linear map with the y axis flipped. At width 620 the plot is 500 pixels wide,
				 * and with a range of 0 to 100 (5 pixels per unit) x = 40 lands at pixel 270.
				 */
				private Point toPoint(){
					int winX = getWidth();
					int winY = getHeight(); 
					double scaleX = (double)(( winX - leftOffset - rightOffset) ) / ( xmax - xmin );
					double scaleY = (double)(( winY - topOffset - bottomOffset) ) / ( ymax - ymin );
					int xPoint = (int) Math.round(( x - xmin ) * scaleX) + leftOffset;
					int yPoint = winY - (int) Math.round(( y - ymin ) * scaleY) - bottomOffset;
					return new Point(xPoint, yPoint);
				}
				
				public String toString(){
					return " " + x + " " + y;
				}
			}
		}
	}
}

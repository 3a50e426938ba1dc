/*
 * Renders one cross-link identification result into a PNG, JPG, EMF or EPS file. The constructor
 * builds an off-screen 1024x768 panel that loads everything at once: it runs Core to get the
 * identified ions, matches them to the spectrum peaks by exact mass into PrintIon records, and
 * stores them through assignSpectrum and showView. print() picks a FreeHEP graphics backend from
 * the file extension and paints the panel into it between startExport and endExport.
 * paintComponent draws a text header, an annotated spectrum plot whose labels avoid each other
 * through a pixel collision grid, and a fragment map of the two linked peptides with an intensity
 * colour scale.
 */
package FileHandler;

import Central.Core;
import Central.IdentifiedIon;
import Central.Ion;
import Central.LinkPositions;
import Central.PrintIon;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Peptide;

import Sorter.SortIdentifiedIons;
import Sorter.SortPrintIons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ImageGraphics2D;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;

/**
 * Holds the target path and a fully loaded panel, so print needs no other setup after
 * construction.
 */
public class SaveCandidates
{
	/**
	 * Target path; print replaces its extension with ".EPS" when the format is not recognised, so
	 * it can change after a call.
	 */
	private String fileName;
	private PrintPanel printPanel;
	
	// Constructs the SaveCandidates
	// <Result result>
	// <LinkPositions linkPos>
	// <String fileName>
	public SaveCandidates(Result result, LinkPositions linkPos, String fileName)
	{
		this.fileName = fileName;
		// All data loading happens inside the PrintPanel constructor; the panel is never shown on
		// screen and is only painted through print.
		printPanel = new PrintPanel(result, linkPos);
		printPanel.repaint();
	}
	
	// Prints the result to disk
	public void print()
	{
		try
		{
			VectorGraphics g;
			// The extension is upper-cased before matching, so "out.png" and "out.PNG" both select
			// the PNG case.
			String extension = FileHandler.getExtension(fileName).toUpperCase();
			switch (extension)
			{
			case "PNG":
				// The panel size fixed in the PrintPanel constructor (1024x768) becomes the image
				// size.
				g = new ImageGraphics2D(new File(fileName), printPanel.getSize(), "png");
				break;
			case "JPG":
				g = new ImageGraphics2D(new File(fileName), printPanel.getSize(), "jpg");
				break;
			case "EMF":
				g = new EMFGraphics2D(new File(fileName), printPanel.getSize());
				break;
			case "EPS":
				g = new PSGraphics2D(new File(fileName), printPanel.getSize());
				break;
			default:
				// unknown formats are written as EPS
				fileName = FileHandler.getFileNoExtension(fileName) + ".EPS";
				g = new PSGraphics2D(new File(fileName), printPanel.getSize());
			}
			// startExport must run before painting and endExport finishes writing the file; any
			// exception in this block is dropped without output.
			try
			{
				g.startExport();
				// JPanel.print routes the drawing to paintComponent with the exporting graphics,
				// so everything paintComponent draws ends up in the file.
				printPanel.print(g); 
				g.endExport();
			}
			catch (Exception e)
			{
			}
		}
		catch (FileNotFoundException ex)
		{
			// Reached when one of the backend constructors cannot open the target file; nothing is
			// written in that case.
			ex.printStackTrace();
		}
	}

	// Class that extends JPanel and is used to
	// paint the result in a JPanel
	private class PrintPanel extends JPanel 
	{
		/**
		 * Present only because JPanel is serializable.
		 */
		private static final long serialVersionUID = 4004855564971657498L;
		private Result result;
		private LinkPositions linkPos;
		// Visible range of the spectrum plot
		private double xmin;
		/**
		 * xmin, xmax and ymax are the drawn range; resetZoom sets them from the data, but
		 * paintComponent sets them again to fixed values before drawing.
		 */
		private double xmax;
		private double ymax;
		/**
		 * Default range derived from the spectrum in assignSpectrum and read by resetZoom.
		 */
		private double resXmin;
		private double resXmax;
		private double resYmax;
		/**
		 * Fixed at zero, so every peak is drawn up from the baseline; xDist and yDist also use it
		 * as their zero reference.
		 */
		private final double ymin = 0.0;
		// The offsets allow to pad in the
		// margins of the panel
		private int leftOffset;
		/**
		 * Margins in pixels around the plot area; toPoint, isOccupied and occupy all subtract
		 * them, so they must match the values set in paintComponent.
		 */
		private int rightOffset;
		private int topOffset;
		private int bottomOffset;
		/**
		 * Set by assignSpectrum; while it is null, paintComponent skips the spectrum plot.
		 */
		private Spectrum spec;

		/**
		 * One entry per spectrum peak, sorted with SortPrintIons, and replaced as a whole by
		 * assignSpectrum.
		 */
		private ArrayList<PrintIon> printIon = new ArrayList<PrintIon>();
		/**
		 * Peptide sequences set by showView; the peptide map is drawn only when pep1 is not empty.
		 */
		private String pep1 = "";
		private String pep2 = "";
		/**
		 * Link sites as character indexes into pep1 and pep2, used as substring bounds when
		 * measuring text widths.
		 */
		private int linkPos1 = 0;
		private int linkPos2 = 0;
		private String pep1Letter;
		private String pep2Letter;
		/**
		 * Set by showView to the same list object as identified.
		 */
		private ArrayList<IdentifiedIon> identifiedIon;
		/**
		 * Cross-linker fragments assigned to each peptide side; paintComponent fills them and
		 * swaps the two sites when linkPos.getOneIsOne() is false.
		 */
		private ArrayList<CrossLinkFragment> mod1, mod2;
		
		private PrintPanel(Result result, LinkPositions linkPos)
		{
			this.result = result;
			this.linkPos = linkPos;
			this.setBackground(Color.white);
			// This size defines both the plot scale in toPoint and the exported image dimensions.
			this.setSize(new Dimension(1024, 768));
			this.setBorder(BorderFactory.createEmptyBorder());
			loadPrintPanel();
		}
	
		// Loads all the data and calculates
		// all query points
		private void loadPrintPanel()
		{
			SpectrumEntry[] spectrum = result.getSpectrum().getSpectrum();
			ArrayList<PrintIon> printIon = new ArrayList<>();

			Spectrum spec = result.getSpectrum();
			// One percent of the highest intensity, so dividing by it gives a percentage; for
			// example, a maximum of 5000 gives 50, and a peak of 2500 becomes 50.0.
			double specMax = spec.getMax() / 100.0;
			
			// Core works out the fragment ions for these link positions; they are sorted before
			// being matched to peaks.
			Core core = new Core(result.getCandidate(), result.getSpectrum());
			core.setIonType();
			identified = core.getIons(linkPos);
			Collections.sort(identified, new SortIdentifiedIons());
			
			int ionPos;
			int peptide;
			String boxText;
			char type;

			double x, xi;
			for (int i = 0; i < spectrum.length; i++)
			{
				x = spectrum[i].getMass();
				boxText = "";
				String lossString = " ";
				String modName = "";
				ionPos = 0;
				peptide = -1;
				type = ' ';
				// Collects every identified ion whose measured mass equals this peak's mass
				// exactly (double ==); several matches add several lines to the label.
				for (int j = 0; j < identified.size(); j++)
				{
					IdentifiedIon ion = identified.get(j);
					xi = ion.getMeasured();
					if (x == xi)
					{
						// Keeps a single type while all matches agree and switches to '0' on the
						// first disagreement; for example, a b and a y ion on one peak give '0',
						// which then stays.
						if (type == ' ' || type == ion.getIon().getType())
							type = ion.getIon().getType();
						else
							type = '0';
						// Each matched ion adds a line that ends in a newline, so an unmatched
						// peak's label holds only the mass and has no newline; paintComponent uses
						// this to tell unidentified peaks apart.
						boxText += ion.getIon().toBoxString() + "\n";
						ionPos = ion.getIonPos();
						peptide = ion.getPeptide();
						lossString += ion.getIon().getLoss();
						// Any exception while reading the mod name is swallowed, which leaves
						// modName unchanged for that ion.
						try
						{
							modName += ion.getIon().getMod().getName();
						}
						catch (Exception ex)
						{
						}
					}
				}
				// The peak mass always forms the last label line, formatted with the MS/MS digit
				// setting.
				boxText += Core.doubleToString(x, Settings.getDigitsMSMS());
				SpectrumEntry entry = spectrum[i];
				printIon.add(new PrintIon(x, entry.getIntensity() / specMax,
						0.0, type, boxText, ionPos, peptide, lossString,
						modName, entry.isNoise()));
			}
			// Sorting comes first because the drawing loop walks the list in order, and the order
			// decides which peaks win label space.
			Collections.sort(printIon, new SortPrintIons());
			assignSpectrum(result, printIon, linkPos);
			resetZoom();
			// Passes the first and second peptide sequences, their letters, the integer link sites
			// and the identified-ion list to be stored for the map.
			showView(result.getCandidate().getPeptide(true).getSequence(), result.getCandidate().getPep1Letter(), result.getCandidate().getPeptide(false).getSequence(), result.getCandidate().getPep2Letter(), linkPos.getIntPos1(), linkPos.getIntPos2(), identified);
		}
		
		// Overrides the method PaintComponent(Graphics g) from
		// JPanel to paint the panel from scratch
		@Override
		public void paintComponent(Graphics g)
		{
			// Lets JPanel paint the white background first, so each export starts from an empty
			// canvas.
			super.paintComponent(g);
			CrossLinker xl = result.getCandidate().getLinker();
			Peptide pep1, pep2;
			FontMetrics metrics = g.getFontMetrics();
			int textHeight = metrics.getHeight();
			// The header text starts 50 px from the left; it is set to 70 later for the plot
			// margin.
			leftOffset = 50;

			pep1 = result.getCandidate().getPeptide(true);
			pep2 = result.getCandidate().getPeptide(false);
			g.drawString("Scan: " + result.getSpectrum().getScan(), leftOffset, textHeight);
			g.drawString("theor. Mass (M + H+): " + result.getCandidate().getRealMass(), leftOffset, 2 * textHeight);
			g.drawString("Precursor Mass (M + H+): " + result.getSpectrum().getRealMass(), leftOffset, 3 * textHeight);
			g.drawString("Deviation " + Core.doubleToString(result.getDeviation(), Settings.getDigitsDeviation()) + " ppm", leftOffset, 4 * textHeight);
			g.drawString("m/z: " + result.getSpectrum().getMass(), leftOffset, 5 * textHeight);
			g.drawString("Charge: +" + result.getSpectrum().getCharge(), leftOffset, 6 * textHeight);
			// The second header column sits 300 px to the right of the first.
			g.drawString("Peptide " + result.getCandidate().getPep1Letter() + ":" + result.getCandidate().getPeptide(true).getFullSequence() + " (" + linkPos.getLinkPos1() + ")", leftOffset + 300, 1 * textHeight);
			String protein = pep1.getProtein();
			// Names longer than 11 characters are cut to their first 8 plus ".."; a 15-character
			// name becomes 10 characters.
			if (protein.length() > 11)
				protein = protein.substring(0, 8) + "..";
			g.drawString("(" + protein + " from " + pep1.getFrom() + " to " + pep1.getTo() + ")", leftOffset + 300, 2 * textHeight);
			g.drawString("Peptide " + result.getCandidate().getPep2Letter() + ":" + result.getCandidate().getPeptide(false).getFullSequence() + " (" + linkPos.getLinkPos2() + ")", leftOffset + 300, 3 * textHeight);
			protein = pep2.getProtein();
			if (protein.length() > 11)
				protein = protein.substring(0, 8) + "..";
			g.drawString("(" + protein + " from " + pep2.getFrom() + " to " + pep2.getTo() + ")", leftOffset + 300, 4 * textHeight);
			g.drawString("Crosslinker: " + xl.getName(xl.isLight()), leftOffset + 300, 5 * textHeight);

			// Start time for the one-second label budget checked in the label loop.
			long start = System.currentTimeMillis();

			// The plot is always drawn for m/z 100 to 1800 and 0 to 109 %, whatever resetZoom set;
			// peaks outside that window are not drawn.
			xmin = 100.0;
			xmax = 1800.0;
			ymax = 109.0;
			resXmax = 1800.0;
			resXmin = 100.0;
			resYmax = 109.0;
			leftOffset = 70;
			rightOffset = 30;
			topOffset = 10;
			bottomOffset = 70;
			
			// One grid cell per plot pixel; with the 1024x768 panel the plot is 1024-70-30 = 924
			// px wide and 768-10-70 = 688 px high, so col = 924 and row = 688.
			int col = xDist(xmax - xmin);
			int row = yDist(ymax - ymin);
			boolean[][] collisionMatrix = new boolean[col][row];
			for (int i = 0; i < col; i++)
			{
				for (int j = 0; j < row; j++)
				{
					collisionMatrix[i][j] = false;
				}
			}
			// Turns the axis title by 270 degrees and centres it vertically in the plot using the
			// width of "relative Intensity".
			drawRotatedString("relative Intensity [%]", leftOffset - 50,
					(getHeight() - topOffset - bottomOffset + metrics.stringWidth("relative Intensity"))
							/ 2 + topOffset, 270.0, g);
			Font defaultFont = g.getFont();
			g.setFont(new Font(defaultFont.getFontName(), Font.ITALIC,
					defaultFont.getSize()));
			// Writes the x-axis title in italics 50 px below the plot, then restores the font.
			g.drawString("m/z", (getWidth() - leftOffset - rightOffset
					- metrics.stringWidth("mass m/z"))
					/ 2 + leftOffset, getHeight() - bottomOffset + 50);
			g.setFont(defaultFont);

			// The axes and white plot field are drawn before the peaks, so the peaks appear on
			// top.
			drawGraphSystem(g);

			if (spec != null)
			{
				// Draw spectrum
				SpectrumEntry[] spectrum = spec.getSpectrum();
				double x, y;
				for (int i = 0; i < spectrum.length; i++)
				{
					x = spectrum[i].getMass();
					if (x >= xmin && x <= xmax)
					{
						// The relative intensity is a fraction, so multiplying by 100 gives
						// percent; bars taller than ymax are clipped to the top of the plot.
						y = spectrum[i].getRelIntensity() * 100.0;
						Point p1 = new Coordinate(x, ymin).toPoint();
						if (y > ymax)
							y = ymax;
						Point p2 = new Coordinate(x, y).toPoint();
						g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
						// Marks each pixel of the bar's column as occupied so labels are not
						// placed over peaks; cells outside the grid are skipped.
						for (int k = p2.getY(); k < p1.getY(); k++)
						{
							try
							{
								collisionMatrix[p1.getX() - leftOffset][k
										- topOffset] = true;
							}
							catch (ArrayIndexOutOfBoundsException ex)
							{
							}
						}
					}
				}
				// draw identified ions
				if (printIon.size() > 0)
				{
					for (int i = 0; i < printIon.size(); i++)
					{
						PrintIon ion = printIon.get(i);
						x = ion.getMass();
						if (x > xmin)
						{
							// found first peak in the visible range
							break;
						}
					}
					g.setColor(Color.black);
					// labelCount counts placed labels, notLabeled counts failed placements since
					// the last success, and unident counts labels placed for unidentified peaks.
					int labelCount = 0;
					int notLabeled = 0;
					int unident = 0;
					for (int i = 0; i < printIon.size(); i++)
					{
						PrintIon ion = printIon.get(i);
						String lossString = ion.getLossString();
						x = ion.getMass();
						if (x >= xmin && x <= xmax)
						{
							String boxText = ion.getBoxText();
							String[] dataArray = boxText.split("\n");
							boolean include = true;
							boolean incAlpha = true,
									incBeta = true,
									incWater = true,
									incAmine = true;
							// Tests each ion line except the final mass line against the
							// alpha/beta and neutral-loss filters; with all four flags true,
							// include stays true and the loop stops on the first line.
							for (int j = 0; j < dataArray.length - 1; j++)
							{
								include = true;
								boolean alpha = dataArray[j].contains("\u0251");
								boolean beta = dataArray[j].contains("\u03b2");
								boolean water = lossString.contains("H2O");
								boolean amine = lossString.contains("NH3");
								if (incAlpha != incBeta)
								{
									if (include)
										include = alpha && incAlpha || beta && incBeta;
								}
								if (include)
								{
									if (water && !incWater)
										include = false;
									if (amine && !incAmine)
										include = false;
								}
								if (include)
									break;
							}
							// Once more than four unidentified peaks have been labelled, any
							// further peak without ion lines is not redrawn at all.
							if (!boxText.contains("\n") && unident > 4)
								include = false;
							if (include)
							{
								g.setColor(Color.black);
								y = printIon.get(i).getRelIntensity();
								Point p1 = new Coordinate(x, ymin).toPoint();
								if (y > ymax)
									y = ymax;
								Point p2 = new Coordinate(x, y).toPoint();
								// Colours by ion type: x/y/z blue, a/b/c red, mixed '0' magenta, P
								// or R green and F orange; any other type keeps black.
								if (ion.getType() == 'x' || ion.getType() == 'y' || ion.getType() == 'z')
									g.setColor(Color.blue);
								else if (ion.getType() == 'a' || ion.getType() == 'b' || ion.getType() == 'c')
									g.setColor(Color.red);
								else if (ion.getType() == '0')
								{
									// peak matches ions of different types
									g.setColor(Color.magenta);
								}
								else if (ion.getType() == 'P' || ion.getType() == 'R')
									g.setColor(Color.green);
								else if (ion.getType() == 'F')
									g.setColor(Color.orange);
								g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
								// Labelling stops when 13 labels are placed, after 13 failures in
								// a row, or once one second has passed since the header was drawn.
								if (labelCount <= 12 && notLabeled <= 12
										&& System.currentTimeMillis() - start < 1000)
								{
									Dimension box = getBoxDimension(boxText, g);
									Point Center = new Coordinate(ion.getMass(),
											printIon.get(i).getRelIntensity())
											.toPoint();
									// The anchor sits 10 px above the peak tip; the first try
									// centres the box a further half box height plus 10 px above
									// it.
									Center.moveY(-10);
									int pixDist = 55;

									boolean foundSpot = false;
									int midX = Center.getX();
									int midY = Center.getY() - (int) box.getHeight() / 2 - 10;
									if (!isOccupied(midX, midY, box, collisionMatrix))
									{
										g.setColor(Color.gray);
										g.drawLine(Center.getX(), Center.getY(), midX, midY);
										drawBox(boxText, midX, midY, g);
										collisionMatrix = occupy(midX, midY, box, collisionMatrix);
										foundSpot = true;
										labelCount++;
										notLabeled = 0;
										if (!boxText.contains("\n"))
											unident++;
									}
									// Later tries use an anchor at 60 % of the peak height instead
									// of the tip.
									Center = new Coordinate(ion.getMass(),
											printIon.get(i).getRelIntensity() * 0.6)
											.toPoint();
									if (!foundSpot)
									{
										// try positions around the peak
										for (int dist = 1; dist < 3; dist++)
										{
											for (int angle = 1; angle < 6; angle++)
											{
												midX = Center.getX() + (int) (dist * pixDist * Math.cos(Math.toRadians(25.7143 * angle)));
												midY = Center.getY() - (int) (dist * pixDist * Math.sin(Math.toRadians(25.7143 * angle)));
												if (!isOccupied(midX, midY, box, collisionMatrix))
												{
													g.setColor(Color.gray);
													g.drawLine(Center.getX(), Center.getY(), midX, midY);
													drawBox(boxText, midX, midY, g);
													collisionMatrix = occupy(midX, midY, box, collisionMatrix);
													foundSpot = true;
													labelCount++;
													notLabeled = 0;
													if (!boxText.contains("\n"))
														unident++;
												}
												if (foundSpot)
													break;
											}
											if (foundSpot)
												break;
										}
									}
									// Only a peak that found no spot increases notLabeled; any
									// success resets it to zero.
									if (!foundSpot)
										notLabeled++;
								}
							}
						}
					}
				}
			}

			// draw Linker
			g.setColor(Color.gray);
			boolean tempLinkLight = xl.isLight();
			boolean tempLinkOrder = linkPos.getOneIsOne();
			// getOneIsOne decides which cross-linker site's fragments belong with peptide 1.
			if (tempLinkOrder)
			{
				mod1 = xl.getModSite1(tempLinkLight);
				mod2 = xl.getModSite2(tempLinkLight);
			}
			else
			{
				mod1 = xl.getModSite2(tempLinkLight);
				mod2 = xl.getModSite1(tempLinkLight);
			}
			if (!this.pep1.equals(""))
			{
				g.setFont(new Font("Monospaced", Font.PLAIN, 16));
				// The highest charge among the identified ions sets how many tick rows sit above
				// and below each sequence; it stays 0 when there are none.
				int maxCharge = 0;
				for (int i = 0; i < identifiedIon.size(); i++)
				{
					maxCharge = Math.max(maxCharge, identifiedIon.get(i).getIon().getCharge());
				}
				metrics = g.getFontMetrics();
				// Pixel width of the residues before each link site; in a monospaced font this is
				// the index times the character width.
				int linkSite1 = metrics.stringWidth(this.pep1.substring(0, linkPos1));
				int linkSite2 = metrics.stringWidth(this.pep2.substring(0, linkPos2));
				// Total width once the two link residues share one column: the longer prefix plus
				// the longer suffix.
				int boxwidth = Math.max(metrics.stringWidth(this.pep1.substring(linkPos1)),
						metrics.stringWidth(this.pep2.substring(linkPos2)))
						+ Math.max(linkSite1, linkSite2);
				textHeight = metrics.getHeight();
				int panelWidth = (int) getPreferredSize().getWidth();
				// The preferred width only ever grows, to leave 80 px around the sequences; later
				// lines read it back to centre the map and the scale.
				if (panelWidth < boxwidth + 80)
				{
					panelWidth = boxwidth + 80;
					setPreferredSize(new Dimension(panelWidth, 600));
				}
				int leftBorder = (panelWidth - (boxwidth + 10)) / 2;
				int topBorder = (getHeight() - textHeight * 7 * maxCharge) / 2;
				int pep1Pos, pep2Pos;
				// The peptide with the shorter prefix is shifted right by the difference, so the
				// two link residues line up vertically.
				if (linkSite1 > linkSite2)
				{
					pep1Pos = leftBorder;
					pep2Pos = (linkSite1 - linkSite2) + leftBorder;
				}
				else
				{
					pep1Pos = (linkSite2 - linkSite1) + leftBorder;
					pep2Pos = leftBorder;
				}
				// Baselines of the two sequences; the gap between them grows with maxCharge to
				// make room for the tick rows and the linker.
				int pep1Top = topBorder + (int) (0.84 * maxCharge * textHeight);
				int pep2Top = topBorder + (int) (4.8 * maxCharge * textHeight);
				g.drawString(this.pep1, pep1Pos, pep1Top);
				g.drawString(this.pep2, pep2Pos, pep2Top);
				g.drawString(pep1Letter, leftBorder - 2 * metrics.stringWidth(pep1Letter), pep1Top);
				g.drawString(pep2Letter, leftBorder - 2 * metrics.stringWidth(pep2Letter), pep2Top);
				// The x position of the linker line, at the centre of pep1's link residue.
				int linkSite = Math.max(linkSite1, linkSite2) + leftBorder + metrics.stringWidth(this.pep1.substring(linkPos1, linkPos1+1))/2;
				int[] linker = new int[3];
				// linker[0] is just below pep1's lowest tick row, linker[1] is just above pep2's
				// highest, and linker[2] is the span between them.
				linker[0] = pep1Top + (int) ((0.5 + 0.6 * maxCharge + 0.4) * textHeight);
				linker[1] = pep2Top - (int) ((1.0 + 0.6 * maxCharge + 0.4) * textHeight);
				linker[2] = linker[1] - linker[0];
				double xlMass = xl.getRealMass(tempLinkLight);
				// Each fragment's y position is scaled by its share of the linker mass; mod1
				// fragments are measured down from the top and mod2 fragments up from the bottom,
				// so a 40 % fragment on a 100 px span sits 40 px from its end.
				int[] xlFrags = new int[mod1.size()+mod2.size()];
				for (int i = 0; i < mod1.size(); i++)
				{
					xlFrags[i] = linker[0] + (int) (linker[2]*(mod1.get(i).getRealMass()/xlMass));
				}
				for (int i = 0; i < mod2.size(); i++)
				{
					xlFrags[mod1.size() + i] = linker[1] - (int) (linker[2]*(mod2.get(i).getRealMass()/xlMass));
				}
				g.drawLine(linkSite, pep1Top + (int) (0.5 * textHeight), linkSite, pep2Top - (int) (1.1 * textHeight));
				//draw Ions
				for (int i = 0; i < identifiedIon.size(); i++)
				{
					IdentifiedIon ion = identifiedIon.get(i);
					// Only ions without a neutral loss, whose loss string is a single space, are
					// marked on the map.
					if (ion.getIon().getLoss().equals(" "))
					{
						//no H2O, NH3, etc.
						int ionPos = ion.getIonPos();
						// The colour comes from the ion's relative intensity, which
						// intensityToColor expects between 0 and 1.
						Color color = intensityToColor(ion.getRelIntensity());
						g.setColor(color);
						int charge = ion.getIon().getCharge();
						Ion candIon = ion.getIon();
						// Linker fragment ions are drawn as hooks beside the linker line, 18 px
						// further out per charge: to the right and upward for peptide 1, to the
						// left and downward for peptide 2, matched by fragment name.
						if (candIon.getType() == 'F')
						{
							//draw cross-linker
							if (ion.getPeptide() == 1)
							{
								for (int j = 0; j < mod1.size(); j++)
									if (mod1.get(j).getName().equals(ion.getIon().getMod().getName()))
									{
										drawThickLine(linkSite + charge*18-10, xlFrags[j], linkSite + charge*18, xlFrags[j], g);
										drawThickLine(linkSite + charge*18, xlFrags[j], linkSite + charge*18, xlFrags[j]-5, g);
									}
							}
							if (ion.getPeptide() == 2)
							{
								for (int j = 0; j < mod2.size(); j++)
									if (mod2.get(j).getName().equals(ion.getIon().getMod().getName()))
									{
										drawThickLine(linkSite - charge*18 + 10, xlFrags[mod1.size()+j], linkSite - charge*18, xlFrags[mod1.size()+j], g);
										drawThickLine(linkSite - charge*18, xlFrags[mod1.size()+j], linkSite - charge*18, xlFrags[mod1.size()+j]+5, g);
									}
							}
						}
						else if (ionPos > 0)
						{
							if (ion.getPeptide() == 1)
							{
								int linePos = metrics.stringWidth(this.pep1.substring(0, ionPos))+pep1Pos;
								char type = ion.getIon().getType();
								// These types are drawn above the sequence, 0.6 line heights
								// higher per charge, with a foot pointing right over 30 % of the
								// next residue.
								if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w')
								{
									drawThickLine(linePos, pep1Top - (int) (0.6 * (0.4 + charge) * textHeight), linePos, pep1Top - (int) (0.6 * (1 + charge) * textHeight), g);
									drawThickLine(linePos, pep1Top - (int) (0.6 * (1 + charge) * textHeight), linePos + (int)(metrics.stringWidth(this.pep1.substring(ionPos, ionPos+ 1)) * 0.3), pep1Top - (int) (0.6 * (1 + charge) * textHeight), g);
								}
								else if (type == 'a' || type == 'b' || type == 'c')
								{
									drawThickLine(linePos, pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos, pep1Top + (int) ((0.6 * charge - 0.2) * textHeight), g);
									drawThickLine(linePos, pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos - (int)(metrics.stringWidth(this.pep1.substring(ionPos-1, ionPos)) * 0.3), pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), g);
								}
							}
							if (ion.getPeptide() == 2)
							{
								int linePos = metrics.stringWidth(this.pep2.substring(0, ionPos))+pep2Pos;
								char type = ion.getIon().getType();
								if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w')
								{
									drawThickLine(linePos, pep2Top - (int) (0.6 * (0.4 + charge) * textHeight), linePos, pep2Top - (int) (0.6 * (1 + charge) * textHeight), g);
									drawThickLine(linePos, pep2Top - (int) (0.6 * (1 + charge) * textHeight), linePos + (int)(metrics.stringWidth(this.pep2.substring(ionPos, ionPos+ 1)) * 0.3), pep2Top - (int) (0.6 * (1 + charge) * textHeight), g);
								}
								else if (type == 'a' || type == 'b' || type == 'c')
								{
									drawThickLine(linePos, pep2Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos, pep2Top + (int) ((0.6 * charge - 0.2) * textHeight), g);
									drawThickLine(linePos, pep2Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos - (int)(metrics.stringWidth(this.pep2.substring(ionPos - 1, ionPos)) * 0.3), pep2Top + (int) ((0.6 * charge + 0.2) * textHeight), g);
								}
							}
						}
					}
				}
				g.setColor(Color.black);
				g.setFont(new Font("SANS_SERIF", Font.PLAIN, 14));
				// Prints a charge label for each charge level next to all four tick rows, at the
				// same heights the ticks use.
				for (int i = 1; i <= maxCharge; i++)
				{
					g.drawString(i + "+", boxwidth + leftBorder + 20, pep1Top - (int) (0.6 * (0.4 + i) * textHeight));
					g.drawString(i + "+", boxwidth + leftBorder + 20, pep1Top + (int) ((0.6 * i + 0.2) * textHeight));
					g.drawString(i + "+", boxwidth + leftBorder + 20, pep2Top - (int) (0.6 * (0.4 + i) * textHeight));
					g.drawString(i + "+", boxwidth + leftBorder + 20, pep2Top + (int) ((0.6 * i + 0.2) * textHeight));
				}
				
				metrics = g.getFontMetrics();
				// The colour scale is a 180 px bar below the map, centred in the preferred width;
				// column i uses intensity i/180.
				int scaleTop = topBorder + 6 * maxCharge * textHeight;
				leftBorder = ((int) getPreferredSize().getWidth() - 180) / 2;
				for (int i = 0; i < 180; i++)
				{
					g.setColor(intensityToColor(i/ 180.0));
					g.drawLine(leftBorder + i, scaleTop, leftBorder + i, scaleTop - 12);
				}
				scaleTop += metrics.getHeight();
				g.setColor(Color.black);
				g.drawString("0%", leftBorder, scaleTop);
				g.drawString("rel. intensity", leftBorder + 90 - metrics.stringWidth("rel. intensity") / 2, scaleTop);
				g.drawString("100%", leftBorder + 180 - metrics.stringWidth("100%"), scaleTop);
			}
		}
	
		/**
		 * displays Cross Link on screen
		 * 
		 * @param pep1
		 *            Peptide 1 Sequence
		 * @param pep2
		 *            Peptide 2 Sequence
		 * @param linkPos1
		 *            link position of peptide 1
		 * @param linkPos2
		 *            link position of peptide 2
		 * @param identifiedIon
		 *            identified ions
		 */
		private void showView(String pep1, String pep1Letter, String pep2, String pep2Letter, int linkPos1, int linkPos2, ArrayList<IdentifiedIon> identifiedIon)
		{
			this.pep1 = pep1;
			this.pep2 = pep2;
			this.pep1Letter = pep1Letter;
			this.pep2Letter = pep2Letter;
			this.linkPos1 = linkPos1;
			this.linkPos2 = linkPos2;
			this.identifiedIon = identifiedIon;
			repaint();
		}

		/**
		 * transforms relative intensity into color from blue over green to red the
		 * <code>relIntensity</code> should be between 0 and 1
		 * 
		 * @param relIntensity
		 *            the relative Intensity
		 * @return the corresponding color
		 */
		private Color intensityToColor(double relIntensity)
		{
			Color color = new Color(0, 0, 0);
			// Values outside 0 to 1 give black.
			if (relIntensity < 0 || relIntensity > 1)
				return color;
			int r, g, b;
			double border = 0.1;
			int r0 = 0, g0 = 0, b0 = 155; // 0 dark blue
			int r1 = 54, g1 = 200, b1 = 26; // 0.1 green
			int r2 = 255, g2 = 0, b2 = 0; // 1 red

			if (relIntensity < border)
			{
				r = (int) (r0 + (r1 - r0) * (relIntensity / border));
				g = (int) (g0 + (g1 - g0) * (relIntensity / border));
				b = (int) (b0 + (b1 - b0) * (relIntensity / border));
			}
			else
			{
				r = (int) ((relIntensity - border) / (1.0 - border) * (r2 - r1) + r1);
				g = (int) ((relIntensity - border) / (1.0 - border) * (g2 - g1) + g1);
				b = (int) ((relIntensity - border) / (1.0 - border) * (b2 - b1) + b1);
			}
			color = new Color(r, g, b);
			return color;
		}
		
		/**
		 * checks if a given x, y position and a dimension box is occupied by text
		 * 
		 * @param x
		 *            x- position
		 * @param y
		 *            y- position
		 * @param boxSize
		 *            dimension of the box
		 * @param collisionMatrix
		 *            the actual drawing is saved in this matrix to allow collision
		 *            checks
		 * @return true: is occupied false: is not occupied
		 */
		private boolean isOccupied(int x, int y, Dimension boxSize, boolean[][] collisionMatrix)
		{
			int x0 = x - (int) (boxSize.getWidth() / 2) - leftOffset - 1;
			int y0 = y - (int) (boxSize.getHeight() / 2) - topOffset - 1;
			for (int i = x0; i < x0 + (int) boxSize.getWidth() + 2; i++)
			{
				for (int j = y0; j < y0 + (int) boxSize.getHeight() + 2; j += 12)
				{
					try
					{
						if (collisionMatrix[i][j])
						{
							return true;
						}
					}
					catch (ArrayIndexOutOfBoundsException ex)
					{
						// A cell outside the grid counts as occupied, so labels are only placed
						// fully inside the plot area.
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * marks a area on the given x,y position as occupied
		 * 
		 * @param x
		 *            x- position
		 * @param y
		 *            y- position
		 * @param boxSize
		 *            dimension of the box
		 * @param collisionMatrix
		 *            the actual drawing is saved in this matrix to allow collision
		 *            checks
		 * @return the updated collision matrix
		 */
		private boolean[][] occupy(int x, int y, Dimension boxSize, boolean[][] collisionMatrix)
		{
			int x0 = x - (int) (boxSize.getWidth() / 2) - leftOffset;
			int y0 = y - (int) (boxSize.getHeight() / 2) - topOffset;
			for (int i = x0; i < x0 + (int) boxSize.getWidth(); i++)
			{
				for (int j = y0; j < y0 + (int) boxSize.getHeight(); j++)
				{
					try
					{
						collisionMatrix[i][j] = true;
					}
					catch (ArrayIndexOutOfBoundsException ex)
					{
					}
				}
			}
			return collisionMatrix;
		}
		
		/**
		 * draws a box with a given text at position x,y on the screen
		 * 
		 * @param text
		 *            the actual text
		 * @param x
		 *            x- position
		 * @param y
		 *            y- position
		 * @param g
		 *            Graphics g
		 */
		private void drawBox(String text, int x, int y, Graphics g)
		{
			FontMetrics metrics = g.getFontMetrics();
			String[] dataArray = text.split("\n");
			Dimension size = getBoxDimension(text, g);
			// draw white box
			g.setColor(Color.white);
			g.fillRect((int) (x - size.getWidth() / 2),
					(int) (y - size.getHeight() / 2), (int) size.getWidth(),
					(int) size.getHeight());
			g.setColor(Color.black);
			for (int i = 0; i < dataArray.length; i++)
			{
				g.drawString(dataArray[i],
						(int) (x - size.getWidth() / 2),
						(int) (y + (i + 1) * metrics.getHeight() - size.getHeight() / 2));
			}
		}

		/**
		 * gets the Dimension of a Box with a given text
		 * 
		 * @param text
		 *            the actual text
		 * @param g
		 *            Graphics g
		 * @return the dimension
		 */
		private Dimension getBoxDimension(String text, Graphics g)
		{
			FontMetrics metrics = g.getFontMetrics();
			String[] dataArray = text.split("\n");
			Dimension size = new Dimension();
			// calculate box width
			int width = 0, height;
			// calculate box height
			height = (int) ((dataArray.length + 0.4) * metrics.getHeight());
			for (int i = 0; i < dataArray.length; i++)
			{
				width = Math.max(width, metrics.stringWidth(dataArray[i]));
			}
			size.setSize(width, height);
			return size;
		}
		
		/**
		 * draws a rotated String from a x, y position rotated by a given degree
		 * 
		 * @param text
		 *            the actual text
		 * @param x
		 *            the x position
		 * @param y
		 *            the y position
		 * @param angle
		 *            in degrees
		 * @param g
		 *            Graphics g
		 */
		private void drawRotatedString(String text, int x, int y, double angle,
				Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.rotate(Math.toRadians(angle), x, y);
			g2d.drawString(text, x, y);
			g2d.dispose();
		}

		/**
		 * assigned a given spectrum to this panel
		 * 
		 * @param result
		 *            the result holding the spectrum
		 * @param printIon
		 *            the peaks to print
		 * @param linkPos
		 *            the link positions
		 */
		private void assignSpectrum(Result result, ArrayList<PrintIon> printIon, LinkPositions linkPos)
		{
			this.result = result;
			this.linkPos = linkPos;
			spec = result.getSpectrum();
			resXmin = 10000;
			resXmax = 0;
			resYmax = 0;
			SpectrumEntry[] spectrum = spec.getSpectrum();
			for (int i =0; i < spec.getSpectrum().length; i++)
			{
				resXmin = Math.min(resXmin, spectrum[i].getMass()-10);
				resYmax = Math.max(resYmax, spectrum[i].getRelIntensity()*100);
				resXmax = Math.max(resXmax, spectrum[i].getMass()+10);
			}
			this.printIon = printIon;
			repaint();
		}

		/**
		 * draws an automatic and scaling x- and y- axis
		 * 
		 * @param g
		 *            Graphics g
		 */
		private void drawGraphSystem(Graphics g)
		{
			FontMetrics metrics = g.getFontMetrics();
			Point p1, p2;
			// prepare field
			p1 = new Coordinate(xmin, ymax).toPoint();
			p2 = new Coordinate(xmax, ymin).toPoint();
			g.setColor(Color.white);
			// p1.getX() equals leftOffset, so p2.getX() - leftOffset is the plot width.
			g.fillRect(p1.getX(), p1.getY(), p2.getX() - leftOffset, p2.getY()
					- topOffset);
			g.setColor(Color.black);
			g.drawRect(p1.getX(), p1.getY(), p2.getX() - leftOffset, p2.getY()
					- topOffset);
			// write x-values and mark them
			double[] scaling = { 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50, 100, 200, 400, 500, 1000 };
			double skip;
			int j = 0;
			// Picks the first step of at least 50 px; at 924 px for 1700 m/z, 50 gives 27 px and
			// 100 gives 54 px, so the labels fall every 100.
			do
			{
				skip = scaling[j];
				j++;
			}
			while (xDist(skip) < 50 && j < scaling.length);
			// Counts up from 0 in whole steps and labels only values inside the range, so the
			// labels are multiples of the step.
			double i = 0;
			String label;
			while (i <= xmax)
			{
				if (i >= xmin)
				{
					p1 = new Coordinate(i, ymin).toPoint();
					// Arguments are evaluated left to right, so getY is read before moveY shifts
					// the point; the label then lands 26 px below the axis.
					g.drawLine(p1.getX(), p1.getY(), p1.getX(), p1.moveY(10));
					label = Core.doubleToString(i, 4);
					g.drawString(label, p1.moveX(-metrics.stringWidth(label) / 2), p1.moveY(16));
				}
				for (j = 1; j < 10; j++)
				{
					if (i + 0.1 * j * skip <= xmax
							&& i + 0.1 * j * skip >= xmin)
					{
						p1 = new Coordinate(i + 0.1 * j * skip, ymin)
								.toPoint();
						if (j == 5)
						{
							g.drawLine(p1.getX(), p1.getY(), p1.getX(),
									p1.moveY(7));
						}
						else
						{
							g.drawLine(p1.getX(), p1.getY(), p1.getX(),
									p1.moveY(5));
						}
					}
				}
				i += skip;
			}
			// write y-values and mark them
			double[] scaling1 = {.002, .005, .01, .02, .05, .1, .2, .25, .5, 1, 2, 5, 10, 20, 25, 50};
			j = 0;
			// Needs at least 25 px per step; with 688 px for 109 %, 2 gives 13 px and 5 gives 32
			// px, so the labels fall every 5 %.
			do
			{
				skip = scaling1[j];
				j++;
			}
			while (yDist(skip) < 25 && j < 17);
			i = ymin;
			while (i <= ymax)
			{
				if (i >= ymin)
				{
					p1 = new Coordinate(xmin, i).toPoint();
					g.drawLine(p1.getX(), p1.getY(), p1.moveX(-10), p1.getY());
					label = Core.doubleToString(i, 4);
					g.drawString(label, p1.moveX(-5 - metrics.stringWidth(label)), p1.moveY(5));
				}
				for (j = 1; j < 10; j++)
				{
					if (i + 0.1 * j * skip <= ymax
							&& i + 0.1 * j * skip >= ymin)
					{
						p1 = new Coordinate(xmin, i + 0.1 * j * skip)
								.toPoint();
						if (j == 5)
						{
							g.drawLine(p1.getX(), p1.getY(), p1.moveX(-7),
									p1.getY());
						}
						else
						{
							g.drawLine(p1.getX(), p1.getY(), p1.moveX(-5),
									p1.getY());
						}
					}
				}
				i += skip;
			}
		}

		/**
		 * sets the current zoom to default and repaints it
		 */
		private void resetZoom()
		{
			xmax = resXmax + 10;
			xmin = resXmin - 10;
			ymax = resYmax * 1.2;
			repaint();
		}

		/**
		 * Transforms Cartesian coordinates into a screen position
		 */
		private class Coordinate
		{
			private double x, y;

			/**
			 * contructor
			 * 
			 * @param x
			 *            x coordinate
			 * @param y
			 *            y coordinate
			 */
			private Coordinate(double x, double y)
			{
				this.x = x;
				this.y = y;
			}

			/**
			 * transforms the coordinate into a screen position
			 * 
			 * @return screen position
			 */
			private Point toPoint()
			{
				int winX = getWidth();
				int winY = getHeight();
				double scaleX = (winX - leftOffset - rightOffset)
						/ (xmax - xmin);
				double scaleY = (winY - topOffset - bottomOffset)
						/ (ymax - ymin);
				int xPoint = (int) Math.round((x - xmin) * scaleX)
						+ leftOffset;
				int yPoint = winY
						- ((int) Math.round((y - ymin) * scaleY) + bottomOffset);

				return new Point(xPoint, yPoint);
			}

			public String toString()
			{
				return " " + x + " " + y;
			}
		}

		/**
		 * Screen positions
		 */
		private class Point
		{
			private int x, y;

			private Point(int x, int y)
			{
				this.x = x;
				this.y = y;
			}

			public int getX()
			{
				return x;
			}

			public int getY()
			{
				return y;
			}

			/**
			 * Moves the point and returns the new value, which lets a call shift the point inside
			 * another call's argument list.
			 */
			private int moveX(int z)
			{
				return x += z;
			}

			private int moveY(int z)
			{
				return y += z;
			}

			public String toString()
			{
				return " " + x + " " + y;
			}
		}

		// returns the screen distance on the x- axis in pixel
		private int xDist(double z)
		{
			return Math.abs(new Coordinate(z, ymin).toPoint().getX()
					- new Coordinate(ymin, ymin).toPoint().getX());
		}

		// returns the screen distance on the y- axis in pixel
		private int yDist(double z)
		{
			return Math.abs(new Coordinate(ymin, z).toPoint().getY()
					- new Coordinate(ymin, ymin).toPoint().getY());
		}

		// method to draw thick line
		private void drawThickLine(int x1, int y1, int x2, int y2, Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			g2d.setStroke(new BasicStroke(2));
			g2d.drawLine(x1, y1, x2, y2);
		}
		
		// --- Identified MS2 Variables ---
		private ArrayList<IdentifiedIon> identified = new ArrayList<IdentifiedIon>();
		// --- Identified MS2 Variables End ---
	}
}

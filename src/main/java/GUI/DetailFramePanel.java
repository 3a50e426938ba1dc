package GUI;

import Central.Core;
import Central.IdentifiedIon;
import Central.IonType;
import Central.LinkPositions;
import Central.PrintIon;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;

import FileHandler.ResultHandler;
import FileHandler.StavroXResultHandler;

import Main.Settings;

import Sorter.SortIdentifiedIons;
import Sorter.SortPrintIons;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The annotated spectrum of one result at one link position, shown as a tab of TabbedFrame. Peaks
 * are coloured by IonType and matched ions are boxed with their label. Dragging a rectangle zooms
 * in; the popup menu undoes or resets the zoom.
 */
class DetailFramePanel extends JPanel {

	private static final long serialVersionUID = 2383742389561034741L;
	private Result result;
	private LinkPositions linkPos;
	private ArrayList<PrintIon> printIon = new ArrayList<PrintIon>();
	private double xmin, xmax, ymax;
	/**
	 * Extremes over all peaks, each padded when filled in; resetZoom returns to them.
	 */
	private double resXmin = Double.MAX_VALUE, resXmax = 0, resYmax = 0;
	/**
	 * Pixel margins around the plot for the title, axis labels and ticks.
	 */
	private int leftOffset = 70, rightOffset = 30, topOffset = 50, bottomOffset = 50;
	/**
	 * A rectangle at (-1, -1) with no size means no drag is in progress.
	 */
	private Rectangle zoomRect = new Rectangle(-1, -1, 0, 0);
	/**
	 * Previous views, latest last; Undo Zoom pops them one at a time.
	 */
	private ArrayList<Zoom> zoomHistory = new ArrayList<Zoom>();

	/**
	 * @param dir the result file without extension; its spectra are read from dir.zhrm, or from
	 *            dir.zhrs for the old format
	 */
	public DetailFramePanel(Result result, LinkPositions linkPos, String dir) {
		this.result = result;
		this.linkPos = linkPos;
		setBackground(Color.white);
		// The peaks are read from the result file on first use, as ResultPairFrame does.
		if (result.getSpectrum().getSpectrum().length == 0) {
			if (new File(dir + ".zhrm").exists()) {
				result.setSpectrum(ResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrm", true));
			} else {
				result.setSpectrum(StavroXResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrs", true));
			}
		}
		// One PrintIon per peak, labelled with every ion Core finds at exactly its mass (as in
		// SaveCandidates.PrintPanel); intensities in percent of the highest peak.
		Spectrum spec = result.getSpectrum();
		// One percent of the highest intensity, so dividing by it gives percent: with a maximum of
		// 5000, a peak of 2500 becomes 50.
		double specMax = spec.getMax() / 100.0;
		Core core = new Core(result.getCandidate(), spec);
		core.setIonType();
		ArrayList<IdentifiedIon> identified = core.getIons(linkPos);
		Collections.sort(identified, new SortIdentifiedIons());
		for (SpectrumEntry entry : spec.getSpectrum()) {
			double x = entry.getMass();
			String boxText = "";
			int peptide = -1;
			char type = ' ';
			for (IdentifiedIon ion : identified) {
				if (x == ion.getMeasured()) {
					// ions of different types on one peak give type '0'
					type = (type == ' ' || type == ion.getIon().getType()) ? ion.getIon().getType() : '0';
					boxText += ion.getIon().toBoxString() + "\n";
					// With several matching ions, the peptide of the last one in sorted order is
					// kept.
					peptide = ion.getPeptide();
				}
			}
			// The peak mass is always the last line, so a boxText holds a '\n' only when at least
			// one ion matched. paintComponent relies on this.
			boxText += Core.doubleToString(x, Settings.getDigitsMSMS());
			printIon.add(new PrintIon(x, entry.getIntensity() / specMax, 0, type, boxText, 0, peptide, "", "", entry.isNoise()));
			// The full view pads 10 m/z on each side and 20% above the tallest peak. Peaks from
			// 200 to 1500 with a top of 100% give 190 to 1510 and 0 to 120.
			resXmin = Math.min(resXmin, x - 10);
			resXmax = Math.max(resXmax, x + 10);
			resYmax = Math.max(resYmax, entry.getIntensity() / specMax * 1.2);
		}
		// The most intense peaks are labelled first.
		Collections.sort(printIon, new SortPrintIons());
		resetZoom();

		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Undo Zoom");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no history left, Undo behaves like Reset.
				if (zoomHistory.size() > 0) {
					Zoom zoom = zoomHistory.remove(zoomHistory.size() - 1);
					xmax = zoom.getXMax();
					xmin = zoom.getXMin();
					ymax = zoom.getYMax();
					repaint();
				} else {
					resetZoom();
				}
			}
		});
		popupMenu.add(item);
		item = new JMenuItem("Reset Zoom");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetZoom();
			}
		});
		popupMenu.add(item);
		addMouseListener(new PopupListener(popupMenu));

		MouseAdapter zoomListener = new MouseAdapter() {
			int x0, y0;

			public void mousePressed(MouseEvent e) {
				x0 = e.getX();
				y0 = e.getY();
			}

			public void mouseDragged(MouseEvent e) {
				// The rectangle is clipped to the plot area, so a drag wholly outside it gets an
				// empty size and never zooms.
				zoomRect = new Rectangle(Math.min(x0, e.getX()), Math.min(y0, e.getY()), Math.abs(x0 - e.getX()), Math.abs(y0 - e.getY()))
						.intersection(new Rectangle(leftOffset, topOffset, getWidth() - leftOffset - rightOffset, getHeight() - topOffset - bottomOffset));
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				// The part of the dragged rectangle inside the plot becomes the view; 10 px or less
				// is a click, not a zoom.
				if (zoomRect.width > 10 && zoomRect.height > 10) {
					// The current view is stored before it changes, so Undo returns to it.
					zoomHistory.add(new Zoom(xmax, xmin, ymax, 0));
					// Both edges are converted with the old xmin and xmax. xmin is assigned last
					// because toMass reads it.
					double left = toMass(zoomRect.x);
					xmax = toMass(zoomRect.x + zoomRect.width);
					xmin = left;
					// Only the top edge sets the new ymax; the intensity axis always starts at 0.
					ymax = toIntensity(zoomRect.y);
				}
				zoomRect = new Rectangle(-1, -1, 0, 0);
				repaint();
			}
		};
		addMouseListener(zoomListener);
		addMouseMotionListener(zoomListener);
	}

	/**
	 * Shows the whole spectrum again and forgets the zoom history.
	 */
	public void resetZoom() {
		xmin = resXmin;
		xmax = resXmax;
		ymax = resYmax;
		zoomHistory.clear();
		repaint();
	}

	/**
	 * Scan and peptides with their link sites; TabbedFrame tells tabs apart by it.
	 */
	public String getTitle() {
		return "Scan " + result.getSpectrum().getScan() + ": " + result.getCandidate().getPeptide(true).getFullSequence() + " ("
				+ linkPos.getLinkPos1() + ") - " + result.getCandidate().getPeptide(false).getFullSequence() + " ("
				+ linkPos.getLinkPos2() + ")";
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		FontMetrics metrics = g.getFontMetrics();
		int bottom = getHeight() - bottomOffset, right = getWidth() - rightOffset;
		g.setColor(Color.black);
		g.drawString(getTitle(), leftOffset, metrics.getHeight());
		g.drawString("Score: " + Core.doubleToString(result.getFinalScore(), 2) + "   m/z: " + result.getSpectrum().getMass()
				+ "   Charge: +" + result.getSpectrum().getCharge() + "   Deviation: "
				+ Core.doubleToString(result.getDeviation(), Settings.getDigitsDeviation()) + " ppm", leftOffset, 2 * metrics.getHeight());
		g.drawString("m/z", (leftOffset + right) / 2, getHeight() - 10);
		g.drawString("rel. Intensity [%]", 5, topOffset - 5);
		g.drawRect(leftOffset, topOffset, right - leftOffset, bottom - topOffset);
		double step = tickStep(xmax - xmin, right - leftOffset, 80);
		// The first tick is the first multiple of step at or above xmin.
		for (double i = Math.ceil(xmin / step) * step; i <= xmax; i += step) {
			String label = Core.doubleToString(i, 4);
			g.drawLine(toX(i), bottom, toX(i), bottom + 8);
			g.drawString(label, toX(i) - metrics.stringWidth(label) / 2, bottom + 8 + metrics.getHeight());
		}
		step = tickStep(ymax, bottom - topOffset, 30);
		for (double i = 0; i <= ymax; i += step) {
			String label = Core.doubleToString(i, 4);
			g.drawLine(leftOffset - 8, toY(i), leftOffset, toY(i));
			g.drawString(label, leftOffset - 10 - metrics.stringWidth(label), toY(i) + metrics.getAscent() / 2);
		}
		// Clipping keeps peaks outside the zoomed m/z range out of the margins. It stays in effect
		// for the boxes and the zoom rectangle.
		g.setClip(leftOffset, topOffset, right - leftOffset, bottom - topOffset);
		for (PrintIon ion : printIon) {
			g.setColor(ion.isNoise() ? new Color(130, 130, 130) : IonType.getColor(ion));
			// Peaks taller than ymax are cut at the top of the plot.
			g.drawLine(toX(ion.getMass()), bottom, toX(ion.getMass()), toY(Math.min(ion.getRelIntensity(), ymax)));
		}
		// Matched ions get a box above their peak, raised until it covers neither a taller peak nor
		// an earlier box; a box that finds no room inside the plot is left out. Boxes are drawn
		// after all connecting lines, so no line crosses a box.
		ArrayList<Rectangle> boxes = new ArrayList<Rectangle>();
		ArrayList<PrintIon> boxed = new ArrayList<PrintIon>();
		g.setColor(Color.lightGray);
		for (PrintIon ion : printIon) {
			// Peaks with no matched ion have no '\n' and get no box; neither do peaks outside the
			// current view.
			if (!ion.getBoxText().contains("\n") || ion.getMass() < xmin || ion.getMass() > xmax) {
				continue;
			}
			String[] lines = ion.getBoxText().split("\n");
			int width = 0;
			for (String line : lines) {
				// Width is measured on the text without style markup, since markup is not drawn.
				width = Math.max(width, metrics.stringWidth(SpecLabel.noStyle(line)));
			}
			int tip = toY(Math.min(ion.getRelIntensity(), ymax));
			// Padding is 3 px on each side of the widest line and 4 px in height; the box is
			// centred on the peak.
			Rectangle box = new Rectangle(toX(ion.getMass()) - width / 2 - 3, 0, width + 6, lines.length * metrics.getHeight() + 4);
			// The search starts 10 px above the peak tip and moves up in 10 px steps until it
			// reaches the top margin.
			for (box.y = tip - 10 - box.height; box.y > topOffset; box.y -= 10) {
				if (box.x > leftOffset && box.x + box.width < right && isFree(box, boxes, ion)) {
					boxes.add(box);
					boxed.add(ion);
					g.drawLine(toX(ion.getMass()), tip, toX(ion.getMass()), box.y + box.height);
					break;
				}
			}
		}
		for (int i = 0; i < boxes.size(); ++i) {
			Rectangle box = boxes.get(i);
			g.setColor(Color.white);
			g.fillRect(box.x, box.y, box.width, box.height);
			g.setColor(IonType.getColor(boxed.get(i)));
			g.drawRect(box.x, box.y, box.width, box.height);
			g.setColor(Color.black);
			String[] lines = boxed.get(i).getBoxText().split("\n");
			for (int j = 0; j < lines.length; ++j) {
				g.drawString(SpecLabel.styleString(lines[j]).getIterator(), box.x + 3, box.y + (j + 1) * metrics.getHeight());
			}
		}
		g.setColor(Color.gray);
		g.drawRect(zoomRect.x, zoomRect.y, zoomRect.width, zoomRect.height);
	}

	/**
	 * A box is free when it meets no earlier box and no other peak inside its width rises above
	 * its bottom edge. A smaller y means higher.
	 */
	private boolean isFree(Rectangle box, ArrayList<Rectangle> boxes, PrintIon own) {
		for (Rectangle other : boxes) {
			if (other.intersects(box)) {
				return false;
			}
		}
		for (PrintIon ion : printIon) {
			int x = toX(ion.getMass());
			if (ion != own && x >= box.x && x <= box.x + box.width && toY(Math.min(ion.getRelIntensity(), ymax)) < box.y + box.height) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The smallest step whose ticks lie at least minPixels apart.
	 */
	private double tickStep(double range, int pixels, int minPixels) {
		// Example: 1000 m/z over 800 px with 80 px minimum. Step 50 gives 40 px, step 100 gives 80
		// px, so 100 is returned.
		double[] scaling = { 0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500, 1000 };
		for (double step : scaling) {
			if (step * pixels / range >= minPixels) {
				return step;
			}
		}
		// Used when even 1000 would place ticks closer than minPixels.
		return 1000;
	}

	private int toX(double mass) {
		// Linear map of [xmin, xmax] onto the plot width. With width 900 the plot is 800 px, so
		// mass 500 in 100 to 900 lands at x = 470.
		return leftOffset + (int) Math.round((mass - xmin) * (getWidth() - leftOffset - rightOffset) / (xmax - xmin));
	}

	private int toY(double intensity) {
		return getHeight() - bottomOffset - (int) Math.round(intensity * (getHeight() - topOffset - bottomOffset) / ymax);
	}

	private double toMass(int x) {
		// Inverse of toX, used to turn a zoom rectangle back into masses.
		return xmin + (x - leftOffset) * (xmax - xmin) / (getWidth() - leftOffset - rightOffset);
	}

	private double toIntensity(int y) {
		// Inverse of toY; screen y grows downwards, so the bottom of the plot is intensity 0.
		return (getHeight() - bottomOffset - y) * ymax / (getHeight() - topOffset - bottomOffset);
	}
}

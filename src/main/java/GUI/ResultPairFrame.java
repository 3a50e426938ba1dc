/*
 * Presents pairs of crosslink search results as a sortable, filterable table, one result from a
 * light and one from a heavy isotopic spectrum, and draws the chosen pair's two spectra mirrored
 * about a shared baseline with labelled fragment peaks and a peptide fragment map. Selecting a
 * table row fills the link-position table and loads either spectrum from the result file if its
 * peak array is still empty. It then matches the identified ions to peaks and hands both peak
 * lists to the drawing panel. Selecting another link position rebuilds the same lists without
 * loading. The drawing panel keeps the visible m/z and intensity window as shared state, changed
 * by drag, wheel, double click and popup menu, and converts between spectrum and pixel coordinates
 * on every paint.
 */
package GUI;

import Central.Candidate;
import Central.Core;
import Central.IdentifiedIon;
import Central.IonType;
import Central.LinkPositions;
import Central.PrintIon;
import Central.Result;
import Central.ResultPair;
import Central.Spectrum;
import Central.SpectrumEntry;

import FileHandler.FileHandler;
import FileHandler.ResultHandler;
import FileHandler.StavroXResultHandler;

import Main.Settings;

import Sorter.SortIdentifiedIons;
import Sorter.SortPrintIons;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Owns the table panel, the link-position panel and the drawing panel, and joins them only through
 * listeners registered in the constructor; the drawing panel holds no reference to the table.
 */
class ResultPairFrame extends JFrame {

	private static final long serialVersionUID = 9061670802345286573L;
	private DetailsPanel detailsPanel;
	private ResultPairPanel resultPairPanel;
	/**
	 * Draws both the light spectrum in the upper half and the heavy spectrum in the lower half.
	 */
	private ZeichenPanel lightZeichenPanel;
	private Container c;

	/**
	 * Holds a light and a heavy value for one table cell. Ordering compares only the larger value
	 * of each pair, so (2.5, 7.1) sorts after (6.0, 6.0) because 7.1 > 6.0, and (7.1, 1.0) ties
	 * with (2.5, 7.1).
	 */
	private class TwoDouble implements Comparable<TwoDouble> {

		double a, b;

		public TwoDouble(double a, double b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public int compareTo(TwoDouble arg0) {
			Double max1 = Math.max(a, b);
			Double max2 = Math.max(arg0.a, arg0.b);
			return max1.compareTo(max2);
		}

		@Override
		public String toString() {
			// The html prefix makes the Swing label render the text as HTML, so the light value
			// appears above the heavy value on two centred lines.
			return "<html><p style='text-align:center;'>" + a + "<br>" + b;
		}
	}

	/**
	 * Integer counterpart of TwoDouble, used for the score and retention-time columns; it orders
	 * by the larger of its two numbers in the same way.
	 */
	private class TwoInteger implements Comparable<TwoInteger> {

		int a, b;

		public TwoInteger(int a, int b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public int compareTo(TwoInteger arg0) {
			Integer max1 = Math.max(a, b);
			Integer max2 = Math.max(arg0.a, arg0.b);
			return max1.compareTo(max2);
		}

		@Override
		public String toString() {
			return "<html><p style='text-align:center;'>" + a + "<br>" + b;
		}
	}

	private ArrayList<ResultPair> pairs = new ArrayList<ResultPair>();
	/**
	 * Pixel of the last mouse press on the spectrum panel; written in mousePressed and read as the
	 * fixed corner by the drag and release handlers.
	 */
	private int x0, y0;
	/**
	 * Set when a Misc cell is edited; reported by isChanged and not cleared anywhere in this
	 * class.
	 */
	private boolean changed = false;
	private JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Pair currently drawn; the selection handler compares it by reference to skip reloading and
	 * redrawing when the same pair is selected again.
	 */
	private ResultPair selectedResult;
	private TabbedFrame tabbedFrame = new TabbedFrame();
	/**
	 * Extension of dir; it decides which handler loads a spectrum that is still empty.
	 */
	private String fileType;
	/**
	 * Base path that the spectrum loaders receive with ".zhrm" or ".zhrs" appended; it is also
	 * passed on to detail windows.
	 */
	private String dir = "C:/";

	ResultPairFrame(ArrayList<ResultPair> pairs, String dir) {
		super(MainMeroXWindow.getSoftwareName() + " - Analysis of Isotopic spectra pairs");
		// The separate tabbed window for detail views is created with the frame, marked as main
		// and started iconified; ControlPanel adds detail frames to it later.
		tabbedFrame.tabbedPanel.setAsMain();
		tabbedFrame.setExtendedState(JFrame.ICONIFIED);

		this.dir = dir;
		fileType = FileHandler.getExtension(dir);

		// Must be assigned before ResultPairPanel is built on the next lines, because that
		// constructor copies every pair from this list into its table model.
		this.pairs = pairs;
		setLayout(new BorderLayout());
		resultPairPanel = new ResultPairPanel();
		detailsPanel = new DetailsPanel();
		lightZeichenPanel = new ZeichenPanel();
		c = getContentPane();

		// Right-click menu on the spectrum panel: "Reset Zoom" fits the view to all data and
		// clears the zoom history, "Undo Zoom" steps back one zoom.
		JMenuItem item = new JMenuItem("Reset Zoom");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				lightZeichenPanel.resetZoom();
			}
		});
		popupMenu.add(item);
		item = new JMenuItem("Undo Zoom");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				lightZeichenPanel.undoZoom();
			}
		});
		popupMenu.add(item);
		// The fully qualified name picks the top-level popup listener class of this package, not
		// the private PopupListener nested in ResultPairPanel.
		lightZeichenPanel.addMouseListener(new GUI.PopupListener(popupMenu));

		// Runs when a table row is selected: it fills the link-position table, loads missing
		// spectra, turns both spectra into labelled peak lists for the best-scoring link position
		// and passes them to the drawing panel.
		resultPairPanel.addResultPairListener(new ResultPairListener() {
			public void resultPairEventOccurred(ResultPairPanel.ResultPairEvent event) {
				if (selectedResult != event.result) {
					// showResultPair fills the link-position table and selects its first row,
					// which can already notify the link-position listener below; getBestLinkPos on
					// the following lines reads that table, so this call has to come first.
					detailsPanel.showResultPair(event.getResultPair());

					Result result = event.getResultPair().getLightResult(); //Result
					// An empty peak array marks a spectrum not yet read from disk; only then is it
					// loaded by its spectrum ID.
					if (result.getSpectrum().getSpectrum().length == 0) { // check if light Spectrum has already been loaded
						// The selected flag and the final score are read before setSpectrum and
						// written back after it, so the Result keeps the values it held before
						// loading.
						boolean selected = result.getSelected();
						double score = result.getFinalScore();

						Spectrum spectrum;
						// The default branch comes first but still acts as the fallback: every
						// extension except "zhrs" reads from the zhrm file.
						switch (fileType) {
						default:
							spectrum = ResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrm", true);
							break;
						case "zhrs":
							spectrum = StavroXResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrs", true);
							break;
						}
						result.setSpectrum(spectrum);
						result.setSelected(selected);
						result.setXLinkScore(score);
					}
					// getBestLinkPos returns view row 0 of the link-position table, which the
					// descending score sort puts first; the same position is used for the light
					// and the heavy spectrum.
					LinkPositions linkPos = detailsPanel.getBestLinkPos();
					Spectrum lightSpec = result.getSpectrum(); // Spectrum
					SpectrumEntry[] lightSpectrum = lightSpec.getSpectrum();
					ArrayList<PrintIon> lightPrintIon = new ArrayList<PrintIon>();
					ArrayList<IdentifiedIon> lightIdentified = new ArrayList<IdentifiedIon>();
					// Dividing by max/100 turns each intensity into percent of the strongest peak:
					// with max 5000 the divisor is 50, so a peak of 2500 gets 50.
					double lightSpecMax = lightSpec.getMax() / 100.0;
					// A Core is built from candidate and spectrum, its ion type set, and then
					// asked for the ions identified for the chosen link position; both event
					// handlers call these in this order.
					Core lightCore = new Core(result.getCandidate(), result.getSpectrum()); // Candidates
					lightCore.setIonType();
					lightIdentified = lightCore.getIons(linkPos); // IdentifiedIons
					Collections.sort(lightIdentified, new SortIdentifiedIons());
					// Every peak becomes one PrintIon, matched or not; an unmatched peak keeps
					// type ' ', ionPos 0, peptide -1 and a box text holding only its mass.
					for (int i = 0; i < lightSpectrum.length; ++i) {
						double x = lightSpectrum[i].getMass();
						String boxText = "";
						String lossString = "";
						String modName = "";
						int ionPos = 0;
						int peptide = -1;
						char type = ' ';
						for (int j = 0; j < lightIdentified.size(); ++j) {
							IdentifiedIon ion = lightIdentified.get(j);
							double xi = ion.getMeasured();
							// The match is exact double equality, so an identified ion belongs to
							// a peak only when its measured mass is the very same value, with no
							// tolerance.
							if (x == xi) {
								// Several ions can share a peak; the first sets the type and any
								// later one of another type turns it into '0', which then stays: b
								// then b gives 'b', b then y gives '0', and b, y, b also gives
								// '0'.
								if (type != ' ' && type != ion.getIon().getType())
									type = '0';
								else
									type = ion.getIon().getType();
								// Each matching ion adds a line to the label, while ionPos and
								// peptide keep the values of the last match and the loss and
								// modification names are concatenated without separator.
								boxText += ion.getIon().toBoxString() + "\n";
								ionPos = ion.getIonPos();
								peptide = ion.getPeptide();
								lossString += ion.getIon().getLoss();
								try {
									modName += ion.getIon().getMod().getName();
								} catch (Exception e) {
									// for ion without modification should be saved anyway
								}
							}
						}
						// The peak's mass, formatted with the MS/MS digit setting, always ends the
						// label, so a matched peak shows its ion lines above its mass.
						boxText += Core.doubleToString(x, Settings.getDigitsMSMS());
						SpectrumEntry entry = lightSpectrum[i];
						lightPrintIon.add(new PrintIon(x, entry.getIntensity() / lightSpecMax, 0, type, boxText, ionPos, peptide,
								lossString, modName, entry.isNoise()));
					}
					// The sort order matters: the label loop in paintComponent walks this list in
					// order and stops after a few labels or 200 ms, so peaks early in the list are
					// the ones that get labels.
					Collections.sort(lightPrintIon, new SortPrintIons());

					// The heavy spectrum goes through the same load, match and build steps, using
					// the link position taken from the light table.
					result = event.getResultPair().getHeavyResult();  //Heavy result
					if (result.getSpectrum().getSpectrum().length == 0) {
						boolean selected = result.getSelected();
						double score = result.getFinalScore();

						Spectrum spectrum;
						switch (fileType) {
						default:
							spectrum = ResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrm", true);
							break;
						case "zhrs":
							spectrum = StavroXResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrs", true);
							break;
						}
						result.setSpectrum(spectrum);
						result.setSelected(selected);
						result.setXLinkScore(score);
					}
					Core heavyCore = new Core(result.getCandidate(), result.getSpectrum());
					heavyCore.setIonType();
					Spectrum heavySpec = result.getSpectrum();
					SpectrumEntry[] heavySpectrum = heavySpec.getSpectrum();
					ArrayList<PrintIon> heavyPrintIon = new ArrayList<PrintIon>();
					ArrayList<IdentifiedIon> heavyIdentified = new ArrayList<IdentifiedIon>();
					double heavySpecMax = heavySpec.getMax() / 100.0;
					heavyIdentified = heavyCore.getIons(linkPos); // get the identified ions
					Collections.sort(heavyIdentified, new SortIdentifiedIons());
					for (int i = 0; i < heavySpectrum.length; ++i) {
						double x = heavySpectrum[i].getMass();
						String boxText = "";
						String lossString = "";
						String modName = "";
						int ionPos = 0;
						int peptide = -1;
						char type = ' ';
						for (int j = 0; j < heavyIdentified.size(); ++j) {
							IdentifiedIon ion = heavyIdentified.get(j);
							double xi = ion.getMeasured();
							if (x == xi) {
								if (type != ' ' & type != ion.getIon().getType())
									type = '0';
								else
									type = ion.getIon().getType();
								boxText += ion.getIon().toBoxString() + "\n";
								ionPos = ion.getIonPos();
								peptide = ion.getPeptide();
								lossString += ion.getIon().getLoss();
								try {
									modName += ion.getIon().getMod().getName();
								} catch (Exception e) {
									// for ion without modification should be saved anyway
								}
							}
						}
						boxText += Core.doubleToString(x, Settings.getDigitsMSMS());
						SpectrumEntry entry = heavySpectrum[i];
						heavyPrintIon.add(new PrintIon(x, entry.getIntensity() / heavySpecMax, 0, type, boxText, ionPos, peptide,
								lossString, modName, entry.isNoise()));
					}
					Collections.sort(heavyPrintIon, new SortPrintIons());

					// assignSpectrum stores both peak lists and recomputes the data extents;
					// resetZoom(null) has to follow it because it fits the view to those freshly
					// computed extents.
					lightZeichenPanel.assignSpectrum(lightSpec, lightPrintIon, lightIdentified, heavySpec, heavyPrintIon, heavyIdentified,
							event.getResultPair(), linkPos);
					lightZeichenPanel.resetZoom(null);
					// Remembered only after drawing, so a later selection of the same pair is
					// skipped.
					selectedResult = event.result;
				}
			}
		});

		// Runs when another link position is selected: it rebuilds both peak lists for that
		// position as the pair handler does but loads nothing, so a spectrum not yet loaded has no
		// peaks and yields empty lists.
		detailsPanel.addLinkPosListener(new LinkPosListener() {
			public void LinkPosEventOccurred(DetailsPanel.LinkPosEvent event) {
				LinkPositions linkPos = event.getLinkPos();
				Result result = event.getResultPair().getLightResult();
				Spectrum lightSpec = result.getSpectrum();
				SpectrumEntry[] lightSpectrum = lightSpec.getSpectrum();
				ArrayList<PrintIon> lightPrintIon = new ArrayList<PrintIon>();
				ArrayList<IdentifiedIon> lightIdentified = new ArrayList<IdentifiedIon>();
				double lightSpecMax = lightSpec.getMax() / 100.0;
				Core lightCore = new Core(result.getCandidate(), result.getSpectrum());
				lightCore.setIonType();
				lightIdentified = lightCore.getIons(linkPos);
				Collections.sort(lightIdentified, new SortIdentifiedIons());
				for (int i = 0; i < lightSpectrum.length; ++i) {
					double x = lightSpectrum[i].getMass();
					String boxText = "";
					String lossString = "";
					String modName = "";
					int ionPos = 0;
					int peptide = -1;
					char type = ' ';
					for (int j = 0; j < lightIdentified.size(); ++j) {
						IdentifiedIon ion = lightIdentified.get(j);
						double xi = ion.getMeasured();
						if (x == xi) {
							if (type != ' ' && type != ion.getIon().getType())
								type = '0';
							else
								type = ion.getIon().getType();
							boxText += ion.getIon().toBoxString() + "\n";
							ionPos = ion.getIonPos();
							peptide = ion.getPeptide();
							lossString += ion.getIon().getLoss();
							try {
								modName += ion.getIon().getMod().getName();
							} catch (Exception e) {
								// for ion without modification should be saved anyway
							}
						}
					}
					boxText += Core.doubleToString(x, Settings.getDigitsMSMS());
					SpectrumEntry entry = lightSpectrum[i];
					lightPrintIon.add(new PrintIon(x, entry.getIntensity() / lightSpecMax, 0, type, boxText, ionPos, peptide, lossString,
							modName, entry.isNoise()));
				}
				Collections.sort(lightPrintIon, new SortPrintIons());

				result = event.getResultPair().getHeavyResult();
				Core heavyCore = new Core(result.getCandidate(), result.getSpectrum());
				heavyCore.setIonType();
				Spectrum heavySpec = result.getSpectrum();
				SpectrumEntry[] heavySpectrum = heavySpec.getSpectrum();
				ArrayList<PrintIon> heavyPrintIon = new ArrayList<PrintIon>();
				ArrayList<IdentifiedIon> heavyIdentified = new ArrayList<IdentifiedIon>();
				double heavySpecMax = heavySpec.getMax() / 100.0;
				heavyIdentified = heavyCore.getIons(linkPos);
				Collections.sort(heavyIdentified, new SortIdentifiedIons());
				for (int i = 0; i < heavySpectrum.length; ++i) {
					double x = heavySpectrum[i].getMass();
					String boxText = "";
					String lossString = "";
					String modName = "";
					int ionPos = 0;
					int peptide = -1;
					char type = ' ';
					for (int j = 0; j < heavyIdentified.size(); ++j) {
						IdentifiedIon ion = heavyIdentified.get(j);
						double xi = ion.getMeasured();
						if (x == xi) {
							if (type != ' ' & type != ion.getIon().getType())
								type = '0';
							else
								type = ion.getIon().getType();
							boxText += ion.getIon().toBoxString() + "\n";
							ionPos = ion.getIonPos();
							peptide = ion.getPeptide();
							lossString += ion.getIon().getLoss();
							try {
								modName += ion.getIon().getMod().getName();
							} catch (Exception e) {
								// for ion without modification should be saved anyway
							}
						}
					}
					boxText += Core.doubleToString(x, Settings.getDigitsMSMS());
					SpectrumEntry entry = heavySpectrum[i];
					heavyPrintIon.add(new PrintIon(x, entry.getIntensity() / heavySpecMax, 0, type, boxText, ionPos, peptide, lossString,
							modName, entry.isNoise()));
				}
				Collections.sort(heavyPrintIon, new SortPrintIons());

				lightZeichenPanel.assignSpectrum(lightSpec, lightPrintIon, lightIdentified, heavySpec, heavyPrintIon, heavyIdentified,
						event.getResultPair(), linkPos);
				// Every change of link position also resets the zoom to the full data range.
				lightZeichenPanel.resetZoom(null);
			}
		});

		// While dragging, the rectangle between the press point and the pointer is normalised to a
		// non-negative width and height: press at (500, 200) and pointer at (450, 260) give x 450,
		// y 200, width 50, height 60.
		lightZeichenPanel.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent arg0) {
				int x, y, width, height;
				if (arg0.getX() < x0) {
					x = arg0.getX();
					width = x0 - x;
				} else {
					x = x0;
					width = arg0.getX() - x;
				}
				if (arg0.getY() > y0) {
					y = y0;
					height = arg0.getY() - y;
				} else {
					y = arg0.getY();
					height = y0 - y;
				}
				lightZeichenPanel.drawZoomRect(x, y, width, height);
			}

			public void mouseMoved(MouseEvent arg0) {
			}
		});

		// The wheel rotation, negative when turned away from the user, goes with the pointer
		// position to mouseWheelZoom, which zooms around the pointer.
		lightZeichenPanel.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int x = (int) e.getPoint().getX();
				int y = (int) e.getPoint().getY();
				int wheel = e.getWheelRotation();
				lightZeichenPanel.mouseWheelZoom(x, y, wheel);
			}
		});

		lightZeichenPanel.addMouseListener(new MouseListener() {
			// Time of the previous button release, used to recognise a double click.
			long start = 0;

			public void mouseClicked(MouseEvent arg0) {
			}

			public void mouseEntered(MouseEvent arg0) {
			}

			public void mouseExited(MouseEvent arg0) {
			}

			public void mousePressed(MouseEvent arg0) {
				x0 = arg0.getX();
				y0 = arg0.getY();
			}

			public void mouseReleased(MouseEvent arg0) {
				// A drag counts only if the pointer moved more than 10 px in x or y; a press at
				// (100, 100) released at (105, 108) is treated as a click and zooms nothing.
				if (Math.abs(x0 - arg0.getX()) > 10 || Math.abs(y0 - arg0.getY()) > 10) {
					int x, y, width, height;
					if (arg0.getX() < x0) {
						x = arg0.getX();
						width = x0 - x;
					} else {
						x = x0;
						width = arg0.getX() - x;
					}
					if (arg0.getY() > y0) {
						y = y0;
						height = arg0.getY() - y;
					} else {
						y = arg0.getY();
						height = y0 - y;
					}
					// drawZoomRect returns (-1, -1, 0, 0) when any edge lies outside the plot
					// area, and the positive-coordinate check rejects exactly that case before
					// zooming.
					Rectangle rect = lightZeichenPanel.drawZoomRect(x, y, width, height);
					if (rect.getX() > 0 && rect.getY() > 0) {
						java.awt.Point p1 = new java.awt.Point((int) rect.getX(), (int) rect.getY());
						// The second corner is rebuilt from the normalised width and height, so
						// setZoom gets top-left and bottom-right corners whatever the drag
						// direction.
						java.awt.Point p2 = new java.awt.Point((int) (width + rect.getX()), (int) (height + rect.getY()));
						lightZeichenPanel.setZoom((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
					}
				}
				// Two releases within 400 ms act as a double click and reset the zoom for the
				// region clicked; the release time is stored afterwards, after a drag as well.
				if (System.currentTimeMillis() - start < 400)
					lightZeichenPanel.resetZoom(arg0);
				start = System.currentTimeMillis();
			}
		});

		// The spectrum panel sits in column 1 with weightx 1 and takes all extra width; the
		// link-position panel in column 0 has weightx 0 and keeps its own 150 px preferred width.
		JPanel spectraPanel = new JPanel();

		spectraPanel.setMinimumSize(new Dimension(600, 400));
		spectraPanel.setSize(new Dimension(600, 400));
		spectraPanel.setBackground(Color.red);
		spectraPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.gridx = 1;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		spectraPanel.add(lightZeichenPanel, gc);

		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0;
		spectraPanel.add(detailsPanel, gc);

		// Table above, spectra below; a resize weight of 1 hands all extra height to the table
		// while the spectra keep their size.
		JSplitPane topPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, resultPairPanel, spectraPanel);
		topPane.setOneTouchExpandable(true);
		topPane.setResizeWeight(1);

		c.add(topPane, BorderLayout.CENTER);
	}

	/**
	 * True once any Misc cell has been edited in this window.
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * The panel containing the result pairs as well as other menus of the window.
	 * 
	 */
	public class ResultPairPanel extends JPanel {

		private static final long serialVersionUID = 6915622549267792262L;
		private TableRowSorter<ResultPairModel> sorter;
		private JTable table;
		private JButton print = new JButton("Print table");
		private JTextField filterText = new JTextField(10);
		private JButton search = new JButton("Find");
		private ResultPairModel model;
		private JTextField searchMass = new JTextField(10);
		private JTextField precisionMass = new JTextField(10);
		private String[] entries = { "Da", "ppm", "%" };
		private JComboBox<String> comboBox = new JComboBox<String>(entries);
		/**
		 * Mass and precision of the last Find; a Find with the same two values steps to the next
		 * hit instead of starting over, and -1 means no search yet.
		 */
		private double showMass = -1;
		private double showPrecision = -1;
		/**
		 * Index into renderHighlight of the hit last jumped to; focusedRow holds the view row that
		 * hit refers to.
		 */
		private int gotoRow = 0;
		private int focusedRow = 0;
		private JPopupMenu headerMenu;
		/**
		 * Saved widths of hidden columns, one row per model column (17), each holding preferred,
		 * minimum and maximum width.
		 */
		private int[][] tableHeaderSizeX = new int[17][3];

		/**
		 * Builds model, sorter and table, hooks up filter, search and print, then lays out the
		 * controls above the table.
		 */
		public ResultPairPanel() {
			setBorder(BorderFactory.createTitledBorder("Crosslink resultPairs"));
			{
				// The examples escape the plus sign because each filter term is a regular
				// expression, where a bare + is an operator.
				filterText.setToolTipText(
						"<HTML>Filter table for certain content<br><ul><li>TRUE to filter for selected</li><li>FALSE to filter for not selected</li>"
								+ "<li>\\+5 to filter for charge state +5</li></ul><br>Logic expressions can be used:<br><ul><li>& or space - for AND logic</li>"
								+ "<li>|   - for OR logic</li><li>!   - for NOT logic</li></ul></html>");
				print.setToolTipText("Print table");
				search.setToolTipText("Find mass in the table");
				searchMass.setToolTipText("Enter mass to be searched");
				precisionMass.setToolTipText("Enter maximium deviation to be searched with");
				model = new ResultPairModel();
				// Sorting starts on column 0 descending, which compares the larger of the light
				// and heavy scores.
				sorter = new TableRowSorter<ResultPairModel>(model);
				List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
				sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING));
				sorter.setSortKeys(sortKeys);

				// JTable subclass that supplies cell tooltips and picks one of three shared
				// renderers per column, colouring search hits orange.
				table = new JTable(model) {
					private static final long serialVersionUID = -7358328224949460237L;

					//Implement table cell tool tips.
					public String getToolTipText(MouseEvent e) {
						String tip = null;
						java.awt.Point p = e.getPoint();
						int rowIndex = rowAtPoint(p);
						int colIndex = columnAtPoint(p);
						// The tooltip is the cell's own value as text, so pair cells show their
						// two values in the same HTML layout.
						tip = String.valueOf(getValueAt(rowIndex, colIndex));

						return tip;
					}

					DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
					DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
					DefaultTableCellRenderer renderRight = new DefaultTableCellRenderer();
					{
						renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
						renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
						renderRight.setHorizontalAlignment(SwingConstants.RIGHT);
						renderCenter.setOpaque(true); // MUST do this for background to show up.
						renderLeft.setOpaque(true); // MUST do this for background to show up.
						renderRight.setOpaque(true); // MUST do this for background to show up.
					}

					// Called for every cell that is painted; it reruns findMass with the current
					// field text, so the highlight follows the mass and precision fields even
					// before Find is pressed, and unparsable text leaves the previous highlight
					// list in place. arg0 is the view row, compared against the view rows stored
					// in renderHighlight.
					@Override
					public TableCellRenderer getCellRenderer(int arg0, int arg1) {
						boolean highLight = false;
						try {
							double mass = Double.parseDouble(searchMass.getText());
							double precision = Double.parseDouble(precisionMass.getText());
							model.findMass(mass, precision);
						} catch (NumberFormatException e) {

						}
						for (int i = 0; i < renderHighlight.size(); ++i) {
							if (renderHighlight.get(i) == arg0)
								highLight = true;
						}
						// The background of a fresh renderer is the default cell colour, restored
						// on shared renderers that an earlier row may have painted orange.
						Color bg = new DefaultTableCellRenderer().getBackground();
						// Centre alignment for score, ppm deviation, positions, scan and retention
						// time; right for the m/z and mass columns 1, 3 and 4; left for charge,
						// peptides, proteins and Misc.
						switch (arg1) { // renderCenter
						case 0:
						case 5:
						case 8:
						case 9:
						case 12:
						case 13:
						case 14:
						case 15:
							if (highLight)
								renderCenter.setBackground(java.awt.Color.ORANGE);
							else
								renderCenter.setBackground(bg);
							return renderCenter;

						case 1: // renderRight
						case 3:
						case 4:
							if (highLight)
								renderRight.setBackground(java.awt.Color.ORANGE);
							else
								renderRight.setBackground(bg);
							return renderRight;

						default: // renderleft
							if (highLight)
								renderLeft.setBackground(java.awt.Color.ORANGE);
							else
								renderLeft.setBackground(bg);
							return renderLeft;
						}
					}
				};

				// Printing sets the global alternate row colour to white before the print and back
				// to light grey after a successful one; a PrinterException is caught without a
				// message.
				print.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						try {
							UIManager.put("Table.alternateRowColor", new Color(255, 255, 255));
							table.print();
							UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));
						} catch (PrinterException e) {
						}
					}
				});

				// The default precision 0.8 is read in the unit chosen in the combo box, which
				// starts at Da.
				precisionMass.setText("0.8");

				// Every insert, removal or attribute change in the filter field rebuilds the row
				// filter at once, with no Enter needed.
				filterText.getDocument().addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent arg0) {
						newFilter();
					}

					public void insertUpdate(DocumentEvent arg0) {
						newFilter();
					}

					public void removeUpdate(DocumentEvent arg0) {
						newFilter();
					}

				});

				// Find highlights the rows matching the mass and scrolls to them; pressing it
				// again with unchanged values moves to the next hit and wraps after the last one.
				search.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						try {
							double mass = Double.parseDouble(searchMass.getText());
							double precision = Double.parseDouble(precisionMass.getText());
							model.findMass(mass, precision);
							if (showMass == mass && showPrecision == precision) {
								int newFocus;

								// Skips hits that point at the row already focused, since findMass
								// can list a row up to three times: with hits [4, 4, 9] and row 4
								// focused the next press tries index 1 (row 4 again), then index 2
								// and stops on row 9; the press after that runs past the end,
								// wraps to index 0 and stops there because gotoRow is 0.
								do {
									++gotoRow;
									newFocus = gotoCell(gotoRow);
									if (newFocus == -1) {
										newFocus = gotoCell(0);
										gotoRow = 0;
									}
								} while (gotoRow != 0 && newFocus == focusedRow);
								focusedRow = newFocus;
							} else {
								// A new mass or precision repaints the table to show the new
								// highlights and jumps to the first hit; focusedRow becomes -1
								// when nothing matches.
								table.repaint();
								showMass = mass;
								showPrecision = precision;
								gotoRow = 0;
								focusedRow = gotoCell(gotoRow);
							}
						} catch (NumberFormatException e) {
							// findMass with zero precision gives a zero allowed deviation in every
							// unit, and the strict comparison never passes, so this empties the
							// highlight list.
							model.findMass(0, 0);
							table.repaint();
						}
					}
				});

				// 40 px rows leave room for the two-line HTML cells that show light over heavy
				// values.
				table.setRowHeight(40);
				table.getColumnModel().getColumn(0).setMaxWidth(65);
				table.getColumnModel().getColumn(0).setMinWidth(60);
				table.getColumnModel().getColumn(0).setResizable(false);
				// This second minimum for column 0 replaces the 60 px set two lines above.
				table.getColumnModel().getColumn(0).setMinWidth(30);
				table.getColumnModel().getColumn(1).setMaxWidth(70);
				table.getColumnModel().getColumn(1).setMinWidth(50);
				table.getColumnModel().getColumn(2).setMaxWidth(35);
				table.getColumnModel().getColumn(2).setMinWidth(30);
				table.getColumnModel().getColumn(3).setMaxWidth(80);
				table.getColumnModel().getColumn(3).setMinWidth(60);
				table.getColumnModel().getColumn(4).setMaxWidth(80);
				table.getColumnModel().getColumn(4).setMinWidth(60);
				table.getColumnModel().getColumn(5).setMaxWidth(70);
				table.getColumnModel().getColumn(5).setMinWidth(40);
				table.getColumnModel().getColumn(6).setMinWidth(60);
				table.getColumnModel().getColumn(7).setMinWidth(100);
				table.getColumnModel().getColumn(7).setMaxWidth(300);
				table.getColumnModel().getColumn(7).setPreferredWidth(110);
				table.getColumnModel().getColumn(8).setMinWidth(40);
				table.getColumnModel().getColumn(8).setMaxWidth(50);
				table.getColumnModel().getColumn(9).setMinWidth(40);
				table.getColumnModel().getColumn(9).setMaxWidth(50);
				table.getColumnModel().getColumn(10).setMinWidth(60);
				table.getColumnModel().getColumn(11).setMinWidth(100);
				table.getColumnModel().getColumn(11).setMaxWidth(300);
				table.getColumnModel().getColumn(11).setPreferredWidth(110);
				table.getColumnModel().getColumn(12).setMinWidth(40);
				table.getColumnModel().getColumn(12).setMaxWidth(50);
				table.getColumnModel().getColumn(13).setMinWidth(40);
				table.getColumnModel().getColumn(13).setMaxWidth(50);
				table.getColumnModel().getColumn(14).setMaxWidth(80);
				table.getColumnModel().getColumn(14).setMinWidth(60);
				table.getColumnModel().getColumn(15).setMaxWidth(80);
				table.getColumnModel().getColumn(15).setMinWidth(60);
				table.getColumnModel().getColumn(16).setMaxWidth(80);
				table.getColumnModel().getColumn(16).setMinWidth(60);
				table.setRowSorter(sorter);

				// Built after the widths above are set, because each menu item's initial check
				// mark is taken from whether its column's preferred width is non-zero.
				addHeaderPopupMenu();
				// UIManager defaults are global, so this alternate row colour is shared beyond
				// this table.
				UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

				ListSelectionModel listSelectionModel = table.getSelectionModel();
				// Maps the selected view row to the model row, which differs once sorting or
				// filtering is active, and announces that pair; an ArrayIndexOutOfBoundsException
				// from the lookup is caught and no event is sent.
				listSelectionModel.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						try {
							int rowIndex = table.convertRowIndexToModel(table.getSelectedRow());
							fireResultPairEvent(new ResultPairEvent(this, model.getResultPairAt(rowIndex)));
						} catch (ArrayIndexOutOfBoundsException e1) {
						}
					}
				});

				// pairs here is the frame's list. Rows are added only after the sorter and
				// listeners exist; each addResultPair sends an insert event so the table and its
				// sorter pick the row up.
				for (int i = 0; i < pairs.size(); ++i) {
					model.addResultPair(pairs.get(i));
				}
			}
			{
				// Row 0 holds the controls, pushed right by a glue cell of weight 6 in column 0;
				// the table's scroll pane below spans all 12 columns and alone has weighty 1, so
				// it takes all remaining height.
				setLayout(new GridBagLayout());
				GridBagConstraints gc = new GridBagConstraints();

				gc.weightx = 0;
				gc.weighty = 0;

				gc.gridheight = 2;
				gc.anchor = GridBagConstraints.CENTER;
				gc.gridy = 0;
				gc.gridx = 0;
				gc.weightx = 6;
				add(Box.createGlue(), gc);
				gc.weightx = 0;
				gc.insets = new Insets(2, 2, 10, 2);

				gc.gridx = 2;
				gc.weightx = 1;
				add(new JLabel("Filter For:"), gc);

				gc.gridx = 3;
				gc.weightx = 2;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.insets = new Insets(2, 2, 10, 2);
				add(filterText, gc);

				gc.fill = GridBagConstraints.NONE;
				gc.weightx = 0.8;
				gc.gridy = 0;
				gc.gridx = 4;
				add(Box.createGlue(), gc);

				gc.weightx = 1;
				gc.gridx = 5;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.insets = new Insets(2, 2, 10, 2);
				add(searchMass, gc);

				gc.fill = GridBagConstraints.NONE;
				gc.gridx = 6;
				gc.weightx = 0;
				gc.insets = new Insets(2, 2, 10, 2);
				add(new JLabel("+/-"), gc);

				gc.weightx = 1;
				gc.gridx = 7;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.insets = new Insets(2, 2, 10, 2);
				add(precisionMass, gc);

				gc.fill = GridBagConstraints.NONE;
				gc.gridx = 8;
				gc.weightx = 0;
				gc.insets = new Insets(2, 2, 10, 2);
				add(comboBox, gc);

				gc.insets = new Insets(0, 0, 10, 5);
				gc.weightx = 1;
				gc.gridx = 9;
				add(search, gc);

				gc.weightx = 0;
				gc.gridx = 11;
				add(print, gc);
				gc.gridheight = 1;
				gc.insets = new Insets(0, 0, 0, 0);

				gc.gridheight = 1;
				gc.weighty = 1;
				gc.gridx = 0;
				gc.gridy = 11;
				gc.fill = GridBagConstraints.BOTH;
				gc.gridwidth = 12;
				add(new JScrollPane(table), gc);
			}

			setVisible(true);
		}

		private void addHeaderPopupMenu() {
			// popup menu to show or hide columns
			headerMenu = new JPopupMenu();
			// One check box item per column, labelled with the header text, which later serves as
			// the action command that checkTableView uses to find the column again.
			Enumeration<TableColumn> en = table.getTableHeader().getColumnModel().getColumns();
			while (en.hasMoreElements()) {
				TableColumn column = en.nextElement();
				JCheckBoxMenuItem mi = new JCheckBoxMenuItem(new AbstractAction(column.getHeaderValue().toString()) {
					private static final long serialVersionUID = -2872678365116168186L;

					public void actionPerformed(ActionEvent evt) {
						checkTableView(evt);
					}
				});
				if (column.getPreferredWidth() != 0)
					mi.setSelected(true);
				else
					mi.setSelected(false);
				headerMenu.add(mi);
			}
			// The nested PopupListener opens this menu when a press or release on the header is
			// the platform's popup trigger.
			table.getTableHeader().addMouseListener(new PopupListener(headerMenu));
		}

		/**
		 * Hides a column by saving its widths and forcing them to 0, or shows a hidden one by
		 * restoring them; a preferred width of 0 is what marks a column as hidden.
		 */
		private void checkTableView(ActionEvent evt) {
			String cmd = evt.getActionCommand();
			// The action command defaults to the item's name, the header text, and a column
			// without an explicit identifier is matched by its header value, so this finds the
			// column chosen in the menu.
			int colIndex = table.getTableHeader().getColumnModel().getColumnIndex(cmd);
			TableColumn column = table.getTableHeader().getColumnModel().getColumn(colIndex);
			if (column.getPreferredWidth() != 0) {
				tableHeaderSizeX[colIndex][0] = column.getPreferredWidth();
				tableHeaderSizeX[colIndex][1] = column.getMinWidth();
				tableHeaderSizeX[colIndex][2] = column.getMaxWidth();
				// The minimum is cleared first because TableColumn keeps the maximum at least as
				// large as the minimum; setting the maximum to 0 first would leave it at the old
				// minimum.
				column.setMinWidth(0);
				column.setMaxWidth(0);
				column.setPreferredWidth(0);
			} else {
				column.setMinWidth(tableHeaderSizeX[colIndex][1]);
				column.setMaxWidth(tableHeaderSizeX[colIndex][2]);
				column.setPreferredWidth(tableHeaderSizeX[colIndex][0]);
				column.sizeWidthToFit();
			}
		}

		/**
		 * Takes an index into renderHighlight and scrolls the table to the view row stored there,
		 * returning that row; an index past the end returns -1, which the Find handler treats as
		 * the wrap-around signal. For index 0 it first scrolls to the top of the table.
		 */
		private int gotoCell(int row) {
			try {
				int gotoRow = renderHighlight.get(row);
				if (row == 0) {
					table.scrollRectToVisible(table.getCellRect(0, 0, true));
				}
				table.scrollRectToVisible(table.getCellRect(gotoRow, 0, true));
				return gotoRow;
			} catch (IndexOutOfBoundsException e) {
				return -1;
			}
		}

		/**
		 * View row indices of rows whose light masses match the searched mass, rebuilt by
		 * findMass; a row appears once per matching mass, so up to three times.
		 */
		private ArrayList<Integer> renderHighlight = new ArrayList<Integer>();

		/**
		 * Terms split at & or space are ANDed, a leading ! negates a term, and each term is a
		 * case-insensitive regex searched in every column's text, so | works as OR inside a term.
		 * "p123 !k" keeps rows where some column contains p123 in any case and none contains k. An
		 * empty term matches every row, a lone ! is dropped, and an invalid regex keeps the
		 * previous filter.
		 */
		private void newFilter() {
			RowFilter<Object, Object> rf = null;
			List<RowFilter<Object, Object>> rfs = new ArrayList<RowFilter<Object, Object>>();
			String input = filterText.getText();
			String[] andCoupled = input.split("&| ");
			try {
				for (String filter : andCoupled) {
					if (filter.startsWith("!")) {
						if (filter.length() > 1)
							rfs.add(RowFilter.notFilter(RowFilter.regexFilter("(?i)" + filter.substring(1, filter.length()))));
					} else
						rfs.add(RowFilter.regexFilter("(?i)" + filter));
				}
				rf = RowFilter.andFilter(rfs);
				sorter.setRowFilter(rf);
			} catch (java.util.regex.PatternSyntaxException e) {

			}
		}

		/**
		 * listenerList stores class and listener alternately, so the loop steps by two and calls
		 * every ResultPairListener in the order they were added.
		 */
		private void fireResultPairEvent(ResultPairEvent event) {
			Object[] listeners = listenerList.getListenerList();

			for (int i = 0; i < listeners.length; i = i + 2) {
				if (listeners[i] == ResultPairListener.class) {
					((ResultPairListener) listeners[i + 1]).resultPairEventOccurred(event);
				}
			}
		}

		private void addResultPairListener(ResultPairListener listener) {
			listenerList.add(ResultPairListener.class, listener);
		}

		class ResultPairEvent extends EventObject {

			private static final long serialVersionUID = -8742053641306601109L;
			/**
			 * Also read directly by the frame's listener to compare with the pair already shown.
			 */
			private ResultPair result;

			private ResultPairEvent(Object source, ResultPair result) {
				super(source);
				this.result = result;
			}

			public ResultPair getResultPair() {
				return result;
			}
		}

		/**
		 * The structure of the table containing the result pairs.
		 * 
		 */
		private class ResultPairModel implements TableModel {

			/**
			 * Filled one by one by addResultPair; model row i is element i, and the sorter maps
			 * view rows onto these indices.
			 */
			private ArrayList<ResultPair> pairs = new ArrayList<ResultPair>();
			/**
			 * TableModel is implemented directly, so the model keeps its own listener list; the
			 * JTable and the sorter register here.
			 */
			private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

			/**
			 * Precision becomes an absolute deviation in Da (unchanged), ppm (10 ppm at mass 2000
			 * gives 0.02) or percent (0.5 % of 2000 gives 10); any other combo index falls back to
			 * Da. A pair matches when its light candidate mass, light measured mass or light m/z
			 * differs by strictly less than that deviation; heavy values are not checked.
			 */
			private void findMass(double mass, double precision) {
				renderHighlight.clear();
				double maxDev;
				switch (comboBox.getSelectedIndex()) {
				default:
				case 0:
					maxDev = precision;
					break;
				case 1:
					maxDev = precision * mass / 1000000d;
					break;
				case 2:
					maxDev = precision * mass / 100d;
					break;
				}
				for (int i = 0; i < pairs.size(); ++i) {
					// Stored as view rows because the renderer and gotoCell work in view rows; a
					// row hidden by the filter converts to -1 and is stored as -1.
					int row = table.convertRowIndexToView(i);
					ResultPair result = pairs.get(i);
					double entry;
					entry = result.getLightResult().getCandidate().getRealMass();
					if (Math.abs(mass - entry) < maxDev) {
						renderHighlight.add(row);
					}
					entry = result.getLightResult().getSpectrum().getRealMass();
					if (Math.abs(mass - entry) < maxDev) {
						renderHighlight.add(row);
					}
					entry = result.getLightResult().getSpectrum().getMass();
					if (Math.abs(mass - entry) < maxDev) {
						renderHighlight.add(row);
					}
				}
			}

			/**
			 * Appends the pair and sends an INSERT event for that one row with column -1, meaning
			 * all columns, to every registered listener.
			 */
			private void addResultPair(ResultPair cand) {
				int index = pairs.size();
				pairs.add(cand);
				TableModelEvent e = new TableModelEvent(this, index, index, -1, TableModelEvent.INSERT);
				int n = listeners.size();
				for (int i = 0; i < n; i++) {
					TableModelListener listener = listeners.get(i);
					listener.tableChanged(e);
				}
			}

			/**
			 * Fixed at 17, matching the cases in getColumnName, getValueAt and getColumnClass and
			 * the size of tableHeaderSizeX.
			 */
			public int getColumnCount() {
				return 17;
			}

			public int getRowCount() {
				return pairs.size();
			}

			public String getColumnName(int column) {
				switch (column) {
				default:
					return null;
				case 0:
					return "Score";
				case 1:
					return "m/z.";
				case 2:
					return "z";
				case 3:
					return "M+H+";
				case 4:
					return "calc.";
				case 5:
					return "Dev(ppm)";
				case 6:
					return "Peptide(1)";
				case 7:
					return "Protein(1)";
				case 8:
					return "From(1)";
				case 9:
					return "To(1)";
				case 10:
					return "Peptide(2)";
				case 11:
					return "Protein(2)";
				case 12:
					return "From(2)";
				case 13:
					return "To(2)";
				case 14:
					return "Scan";
				case 15:
					return "RT";
				case 16:
					return "Misc.";
				}
			}

			private ResultPair getResultPairAt(int rowIndex) {
				return pairs.get(rowIndex);
			}

			/**
			 * Builds each cell on demand from the pair; paired columns return TwoInteger or
			 * TwoDouble with the light value first and masses cut to the MS digit setting, while
			 * columns 6 to 13 read the pair's candidate, peptide(true) for the first peptide and
			 * peptide(false) for the second.
			 */
			public Object getValueAt(int rowIndex, int columnIndex) {
				ResultPair result = pairs.get(rowIndex);
				Spectrum lightSpec = result.getLightResult().getSpectrum();
				Spectrum heavySpec = result.getHeavyResult().getSpectrum();
				Candidate cand = result.getCandidate();
				String misc = result.getMisc();
				switch (columnIndex) {
				default:
					return null;
				case 0:
					// Scores are cast to int, which truncates: 87.9 shows as 87.
					return new TwoInteger((int) result.getLightResult().getFinalScore(), (int) result.getHeavyResult().getFinalScore());
				case 1:
					return new TwoDouble(Core.doubleCutDigits(lightSpec.getMass(), Settings.getDigitsMS()),
							Core.doubleCutDigits(heavySpec.getMass(), Settings.getDigitsMS()));
				case 2:
					return "" + "   +" + result.getCharge();
				case 3:
					return new TwoDouble(Core.doubleCutDigits(lightSpec.getRealMass(), Settings.getDigitsMS()),
							Core.doubleCutDigits(heavySpec.getRealMass(), Settings.getDigitsMS()));
				case 4:
					return Core.doubleCutDigits(cand.getRealMass(), Settings.getDigitsMS());
				case 5:
					return new TwoDouble(Core.doubleCutDigits(result.getLightResult().getDeviation(), 2),
							Core.doubleCutDigits(result.getHeavyResult().getDeviation(), 2));
				case 6:
					return cand.getPeptide(true).getFullSequence();
				case 7:
					return cand.getPeptide(true).getProtein();
				case 8:
					return cand.getPeptide(true).getFrom();
				case 9:
					return cand.getPeptide(true).getTo();
				case 10:
					return cand.getPeptide(false).getSequence();
				case 11:
					return cand.getPeptide(false).getProtein();
				case 12:
					return cand.getPeptide(false).getFrom();
				case 13:
					return cand.getPeptide(false).getTo();
				case 14:
					return "<html><body>" + "<p style='text-align:center;'>" + lightSpec.getScan() + "<br>" + heavySpec.getScan();
				case 15:
					return new TwoInteger(lightSpec.getMeanRetention(), heavySpec.getMeanRetention());
				case 16:
					return misc;
				}
			}

			/**
			 * TableRowSorter sorts String columns with a collator and Comparable classes by
			 * compareTo, so the paired columns sort by their larger value and the scan column,
			 * declared String, sorts by its HTML text.
			 */
			public Class getColumnClass(int columnIndex) {
				switch (columnIndex) {
				default:
					return null;
				case 0:
					return TwoInteger.class;
				case 1:
					return TwoDouble.class;
				case 2:
					return String.class;
				case 3:
					return TwoDouble.class;
				case 4:
					return Double.class;
				case 5:
					return TwoDouble.class;
				case 6:
					return String.class;
				case 7:
					return String.class;
				case 8:
					return Integer.class;
				case 9:
					return Integer.class;
				case 10:
					return String.class;
				case 11:
					return String.class;
				case 12:
					return Integer.class;
				case 13:
					return Integer.class;
				case 14:
					return String.class;
				case 15:
					return TwoInteger.class;
				case 16:
					return String.class;
				}
			}

			public void addTableModelListener(TableModelListener l) {
				listeners.add(l);
			}

			public void removeTableModelListener(TableModelListener l) {
				listeners.remove(l);
			}

			/**
			 * Only the Misc column can be edited; setValueAt stores the text in the pair and marks
			 * the frame changed.
			 */
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				if (columnIndex == 16)
					return true;
				else
					return false;
			}

			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				ResultPair result = pairs.get(rowIndex);
				switch (columnIndex) {
				case 16:
					result.setMisc((String) aValue);
					pairs.set(rowIndex, result);
					changed = true;
					break;
				}
			}

		}

		/**
		 * Opens a popup menu on the platform's popup trigger, which may arrive on press or on
		 * release, so both are checked.
		 */
		private class PopupListener extends MouseAdapter {
			private JPopupMenu popupMenu;

			private PopupListener(JPopupMenu popup) {
				popupMenu = popup;
			}

			@Override
			public void mousePressed(MouseEvent me) {
				showPopup(me);
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				showPopup(me);
			}

			private void showPopup(MouseEvent me) {
				if (me.isPopupTrigger()) {
					popupMenu.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		}
	}

	/**
	 * Holds the pair and link position chosen in the link-position table and opens a detail view
	 * for them; its button stays disabled until a link position has been selected.
	 */
	private class ControlPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private JButton showResultPair = new JButton("Details of Crosslink");
		private ResultPair result;
		private LinkPositions linkPos;

		public void setResultPair(ResultPair result) {
			this.result = result;
		}

		public void setLinkPos(LinkPositions linkPos) {
			this.linkPos = linkPos;
		}

		private void setActive() {
			showResultPair.setEnabled(true);
		}

		public ControlPanel() {
			showResultPair.setEnabled(false);
			showResultPair.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					try {
						// The detail view receives only the light result with the chosen link
						// position and the base path; any exception, including one from no pair
						// being set yet, is shown in an error dialog.
						DetailFramePanel frame = new DetailFramePanel(result.getLightResult(), linkPos, dir);
						tabbedFrame.addDetailFrame(frame);
					} catch (Exception e) {
						MessageWindow.showErrorDialog("Error in Detail window", e);
					}
				}
			});
			add(showResultPair);
		}

	}

	/**
	 * The panel containing the theoretical cross linking positins and the information for the result pair.
	 * 
	 */
	public class DetailsPanel extends JPanel {

		private static final long serialVersionUID = 6915622549267792262L;
		private JTextArea textArea = new JTextArea();
		private LinkPosModel model = new LinkPosModel();
		private JTable table = new JTable(model);
		private TableRowSorter<LinkPosModel> sorter;
		/**
		 * Pair shown in the link-position table, set by showResultPair and handed to the control
		 * panel and the link-position events.
		 */
		private ResultPair thisResultPair = null;
		private ControlPanel controlPanel;

		/**
		 * Preferred and minimum size 150 by 360 px; the link positions sort by column 0
		 * descending, the larger of light and heavy score, so the best position sits at view row
		 * 0.
		 */
		public DetailsPanel() {
			controlPanel = new ControlPanel();

			Dimension size = new Dimension();
			size.width = 150;
			size.height = 360;
			setPreferredSize(size);
			setMinimumSize(size);
			setBorder(BorderFactory.createTitledBorder("Cross Link ResultPair - Cross Link Position"));
			{
				textArea.setBackground(this.getBackground());
				textArea.setMargin(new Insets(5, 5, 5, 5));

				sorter = new TableRowSorter<LinkPosModel>(model);
				List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
				sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING));
				sorter.setSortKeys(sortKeys);

				table.getColumnModel().getColumn(0).setMaxWidth(55);
				table.getColumnModel().getColumn(1).setPreferredWidth(40);
				table.getColumnModel().getColumn(2).setPreferredWidth(40);
				table.getColumnModel().getColumn(0).setResizable(false);
				table.setRowSorter(sorter);
				table.setRowHeight(40);

				ListSelectionModel listSelectionModel = table.getSelectionModel();
				// Selecting a link position enables the detail button, passes it the pair and
				// position, and notifies the frame, which redraws both spectra; an
				// ArrayIndexOutOfBoundsException from the row lookup is caught and nothing is
				// sent.
				listSelectionModel.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						int rowIndex = table.getSelectedRow();
						try {
							controlPanel.setActive();
							controlPanel.setResultPair(thisResultPair);
							LinkPositions linkPos = model.getLinkPos(table.convertRowIndexToModel(rowIndex));
							controlPanel.setLinkPos(linkPos);
							fireLinkPosEvent(new LinkPosEvent(this, thisResultPair, linkPos));
						} catch (ArrayIndexOutOfBoundsException e1) {
						}
					}
				});
				setLayout(new BorderLayout());
				JScrollPane pane = new JScrollPane(table);
				add(pane, BorderLayout.CENTER);

				add(controlPanel, BorderLayout.SOUTH);
			}
		}

		public ResultPair getResultPair() {
			return thisResultPair;
		}

		public LinkPositions getLinkPos() {
			return model.getLinkPos(table.convertRowIndexToModel(table.getSelectedRow()));
		}

		/**
		 * View row 0 converted to its model row, which under the descending score sort is the
		 * position with the highest light or heavy score; the table must hold at least one row.
		 */
		public LinkPositions getBestLinkPos() {
			return model.getLinkPos(table.convertRowIndexToModel(0));
		}

		/**
		 * Loads the pair's link positions into the table, stores the peptide start positions used
		 * for protein numbering, and selects the first row so that position becomes the active
		 * one.
		 */
		private void showResultPair(ResultPair result) {
			thisResultPair = result;
			Candidate cand = result.getLightResult().getCandidate();
			Spectrum spec = result.getLightResult().getSpectrum();
			textArea.setText(""
					+ Core.doubleToString(cand.getPeptide(true).getRealMass(), 2)
					+ " "
					+ cand.getPeptide(true).getFullSequence()
					+ " "
					+ "\n"
					+ Core.doubleToString(cand.getPeptide(false).getRealMass(), 2)
					+ " "
					+ cand.getPeptide(false).getFullSequence()
					+ " "
					+ "\n"
					+ Core.doubleToString(cand.getLinker().getRealMass(), 2)
					+ " "
					+ cand.getLinker().getName()
					+ " "
					+ "\n"
					+ "\n"
					+ "measured:\t"
					+ spec.getRealMass()
					+ "\n"
					+ "calculated:\t"
					+ cand.getRealMass()
					+ "\n");
			// The light and heavy position lists are shown side by side, row i pairing element i
			// of each.
			model.setLinkPos(result.getLightResult().getLinkPosition(), result.getHeavyResult().getLinkPosition());
			model.setPepPos(result.getLightResult().getCandidate().getPeptide(true).getFrom(),
					result.getLightResult().getCandidate().getPeptide(false).getFrom());
			table.setRowSelectionInterval(0, 0);
		}

		/**
		 * Same two-step walk over listenerList as fireResultPairEvent, for LinkPosListener
		 * entries.
		 */
		private void fireLinkPosEvent(LinkPosEvent event) {
			Object[] listeners = listenerList.getListenerList();

			for (int i = 0; i < listeners.length; i = i + 2) {
				if (listeners[i] == LinkPosListener.class) {
					((LinkPosListener) listeners[i + 1]).LinkPosEventOccurred(event);
				}
			}
		}

		private void addLinkPosListener(LinkPosListener listener) {
			listenerList.add(LinkPosListener.class, listener);
		}

		class LinkPosEvent extends EventObject {

			private static final long serialVersionUID = -8742053641306601109L;
			private ResultPair result;
			private LinkPositions linkPos;

			private LinkPosEvent(Object source, ResultPair result, LinkPositions linkPos) {
				super(source);
				this.linkPos = linkPos;
				this.result = result;
			}

			public ResultPair getResultPair() {
				return result;
			}

			public LinkPositions getLinkPos() {
				return linkPos;
			}
		}

		/**
		 * Table containing the linking positions for one Crosslink
		 * 
		 */
		private class LinkPosModel extends AbstractTableModel {

			private static final long serialVersionUID = -3977708997709788007L;
			/**
			 * Parallel lists: row i shows light entry i with the score of heavy entry i, so the
			 * heavy list needs at least as many entries as the light one, whose size sets the row
			 * count.
			 */
			private ArrayList<LinkPositions> lightLinkPosArrayList = new ArrayList<LinkPositions>();
			private ArrayList<LinkPositions> heavyLinkPosArrayList = new ArrayList<LinkPositions>();
			private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
			/**
			 * Start positions of the two peptides in their proteins, used to convert link sites to
			 * protein numbering when Settings.getSiteProtein() is on.
			 */
			private int pepPos1, pepPos2;

			private void setPepPos(int pepPos1, int pepPos2) {
				this.pepPos1 = pepPos1;
				this.pepPos2 = pepPos2;
			}

			/**
			 * Keeps the result's own list objects and sends a TableModelEvent for the whole table,
			 * so the view rereads every row.
			 */
			private void setLinkPos(ArrayList<LinkPositions> lightLinkPositions, ArrayList<LinkPositions> heavyLinkPositions) {
				lightLinkPosArrayList = lightLinkPositions;
				heavyLinkPosArrayList = heavyLinkPositions;
				TableModelEvent e = new TableModelEvent(this);
				int n = listeners.size();
				for (int i = 0; i < n; i++) {
					TableModelListener listener = listeners.get(i);
					listener.tableChanged(e);
				}
			}

			/**
			 * Returns the light entry; the heavy list contributes only its score.
			 */
			private LinkPositions getLinkPos(int rowIndex) {
				return lightLinkPosArrayList.get(rowIndex);
			}

			public int getColumnCount() {
				return 3;
			}

			public int getRowCount() {
				return lightLinkPosArrayList.size();
			}

			public String getColumnName(int column) {
				switch (column) {
				default:
					return null;
				case 0:
					return "Score";
				case 1:
					return "AA1";
				case 2:
					return "AA2";
				}
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				LinkPositions linkPos = lightLinkPosArrayList.get(rowIndex);
				LinkPositions heavyLinkPos = heavyLinkPosArrayList.get(rowIndex);
				switch (columnIndex) {
				default:
					return null;
				case 0:
					return new TwoInteger((int) linkPos.getScore(), (int) heavyLinkPos.getScore());
				case 1:
					if (Settings.getSiteProtein()) {
						if (pepPos1 == 0)
							++pepPos1;
						// Protein numbering keeps the first character of the site string and adds
						// the peptide start minus one: start 120 with in-peptide position 3 gives
						// 122. A start of 0 is raised to 1 and stored in the field, so position 3
						// then gives 3.
						return linkPos.getLinkPos1().charAt(0) + String.valueOf(pepPos1 - 1 + linkPos.getIntPos1());
					} else
						return linkPos.getLinkPos1();
				case 2:
					if (Settings.getSiteProtein()) {
						if (pepPos2 == 0)
							++pepPos2;
						return linkPos.getLinkPos2().charAt(0) + String.valueOf(pepPos2 - 1 + linkPos.getIntPos2());
					} else
						return linkPos.getLinkPos2();
				}
			}

			public Class getColumnClass(int columnIndex) {
				switch (columnIndex) {
				default:
					return null;
				case 0:
					return TwoInteger.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				}
			}

			public void addTableModelListener(TableModelListener l) {
				listeners.add(l);
			}

			public void removeTableModelListener(TableModelListener l) {
				listeners.remove(l);
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}

			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

			}
		}

	}

	/**
	 * Paints the two spectra of a pair mirrored about a common baseline: light peaks rise in the
	 * upper half and heavy peaks hang in the lower half over one shared m/z window. Labels are
	 * placed around peaks without overlap using a pixel collision matrix, and a fragment map of
	 * both peptides is drawn in the left margin. Zoom methods change only the visible window
	 * fields and repaint.
	 */
	private class ZeichenPanel extends JPanel {

		private static final long serialVersionUID = -3296263407745210603L;
		/**
		 * Visible window: m/z from xmin to xmax and intensity from ymin to ymax in percent, shared
		 * by both halves and used by every coordinate conversion.
		 */
		private double xmin, xmax, ymax; // usable Coordinates
		/**
		 * Data extents from assignSpectrum, used as limits by wheel zoom and as targets by the
		 * resets.
		 */
		private double resXmin, resXmax, resYmax; // real extreme Coordinate Values
		private final double ymin = 0;
		/**
		 * Margins around the plot in pixels; the 300 px left margin also holds the peptide
		 * fragment map and its colour legend.
		 */
		private int leftOffset, rightOffset, topOffset, bottomOffset;
		/**
		 * Rectangle shown while dragging; (-1, -1, 0, 0) stands for no rectangle.
		 */
		private Rectangle zoomRect = new Rectangle(-1, -1, 0, 0);
		/**
		 * Earlier windows, pushed by setZoom and popped by undoZoom.
		 */
		private ArrayList<Zoom> zoomHistory = new ArrayList<Zoom>();
		private String pep1 = "", pep2 = "";
		/**
		 * Link sites as character indices into pep1 and pep2, used to align the two sequences.
		 */
		private int linkPos1 = 0, linkPos2 = 0;
		private ArrayList<PrintIon> lightPrintIon = new ArrayList<PrintIon>();
		private ArrayList<PrintIon> heavyPrintIon = new ArrayList<PrintIon>();
		private ArrayList<IdentifiedIon> lightIdentifiedIon, heavyIdentifiedIon;
		private Spectrum lightSpec, heavySpec;

		/**
		 * Before any pair arrives, the window spans m/z 100 to 1800 and intensity up to 109 %.
		 */
		public ZeichenPanel() {
			this.setBorder(BorderFactory.createTitledBorder("Spectrum representation"));
			Dimension size = this.getMaximumSize();
			size.height = 300;
			size.width = 300;
			this.setMinimumSize(size);
			xmin = 100;
			xmax = 1800;
			ymax = 109;
			resXmax = xmax;
			resXmin = xmin;
			resYmax = ymax;
			leftOffset = 300;
			rightOffset = 30;
			topOffset = 15;
			bottomOffset = 50;
			lightIdentifiedIon = new ArrayList<IdentifiedIon>();
			lightIdentifiedIon.clear();
			heavyIdentifiedIon = new ArrayList<IdentifiedIon>();
			heavyIdentifiedIon.clear();
			pep1 = "";
			pep2 = "";
		}

		/**
		 * Paints axes for both halves, then the light spectrum with its labels, then the heavy
		 * spectrum with its labels, then the drag rectangle and the fragment maps; the collision
		 * matrix is cleared between the halves and reused.
		 */
		public void paintComponent(Graphics g) {
			setVisible(false);
			super.paintComponent(g);
			FontMetrics metrics = g.getFontMetrics();
			// One matrix cell per plot pixel of one half: col is the pixel width of the visible
			// m/z range and row the pixel height of one half, so both halves index it after
			// subtracting their own top edge.
			int col = xDist(xmax - xmin);
			int row = yDist(ymax, true);
			int winY = getHeight();
			int specHeight = (winY - topOffset - bottomOffset) / 2;
			boolean[][] collisionMatrix = new boolean[col][row];

			for (int i = 0; i < col; ++i) {
				for (int j = 0; j < row; ++j) {
					collisionMatrix[i][j] = false;
				}
			}

			drawRotatedString("relative Intensity [%]", leftOffset - 50, (getHeight() - topOffset - bottomOffset
					+ metrics.stringWidth("relative Intensity")) / 2
					+ topOffset, 270, g);
			Font defaultFont = g.getFont();
			g.setFont(new Font(defaultFont.getFontName(), Font.ITALIC, defaultFont.getSize()));
			g.drawString("m/z", (getWidth() - leftOffset - rightOffset - metrics.stringWidth("mass m/z")) / 2 + leftOffset, getHeight() - 10);
			g.setFont(defaultFont);
			drawGraphSystems(g, true);
			drawGraphSystems(g, false);

			Font font = new Font(defaultFont.getFontName(), defaultFont.getStyle(), 15);
			g.setFont(font);
			Color lineColor = Color.lightGray;

			// First pass draws every peak inside the window, clamped at ymax, and marks its pixels
			// from tip to baseline as occupied so no label or leader is placed across a peak.
			if (lightSpec != null) {
				SpectrumEntry[] spectrum = lightSpec.getSpectrum();
				for (int i = 0; i < spectrum.length; ++i) {
					double x = spectrum[i].getMass();
					if (x >= xmin && x <= xmax) {
						// Multiplied by 100 as in assignSpectrum, so the height matches the
						// percent scale of the axis.
						double y = spectrum[i].getRelIntensity() * 100;
						Point p1 = new Coordinate(x, ymin).toPoint(true);
						if (y > ymax) {
							y = ymax;
						}
						Point p2 = new Coordinate(x, y).toPoint(true);
						g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
						// In the upper half the tip has the smaller y, so the walk runs from tip
						// down to the baseline; cells outside the matrix are skipped through the
						// caught exception.
						for (int k = p2.getY(); k < p1.getY(); ++k) {
							try {
								collisionMatrix[p1.getX() - leftOffset][k - topOffset] = true;
							} catch (ArrayIndexOutOfBoundsException e) {
							}
						}
					}
				}
				// Second pass redraws each PrintIon peak in its ion-type colour, or grey when
				// flagged as noise, over the plain lines.
				if (lightPrintIon.size() > 0) {
					for (int i = 0; i < lightPrintIon.size(); ++i) {
						PrintIon ion = lightPrintIon.get(i);
						double x = ion.getMass();
						if (x > xmin && x < xmax) {
							double y = lightPrintIon.get(i).getRelIntensity();
							Point p1 = new Coordinate(x, ymin).toPoint(true);
							if (y > ymax) {
								y = ymax;
							}
							Point p2 = new Coordinate(x, y).toPoint(true);
							g.setColor(IonType.getColor(ion));
							if (lightPrintIon.get(i).isNoise()) {
								g.setColor(new Color(130, 130, 130));
							}
							g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
						}
					}
					// Label pass with three stop rules: more than 6 labels placed, more than 12
					// peaks in a row without a spot, or more than 200 ms spent; the check runs
					// after every PrintIon, and notLabeled returns to 0 after each success.
					long start = System.currentTimeMillis();
					g.setColor(Color.black);
					int labelCount = 0;
					int notLabeled = 0;
					for (int i = 0; i < lightPrintIon.size(); ++i) {
						PrintIon ion = lightPrintIon.get(i);
						double x = ion.getMass();
						if (x >= xmin && x <= xmax) {
							String boxText = ion.getBoxText();
							if (boxText != null) {
								Dimension box = getBoxDimension(boxText, g);
								Point tip = new Coordinate(ion.getMass(), ion.getRelIntensity()).toPoint(true);
								Point base = new Coordinate(ion.getMass(), ymin).toPoint(true);
								// Horizontal distance of a side label from its peak: half the box
								// width plus 20 px, so a box 60 px wide sits 50 px left or right.
								int shift = (int) box.getWidth() / 2 + 20;
								boolean foundSpot = false;
								int x1, y1;
								int midX, midY;
								// A tenth of the plot height: a 415 px window gives (415 - 65) /
								// 10 = 35 px between candidate rows.
								int height = (getHeight() - topOffset - bottomOffset) / 10; // Abstand Labels
								// Tries ten rows, each one step higher, and in each row first
								// centred over the peak, then to the right, then to the left; a
								// spot is taken only when its box area is free and drawLabelLine
								// finds a free path for the leader, and the first such spot ends
								// the search.
								for (int j = 0; j < 10; ++j) {
									// Above the Peak
									midY = tip.getY() - (int) box.getHeight() / 2 - 20 - (j) * height;
									midX = tip.getX();
									x1 = tip.getX();
									// midY + shift < base.getY() keeps the box centre above the
									// baseline by more than the horizontal shift.
									if ((midY + shift < base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, true)) {
										g.setColor(lineColor);
										y1 = tip.getY();
										boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, true);
										if (matrix != null) {
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX, midY, box, collisionMatrix, true);
											foundSpot = true;
											++labelCount;
											notLabeled = 0;
											break;
										}
									}
									// Next to Peak
									midY = tip.getY() - (int) box.getHeight() / 2 - 20 - (j) * height;
									midX = tip.getX() + shift;
									x1 = tip.getX();
									if ((midY + shift < base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, true)) {
										g.setColor(lineColor);
										// When the box centre plus shift reaches to within 10 px
										// of the tip, the leader starts on the peak line at that
										// lower height instead of at the tip.
										if (midY + shift > tip.getY() - 10)
											y1 = midY + shift;
										else
											y1 = tip.getY();
										boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, true);
										if (matrix != null) {
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX, midY, box, collisionMatrix, true);
											foundSpot = true;
											++labelCount;
											notLabeled = 0;
											break;
										}
									}
									// Next to Peak
									midY = tip.getY() - (int) box.getHeight() / 2 - 20 - (j) * height;
									midX = tip.getX() - shift;
									x1 = tip.getX();
									if ((midY + shift < base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, true)) {
										g.setColor(lineColor);
										if (midY + shift > tip.getY() - 10)
											y1 = midY + shift;
										else
											y1 = tip.getY();
										boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, true);
										if (matrix != null) {
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX, midY, box, collisionMatrix, true);
											foundSpot = true;
											++labelCount;
											notLabeled = 0;
											break;
										}
									}
								}
								// Fallback rows counted down from the plot's top edge, starting 40
								// px below it, trying right and then left of the peak only.
								if (!foundSpot) {
									for (int j = 0; j < 10; ++j) {
										midY = topOffset + 40 + (j) * height;
										midX = tip.getX() + shift;
										x1 = tip.getX();
										if ((midY + shift < base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, true)) {
											g.setColor(lineColor);
											if (midY + shift > tip.getY() - 10)
												y1 = midY + shift;
											else
												y1 = tip.getY();
											boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, true);
											if (matrix != null) {
												collisionMatrix = matrix;
												drawBox(boxText, midX, midY, g);
												collisionMatrix = occupy(midX, midY, box, collisionMatrix, true);
												foundSpot = true;
												++labelCount;
												notLabeled = 0;
												break;
											}
										}
										midY = topOffset + 40 + (j) * height;
										midX = tip.getX() - shift;
										x1 = tip.getX();
										if ((midY + shift < base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, true)) {
											g.setColor(lineColor);
											if (midY + shift > tip.getY() - 10)
												y1 = midY + shift;
											else
												y1 = tip.getY();
											boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, true);
											if (matrix != null) {
												collisionMatrix = matrix;
												drawBox(boxText, midX, midY, g);
												collisionMatrix = occupy(midX, midY, box, collisionMatrix, true);
												foundSpot = true;
												++labelCount;
												notLabeled = 0;
												break;
											}
										}
									}
								}
								if (!foundSpot) {
									++notLabeled;
								}
							}
						}
						if (labelCount > 6 || notLabeled > 12 || System.currentTimeMillis() - start > 200)
							break;

					}
				}
			}

			// Cleared again so the lower half starts with an empty matrix.
			for (int i = 0; i < col; ++i) {
				for (int j = 0; j < row; ++j) {
					collisionMatrix[i][j] = false;
				}
			}

			if (heavySpec != null) {
				SpectrumEntry[] spectrum = heavySpec.getSpectrum();
				for (int i = 0; i < spectrum.length; ++i) {
					double x = spectrum[i].getMass();
					if (x >= xmin && x <= xmax) {
						double y = spectrum[i].getRelIntensity() * 100;
						Point p1 = new Coordinate(x, ymin).toPoint(false);
						if (y > ymax) {
							y = ymax;
						}
						Point p2 = new Coordinate(x, y).toPoint(false);
						g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
						// In the lower half the tip has the larger y, so the walk runs from
						// baseline down to the tip, and rows are also shifted by specHeight.
						for (int k = p1.getY(); k < p2.getY(); ++k) {
							try {
								collisionMatrix[p1.getX() - leftOffset][k - topOffset - specHeight] = true;
							} catch (ArrayIndexOutOfBoundsException e) {
							}
						}
					}
				}
				if (heavyPrintIon.size() > 0) {
					for (int i = 0; i < heavyPrintIon.size(); ++i) {
						PrintIon ion = heavyPrintIon.get(i);
						double x = ion.getMass();
						if (x > xmin && x < xmax) {
							double y = heavyPrintIon.get(i).getRelIntensity();
							Point p1 = new Coordinate(x, ymin).toPoint(false);
							if (y > ymax) {
								y = ymax;
							}
							Point p2 = new Coordinate(x, y).toPoint(false);
							g.setColor(IonType.getColor(ion));
							if (heavyPrintIon.get(i).isNoise()) {
								g.setColor(new Color(130, 130, 130));
							}
							g.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
						}
					}
					long start = System.currentTimeMillis();
					g.setColor(Color.black);
					int labelCount = 0;
					int notLabeled = 0;
					for (int i = 0; i < heavyPrintIon.size(); ++i) {
						PrintIon ion = heavyPrintIon.get(i);
						double x = ion.getMass();
						if (x >= xmin && x <= xmax) {
							String boxText = ion.getBoxText();
							if (boxText != null) {
								Dimension box = getBoxDimension(boxText, g);
								Point tip = new Coordinate(ion.getMass(), ion.getRelIntensity()).toPoint(false);
								Point base = new Coordinate(ion.getMass(), ymin).toPoint(false);
								// Negative here, so adding shift places a side box to the left and
								// subtracting places it to the right; the tests below mirror the
								// upper half with signs reversed.
								int shift = (int) (-box.getWidth()) / 2 - 20;
								boolean foundSpot = false;
								int x1, y1;
								int midX, midY;
								int height = (getHeight() - topOffset - bottomOffset) / 10; // Abstand Labels
								for (int j = 0; j < 10; ++j) {
									// Below the Peak
									midY = tip.getY() + (int) box.getHeight() / 2 + 20 + (j) * height;
									midX = tip.getX();
									x1 = tip.getX();
									if ((midY - shift > base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, false)) {
										g.setColor(lineColor);
										y1 = tip.getY();
										boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, false);
										if (matrix != null) {
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX, midY, box, collisionMatrix, false);
											foundSpot = true;
											++labelCount;
											notLabeled = 0;
											break;
										}
									}
									// Next to Peak
									midY = tip.getY() + (int) box.getHeight() / 2 + 20 + (j) * height;
									midX = tip.getX() + shift;
									x1 = tip.getX();
									if ((midY - shift > base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, false)) {
										g.setColor(lineColor);
										if (midY - shift < tip.getY() + 10)
											y1 = midY + shift;
										else
											y1 = tip.getY();
										boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, false);
										if (matrix != null) {
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX, midY, box, collisionMatrix, false);
											foundSpot = true;
											++labelCount;
											notLabeled = 0;
											break;
										}
									}
									// Next to Peak
									midY = tip.getY() + (int) box.getHeight() / 2 + 20 + (j) * height;
									midX = tip.getX() - shift;
									x1 = tip.getX();
									if ((midY - shift > base.getY()) && !isOccupied(midX, midY, box, collisionMatrix, false)) {
										g.setColor(lineColor);
										if (midY - shift < tip.getY() + 10)
											y1 = midY + shift;
										else
											y1 = tip.getY();
										boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, false);
										if (matrix != null) {
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX, midY, box, collisionMatrix, false);
											foundSpot = true;
											++labelCount;
											notLabeled = 0;
											break;
										}
									}
								}
								if (!foundSpot) {
									for (int j = 0; j < 10; ++j) {
										midY = (bottomOffset - 40) - (j) * height;
										midX = tip.getX() + shift;
										x1 = tip.getX();
										if (midY - shift > base.getY() && !isOccupied(midX, midY, box, collisionMatrix, false)) {
											g.setColor(lineColor);
											if (midY - shift < (tip.getY() + 10))
												y1 = midY + shift;
											else
												y1 = tip.getY();
											boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, false);
											if (matrix != null) {
												collisionMatrix = matrix;
												drawBox(boxText, midX, midY, g);
												collisionMatrix = occupy(midX, midY, box, collisionMatrix, false);
												foundSpot = true;
												++labelCount;
												notLabeled = 0;
												break;
											}
										}
										midY = (bottomOffset - 40) - (j) * height;
										midX = tip.getX() - shift;
										x1 = tip.getX();
										if (midY - shift > base.getY() && !isOccupied(midX, midY, box, collisionMatrix, false)) {
											g.setColor(lineColor);
											if (midY - shift < (tip.getY() + 10))
												y1 = midY + shift;
											else
												y1 = tip.getY();
											boolean[][] matrix = drawLabelLine(x1, y1, midX, midY, g, collisionMatrix, false);
											if (matrix != null) {
												collisionMatrix = matrix;
												drawBox(boxText, midX, midY, g);
												collisionMatrix = occupy(midX, midY, box, collisionMatrix, false);
												foundSpot = true;
												++labelCount;
												notLabeled = 0;
												break;
											}
										}
									}
								}
								if (!foundSpot) {
									++notLabeled;
								}
							}
						}
						if (labelCount > 6 || notLabeled > 12 || System.currentTimeMillis() - start > 200)
							break;
					}
				}

			}
			// The drag rectangle is drawn after the spectra so it stays on top of them.
			g.setColor(Color.black);
			g.drawRect(zoomRect.x, zoomRect.y, zoomRect.width, zoomRect.height);
			setVisible(true);

			g.setFont(new Font("Monospaced", Font.PLAIN, 13));
			metrics = g.getFontMetrics();
			int textHeight = metrics.getHeight();
			// The fragment map is drawn only once assignSpectrum has set a non-empty first
			// peptide; it is drawn twice, for the light ions beside the upper half and for the
			// heavy ions beside the lower half.
			if (pep1.length() > 0) {
				int pep1Pos, pep2Pos;
				int linkSite1 = metrics.stringWidth(pep1.substring(0, linkPos1));
				int linkSite2 = metrics.stringWidth(pep2.substring(0, linkPos2));
				// Box width is the widest part right of the link site plus the widest part left of
				// it, so the two sequences fit once aligned on their link residues.
				int boxwidth = Math.max(metrics.stringWidth(pep1.substring(linkPos1)), metrics.stringWidth(pep2.substring(linkPos2)))
						+ Math.max(linkSite1, linkSite2);
				// Centred horizontally in a 230 px column at the left edge.
				int leftBorder = (230 - boxwidth) / 2;
				int topBorder = (getHeight() - specHeight - textHeight * 9) / 2;
				// The peptide with the shorter prefix before its link site is moved right by the
				// difference, so both link residues stand in one column: prefixes 16 and 40 px
				// wide put pep1 at leftBorder + 24 and pep2 at leftBorder.
				if (linkSite1 > linkSite2) {
					pep1Pos = leftBorder;
					pep2Pos = linkSite1 - linkSite2 + leftBorder;
				} else {
					pep1Pos = linkSite2 - linkSite1 + leftBorder;
					pep2Pos = leftBorder;
				}
				g.drawString(pep1, pep1Pos, topBorder + 2 * textHeight);
				g.drawString(pep2, pep2Pos, topBorder + 6 * textHeight);

				// The vertical link line runs through the middle of the first peptide's link
				// residue, from just under pep1 to just above pep2.
				int linkSite = Math.max(linkSite1, linkSite2) + leftBorder + metrics.stringWidth(pep1.substring(linkPos1, linkPos1 + 1)) / 2;
				g.drawLine(linkSite, topBorder + (int) (2.3 * textHeight), linkSite, topBorder + 5 * textHeight);

				// Only ions whose loss string is a single space mark the map, each coloured by its
				// relative intensity; linePos is the x position after the first ionPos residues of
				// its peptide.
				for (int i = 0; i < lightIdentifiedIon.size(); ++i) {
					IdentifiedIon ion = lightIdentifiedIon.get(i);
					if (ion.getIon().getLoss().equals(" ")) { // not a neutral loss
						int ionPos = ion.getIonPos();
						Color color = intensityToColor(ion.getRelIntensity());
						g.setColor(color);
						if (ionPos > 0) {
							if (ion.getPeptide() == 1) {
								int linePos = metrics.stringWidth(pep1.substring(0, ionPos)) + pep1Pos;
								char type = ion.getIon().getType();
								// Types y, x, z, v and w get a tick above the sequence with a hook
								// pointing right; a, b and c get a tick below with a hook pointing
								// left; other types are not marked.
								if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
									drawThickLine(linePos, topBorder + (int) (0.4 * textHeight), linePos, topBorder + 1 * textHeight, g);
									drawThickLine(linePos, topBorder + (int) (0.4 * textHeight), linePos
											+ (int) (metrics.stringWidth(pep1.substring(ionPos, ionPos + 1)) * 0.3), topBorder
											+ (int) (0.4 * textHeight), g);
								} else {
									if (type == 'a' || type == 'b' || type == 'c') {
										drawThickLine(linePos, topBorder + (int) (2.4 * textHeight), linePos, topBorder + 3 * textHeight, g);
										drawThickLine(linePos, topBorder + 3 * textHeight, linePos
												- (int) (metrics.stringWidth(pep1.substring(ionPos - 1, ionPos)) * 0.3), topBorder
												+ 3 * textHeight, g);
									}
								}
							}
							if (ion.getPeptide() == 2) {
								int linePos = metrics.stringWidth(pep2.substring(0, ionPos)) + pep2Pos;
								char type = ion.getIon().getType();
								if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
									drawThickLine(linePos, topBorder + (int) (4.4 * textHeight), linePos, topBorder + 5 * textHeight, g);
									drawThickLine(linePos, topBorder + (int) (4.4 * textHeight), linePos
											+ (int) (metrics.stringWidth(pep2.substring(ionPos, ionPos + 1)) * 0.3), topBorder
											+ (int) (4.4 * textHeight), g);
								} else {
									if (type == 'a' || type == 'b' || type == 'c') {
										drawThickLine(linePos, topBorder + (int) (6.4 * textHeight), linePos, topBorder + 7 * textHeight, g);
										drawThickLine(linePos, topBorder + 7 * textHeight, linePos
												- (int) (metrics.stringWidth(pep2.substring(ionPos - 1, ionPos)) * 0.3), topBorder
												+ 7 * textHeight, g);
									}
								}
							}
						}
					}
				}

				g.setColor(Color.black);
				// The heavy map uses the same layout moved down by exactly specHeight, which
				// centres it in the lower half.
				topBorder = (getHeight() + specHeight - textHeight * 9) / 2;
				if (linkSite1 > linkSite2) {
					pep1Pos = leftBorder;
					pep2Pos = linkSite1 - linkSite2 + leftBorder;
				} else {
					pep1Pos = linkSite2 - linkSite1 + leftBorder;
					pep2Pos = leftBorder;
				}
				g.drawString(pep1, pep1Pos, topBorder + 2 * textHeight);
				g.drawString(pep2, pep2Pos, topBorder + 6 * textHeight);
				linkSite = Math.max(linkSite1, linkSite2) + leftBorder + metrics.stringWidth(pep1.substring(linkPos1, linkPos1 + 1)) / 2;
				g.drawLine(linkSite, topBorder + (int) (2.3 * textHeight),
						linkSite, topBorder + 5 * textHeight);

				for (int i = 0; i < heavyIdentifiedIon.size(); ++i) {
					IdentifiedIon ion = heavyIdentifiedIon.get(i);
					if (ion.getIon().getLoss().equals(" ")) {
						int ionPos = ion.getIonPos();
						Color color = intensityToColor(ion.getRelIntensity());
						g.setColor(color);
						if (ionPos > 0) {
							if (ion.getPeptide() == 1) {
								int linePos = metrics.stringWidth(pep1.substring(0, ionPos)) + pep1Pos;
								char type = ion.getIon().getType();
								if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
									drawThickLine(linePos, topBorder + (int) (0.4 * textHeight), linePos, topBorder + 1 * textHeight, g);
									drawThickLine(linePos, topBorder + (int) (0.4 * textHeight), linePos
											+ (int) (metrics.stringWidth(pep1.substring(ionPos, ionPos + 1)) * 0.3), topBorder
											+ (int) (0.4 * textHeight), g);
								} else {
									if (type == 'a' || type == 'b' || type == 'c') {
										drawThickLine(linePos, topBorder + (int) (2.4 * textHeight), linePos, topBorder + 3 * textHeight, g);
										drawThickLine(linePos, topBorder + 3 * textHeight, linePos
												- (int) (metrics.stringWidth(pep1.substring(ionPos - 1, ionPos)) * 0.3), topBorder
												+ 3 * textHeight, g);
									}
								}
							}
							if (ion.getPeptide() == 2) {
								int linePos = metrics.stringWidth(pep2.substring(0, ionPos)) + pep2Pos;
								char type = ion.getIon().getType();
								if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
									drawThickLine(linePos, topBorder + (int) (4.4 * textHeight), linePos, topBorder + 5 * textHeight, g);
									drawThickLine(linePos, topBorder + (int) (4.4 * textHeight), linePos
											+ (int) (metrics.stringWidth(pep2.substring(ionPos, ionPos + 1)) * 0.3), topBorder
											+ (int) (4.4 * textHeight), g);
								} else {
									if (type == 'a' || type == 'b' || type == 'c') {
										drawThickLine(linePos, topBorder + (int) (6.4 * textHeight), linePos, topBorder + 7 * textHeight, g);
										drawThickLine(linePos, topBorder + 7 * textHeight, linePos
												- (int) (metrics.stringWidth(pep2.substring(ionPos - 1, ionPos)) * 0.3), topBorder
												+ 7 * textHeight, g);
									}
								}
							}
						}
					}
				}

				// Colour legend: a 180 px bar running through intensityToColor from 0 to 1,
				// labelled 0 %, rel. intensity and 100 %; the local leftOffset of 30 hides the
				// field only within this block.
				g.setFont(new Font("SANS_SERIF", Font.PLAIN, 13));
				metrics = g.getFontMetrics();
				int leftOffset = 30;
				for (int i = 0; i < 180; ++i) {
					g.setColor(intensityToColor((double) i / 180));
					g.drawLine(leftOffset + i, winY - 45, leftOffset + i, winY - 35);
				}
				g.setColor(Color.black);
				g.drawString("0%", leftOffset, winY - 15);
				g.drawString("rel. intensity", leftOffset + 90 - metrics.stringWidth("rel. intensity") / 2, winY - 15);
				g.drawString("100%", 240 - leftOffset - metrics.stringWidth("100%"), winY - 15);
			}
		}

		/**
		 * update the occupation state for a line
		 * @param x1
		 * @param y1
		 * @param x2
		 * @param y2
		 * @param matrix
		 * @param top = spectrum
		 * @return the updated matrix
		 */
		private boolean[][] occupyLine(int x1, int y1, int x2, int y2, boolean[][] matrix, boolean top) {
			// Marks the pixels of a straight line. The end points are swapped only when the second
			// lies both left of and above the first; the walk then takes length one-pixel steps
			// from (x1, y1) at the angle of the slope. The cosine of atan is never negative, so
			// steps never move toward smaller x; for a vertical line the infinite slope gives plus
			// or minus 90 degrees, so (10, 50) to (10, 20) walks 30 px upward.
			if (y2 < y1 && x2 < x1) {
				int temp = y1;
				y1 = y2;
				y2 = temp;
				temp = x1;
				x1 = x2;
				x2 = temp;
			}

			// Example: (0, 0) to (30, 40) gives slope 4/3, cosine 0.6, sine 0.8 and length 50, so
			// 50 cells are marked.
			double m = (double) (y2 - y1) / (x2 - x1);

			double angle = Math.atan(m);
			double x = Math.cos(angle);
			double y = Math.sin(angle);
			double length = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2 - x1, 2));
			int specHeight = (getHeight() - topOffset - bottomOffset) / 2;
			for (int l = 0; l < length; ++l) {
				try {
					matrix[(int) (x1 + x * l) - leftOffset][(int) (y1 + y * l) - topOffset - (top ? 0 : specHeight)] = true;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
			return matrix;
		}

		/**
		 * Walks the same path as occupyLine but checks one cell every 5 px; cells outside the
		 * matrix count as free here, unlike in isOccupied.
		 */
		private boolean isOccupiedLine(int x1, int y1, int x2, int y2, boolean[][] matrix, boolean top) {
			if (y2 < y1 && x2 < x1) {
				int temp = y1;
				y1 = y2;
				y2 = temp;
				temp = x1;
				x1 = x2;
				x2 = temp;
			}

			double m = (double) (y2 - y1) / (x2 - x1);

			double angle = Math.atan(m);
			double x = Math.cos(angle);
			double y = Math.sin(angle);
			double length = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2 - x1, 2)); // Pythagoras
			int specHeight = (getHeight() - topOffset - bottomOffset) / 2;
			for (int l = 0; l < length; l += 5) {
				try {
					int xCheck = (int) (x1 + x * l) - leftOffset;
					int yCheck = (int) (y1 + y * l) - topOffset - (top ? 0 : specHeight);
					if (matrix[xCheck][yCheck])
						return true;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
			return false;
		}

		/**
		 * draw a connecting line between peak and box
		 * @param x1
		 * @param y1
		 * @param x2
		 * @param y2
		 * @param g
		 * @param matrix
		 * @param top=spectrum
		 * @return the updated matrix, or null if occupied
		 */
		private boolean[][] drawLabelLine(int x1, int y1, int x2, int y2, Graphics g, boolean[][] matrix, boolean top) {
			// Orders the end points so (x1, y1) is the point higher up in the upper half and lower
			// down in the lower half; callers pass the peak first and the box centre second, so
			// after the swap the path starts at the box.
			if ((y2 < y1 && top) || (y1 < y2 && !top)) {
				int temp = y1;
				y1 = y2;
				y2 = temp;
				temp = x1;
				x1 = x2;
				x2 = temp;
			}
			// Both end points must lie above the bottom margin, otherwise the leader is refused.
			if (y1 <= getHeight() - bottomOffset && y2 <= getHeight() - bottomOffset) {
				int shift = x2 - x1;
				int dist = (top ? 10 : -10);
				// Directly above or below the peak: one straight line ending 10 px short of the
				// tip.
				if (shift == 0) {
					if (!isOccupiedLine(x1, y1, x2, y2 - dist, matrix, top)) {
						g.drawLine(x1, y1, x2, y2 - dist);
						occupyLine(x1, y1, x2, y2 - dist, matrix, top);
						return matrix;
					}
				} else if (Math.abs(y2 - y1) < Math.abs(shift) + 10) {
					y2 = y1 + Math.abs(shift) * (top ? 1 : -1);
					if (!isOccupiedLine(x1, y1, x2, y2, matrix, top)) {
						g.drawLine(x1, y1, x2, y2);
						occupyLine(x1, y1, x2, y2, matrix, top);
						return matrix;
					}
				} else {
					int y3;
					if (top)
						y3 = y1 + Math.abs(shift);
					else
						y3 = y1 - Math.abs(shift);
					if (!isOccupiedLine(x2, y3, x2, y2 - dist, matrix, top) && !isOccupiedLine(x2, y3, x1, y1, matrix, top)) {
						g.drawLine(x2, y3, x2, y2 - dist);
						g.drawLine(x2, y3, x1, y1);
						occupyLine(x2, y3, x2, y2 - dist, matrix, top);
						occupyLine(x2, y3, x1, y1, matrix, top);
						return matrix;
					}
				}
			}
			// null tells the caller this spot is blocked so it tries the next one; on success the
			// same matrix object is returned, already updated.
			return null;
		}

		/**
		 * check if area is occupied by a box
		 * @param x
		 * @param y = x, y coordinate for mid of box 
		 * @param boxSize
		 * @param collisionMatrix
		 * @param top = spectrum
		 * @return should be false if the area is not occupied, true otherwise
		 */
		private boolean isOccupied(int x, int y, Dimension boxSize, boolean[][] collisionMatrix, boolean top) {
			// Example: box 60 by 45 centred at (500, 100) with offsets 300 and 15 gives x0 169 and
			// y0 62, including the one-pixel margin.
			int x0 = x - (int) (boxSize.getWidth() / 2) - leftOffset - 1; // change coordinates against matrix and centre box
			int y0 = y - (int) (boxSize.getHeight() / 2) - topOffset - 1;
			int winY = getHeight();
			int specHeight = (winY - topOffset - bottomOffset) / 2; // y length spectrum
			if (!top)
				y0 -= specHeight;

			// Every column but only every 12th row is checked: for that box rows 62, 74, 86 and
			// 98. Any cell outside the matrix counts as occupied, so a box must lie wholly within
			// its half.
			for (int i = x0; i < x0 + (int) boxSize.getWidth() + 2; ++i) {
				for (int j = y0; j < y0 + (int) boxSize.getHeight() + 2; j += 12) {
					try {
						if (collisionMatrix[i][j])
							return true;
					} catch (ArrayIndexOutOfBoundsException e) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * update the collision matrix to the occupation
		 * @param x
		 * @param y
		 * @param boxSize
		 * @param collisionMatrix
		 * @param top
		 * @return collisionmatrix
		 */
		private boolean[][] occupy(int x, int y, Dimension boxSize, boolean[][] collisionMatrix, boolean top) {
			// Marks the whole box, without the margin used by isOccupied; cells outside the matrix
			// are skipped.
			int x0 = x - (int) (boxSize.getWidth() / 2) - leftOffset;
			int y0 = y - (int) (boxSize.getHeight() / 2) - topOffset;
			int winY = getHeight();
			int specHeight = (winY - topOffset - bottomOffset) / 2;
			if (!top)
				y0 -= specHeight;

			for (int i = x0; i < x0 + (int) boxSize.getWidth(); ++i) {
				for (int j = y0; j < y0 + (int) boxSize.getHeight(); ++j) {
					try {
						collisionMatrix[i][j] = true;
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
			}

			return collisionMatrix;
		}

		/**
		 * Draw box with text
		 * @param x - x-Koordinaten
		 * @param y - y-Koordinaten
		 * @param g - Graphics
		 */
		private void drawBox(String text, int x, int y, Graphics g) {
			// Paints a white box of the size getBoxDimension reports and writes each line, styled
			// by SpecLabel.styleString, with line i's baseline (i + 1) line heights below the
			// box's top edge.
			FontMetrics metrics = g.getFontMetrics();
			String[] dataArray = text.split("\n");
			Dimension size = getBoxDimension(text, g);
			g.setColor(Color.white);
			g.fillRect((int) (x - size.getWidth() / 2), (int) (y - size.getHeight() / 2), (int) size.getWidth(), (int) size.getHeight());
			g.setColor(Color.black);
			for (int i = 0; i < dataArray.length; ++i) {
				g.drawString(SpecLabel.styleString(dataArray[i]).getIterator(), (int) (x - size.getWidth() / 2), (int) (y
						+ (i + 1) * metrics.getHeight() - size.getHeight() / 2));
			}
		}

		/**
		 * gives back the size of a box drawn with the same values
		 * @param text
		 * @param g
		 * @return
		 */
		private Dimension getBoxDimension(String text, Graphics g) {
			FontMetrics metrics = g.getFontMetrics();
			String[] dataArray = text.split("\n");
			Dimension size = new Dimension();
			int width = 0;
			// One line more than the text has, so the last baseline still lies inside the box:
			// "y3\n512.27" with 18 px lines gives 54 px. Placement reserves exactly this size, so
			// it must match what drawBox paints with the same font.
			int height = (dataArray.length + 1) * metrics.getHeight();
			for (int i = 0; i < dataArray.length; ++i) {
				width = Math.max(width, metrics.stringWidth(SpecLabel.noStyle(dataArray[i])));
			}
			size.setSize(width, height);
			return size;

		}

		private void drawRotatedString(String text, int x, int y, double angle, Graphics g) {
			// Rotates a copy of the graphics about (x, y), so the rotation never reaches the
			// caller's context; 270 degrees makes the text read from bottom to top.
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.rotate(Math.toRadians(angle), x, y);
			g2d.drawString(text, x, y);
			g2d.dispose();
		}

		private void drawThickLine(int x1, int y1, int x2, int y2, Graphics g) {
			// Uses a copy with a 2 px stroke, leaving the caller's stroke unchanged.
			Graphics2D g2d = (Graphics2D) g.create();
			BasicStroke stroke = new BasicStroke((float) 2); // Dicke
			g2d.setStroke(stroke);
			g2d.drawLine(x1, y1, x2, y2);
		}

		/**
		 * Maps 0 to 1 onto a colour ramp: dark blue (0, 0, 155) at 0, green (54, 200, 26) at 0.1
		 * and red (255, 0, 0) at 1, linear between; 0.05 gives (27, 100, 90) and 0.55 gives (154,
		 * 100, 13). Values outside 0 to 1 stay black.
		 */
		private Color intensityToColor(double intensity) {
			Color color = new Color(0, 0, 0);
			if (intensity >= 0 && intensity <= 1) {
				double colorPos = .1;
				int red0 = 0;
				int green0 = 0;
				int blue0 = 155;
				int red1 = 54;
				int green1 = 200;
				int blue1 = 26;
				int red2 = 255;
				int green2 = 0;
				int blue2 = 0;
				int red, green, blue;
				if (intensity < colorPos) {
					red = (int) (intensity / colorPos * (red1 - red0) + red0);
					green = (int) (intensity / colorPos * (green1 - green0) + green0);
					blue = (int) (intensity / colorPos * (blue1 - blue0) + blue0);
				} else {
					red = (int) ((intensity - colorPos) / (1 - colorPos) * (red2 - red1) + red1);
					green = (int) ((intensity - colorPos) / (1 - colorPos) * (green2 - green1) + green1);
					blue = (int) ((intensity - colorPos) / (1 - colorPos) * (blue2 - blue1) + blue1);
				}
				color = new Color(red, green, blue);
			}
			return color;
		}

		private void assignSpectrum(Spectrum lightSpec, ArrayList<PrintIon> lightPrintIon, ArrayList<IdentifiedIon> lightIdentifiedIon,
				Spectrum heavySpec, ArrayList<PrintIon> heavyPrintIon, ArrayList<IdentifiedIon> heavyIdentifiedIon, ResultPair result,
				LinkPositions linkPos) {
			// Extents start at 10000, 0 and 0 and grow over both spectra, each mass padded by 10
			// m/z and intensities times 100; with both spectra empty they keep those start values.
			// The view is not changed here; callers follow with resetZoom.
			this.lightSpec = lightSpec;
			this.heavySpec = heavySpec;
			resXmin = 10000;
			resXmax = 0;
			resYmax = 0;
			SpectrumEntry[] lightSpectrum = lightSpec.getSpectrum();
			SpectrumEntry[] heavySpectrum = heavySpec.getSpectrum();
			for (int i = 0; i < lightSpectrum.length; ++i) {
				resXmin = Math.min(resXmin, lightSpectrum[i].getMass() - 10);
				resYmax = Math.max(resYmax, lightSpectrum[i].getRelIntensity() * 100);
				resXmax = Math.max(resXmax, lightSpectrum[i].getMass() + 10);
			}
			for (int i = 0; i < heavySpectrum.length; ++i) {
				resXmin = Math.min(resXmin, heavySpectrum[i].getMass() - 10);
				resYmax = Math.max(resYmax, heavySpectrum[i].getRelIntensity() * 100);
				resXmax = Math.max(resXmax, heavySpectrum[i].getMass() + 10);
			}
			this.lightPrintIon = lightPrintIon;
			this.heavyPrintIon = heavyPrintIon;
			// Sequences come from the light candidate, link sites from the link position passed
			// in.
			pep1 = result.getLightResult().getCandidate().getPeptide(true).getSequence();
			pep2 = result.getLightResult().getCandidate().getPeptide(false).getSequence();
			linkPos1 = linkPos.getIntPos1();
			linkPos2 = linkPos.getIntPos2();

			this.lightIdentifiedIon = lightIdentifiedIon;
			this.heavyIdentifiedIon = heavyIdentifiedIon;
			repaint();
		}

		/**
		 * erstellt die Koordinatensysteme
		 * @param g
		 * @param top spectrum must be drawn above
		 */
		private void drawGraphSystems(Graphics g, boolean top) {
			// Draws the white frame of one half; x ticks and labels only for the lower half, so
			// they sit below the whole plot, and y ticks for both halves.
			FontMetrics metrics = g.getFontMetrics();
			Point p1 = new Coordinate(xmin, ymax).toPoint(top);
			Point p2 = new Coordinate(xmax, ymin).toPoint(top);
			g.setColor(Color.white);
			g.fillRect(p1.getX(), (top ? p1.getY() : p2.getY()), p2.getX() - p1.getX(), Math.abs(p2.getY() - p1.getY()));
			g.setColor(Color.black);
			g.drawRect(p1.getX(), (top ? p1.getY() : p2.getY()), p2.getX() - p1.getX(), Math.abs(p2.getY() - p1.getY()));

			// x-axis ticks
			double skip;
			double[] scaling = { 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50, 100, 200, 400, 500, 1000 };
			// Picks the first step at least 50 px wide, examining the list only up to index 15, so
			// 500 is the largest step; with 770 px for 1700 m/z, 100 m/z is 45 px and 200 m/z is
			// 91 px, so the step is 200.
			int j = 0;
			do {
				skip = scaling[j];
				++j;
			} while (xDist(skip) < 50 && j < 16);
			if (!top) {
				// Major ticks at whole multiples of the step from 0 within the window, each
				// followed by nine minor ticks, the fifth longer (7 px instead of 5).
				for (double i = 0; i <= xmax; i += skip) {
					if (i >= xmin) {
						p1 = new Coordinate(i, ymax).toPoint(top);
						// moveX and moveY change the point and return the new value, so calls add
						// up: the tick reaches 10 px below the edge and the label's baseline lands
						// 16 px further down.
						g.drawLine(p1.getX(), p1.getY(), p1.getX(), p1.moveY(10));
						String label = Core.doubleToString(i, 4);
						if (!top) {
							g.drawString(label, p1.moveX(-metrics.stringWidth(label) / 2), p1.moveY(16));
						}
					}
					for (j = 1; j < 10; ++j) {
						if (i + .1 * j * skip <= xmax && i + .1 * j * skip >= xmin) {
							p1 = new Coordinate(i + .1 * j * skip, ymax).toPoint(top);
							if (j == 5)
								g.drawLine(p1.getX(), p1.getY(), p1.getX(), p1.moveY(7));
							else
								g.drawLine(p1.getX(), p1.getY(), p1.getX(), p1.moveY(5));
						}
					}
				}
			}

			// y-axis ticks
			double[] scaling1 = { 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50 };
			// Same choice for intensity with at least 25 px per step; index 15 is the last entry,
			// 50.
			j = 0;
			do {
				skip = scaling1[j];
				++j;
			} while (yDist(skip, top) < 25 && j < 16);

			for (double i = 0; i <= ymax; i += skip) {
				if (i >= ymin) {
					p1 = new Coordinate(xmin, i).toPoint(top);
					g.drawLine(p1.getX(), p1.getY(), p1.moveX(-10), p1.getY());
					String label = Core.doubleToString(i, 4);
					// The label's right edge ends 15 px left of the axis because moveX(-10)
					// already shifted the point before moveX(-5 - width).
					g.drawString(label, p1.moveX(-5 - metrics.stringWidth(label)), p1.moveY(5));
				}
				for (j = 1; j < 10; ++j) {
					if (i + .1 * j * skip <= ymax && i + .1 * j * skip >= ymin) {
						p1 = new Coordinate(xmin, i + .1 * j * skip).toPoint(top);
						if (j == 5)
							g.drawLine(p1.getX(), p1.getY(), p1.moveX(-7), p1.getY());
						else
							g.drawLine(p1.getX(), p1.getY(), p1.moveX(-5), p1.getY());
					}
				}
			}
		}

		/**
		 * Pushes the current window first so undoZoom can return to it, then turns the two pixel
		 * corners into m/z with the upper-half mapping, which gives the same m/z in both halves;
		 * an x span of 0.05 m/z or less leaves x unchanged.
		 */
		private void setZoom(int x1, int y1, int x2, int y2) {
			Point p1 = new Point(x1, y1);
			Point p2 = new Point(x2, y2);
			zoomHistory.add(new Zoom(xmax, xmin, ymax, ymin));
			double xMin, xMax;
			if (p1.toCoordinate(true).getX() > p2.toCoordinate(true).getX()) {
				xMin = p2.toCoordinate(true).getX();
				xMax = p1.toCoordinate(true).getX();
			} else {
				xMin = p1.toCoordinate(true).getX();
				xMax = p2.toCoordinate(true).getX();
			}
			if (xMax - xMin > .05) {
				xmin = xMin;
				xmax = xMax;
			}

			int winY = getHeight();
			int specHeight = (winY - topOffset - bottomOffset) / 2;
			// Each corner inside the plot's vertical range is converted with the half it lies in,
			// and the larger intensity becomes the new ymax; a corner outside counts as -1.
			// Applied only while ymax is above 0.02.
			if (ymax > 0.02) {
				double yTop = -1, yBottom = -1;
				if (y1 > topOffset && y1 < winY - bottomOffset) {
					yTop = p1.toCoordinate(y1 < topOffset + specHeight).getY();
				}
				if (y2 > topOffset && y2 < winY - bottomOffset) {
					yBottom = p2.toCoordinate(y2 < topOffset + specHeight).getY();
				}
				ymax = Math.max(yTop, yBottom);
			}
			// An out-of-range rectangle makes drawZoomRect clear the drag frame.
			drawZoomRect(-1, -1, 0, 0);
			repaint();
		}

		/**
		 * creates a frame for zoom therefore checks if everything is in the bounds
		 * @param x
		 * @param y
		 * @param width
		 * @param height
		 * @return
		 */
		private Rectangle drawZoomRect(int x, int y, int width, int height) {
			// Accepts the rectangle only if both x edges lie within the plot's horizontal range
			// and both y edges within its vertical range; otherwise it stores and returns (-1, -1,
			// 0, 0), which the release handler rejects.
			int winY = getHeight();
			boolean abort = false;
			if (x < leftOffset || x > getWidth() - rightOffset) {
				abort = true;
			}
			if (x + width < leftOffset || x + width > getWidth() - rightOffset) {
				abort = true;
			}
			if (y < topOffset || y > winY - bottomOffset) {
				abort = true;
			}
			if (y + height < topOffset || y + height > winY - bottomOffset) {
				abort = true;
			}
			if (abort) {
				zoomRect = new Rectangle(-1, -1, 0, 0);
				repaint();
				return zoomRect;
			}
			zoomRect = new Rectangle(x, y, width, height);
			repaint();
			return zoomRect;
		}

		/**
		 * Horizontal zoom around the pointer and vertical zoom of ymax, each applied only where
		 * the pointer is: over the left margin only intensity changes, over the x labels below the
		 * plot only m/z.
		 */
		private void mouseWheelZoom(int x, int y, int wheel) {
			Coordinate center = new Point(x, y).toCoordinate(true);
			if (x > leftOffset && x < getWidth() - rightOffset && y > topOffset) {
				double zoomFactor = .1;
				// Fraction of the plot width right of the pointer; the new range keeps the
				// pointer's m/z under it. Range 100 to 1100 with the pointer a quarter in (m/z
				// 350, mouseRel 0.75) and wheel -1 gives width 900, left 350 - 225 = 125 and right
				// 350 + 675 = 1025.
				double mouseRel = (double) (getWidth() - rightOffset - x) / (getWidth() - rightOffset - leftOffset);
				double width = xmax - xmin;
				width *= 1 + wheel * zoomFactor;
				double left = center.getX() - width * (1 - mouseRel);
				double right = center.getX() + width * (mouseRel);
				// Each new edge is applied only while it stays inside the data extents, and a
				// width larger than the whole data span snaps to the full extents.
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
			double zoomFactor = .1;
			if (y > topOffset && y < getHeight() - bottomOffset && x < getWidth() - rightOffset) {
				// The factor grows with the square of the pointer's depth below the plot's top: at
				// half depth with wheel 1 it is 1 + 0.2 * 0.25 = 1.05, so ymax 100 becomes 105.
				// ymax is capped at the data maximum plus 20.
				double intensity = (double) (y - topOffset) / (getHeight() - topOffset - bottomOffset); // calculate the influence by the mouse
				double height = ymax * (1 + (2 * wheel * zoomFactor * intensity * intensity)); // smaller changes when the user is in a lower park of an spectrum
				if (resYmax + 20.0 > height)
					ymax = height;
				else
					ymax = resYmax + 20.0;
			}
			zoomRect = new Rectangle(-1, -1, 0, 0);
			repaint();

		}

		/**
		 * Reset by region: left of the plot resets only intensity, below it only m/z, inside both
		 * and clears the history; a null event, as passed after a new spectrum, resets both and
		 * keeps the history. Resets pad the extents by another 10 m/z, so peaks from 300 to 1500
		 * show 280 to 1520, and ymax becomes 1.2 times the data maximum.
		 */
		private void resetZoom(MouseEvent e) {
			if (e != null) {
				Point p1 = new Point(e.getX(), e.getY());
				if (p1.getX() < leftOffset) {
					ymax = resYmax * 1.2;
				} else if (p1.getY() > getHeight() - bottomOffset) {
					xmax = resXmax + 10;
					xmin = resXmin - 10;
				} else {
					xmax = resXmax + 10;
					xmin = resXmin - 10;
					ymax = resYmax * 1.2;
					zoomHistory.clear();
				}
			} else {
				xmax = resXmax + 10;
				xmin = resXmin - 10;
				ymax = resYmax * 1.2;
			}
			zoomRect = new Rectangle(-1, -1, 0, 0);
			repaint();
		}

		/**
		 * Full reset used by the popup menu and by undoZoom with an empty history; it clears the
		 * history but leaves zoomRect as it is.
		 */
		private void resetZoom() {
			xmax = resXmax + 10;
			xmin = resXmin - 10;
			ymax = resYmax * 1.2;
			zoomHistory.clear();
			repaint();
		}

		/**
		 * Restores the window stored by the latest setZoom and drops that entry; with no history
		 * it falls back to a full reset.
		 */
		private void undoZoom() {
			if (zoomHistory.size() > 0) {
				Zoom zoom = (Zoom) Core.lastElement(zoomHistory);
				zoomHistory.remove(zoomHistory.size() - 1);
				xmax = zoom.getXMax();
				xmin = zoom.getXMin();
				ymax = zoom.getYMax();
				repaint();
			} else {
				resetZoom();
			}
		}

		/**
		 * the distance of z in window coordinate
		 * @param z - difference in spectra coordinates
		 * @return - distance in window coordinates
		 */
		private int xDist(double z) {
			// Pixel length of a span of z m/z, measured from m/z 0 (ymin, 0, serves as the x
			// origin here), which works because the mapping is linear.
			return Math.abs(new Coordinate(z, ymin).toPoint(true).getX() - new Coordinate(ymin, ymin).toPoint(true).getX());
		}

		/**
		 * the distance of z in window coordinate
		 * @param z - difference in spectra coordinates
		 * @param top
		 * @return - distance in window coordinates
		 */
		private int yDist(double z, boolean top) {
			// Pixel length of z percent intensity in the given half, measured from the baseline.
			return Math.abs(new Coordinate(ymin, z).toPoint(top).getY() - new Coordinate(ymin, ymin).toPoint(top).getY());
		}

		/**
		 * Window pixel position; moveX and moveY change it in place.
		 */
		private class Point {
			private int x, y;

			private Point(int x, int y) {
				this.x = x;
				this.y = y;
			}

			public int getX() {
				return x;
			}

			public int getY() {
				return y;
			}

			private int moveX(int z) {
				return x = x + z;
			}

			private int moveY(int z) {
				return y = y + z;
			}

			/**
			 * convert window to spectrum coordinate
			 * @param top
			 * @return
			 */
			private Coordinate toCoordinate(boolean top) {
				// Inverse of Coordinate.toPoint for the same window: with height 415 and ymax 109,
				// scaleY is 175 / 109 ≈ 1.6055, so pixel y 110 in the upper half gives (415 - 110
				// - 50 - 175) / 1.6055 ≈ 49.8 %.
				int winX = getWidth();
				int winY = getHeight();
				double scaleX = (winX - leftOffset - rightOffset) / (xmax - xmin);
				double xCoord = ((double) x - leftOffset) / scaleX + xmin;
				int specHeight = (winY - topOffset - bottomOffset) / 2;
				double scaleY = specHeight / (ymax - ymin);
				double yCoord;
				if (top) {
					yCoord = ((double) winY - y - bottomOffset - specHeight) / scaleY;
				} else {
					yCoord = ((double) y - topOffset - specHeight) / scaleY;
				}
				return new Coordinate(xCoord, yCoord);
			}

			public String toString() {
				return " " + x + " " + y;
			}
		}

		private class Coordinate {
			private double x, y;

			private Coordinate(double x, double y) {
				this.x = x;
				this.y = y;
			}

			public double getX() {
				return x;
			}

			public double getY() {
				return y;
			}

			/**
			 * convert spectrum to window coordinate 
			 * @param top
			 * @return
			 */
			private Point toPoint(boolean top) {
				// With width 1100 and m/z 100 to 1800, scaleX is 770 / 1700, so m/z 950 lands at
				// 300 + 385 = 685. Height 415 and ymax 109 give specHeight 175 and the baseline at
				// y 190; 50 % maps to y 110 in the upper half and y 270 in the lower half, 80 px
				// either side of the baseline.
				int winX = getWidth();
				int winY = getHeight();
				double scaleX = (winX - leftOffset - rightOffset) / (xmax - xmin);
				int xPoint = (int) Math.round((x - xmin) * scaleX) + leftOffset;
				int specHeight = (winY - topOffset - bottomOffset) / 2;
				double scaleY = specHeight / (ymax - ymin);
				int yPoint;
				if (top) {
					yPoint = winY - ((int) Math.round((y - ymin) * scaleY) + bottomOffset + specHeight);
				} else {
					yPoint = winY - ((int) Math.round((ymin - y) * scaleY) + bottomOffset + specHeight);
				}
				return new Point(xPoint, yPoint);
			}

			public String toString() {
				return " " + x + " " + y;
			}
		}
	}
}

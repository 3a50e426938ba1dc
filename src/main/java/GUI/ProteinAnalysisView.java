/*
 * Shows one bar per protein from a FASTA file, with three tracks: residues matching a protease
 * site in black, residues matching a cross-linker specificity in red, and the spans of
 * cross-linkable digestion peptides in blue, above a residue ruler. ControlPanel's buttons reload
 * a file, export the view, or zoom by changing the frame's scale. ViewPanel rebuilds a header
 * label and one ProteinPanel per protein on each load. Every ProteinPanel reads the shared scale
 * and the static SPA_WIDTH when it paints, so a load or zoom must recompute SPA_WIDTH before the
 * panels are laid out again.
 */
package GUI;

import Central.PeptidePosition;

import FileHandler.FastaHandler;

import Main.Database;
import Main.Settings;

import Molecules.Peptide;
import Molecules.ProteaseSite;
import Molecules.Protein;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ProteinAnalysisView extends JFrame {
	public static final Color SITEXL = Color.RED;
	public static final Color SITEPROTEOLYSIS = Color.BLACK;
	/**
	 * Preferred width of every ProteinPanel, recomputed as max(scale * maxLength + 170, 800); with
	 * scale 1.3 and maxLength 1000 it is 1470. Being static, it is shared by all open frames.
	 */
	private static int SPA_WIDTH = 1800;
	private static final long serialVersionUID = -6786664929171248805L;

	private ViewPanel viewPanel;
	private ProteinAnalysisView thisFrame;
	JScrollPane scrollpane;
	private ControlPanel controlPanel;
	/**
	 * Pixels per residue; zoom multiplies or divides it by 1.2.
	 */
	private double scale = 1.3;
	/**
	 * Longest sequence length minus 2 over the loaded proteins, the same length that
	 * paintComponent draws.
	 */
	private int maxLength = 0;

	public ProteinAnalysisView(String fastaFile) {
		setSize(new Dimension(1024, 768));
		setTitle("Analysis of protein sequences for protein-protein cross-linking");
		// Kept because inside the anonymous listeners below `this` is the listener, and the load
		// action must pack this frame.
		thisFrame = this;
		viewPanel = new ViewPanel(fastaFile);
		controlPanel = new ControlPanel();
		scrollpane = new JScrollPane(viewPanel);
		scrollpane.getViewport().setPreferredSize(new Dimension(1200, 600));
		setLayout(new BorderLayout());
		add(controlPanel, BorderLayout.NORTH);
		add(scrollpane, BorderLayout.CENTER);
		setIconImage(MainMeroXWindow.SoftwareIcon);
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}

	private class ControlPanel extends JPanel {
		private static final long serialVersionUID = -996489914252292280L;
		private JButton plusBtn = new JButton("+");
		private JButton minusBtn = new JButton("-");
		private JButton loadBtn = new JButton("Load Fasta");
		private JButton saveBtn = new JButton("Save Figure");

		public ControlPanel() {
			plusBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// zoom in
					scale *= 1.2;
					// Starting from 1.3 with maxLength 500, one click gives scale 1.56 and width
					// (int)780 + 170 = 950.
					SPA_WIDTH = Math.max((int) (scale * maxLength) + 170, 800);
					viewPanel.repaint();
					viewPanel.setSize(new Dimension(SPA_WIDTH, viewPanel
							.getPreferredSize().height));
				}
			});

			saveBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ExportDialog dialog = new ExportDialog();
					dialog.saveComponentToFile(viewPanel);
				}
			});

			minusBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// zoom out
					scale /= 1.2;
					// Only zoom-out is clamped, so scale never drops below 1; zoom-in has no upper
					// bound.
					if (scale < 1) {
						scale = 1;
					}
					SPA_WIDTH = Math.max((int) (scale * maxLength) + 170, 800);
					viewPanel.repaint();
					viewPanel.setSize(new Dimension(SPA_WIDTH, viewPanel
							.getPreferredSize().height));
				}
			});

			loadBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The chooser opens in the stored FASTA directory, and an approved choice
					// stores the new parent directory before reloading.
					JFileChooser fc = new JFileChooser(Settings.getProperty("FASTADIR"));
					UniversalFilter filter = new UniversalFilter("Fasta-Files", "fasta", "txt");
					fc.setFileFilter(filter);
					int returnVal = fc.showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						Settings.updateIni("FASTADIR", fc.getSelectedFile().getParent());
						viewPanel.loadFasta(fc.getSelectedFile().getAbsolutePath());
						thisFrame.pack();
					}
				}
			});

			this.setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.weightx = 0;
			gc.insets = new Insets(5, 5, 5, 5);
			this.add(loadBtn, gc);
			gc.gridx++;
			this.add(saveBtn, gc);
			gc.weightx = 1;
			gc.gridx++;
			this.add(Box.createGlue(), gc);
			gc.weightx = 0;
			gc.gridx++;
			this.add(plusBtn, gc);
			gc.gridx++;
			this.add(minusBtn, gc);
		}
	}

	/**
	 * The main panel for the Protein Analysis
	 * 
	 */
	private class ViewPanel extends JPanel {
		private static final long serialVersionUID = 8776411050853362106L;

		public ViewPanel(String fastaFile) {
			this.loadFasta(fastaFile);
			this.setBackground(Color.white);
		}

		public void loadFasta(String fastaFile) {
			// Removing the old label and protein panels keeps a reload from stacking on the
			// previous file; maxLength is reset below so a shorter file also shrinks the width.
			this.removeAll();
			FastaHandler.openFasta(fastaFile);
			ArrayList<Protein> proteins = new ArrayList<Protein>();
			Protein prot;
			maxLength = 0;
			// openFasta must come first; getNextProtein returning null marks the end of the file.
			while ((prot = FastaHandler.getNextProtein()) != null) {
				proteins.add(prot);
				maxLength = Math.max(maxLength, prot.getSequence().length() - 2);
			}
			// With an empty file maxLength stays 0 and the width falls back to 800.
			SPA_WIDTH = Math.max((int) (scale * maxLength) + 170, 800);

			this.setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			// Row 1 holds the header label, proteins fill the next rows, and the last row holds
			// the glue.
			gc.gridy = 1;
			gc.weighty = 0;
			gc.weightx = 0;
			gc.anchor = GridBagConstraints.WEST;

			StringBuilder sb = new StringBuilder();
			sb.append("<HTML><body>");
			sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Protease sites:</b><UL>");
			for (ProteaseSite site : Settings.sites) {
				sb.append("<LI>" + site.getUserSite() + "</LI>");
			}
			sb.append("</UL>");

			sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Cross-linking specificity sites:</b><UL>");
			sb.append("<LI>");
			sb.append(Settings.getCrosslinker().getSpecificity1());
			sb.append("</LI>");
			sb.append("<LI>");
			sb.append(Settings.getCrosslinker().getSpecificity2());
			sb.append("</LI>");
			sb.append("</body></html>");

			this.add(new JLabel(sb.toString()), gc);

			gc.gridy++;
			for (Protein protein : proteins) {
				this.add(new ProteinPanel(protein), gc);
				gc.gridy++;
			}

			// The glue with weighty 1 takes the spare height so rows stay at the top, and the glue
			// in column 1 with weightx 1 keeps column 0 pressed to the left.
			gc.weighty = 1;
			this.add(Box.createGlue(), gc);
			gc.gridx = 1;
			gc.weightx = 1;
			this.add(Box.createGlue(), gc);
		}
	}

	private class ProteinPanel extends JPanel {
		private static final long serialVersionUID = -8080603422606749292L;
		private Protein protein;
		/**
		 * Per-residue flags indexed by sequence position, filled once in the constructor and read
		 * on every paint.
		 */
		private boolean[] proteolysisSites;
		private boolean[] xlinkSites;
		private int height = 30;
		private int topOffset = 30;
		private int leftOffset = 10;

		private ProteinPanel(Protein protein) {
			this.setBackground(Color.white);
			this.protein = protein;
			String seq = protein.getSequence();

			this.proteolysisSites = new boolean[seq.length()];
			xlinkSites = new boolean[seq.length()];

			// All site characters are joined into one string, so each residue is matched as a
			// single character; sites "KR" mark every K and R.
			String proteolysisSites = "";
			for (ProteaseSite site : Settings.sites) {
				proteolysisSites += site.getSite();
			}

			String specificity1 = Settings.getCrosslinker().getSpecificity1();
			String specificity2 = Settings.getCrosslinker().getSpecificity2();
			String specificity = specificity1 + specificity2;

			// The first and last index are skipped, so they are never flagged.
			for (int i = 1; i < seq.length() - 1; i++) {
				char aa = seq.charAt(i);

				if (proteolysisSites.contains(String.valueOf(aa))) {
					this.proteolysisSites[i] = true;
				}
				if (specificity.contains(String.valueOf(aa))) {
					this.xlinkSites[i] = true;
				}
			}
		}

		@Override
		public Dimension getPreferredSize() {
			// Three tracks plus a top and bottom offset: 3 * 30 + 2 * 30 = 150 pixels.
			return new Dimension(SPA_WIDTH, height * 3 + 2 * topOffset);
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			FontMetrics metrics = g.getFontMetrics();

			int length = protein.getSequence().length() - 2;

			Font defaultFont = g.getFont();
			g.setFont(new Font("default", Font.BOLD, 12));
			g.drawString(
					protein.getMW() + "  " + protein.getLongName(),
					leftOffset,
					topOffset - 5);
			g.setFont(defaultFont);
			
			g.setColor(Color.white);
			// The bar is scale * (length + 1) wide; length 100 at scale 1.3 gives round(131.3) =
			// 131 pixels.
			g.fillRect(leftOffset, topOffset, (int) Math
					.round(scale * (length + 1)), height * 3);
			g.setColor(Color.black);

			// Each label sits beside the bar, near the middle of its track: with height 30 and
			// font height 15, (90 + 15) / 2 - 2 = 50.
			g.drawString(
					"Protease sites",
					2 * leftOffset + (int) Math.round(scale * (length + 1)),
					(3 * height + metrics.getHeight()) / 2 - 2);
			g.drawString(
					"Cross-linking sites",
					2 * leftOffset + (int) Math.round(scale * (length + 1)),
					(5 * height + metrics.getHeight()) / 2 - 2);
			g.drawString(
					"Cross-linkable peptides",
					2 * leftOffset + (int) Math.round(scale * (length + 1)),
					(7 * height + metrics.getHeight()) / 2 - 2);

			// A short tick every 10 residues and a longer labelled tick every 50, drawn under the
			// bar.
			for (int i = 0; i < length; i += 10) {
				int x = leftOffset + (int) Math.round(i * scale);
				if (i % 50 == 0) {
					g.drawLine(x, topOffset + height * 3, x, topOffset
							+ height * 3 + 9);
					g
							.drawString(
									String.valueOf(i),
									x
											- metrics
													.stringWidth(String
															.valueOf(i)) / 2,
									topOffset + height * 3 + 9
											+ metrics.getHeight());
				} else {
					g.drawLine(x, topOffset + height * 3, x, topOffset + height
							* 3 + 5);
				}
			}

			// Residue i occupies x = leftOffset + i * scale with width round(scale).
			for (int i = 0; i < length; i++) {
				if (proteolysisSites[i]) {
					g.setColor(ProteinAnalysisView.SITEPROTEOLYSIS);
					g.fillRect((int) Math.round(leftOffset + i * scale),
							topOffset, (int) Math.round(scale), height);
				}
				if (xlinkSites[i]) {
					g.setColor(ProteinAnalysisView.SITEXL);
					g.fillRect((int) Math.round(leftOffset + i * scale),
							topOffset + height, (int) Math.round(scale), height);
				}
			}
			// Digestion runs anew on every repaint, with a fresh Database each time.
			ArrayList<Peptide> peptides = protein.digest(new Database(), 0);
			g.setColor(Color.BLUE);
			for (Peptide pep : peptides) {
				if (pep.isCrosslinkable()) {
					ArrayList<PeptidePosition> positions = pep.getDbEntry()
							.getPosition();
					for (PeptidePosition pos : positions) {
						// The end is clamped to the drawn length so a block cannot run past the
						// bar; start 10, end 19, scale 1.3 gives x = 23 and width 13.
						int end = Math.min(length, pos.getEnd());
						g.fillRect((int) Math
								.round(leftOffset + pos.getStart() * scale),
								topOffset + 2 * height, (int) Math
										.round((end - pos.getStart() + 1)
												* scale), height);
						// A one-pixel outline in the same blue keeps blocks narrower than a pixel
						// visible.
						g.drawRect((int) Math
								.round(leftOffset + pos.getStart() * scale),
								topOffset + 2 * height, (int) Math
										.round((end - pos.getStart() + 1)
												* scale), height);
					}
				}
			}
			g.setColor(Color.black);
			// Drawn last so the black frame lies over the coloured tracks.
			g.drawRect(leftOffset, topOffset, (int) Math
					.round(scale * (length + 1)), height * 3);
		}
	}
}

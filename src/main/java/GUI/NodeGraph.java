/*
 * Builds and shows an interactive network of crosslinked proteins with GraphStream inside a Swing
 * frame. One constructor turns identification results into nodes, one per group of protein names
 * sharing an ID, and at most one edge per linked pair. The other constructor rebuilds the graph
 * from a saved text file. The graph, the name-to-ID registry and the name-to-accession map are
 * shared by the viewer, the side table and the save and load routines. The side table edits node
 * colour and selection and merges selected nodes, and sliders rebuild the style sheet. Saving
 * writes either an image after running the spring layout, or a sectioned text file that
 * loadFromFile reads back.
 */
package GUI;

import Central.Result;

import FileHandler.FileHandler;

import Molecules.Protein;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.SingleGraph;
import org.graphstream.stream.file.FileSink;
import org.graphstream.stream.file.FileSinkImages;
import org.graphstream.stream.file.FileSinkSVG2;
import org.graphstream.ui.geom.Point2;
import org.graphstream.ui.geom.Point3;
import org.graphstream.ui.graphicGraph.GraphicGraph;
import org.graphstream.ui.layout.springbox.implementations.SpringBox;
import org.graphstream.ui.swingViewer.DefaultView;
import org.graphstream.ui.swingViewer.LayerRenderer;
import org.graphstream.ui.view.Camera;
import org.graphstream.ui.view.View;
import org.graphstream.ui.view.Viewer;

/**
 * This class displays a crosslink network. <br>
 * The nodes are proteins and the edges are crosslinks between these proteins.
 * 
 *
 */
class NodeGraph extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The one graph that the viewer, the table and the file routines all read and change. Node IDs
	 * are UUID strings taken from proteinNodes, and edge IDs have the form "id0@id1".
	 */
	private Graph graph = new SingleGraph("NodeGraph");

	/**
	 * Attached as a sink in the results constructor so it follows graph events. save() drives it
	 * directly to get fixed positions for image export.
	 */
	private SpringBox sb = new SpringBox();
	/**
	 * Replaced by a fresh registry on every load.
	 */
	private UniqueProteinNodes proteinNodes; // combines old protein IDs of nodes: if 2 protein names are similar return the same ID

	/**
	 * Keys are single names split out of compound names. The map is written to and read from the
	 * network file.
	 */
	private Map<String, Set<String>> uniprotIDs; // maps protein names to uniprot IDs

	/**
	 * Null until showNodeGraph runs. The file constructor loads before that, which is why
	 * loadFromFile guards its call to panel.setNodes.
	 */
	private NodeTablePanel panel;

	/**
	 * Shows the names of the node under the mouse.
	 */
	private JLabel label;

	/**
	 * Returns the style sheet according to the size of the nodes and edges.
	 * @param nodeSize
	 * @param edgeSize
	 * @return
	 */
	private String getStyleSheet(int nodeSize, int edgeSize) {
		// The highlighted class adds 6 px to the node size, so the default 15 becomes 21 px.
		// Because fill-mode is dyn-plain, a node's ui.color attribute overrides the grey default.
		return new StringBuilder("node { fill-mode: dyn-plain; size: ")
				.append(nodeSize)
				.append("px; ")
				.append("fill-color: rgb(150,150,150); ")
				.append("text-size: 15;")
				.append("}")
				.append("edge {fill-color: rgb(255,50,50); size: ")
				.append(edgeSize).append("px; }")
				.append("node.highlighted { ")
				.append("fill-mode: plain;")
				.append("size:")
				.append(nodeSize+6)
				.append("px; ")
				.append("fill-color: rgb(255,0,255);")
				.append("} ").toString();
	}

	/**
	 * Constructor. Loads the network from a file and displays it.
	 */
	public NodeGraph(String fileName) {
		// Loading comes first. The table is then filled in showNodeGraph from whatever nodes the
		// graph holds.
		loadFromFile(fileName);
		showNodeGraph();
	}

	/**
	 * Constructor.
	 * 
	 * @param results List of results from one identification run
	 */
	public NodeGraph(ArrayList<Result> results) {

		// Fresh, empty registries, since this constructor builds the graph only from the given
		// results.
		this.proteinNodes = new UniqueProteinNodes();
		uniprotIDs = new HashMap<String, Set<String>>();

		// 1. add nodes
		graph.addSink(sb);
		// First pass: register every name on both sides of each crosslink before any edge is made,
		// so that later ID lookups see all merges. The layout sink is attached above so it tracks
		// the nodes and edges added below.
		for (Result res : results) {
			// add both accesions of this result to model
			String p1 = res.getCandidate().getPeptide(true).getGeneNames();
			// Gene names of the second peptide; the first peptide is chosen by true.
			String p2 = res.getCandidate().getPeptide(false).getGeneNames();

			Set<String> idSet1 = uniprotIDs.get(p1); // get the current uniprot IDs for this protein
			// A name not seen yet gets an empty set. Compound names are usually not stored under
			// their full text, so they often land here.
			if (idSet1 == null) {
				idSet1 = new HashSet<String>();
			}
			// The accession of the first peptide's protein goes into that side's set.
			idSet1.add(Protein.getUniprotID(res.getCandidate().getPeptide(true).getProtein()));
			Set<String> idSet2 = uniprotIDs.get(p2); // get the current uniprot IDs for this protein
			if (idSet2 == null) {
				idSet2 = new HashSet<String>();
			}
			idSet2.add(Protein.getUniprotID(res.getCandidate().getPeptide(false).getProtein()));

			// Parentheses become separators and each part maps to the same set object. For
			// example, "A(B)" turns into "A/B", and both A and B point at idSet1. Trailing empty
			// parts are dropped by split.
			for (String name : p1.replaceAll("\\(", "/").replaceAll("\\)", "").split("/")) {
				uniprotIDs.put(name, idSet1);
			}
			for (String name : p2.replaceAll("\\(", "/").replaceAll("\\)", "").split("/")) {
				uniprotIDs.put(name, idSet2);
			}

			// addNode merges the IDs of any name parts already registered. Proteins that share a
			// name part therefore end up as one node.
			proteinNodes.addNode(p1);
			proteinNodes.addNode(p2);
		}

		// 2. now we have to add edges
		for (Result res : results) {
			// get the unique protein IDs for this crosslink
			UUID id1 = proteinNodes.getUUID(res.getCandidate().getProtein(true));
			// getUUID returns the ID of the first "/"-separated part that is registered.
			UUID id2 = proteinNodes.getUUID(res.getCandidate().getProtein(false));
			if (id1.equals(id2)) continue; // self-links not allowed
			// The graph is still strict here, so adding a node that already exists throws. The
			// exception is ignored because the node is already present.
			try { graph.addNode(id1.toString()); } catch (Exception e) {}
			try { graph.addNode(id2.toString()); } catch (Exception e) {}
			try {
				// A second edge between the same two nodes, in either direction, throws in this
				// graph and is ignored. This keeps at most one edge per pair.
				graph.addEdge(id1.toString()+"@"+id2.toString(), id1.toString(), id2.toString());
			} catch (Exception e) {}
		}

		// 3. set attributes
		graph.setStrict(false);
		// Only after building does the graph become non-strict and auto-creating, so later edge
		// additions may create missing end nodes instead of failing.
		graph.setAutoCreate(true);
		// Sizes 15 and 2 match the slider defaults.
		graph.setAttribute("ui.stylesheet", getStyleSheet(15, 2));

		for (Node n : graph.getEachNode()) {
			// nodes start unselected
			n.addAttribute("merox.selected", false);

			// is this node representative for a ribosomal protein?
			String names = proteinNodes.getNames(UUID.fromString(n.getId()));
			// Stored on the node so that the table, labels and file export read names without
			// consulting the registry.
			n.addAttribute("merox.proteinNames", names);
			try {
				// The leading "/" makes each check match the start of some name part. For example,
				// "RL5/RS3" becomes "/RL5/RS3" and matches both checks. The RS check runs second,
				// so red wins.
				String search = "/"+names;
				if (search.contains("/RL") || search.contains("/RpL")) n.addAttribute("ui.color", Color.GREEN);
				if (search.contains("/RS") || search.contains("/RpS")) n.addAttribute("ui.color", Color.RED);
			} catch (Exception e) {}

		}
		//Draw everything
		showNodeGraph();
	}

	/**
	 * Builds the JFrame with JPanel
	 */
	private void showNodeGraph() {

		this.setIconImage(MainMeroXWindow.SoftwareIcon);
		
		this.setSize(new Dimension(1000, 1000));
		this.setMinimumSize(new Dimension(800, 800));

		this.setLayout(new BorderLayout());
		// The viewer works on a copy of the graph in its own thread and runs the automatic layout.
		Viewer viewer = new Viewer(graph, Viewer.ThreadingModel.GRAPH_IN_ANOTHER_THREAD);
		viewer.enableAutoLayout();
		// Passing false means the view opens no frame of its own; it is embedded in the split pane
		// below.
		View view = viewer.addDefaultView(false);
		view.getCamera().setViewPercent(1.0);
		((Component) view).addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				e.consume();
				int rotation = e.getWheelRotation();
				// Each wheel notch scales the visible area by 1.25. A rotation of 1 zooms out
				// (view percent ×1.25), and -1 zooms in (×0.8).
				double factor = Math.pow(1.25, rotation);
				Camera cam = view.getCamera();
				double zoom = cam.getViewPercent() * factor;
				// The new centre is chosen so the graph point under the cursor stays at the same
				// pixel. Example: centre at 500 px, cursor at 600 px, ratio 10 px/gu becoming 8.
				// Then x = clicked.x − 12.5, and 12.5 × 8 = 100 px, so the point stays 100 px
				// right of the centre. The sign for y is flipped because pixel y grows downward.
				Point2 pxCenter = cam.transformGuToPx(cam.getViewCenter().x, cam.getViewCenter().y, 0);

				Point3 guClicked = cam.transformPxToGu(e.getX(), e.getY());
				double newRatioPx2Gu = cam.getMetrics().ratioPx2Gu / factor;
				double x = guClicked.x + (pxCenter.x - e.getX()) / newRatioPx2Gu;
				double y = guClicked.y - (pxCenter.y - e.getY()) / newRatioPx2Gu;

				cam.setViewCenter(x, y, 0);
				cam.setViewPercent(zoom);
			}
		});

		// Snapshot of the current nodes, used to fill the side table.
		ArrayList<Node> list = new ArrayList<Node>();
		for (Node n : graph.getEachNode()) {
			list.add(n);
		}

		panel = new NodeTablePanel(list);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, (Component) view, panel);
		splitPane.setOneTouchExpandable(true);
		// The view takes 70 % of any extra width.
		splitPane.setResizeWeight(0.7);
		panel.setPreferredSize(new Dimension(300, 1024));
		panel.setSize(new Dimension(300, 1024));
		// A single space keeps the label's height before anything is hovered.
		this.label = new JLabel(" ");

		this.add(splitPane, BorderLayout.CENTER);
		this.add(this.label, BorderLayout.SOUTH);

		view.addMouseListener(new MouseListener(){

			@Override
			public void mouseClicked(MouseEvent arg0) {
				Node node;
				try{
					// findNodeOrSpriteAt returns null over empty space, and the resulting
					// exception is ignored. A click on a node toggles its name label on and off.
					node = graph.getNode(view.findNodeOrSpriteAt(arg0.getX(), arg0.getY()).getId());
					Object o = node.getAttribute("ui.label");
					if (o == null) node.addAttribute("ui.label", node.getAttribute("merox.proteinNames").toString());
					else node.removeAttribute("ui.label");
				} catch (Exception e) { }
			}

			@Override public void mouseEntered(MouseEvent arg0) {}
			@Override public void mouseExited(MouseEvent arg0) {
				// Code 4 falls to the default branch of drawMoveRect and clears the edge strips.
				drawMoveRect(viewer, 4);
			}
			@Override public void mousePressed(MouseEvent arg0) {
				// A press within 100 px of a view edge pans by a tenth of the visible diagonal
				// toward that edge. Graph y grows upward, so a press near the bottom lowers the
				// centre.
				Camera cam = view.getCamera();
				Point3 p = cam.getViewCenter();
				double d = cam.getMetrics().getDiagonal() * cam.getViewPercent();
				DefaultView xView = (DefaultView) viewer.getDefaultView();
				if ((xView.getWidth() - arg0.getX()) < 100) { view.getCamera().setViewCenter( p.x + .1 *d, p.y, p.z); }
				if (arg0.getX() < 100) { view.getCamera().setViewCenter( p.x - .1 *d, p.y, p.z); }
				if ( (xView.getHeight() - arg0.getY()) < 100) {view.getCamera().setViewCenter( p.x, p.y - .1 *d, p.z); }
				if (arg0.getY() < 100) { view.getCamera().setViewCenter( p.x, p.y + .1 *d, p.z); }
			}

			@Override public void mouseReleased(MouseEvent arg0) {}

		});
		view.addMouseMotionListener(new MouseMotionListener(){

			@Override
			public void mouseDragged(MouseEvent arg0) {
			}

			@Override
			public void mouseMoved(MouseEvent arg0) {
				try{
					// Off a node the lookup fails and the label is blanked.
					Node node = graph.getNode(view.findNodeOrSpriteAt(arg0.getX(), arg0.getY()).getId());
					label.setText(node.getAttribute("merox.proteinNames").toString());
				} catch (Exception e) { label.setText("  "); }
				DefaultView xView = (DefaultView) viewer.getDefaultView();
				// Codes 1 right, 2 left, 3 bottom and 0 top, matching the cases in drawMoveRect.
				// Several codes are collected in a corner.
				ArrayList<Integer> list = new ArrayList<Integer>();
				if ((xView.getWidth() - arg0.getX()) < 100) list.add(1);
				if (arg0.getX() < 100) list.add(2);
				if ((xView.getHeight() - arg0.getY()) < 100) list.add(3);
				if (arg0.getY() < 100) list.add(0);
				// The codes are passed as boxed Integers in an Object array. Code 4 means no
				// strip.
				if (list.size() > 0) drawMoveRect(viewer, list.toArray());
				else drawMoveRect(viewer, 4);
			}});

		graph.addAttribute("ui.stylehseet", "node { fill-color: red; }");
	}
	/**
	 * Replaces the view's back-layer renderer on every call. It paints a light grey 100 px strip
	 * for each code 0–3, and any other code clears the whole view area.
	 */
	private void drawMoveRect(Viewer viewer, Object... positions) {
		((DefaultView) viewer.getDefaultView()).setBackLayerRenderer(new LayerRenderer() {

			@Override public void render(Graphics2D graphics2D, GraphicGraph graphicGraph,
					double ratio, int width, int height, double x0, double y0, double x1, double y1) {
				graphics2D.setColor(Color.LIGHT_GRAY);
				DefaultView xView = (DefaultView) viewer.getDefaultView();
				for (Object pos : positions) {
					// Unboxes the Integer passed in through the Object varargs.
					switch ((int) pos) {
					case 0: graphics2D.fillRect(0, 0, xView.getWidth(), 100); break;
					case 1: graphics2D.fillRect(xView.getWidth() - 100, 0, 100, xView.getHeight()); break;
					case 2: graphics2D.fillRect(0, 0, 100, NodeGraph.this.getHeight()); break;
					case 3: graphics2D.fillRect(0, xView.getHeight() - 100, xView.getWidth(), 100); break;
					default: graphics2D.clearRect(0, 0, xView.getWidth(), xView.getHeight());
					}
				}
			}

		});
	}

	/**
	 * Saves graph to image.
	 * 
	 * @param file
	 * @throws IOException
	 */
	private void save(File file) throws IOException {
		// The spring layout runs until fully stable, or for at most 10000 steps, and writes its
		// coordinates back into the graph as attributes. The image sink uses NO_LAYOUT, so these
		// coordinates are what gets drawn.
		sb.addAttributeSink(graph);
		sb.shake();
		sb.compute();
		// Stabilization reaches 1.0 when the layout is stable. The cap of 10000 bounds the work on
		// graphs that never settle.
		for (int step = 0; sb.getStabilization() < 1.0 && step < 10000; step++) {
			sb.compute();
		}
		// The lower-cased extension picks the format. An extension other than png or svg writes
		// nothing.
		switch (FileHandler.getExtension(file.getName()).toLowerCase()) {
		case "png":
			FileSinkImages fsi = new FileSinkImages();
			fsi.setLayoutPolicy(FileSinkImages.LayoutPolicy.NO_LAYOUT);
			fsi.setQuality(FileSinkImages.Quality.HIGH);
			fsi.setResolution(FileSinkImages.Resolutions.HD720);
			// Removes every sink attached so far, so only the image sink receives the replay.
			graph.clearSinks();
			graph.addSink(fsi);
			// writeAll replays the whole graph into the sink, which renders it to the file.
			fsi.writeAll(graph, file.getCanonicalPath());
			break;
		case "svg":
			FileSink out;
			out = new FileSinkSVG2();
			try {
				out.writeAll(graph, file.getAbsolutePath());
			} catch (IOException e) {

			}
			break;
		}
	}

	/**
	 * 
	 * This panel contains information on the nodes. It is connected to the {@link NodeModel} and displays nodes as table.
	 * 
	 *
	 */
	private class NodeTablePanel extends JPanel {

		private static final long serialVersionUID = 1995399353132839931L;

		/**
		 * Maps view rows to model rows, so the table can be sorted without reordering the model
		 * list.
		 */
		private TableRowSorter<NodeModel> sorter;
		private JTable table;
		private NodeModel model;

		private JButton combineSelected = new JButton("Combine selected");

		private JSlider nodeSize;
		private JSlider edgeSize;
		private JButton saveImageBtn = new JButton("Save network to image");
		private JButton saveToFileBtn = new JButton("Save network to file");
		private JButton loadFromFileBtn = new JButton("Load network from file");

		/**
		 * Swaps in a whole new node list and triggers a full table refresh. It is used after a
		 * file load.
		 */
		public void setNodes(ArrayList<Node> nodes) {
			this.model.setNodes(nodes);
			this.repaint();
		}

		/**
		 * Constructor.
		 * 
		 * @param arrayList nodes to display in the table
		 */
		public NodeTablePanel(ArrayList<Node> arrayList) {
			model = new NodeModel();
			for (Node n : arrayList) model.addCandidate(n);

			sorter = new TableRowSorter<NodeModel>(model);

			this.setPreferredSize(new Dimension(400, 800));
			this.setMinimumSize(new Dimension(400, 800));
			this.setSize(400, 800);
			this.setBorder(BorderFactory.createBevelBorder(2));

			// Horizontal sliders: nodes range from 3 to 30 px starting at 15, and edges from 1 to
			// 10 px starting at 2.
			nodeSize = new JSlider(0, 3, 30, 15);
			edgeSize = new JSlider(0, 1, 10, 2);

			ChangeListener sliderListener = new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent arg0) {
					// The whole style sheet is rebuilt from both sliders, so the highlighted size
					// follows the node size.
					graph.setAttribute("ui.stylesheet", getStyleSheet(nodeSize.getValue(), edgeSize.getValue()));
				}
			};

			nodeSize.addChangeListener(sliderListener);
			edgeSize.addChangeListener(sliderListener);

			//Sort with respect to protein ID
			List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
			// The initial sort is by protein names in column 0, ascending.
			sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
			sorter.setSortKeys(sortKeys);

			table = new JTable(model) {

				private static final long serialVersionUID = -7358328224949460237L;

				//Implement table cell tool tips.           
				@Override
				public String getToolTipText(MouseEvent e) {
					String tip = null;
					java.awt.Point p = e.getPoint();
					int rowIndex = rowAtPoint(p);
					int colIndex = columnAtPoint(p);
					// JTable.getValueAt takes view indexes and converts them to model indexes, so
					// the tip matches the sorted cell.
					tip = String.valueOf(getValueAt(rowIndex, colIndex));
					return tip;
				}

				// Created once per table and shared by every cell of the plain columns.
				DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
				DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
				DefaultTableCellRenderer renderRight = new DefaultTableCellRenderer();
				{ 
					renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
					renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
					renderRight.setHorizontalAlignment(SwingConstants.RIGHT);
					renderCenter.setOpaque(true);
					renderLeft.setOpaque(true);
					renderRight.setOpaque(true);
				}

				@Override
				public TableCellRenderer getCellRenderer(int arg0, int arg1) {
					// Column 2 gets a colour swatch and column 3 a check box with the default cell
					// background. The other columns are centred text.
					Color bg = new DefaultTableCellRenderer().getBackground();
					if (arg1 == 2) {
						ColorRenderer renderer = new ColorRenderer(true);
						return renderer;
					}
					if (arg1 == 3) {
						CheckBoxRenderer renderer = new CheckBoxRenderer();
						renderer.setBackground(bg);
						return renderer;
					}else{
						return renderCenter;
					}
				}

			};
			// Commits an edit in progress when the table loses focus.
			table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			table.setRowSorter(sorter);
			table.setToolTipText("<HTML><body>select a combination of cross-linking sites for spectral view. <br>"
					+ "double-click to alter the best cross-linking site combination");
			// These defaults are chosen through getColumnClass: Boolean for column 3 and Color for
			// column 2.
			table.setDefaultRenderer(Boolean.class, new CheckBoxRenderer());
			table.setDefaultRenderer(Color.class, new ColorRenderer(true));
			table.setDefaultEditor(Color.class, new ColorEditor());

			combineSelected.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					model.combineSelectedNodes();
				}
			});

			saveToFileBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					JFileChooser fc = new JFileChooser();
					UniversalFilter filter = new UniversalFilter("Graphs", "graph");
					fc.setFileFilter(filter);
					if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						saveToFile(filter.testFileExtension(fc.getSelectedFile().getAbsolutePath()));
					}
				}
			});

			saveImageBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					JFileChooser fc = new JFileChooser();
					UniversalFilter filter = new UniversalFilter("Graphics", "png", "svg");
					fc.setFileFilter(filter);
					if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						File f = new File(filter.testFileExtension(fc.getSelectedFile().getAbsolutePath()));
						try {
							save(f);
						} catch (IOException e) {
							MessageWindow.showErrorDialog("Error saving image ", e);
						}
					}
				}
			});

			loadFromFileBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					JFileChooser fc = new JFileChooser();
					fc.setFileFilter(new UniversalFilter("Graphs", "graph"));
					// The existing graph is cleared and refilled, so the same viewer and table
					// show the loaded network.
					if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) loadFromFile(fc.getSelectedFile().getAbsolutePath());
				}
			});

			this.setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			// The table spans three columns and takes all spare height. The controls below keep
			// their natural height.
			gc.gridx = 0; gc.gridy = 0; gc.weighty = 1.0; gc.weightx = 1.0; gc.gridwidth = 3; gc.fill = GridBagConstraints.BOTH;
			this.add(new JScrollPane(table), gc);
			gc.fill = GridBagConstraints.NONE; gc.weighty = 0; gc.gridwidth = 1;
			gc.gridy++; gc.gridx = 1; this.add(combineSelected, gc);
			gc.gridy++; gc.gridx = 0; gc.anchor = GridBagConstraints.EAST;gc.insets = new Insets(5, 10, 5, 10);
			this.add(new JLabel("Node size:"), gc); gc.gridy++;
			this.add(new JLabel("Edge size:"), gc); gc.gridx = 1;
			// Row 2 again, now in column 1, so each slider sits beside its label, followed by the
			// three file buttons.
			gc.gridy = 2;gc.anchor = GridBagConstraints.CENTER;
			gc.fill = GridBagConstraints.HORIZONTAL;
			this.add(nodeSize, gc); gc.gridy++;
			this.add(edgeSize, gc); gc.gridy++;
			this.add(saveToFileBtn, gc); gc.gridy++;
			this.add(saveImageBtn, gc); gc.gridy++;
			this.add(loadFromFileBtn, gc);
		}

	}

	/**
	 * Data model connected to the {@link NodeTablePanel}.
	 *
	 */
	private class NodeModel implements TableModel {

		/**
		 * Rows in insertion order. The sorter handles the displayed order.
		 */
		private ArrayList<Node> candArrayList;
		private ArrayList<TableModelListener> listeners;

		/*
		 * Combine all selected nodes into one node
		 */
		public void combineSelectedNodes(){
			ArrayList<Node> selectedNodes = new ArrayList<Node>();
			for (Node n: candArrayList){
				// Every listed node must carry the selected attribute as a Boolean. Both
				// constructors and the merge set it to false at creation.
				if ((Boolean) n.getAttribute("merox.selected")) selectedNodes.add(n);
			}
			combineNodes(selectedNodes);
		}

		/**
		 * Does a full refresh because the row count may change arbitrarily.
		 */
		public void setNodes(ArrayList<Node> nodes) {
			this.candArrayList = nodes;
			TableModelEvent e = new TableModelEvent(this);
			int n = listeners.size();
			for (int i = 0; i < n; i++) { listeners.get(i).tableChanged(e); }
		}

		/*
		 * Combine a number of selected nodes, remove these nodes from list and redraw connection. 
		 * The color of the new node is the last color set among the combined nodes
		 */
		public void combineNodes(ArrayList<Node> nodes){
			// Merges the given nodes into one new node. Afterwards it reconnects the new node to
			// the old neighbours and removes the old nodes. With an empty list nothing happens.
			Set<String> names = new HashSet<String>();
			String newProtein = "newNode";
			ArrayList<Node> connectedNodes = new ArrayList<Node>();
			Color c = null;
			//Search name of new node
			if (nodes.size() > 0){
				for (Node n: nodes){
					// Splits on parentheses and slashes and keeps non-empty parts. The set removes
					// duplicate names.
					String[] ss = (n.getAttribute("merox.proteinNames")).toString().split("[\\(\\)/]");
					for ( String s: ss){
						if (s.length() > 0) names.add(s);
					}
					// The last non-null colour in list order wins.
					Color x = n.getAttribute("ui.color");
					if (x != null) c = x;

				}
				StringBuilder sb = new StringBuilder();
				for (String s: names) {
					// Any earlier "-combined" suffix is stripped before the single new suffix is
					// added. For example, parts A, B and C-combined give "A/B/C-combined",
					// although the order follows the HashSet.
					sb.append(s.split("-combined")[0]);
					sb.append("/");
				}
				sb.deleteCharAt(sb.length()-1);
				sb.append("-combined");
				newProtein = sb.toString();

				// Every name of the old nodes is already registered, so addNode moves all names
				// that shared those IDs onto the new ID.
				proteinNodes.addNode(newProtein);
				// The table list cannot be empty here, because it contains the selected nodes.
				Graph graph = candArrayList.get(0).getGraph();

				//Search all connected nodes (will be displayed later)
				for (Node n: nodes){
					String id = n.getId();
					for (Edge e: n.getEachEdge()){
						Node n0 = e.getNode0();
						Node n1 = e.getNode1();
						// Collects the far end of every edge. It can repeat a node or include
						// another node being merged.
						if (!id.equals(n0.getId())) connectedNodes.add(n0);
						if (!id.equals(n1.getId())) connectedNodes.add(n1);
					}

				}

				//Add new node
				UUID id1 = proteinNodes.getUUID(newProtein);
				// getUUID finds the new ID through the first part of the new name, since addNode
				// just registered all of its parts.
				graph.addNode(id1.toString());
				Node newNode = graph.getNode(id1.toString());
				newNode.addAttribute("merox.selected", false);
				newNode.setAttribute("merox.proteinNames", newProtein);
				if (c != null)
					newNode.setAttribute("ui.color", c);
				addCandidate(newNode);
				//Add edges save old connections
				for (Node n: connectedNodes) {
					String id = n.getId();
					try {
						// Duplicate edges throw and are ignored. Edges to other merged nodes
						// disappear when those nodes are removed below.
						graph.addEdge(id1.toString()+"@"+id, id1.toString(), id);
					} catch (Exception e) {}
				}
				//Remove old nodes
				for (Node n: nodes){
					try {
						// Removing a node also removes its edges.
						graph.removeNode(n);
					} catch (Exception e) {}
					removeCandidate(n);
				}
				// If the merged nodes were linked only among themselves, the new node is left
				// without edges and is dropped too. For example, merging two nodes joined only to
				// each other leaves neither node nor merge.
				if (newNode.getDegree() == 0) {
					try {
						graph.removeNode(newNode);
					} catch (Exception e) {}
					removeCandidate(newNode);
				}

			}
		}
		/**
		 * Constructor
		 */
		public NodeModel() {
			this.candArrayList = new ArrayList<Node>();
			this.listeners = new ArrayList<TableModelListener>();
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		/**
		 * Adds a node to the model.
		 * @param cand node
		 */
		private void addCandidate(Node cand) {
			// Sends an INSERT event for just the new row so the sorter can update incrementally.
			int index = this.candArrayList.size();
			this.candArrayList.add(cand);
			TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
			int n = listeners.size();
			for (int i = 0; i < n; i++) { listeners.get(i).tableChanged(e); }
		}

		/**
		 * Removes the given node from the model.
		 */
		public void removeCandidate(Node node) {
			// Sends a full refresh, because the removed row's index is not worked out.
			this.candArrayList.remove(node);
			TableModelEvent e = new TableModelEvent(this);
			int n = listeners.size();
			for (int i = 0; i < n; i++) { listeners.get(i).tableChanged(e); }
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0: return String.class;
			case 1: return Integer.class;
			case 2: return Color.class;
			case 3: return Boolean.class;
			}
			return null;
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0: return "Protein";
			case 1: return "EdgeCount";
			case 2: return "Color";
			case 3: return "Select";
			}
			return null;
		}

		@Override
		public int getRowCount() {
			return candArrayList.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Node node = this.candArrayList.get(rowIndex);
			switch (columnIndex) {
			case 0: 
				try {
					return node.getAttribute("merox.proteinNames");
				} catch (Exception e) { return proteinNodes.getNames(UUID.fromString(node.getId())); }
			case 1: return node.getDegree();
			// Nodes without their own colour show #969696, the same rgb(150,150,150) grey as the
			// style sheet default.
			case 2: Color c = node.getAttribute("ui.color"); if (c == null) c = Color.decode("#969696"); return c;
			case 3: try { return node.getAttribute("merox.selected"); } catch (Exception e) { return false; }
			default: return null;
			}

		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == 3 || columnIndex == 2) {
				return true;
			} else {
				return true;
			}
		}

		@Override
		public void setValueAt(Object arg, int rowIndex, int columnIndex) {
			Node node = this.candArrayList.get(rowIndex);
			switch (columnIndex) {
			// The fill-mode is dyn-plain, so a new ui.color recolours the node in the view at
			// once.
			case 2: Color c = (Color) arg; node.setAttribute("ui.color", c); break;
			case 3: 
				boolean selected =  (boolean) arg;
				node.setAttribute("merox.selected", selected);
				// The highlighted class switches on the magenta, enlarged node style from
				// getStyleSheet.
				if (selected) node.setAttribute("ui.class", "highlighted");
				else node.removeAttribute("ui.class");
				break;
			default: break;
			}
		}
	}

	/**
	 * Renders the checkbox cell to display "selected" or "not selected".
	 *
	 */
	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * A single instance is reused for every cell, so each call sets its state anew.
		 */
		CheckBoxRenderer() {
			super();
			this.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			try {
				// Null shows an unchecked box. A non-Boolean value leaves the previous check
				// state.
				setSelected((value != null && ((Boolean) value).booleanValue()));
			} catch (Exception e) {}
			return this;
		}
	}

	private class ColorRenderer extends JLabel implements TableCellRenderer {

		private static final long serialVersionUID = -3382766385364614437L;

		/**
		 * Created lazily on first use from the table's colours, then reused.
		 */
		private Border unselectedBorder = null;
		private Border selectedBorder = null;
		private boolean isBordered = true;

		private ColorRenderer(boolean isBordered) {
			this.isBordered = isBordered;
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus,
				int row, int column) {

			Color newColor = (Color) color;
			setBackground(newColor);

			if (isBordered) {
				if (isSelected) {
					if (selectedBorder == null) {
						selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table
								.getSelectionBackground());
					}
					setBorder(selectedBorder);
				} else {
					if (unselectedBorder == null) {
						unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table
								.getBackground());
					}
					setBorder(unselectedBorder);
				}
			}

			// The model never gives null for the colour column, because getValueAt falls back to
			// grey.
			setToolTipText("RGB value: " + newColor.getRed() + ", " + newColor.getGreen() + ", "
					+ newColor.getBlue());

			return this;
		}
	}

	private class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

		private static final long serialVersionUID = -7091270426072777920L;
		/**
		 * Holds the cell's colour until OK in the dialog replaces it. Cancel leaves it unchanged,
		 * so the edit keeps the old colour.
		 */
		private Color currentColor;
		JButton button;
		private JColorChooser colorChooser;
		JDialog dialog;
		private static final String EDIT = "edit";

		public ColorEditor() {
			button = new JButton();
			button.setActionCommand(EDIT);
			button.addActionListener(this);
			button.setBorderPainted(false);

			colorChooser = new JColorChooser();
			colorChooser.setColor(new Color(150, 150, 150));
			// A modal dialog with this editor as the OK listener and no cancel listener.
			dialog = JColorChooser.createDialog(button, "Pick a Color", true, colorChooser, this, null);
		}


		/**
		 * The button sends EDIT and opens the modal dialog, which blocks until closed. An OK press
		 * arrives with a different command while the dialog is open and stores the choice. After
		 * the dialog closes, fireEditingStopped makes the table read getCellEditorValue and pass
		 * it to setValueAt.
		 */
		public void actionPerformed(ActionEvent e) {
			if (EDIT.equals(e.getActionCommand())) {
				button.setBackground(currentColor);
				colorChooser.setColor(currentColor);
				dialog.setVisible(true);

				fireEditingStopped(); //Make the renderer reappear.

			} else { //User pressed dialog's "OK" button.
				currentColor = colorChooser.getColor();
			}
		}


		public Object getCellEditorValue() {
			return currentColor;
		}


		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			currentColor = (Color) value;
			return button;
		}
	}

	/**
	 * Maps protein names to unique node IDs.
	 * 
	 * 
	 */
	private class UniqueProteinNodes{

		/**
		 * Each single name maps to a node ID. Several names share one ID, and that group of names
		 * is what a node stands for.
		 */
		private Map<String, UUID> proteins;

		public UniqueProteinNodes() {
			proteins = new HashMap<String, UUID>();
		}

		/**
		 * Returns the ID of the first registered part, or null if no part is registered.
		 */
		public UUID getUUID(String names) {
			for (String s : names.split("/"))
				if (proteins.get(s) != null) return proteins.get(s);
			return null;
		}

		/**
		 * Registers one name under a known ID without merging. loadFromFile uses it.
		 */
		public void addNode(String name, UUID id) {
			this.proteins.put(name, id);
		}

		/**
		 * Registers the given protein names under a new ID, merging any existing IDs of these names.
		 * @param names Names of nodes
		 * @return UUID of node
		 */
		public UUID addNode(String names) {
			// Example: with {A→u1, B→u2, C→u1}, addNode("A/D") creates u3. A and C are moved from
			// u1 to u3, then A and D are set to u3. The result is {A, C, D→u3, B→u2}.
			UUID id = UUID.randomUUID();
			String[] nameArray = names.split("/");
			ArrayList<UUID> oldIDs = new ArrayList<UUID>();
			for (String s : nameArray) {
				UUID oldID = proteins.get(s);
				if (oldID != null) oldIDs.add(oldID);
			}
			if (oldIDs.size() > 0) {
				for (String s : proteins.keySet())
					for (UUID oldID : oldIDs) {
						// Only values of existing keys change, so iterating the key set stays
						// valid.
						if (proteins.get(s).equals(oldID)) proteins.put(s, id);
					}
			}
			for (String s : names.split("/")) {
					try {
					// Empty parts, as from "A//B", are not registered.
					if (s.length() > 0) proteins.put(s, id);
				} catch (Exception e) {}
			}
			return id;
		}

		/**
		 * Returns the name of Nodes of a certain id.
		 * 
		 * @param id UUID of node
		 * @return name of node
		 */
		public String getNames(UUID id) {
			// Collects every name mapped to the ID in HashMap order, joined by "/". Returns null
			// when no name maps to it.
			StringBuilder sb = new StringBuilder();
			for (String s : proteins.keySet())
				if (proteins.get(s).equals(id)) sb.append(s + "/");
			if (sb.length() > 0){
				sb.deleteCharAt(sb.length()-1);
				return sb.toString();
			}
			return null;
		}


	}

	/**
	 * Save as simple text file.
	 * @param fileName
	 */
	private void saveToFile(String fileName){
		// Writes four sections, graph nodes, protein registry, accessions and edges, each opened
		// by a BEGIN line and closed by END, in the layout loadFromFile parses.
		File file = new File(fileName);

		try{
			if(!file.exists()){ file.createNewFile(); }
			PrintWriter pw = null;
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);

			pw.println("BEGIN GRAPHNODES");
			for (Node node: graph.getEachNode()){
				pw.print(node.getId());
				for (String attribute: node.getAttributeKeySet()){
					// Attributes are written with toString. A colour therefore appears as
					// "java.awt.Color[r=..,g=..,b=..]", which loadFromFile parses back.
					pw.print("##"+attribute+"-->"+node.getAttribute(attribute));
				}
				pw.println();
			}
			pw.println("END");
			pw.println("BEGIN PROTEINNODES");
			Map<String, UUID> proteinIDs = new HashMap<String, UUID>();
			proteinIDs.putAll(proteinNodes.proteins);
			for (String protein: proteinIDs.keySet()){
				// One line per name, in the form "name##uuid".
				pw.println(protein+"##"+proteinIDs.get(protein).toString());
			}
			pw.println("END");
			pw.println("BEGIN UNIPROTIDS");
			for (String protein: uniprotIDs.keySet()){
				pw.print(protein);
				for (String uniprotID: uniprotIDs.get(protein))
					pw.print("##"+uniprotID);
				pw.println();
			}
			pw.println("END");
			pw.println("BEGIN EDGES");
			for (Edge edge: graph.getEachEdge()) {
				// Edges are stored as "id0~id1", and their IDs are rebuilt on load.
				pw.println(edge.getNode0().getId()+"~"+edge.getNode1().getId());
			}
			pw.println("END");

			pw.close();
		} catch(Exception e) {
			MessageWindow.showErrorDialog("Could not save network to file "+fileName, e);
		}
	}

	private void loadFromFile(String fileName) {
		File file = new File(fileName);
		// Clears the existing graph instead of replacing it, so an open viewer keeps showing it.
		// The clear also drops the style sheet, which is set again at the end.
		graph.clear();
		proteinNodes = new UniqueProteinNodes();
		uniprotIDs = new HashMap<String, Set<String>>();
		graph.setStrict(false);
		// Auto-creation lets an edge line create end nodes that no node line declared.
		graph.setAutoCreate(true);
		try{
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line = br.readLine();
				boolean graphNodes = false;
				// These section flags shadow the fields of the same name, which is why the fields
				// are reached through this below.
				boolean proteinNodes = false;
				boolean uniprotIDs = false;
				boolean edges = false;
				while (line != null) {
					// An END line closes whichever section is open.
					if ( line.startsWith("END")){
						graphNodes = false;
						proteinNodes = false;
						uniprotIDs = false;
						edges = false;
					} else {
						if ( graphNodes) {
							String[] dataArray = line.split("##");
							graph.addNode(dataArray[0]);
							Node node = graph.getNode(dataArray[0]);
							for (int i = 1; i < dataArray.length; i++) {
								String[] att = dataArray[i].split("-->");
								switch (att[0]) {
								case "ui.color":
									// Example: "java.awt.Color[r=150,g=10,b=0]" loses "r=", "g="
									// and "b=", giving "java.awt.Color[150,10,0]". The split then
									// yields the class name followed by 150, 10 and 0 at indexes 1
									// to 3.
									String[] color = att[1].replaceAll("[rgb]\\=", "").split("[\\[\\],]");
									Color c = new Color(Integer.parseInt(color[1]), Integer.parseInt(color[2]), Integer.parseInt(color[3]));
									node.addAttribute("ui.color", c);
									break;
								case "merox.selected":
									// Restored as a Boolean, which combineSelectedNodes needs for
									// its cast.
									node.addAttribute(att[0], Boolean.parseBoolean(att[1]));
									break;
								default:
									// Attributes other than ui.color and merox.selected come back
									// as strings.
									node.addAttribute(att[0],  att[1]);
								}
							}
						} else if ( proteinNodes) {
							String[] dataArray = line.split("##");
							this.proteinNodes.addNode(dataArray[0], UUID.fromString(dataArray[1]));
						} else if ( uniprotIDs) {
							String[] dataArray = line.split("##");
							Set<String> ids = new HashSet<String>();
							for (int i=1; i < dataArray.length; i++)
								ids.add(dataArray[i]);
							// Each line holds a name followed by its accessions, all separated by
							// "##".
							this.uniprotIDs.put(dataArray[0], ids);
						} else if ( edges) {
							String[] nodeArray = line.split("~");
							// Rebuilds the same "a@b" edge ID that the results constructor uses.
							graph.addEdge(nodeArray[0]+"@"+nodeArray[1], nodeArray[0], nodeArray[1]);
						} else if ( line.startsWith("BEGIN")) {
							if ( line.contains("GRAPHNODES")) {
								graphNodes = true;
								proteinNodes = false;
								uniprotIDs = false;
								edges = false;
							}
							else if ( line.contains("PROTEINNODES")) {
								graphNodes = false;
								proteinNodes = true;
								uniprotIDs = false;
								edges = false;
							}
							else if ( line.contains("UNIPROTIDS")) {
								graphNodes = false;
								proteinNodes = false;
								uniprotIDs = true;
								edges = false;
							}
							else if ( line.contains("EDGES")) { 
								graphNodes = false;
								proteinNodes = false;
								uniprotIDs = false;
								edges = true;
							}
						}
					}
					line = br.readLine();
				}
				br.close();
			}
		} catch (IOException e) {
		}
		ArrayList<Node> list = new ArrayList<Node>();
		for (Node n : graph.getEachNode()) {
			list.add(n);
		}
		try {
			// From the file constructor the panel does not exist yet, and the resulting exception
			// is ignored. showNodeGraph fills the table afterwards.
			panel.setNodes(list);
		} catch (Exception e) {}
		// Restores the default style sheet removed by clear. The sliders are not read here.
		graph.setAttribute("ui.stylesheet", getStyleSheet(15, 2));
	}

}

/*
 * Drives the Swing start window end to end on a real display: each test builds a StartFrame,
 * clicks its buttons and menu items, and works the file choosers and option panes those clicks
 * open. A click that opens a modal dialog is posted with later, so the event thread can block
 * inside the dialog while the test thread polls Window.getWindows through waitFor and then fills
 * in and approves the dialog through onEdt. Everything printed to System.out is also copied into a
 * shared buffer. Tests note the buffer's size before an action and read only the text that came
 * after it. The working folder's settings files are replaced for the class and put back
 * afterwards, and every window is disposed after each test.
 */
package GUI;

import static GUI.MainFrameTest.all;
import static GUI.MainFrameTest.button;
import static GUI.MainFrameTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import Main.JMeroX;
import Main.Settings;
import Main.TestData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start window and what its buttons and menus start. The file choosers and option panes the
 * program opens are worked from the test thread while the click that opened them waits.
 */
class StartWindowTest {

	/**
	 * Holds what MainFrameTest.keep returned for the working folder's properties.mxf and
	 * MeroX.ini, and is handed back to MainFrameTest.restore in tearDown.
	 */
	private static Map<String, byte[]> saved;
	/**
	 * Collects every byte written to System.out after setUp, from whatever thread prints; the tee
	 * and text both lock on it. It grows for the whole class run, so tests keep positions in it as
	 * marks instead of clearing it.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The original System.out. It stays null when the headless assumption skips setUp, and
	 * tearDown checks for that.
	 */
	private static PrintStream console;
	/**
	 * dir is one temp folder shared by all tests, so every name passed to copy must be unique
	 * across the class.
	 */
	private static File dir, fasta, mgf, settings;

	@BeforeAll
	static void setUp() throws Exception {
		// On a headless JVM the failed assumption aborts setUp, so the whole class is skipped
		// rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// This must run before the copy below, or the working folder's own properties.mxf would be
		// overwritten before it is kept.
		saved = MainFrameTest.keep("properties.mxf", "MeroX.ini");
		// Start and the lists read properties.mxf of the working folder: quadratic mode, no cRAP
		settings = TestData.settings(JMeroX.QUADRATIC_MODE);
		Files.copy(settings.toPath(), Path.of("properties.mxf"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		dir = Files.createTempDirectory("startwindow").toFile();
		fasta = TestData.fasta();
		mgf = TestData.msFile("spectrum", "mgf");
		Settings.setShowGui(false);
		console = System.out;
		// The tee writes each byte to the real console first and then into out under its lock.
		// Autoflush makes each println reach the buffer at once, so a later text call sees it.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (out) {
					out.write(b);
				}
			}
		}, true));
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Guards the case where setUp was skipped and System.out was never replaced.
		if (console != null)
			System.setOut(console);
		MainFrameTest.restore(saved);
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposing every window, including dialogs left open by a failed test, keeps the next
		// test's waitFor from matching a stale window.
		onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	void searchOpensTheResultWindowAndCancelStopsARun() throws Exception {
		StartFrame frame = start();
		// The copy sits in its own subfolder, so the result file search.zhrm and the run's temp
		// folder are created in dir/search, where the test later looks for them.
		File ms = copy(mgf, "search/search.mgf");
		load(frame, fasta, ms);
		later(() -> button(frame, "Start").doClick());
		// The settings reminder pane blocks the event thread, which is why Start was clicked with
		// later; it must be answered before the run goes on.
		answer("Please recheck your Settings!", "OK");
		MainFrame result = waitFor(MainFrame.class, "search.zhrm");
		assertTrue(result.isShowing());
		assertTrue(resultCsv(new File(dir, "search/search.zhrm")).contains(TestData.PEP1));

		// a long run, cancelled once it compares spectra
		StringBuilder many = new StringBuilder();
		String one = Files.readString(mgf.toPath());
		// Writes 2000 copies of the one spectrum with renumbered scans (copy 7 gets SCANS=7), so
		// the run lasts long enough to be cancelled in mid-comparison.
		for (int i = 1; i <= 2000; i++)
			many.append(one.replace("SCANS=1", "SCANS=" + i));
		File big = new File(dir, "search/big.mgf");
		Files.writeString(big.toPath(), many);
		// Passing null keeps the FASTA loaded earlier.
		load(frame, null, big);
		later(() -> button(frame, "Start").doClick());
		answer("Please recheck your Settings!", "OK");
		// Polls every text area of the frame for the progress line "spectra compared", for up to
		// 60 s.
		waitUntil(() -> all(frame, JTextArea.class).stream().anyMatch(a -> a.getText().contains("spectra compared")), 60);
		onEdt(() -> button(frame, "Cancel").doClick());
		// Cancel must turn grey as soon as its click has run, before the run has actually stopped.
		assertFalse(button(frame, "Cancel").isEnabled());
		// the run ends by itself, frees the buttons and removes its temp folder; no result window opens
		waitUntil(() -> button(frame, "Start").isEnabled(), 60);
		waitUntil(() -> new File(dir, "search/temp").list().length == 0, 60);
		// This gives a result window that opens late time to appear before the check that none
		// showed.
		Thread.sleep(500);
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof MainFrame && ((MainFrame) w).getTitle().contains("big")));
	}

	@Test
	void previousDataOpensAResultAndCombineMergesTwo() throws Exception {
		StartFrame frame = start();
		later(() -> button(frame, "Previous Data").doClick());
		// The result window's title contains the chosen file's path, which is what waitFor
		// matches.
		choose(TestData.result());
		assertTrue(waitFor(MainFrame.class, TestData.result().getPath()).isShowing());

		File first = copy(TestData.result(), "first.zhrm"), second = copy(TestData.result(), "second.zhrm");
		File merged = new File(dir, "merged.zhrm");
		later(() -> button(frame, "Combine result-files").doClick());
		// Combine opens two choosers: a multi-selection one for the inputs and then one for the
		// target file.
		choose(first, second);
		choose(merged);
		waitOut("Files merged and saved to: " + merged.getPath());
		assertEquals(2, resultCsv(merged).lines().count());
	}

	@Test
	void settingsInfoChangeLogAndHelp() throws Exception {
		// the change log appears once, on the first start of a version
		Files.deleteIfExists(Path.of("MeroX.ini"));
		// The mark is taken before two starts. MeroX.ini was deleted, so the first start counts as
		// the first start of this version.
		int mark = out.size();
		start();
		start();
		String shown = text(mark);
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
		// equals the number of occurrences even when the text ends with the phrase (one occurrence
		// gives 2 pieces, hence 1).
		assertEquals(1, shown.split("First start of version " + StartFrame.getVersion(), -1).length - 1);

		StartFrame frame = start();
		later(() -> button(frame, "Settings").doClick());
		// An empty title part matches any showing SettingsFrame.
		SettingsFrame settingsFrame = waitFor(SettingsFrame.class, "");
		onEdt(() -> button(settingsFrame, "Cancel").doClick());
		assertFalse(settingsFrame.isShowing());

		mark = out.size();
		// Both buttons only print to the console, so they are clicked directly on the event thread
		// and checked through the captured text.
		onEdt(() -> button(frame, "Info").doClick());
		onEdt(() -> button(frame, "Change Log").doClick());
		assertTrue(text(mark).contains("License Info: "));
		assertTrue(text(mark).contains("Change log of version " + StartFrame.getVersion()));

		// this host has no browser: the call to open the help page is made and refused
		RuntimeException[] refused = new RuntimeException[1];
		onEdt(() -> {
			try {
				button(frame, "Help").doClick();
			} catch (RuntimeException e) {
				refused[0] = e;
			}
		});
		// When the click throws nothing, there is nothing more to check; when it throws, the
		// exception must have come from inside openHelp.
		if (refused[0] != null)
			assertTrue(Arrays.stream(refused[0].getStackTrace()).anyMatch(s -> s.getMethodName().equals("openHelp")));
	}

	@Test
	void jobQueueSavesLoadsRunsAndOpensTwoJobs() throws Exception {
		StartFrame frame = start();
		later(() -> button(frame, "Job Queue").doClick());
		JobQueue queue = waitFor(JobQueue.class, "Job Queue");
		File[] ms = { copy(mgf, "queue/job1.mgf"), copy(mgf, "queue/job2.mgf") };
		for (File file : ms) {
			later(() -> button(queue, "Add").doClick());
			Dialog add = waitFor(Dialog.class, "Add Job");
			// Each pair names a button of the Add Job dialog and the file its chooser should get;
			// a fresh pick for each pass lets the lambda capture it.
			for (String[] pick : new String[][] { { "Fasta-File", fasta.getPath() }, { "MS-File", file.getPath() }, { "Settings-File", settings.getPath() } }) {
				later(() -> button(add, pick[0]).doClick());
				choose(new File(pick[1]));
			}
			// Add closes the dialog without opening another, so it is clicked directly on the
			// event thread.
			onEdt(() -> button(add, "Add").doClick());
		}
		File csv = new File(dir, "queue.csv");
		later(() -> button(queue, "Save").doClick());
		choose(csv);
		assertEquals(2, Files.readAllLines(csv.toPath()).size());

		// a second queue window loads the saved queue and runs it
		later(() -> button(frame, "Job Queue").doClick());
		// Waits until both queue windows are showing, then takes the new one as the JobQueue that
		// is not the first.
		waitUntil(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JobQueue && w.isShowing()).count() == 2, 30);
		JobQueue loaded = (JobQueue) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JobQueue && w != queue).findFirst().get();
		later(() -> button(loaded, "Load").doClick());
		choose(csv);
		JTable table = all(loaded, JTable.class).get(0);
		waitUntil(() -> table.getRowCount() == 2, 30);
		onEdt(() -> button(loaded, "Start").doClick());
		// Column 4 of the queue table holds each job's status; both jobs must read Done within 120
		// s.
		waitUntil(() -> "Done".equals(table.getValueAt(0, 4)) && "Done".equals(table.getValueAt(1, 4)), 120);
		for (String name : new String[] { "job1.zhrm", "job2.zhrm" })
			assertTrue(resultCsv(new File(dir, "queue/" + name)).contains(TestData.PEP1));

		onEdt(() -> {
			table.selectAll();
			// selectAll fires no mouse event, so a release is dispatched the way a user's click
			// would produce one, in the same event-thread task and before Open Selected Jobs is
			// pressed.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
			button(loaded, "Open Selected Jobs").doClick();
		});
		waitFor(MainFrame.class, "job1.zhrm");
		waitFor(MainFrame.class, "job2.zhrm");
	}

	@Test
	void generateMenuWritesTheDatabaseAndTheLists() throws Exception {
		StartFrame frame = start();
		File ms = copy(mgf, "gen.mgf");
		// Only the FASTA is loaded here; the MS copy is used later for the identified list.
		load(frame, fasta, null);
		File zdb = generate(frame, "generate zdb-file", 0, "peptides.zdb");
		try (ZipFile zip = new ZipFile(zdb)) {
			assertNotNull(zip.getEntry("Peptides.map"));
		}
		assertTrue(Files.readString(generate(frame, "all theoretical candidates", 0, "candidates.csv").toPath()).contains(TestData.PEP1));
		assertTrue(Files.readString(generate(frame, "theoretical peptides", 0, "peptides.csv").toPath()).contains(TestData.PEP2));
		List<String> all = Files.readAllLines(generate(frame, "all theoretical cross links", 0, "inclusionAll.csv").toPath());
		// The label "theoretical peptides" occurs twice across the menus. Index 1 takes the second
		// match in menu-bar order, whose output starts with the inclusion-list header.
		List<String> peptides = Files.readAllLines(generate(frame, "theoretical peptides", 1, "inclusionPeptides.csv").toPath());
		assertEquals("M,z range", all.get(0));
		assertEquals("M,z range", peptides.get(0));
		// Each list must have more than ten lines, header included.
		assertTrue(all.size() > 10 && peptides.size() > 10);

		// the identified cross-links: a search whose candidates' masses make the list
		load(frame, null, ms);
		List<String> identified = Files.readAllLines(generate(frame, "identified cross links", 0, "identified.csv").toPath());
		assertEquals("M,z range", identified.get(0));
		assertTrue(identified.contains("2478.2736, 2-4"), identified.toString());

		// a search that uses the database as its FASTA
		load(frame, zdb, null);
		later(() -> button(frame, "Start").doClick());
		answer("Please recheck your Settings!", "OK");
		waitFor(MainFrame.class, "gen.zhrm");
		assertTrue(resultCsv(new File(dir, "gen.zhrm")).contains(TestData.PEP1));
	}

	@Test
	void toolsMenu() throws Exception {
		StartFrame frame = start();
		later(() -> item(frame, "Analyse Protein sequences", 0).doClick());
		choose(fasta);
		ProteinAnalysisView view = waitFor(ProteinAnalysisView.class, "Analysis of protein sequences");
		File figure = new File(dir, "figure.png");
		later(() -> button(view, "Save Figure").doClick());
		choose(figure);
		// ImageIO.read returns null for a file it cannot decode, so a non-null image shows that a
		// readable figure was written.
		assertNotNull(ImageIO.read(figure));

		File extracted = new File(dir, "extracted.mgf");
		later(() -> item(frame, "Extract spectra from Result-Files", 0).doClick());
		choose(TestData.result());
		choose(extracted);
		assertTrue(Files.readString(extracted.toPath()).startsWith("BEGIN IONS"));

		File graph = new File(dir, "net.graph");
		String a = "11111111-1111-1111-1111-111111111111", b = "22222222-2222-2222-2222-222222222222";
		// The graph text has three sections: two graph nodes, each with a protein name, two
		// protein nodes mapping those names back to the ids, and one edge a~b.
		Files.writeString(graph.toPath(), "BEGIN GRAPHNODES\n" + a + "##merox.proteinNames-->proA\n" + b + "##merox.proteinNames-->proB\nEND\n"
				+ "BEGIN PROTEINNODES\nproA##" + a + "\nproB##" + b + "\nEND\nBEGIN EDGES\n" + a + "~" + b + "\nEND\n");
		later(() -> item(frame, "Open Network Graph from file", 0).doClick());
		choose(graph);
		assertTrue(waitFor(NodeGraph.class, "").isShowing());

		// a Fasta file that cannot be written is not reported as generated
		File folder = new File(dir, "folder.fasta");
		// A folder named like a FASTA file is chosen as the target, so the write cannot succeed.
		folder.mkdir();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("P99901"), null);
		// This mark counts characters of the decoded text, where the other tests use out.size(),
		// which counts bytes; the two agree only while the output is ASCII.
		int from = text(0).length();
		later(() -> item(frame, "Download Fasta using IDs in clipboard", 0).doClick());
		choose(folder);
		// The download shows a dialog with a progress bar, and its closing is taken as the end of
		// the task.
		waitUntil(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof Dialog && w.isShowing() && !all(w, JProgressBar.class).isEmpty()), 60);
		// An empty event-thread task lets events queued by the finished task run before the output
		// is read.
		onEdt(() -> {});
		assertTrue(text(from).contains("Error saving file") && !text(from).contains("Fasta-file generated"), text(from));

		// the calculators put their result on the clipboard
		JMenu tools = (JMenu) item(frame, "Tools", 0);
		// The calculator fields are found in the Tools popup by order: the first takes a formula,
		// the second a peptide sequence.
		List<JTextField> boxes = all(tools.getPopupMenu(), JTextField.class);
		onEdt(() -> boxes.get(0).setText("H2O"));
		// The clipboard is read right after setText, so the result must be put on the clipboard
		// while the text changes, with no button press.
		assertEquals("18.01056", clipboard());
		onEdt(() -> boxes.get(1).setText("PEPTIDE"));
		assertTrue(clipboard().contains("[M+H]+\t800.36724"), clipboard());
	}

	@Test
	void exitAsksWhileAResultWindowIsOpenAndNoKeepsTheTempFolders() throws Exception {
		StartFrame frame = start();
		later(() -> button(frame, "Previous Data").doClick());
		choose(TestData.result());
		// the question comes only with a visible result window; otherwise the program would exit here
		assertTrue(waitFor(MainFrame.class, TestData.result().getPath()).isShowing());
		// A temp folder holding one file is registered as a run's temp folder; answering No must
		// leave it on disk.
		Path temp = Files.createTempDirectory(dir.toPath(), "run");
		Files.writeString(temp.resolve("x.spec"), "x");
		MainMeroXWindow.tempFolderList.add(temp);
		// The closing event imitates the window's close box. DO_NOTHING_ON_CLOSE was set in start,
		// so only the program's own handling decides what happens.
		later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		answer("Close without saving?", "No");
		assertTrue(Files.exists(temp));
		assertTrue(frame.isShowing());
	}

	@Test
	void startWithoutFastaSaysSo() throws Exception {
		StartFrame frame = start();
		int mark = out.size();
		// No dialog opens when no FASTA is loaded, so the click runs directly on the event thread.
		onEdt(() -> button(frame, "Start").doClick());
		assertTrue(text(mark).contains("Error: No Fasta-File loaded!"));
	}

	// --- helpers ---

	private static StartFrame start() throws Exception {
		// The one-element array carries the frame built on the event thread out of the lambda.
		StartFrame[] frame = new StartFrame[1];
		onEdt(() -> {
			frame[0] = new StartFrame("start");
			// DO_NOTHING_ON_CLOSE keeps a close event from disposing the frame by itself, so the
			// exit question can be tested.
			frame[0].setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame[0].setSize(800, 700);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	/** Loads the FASTA and/or MS file through the buttons; null leaves one as it is. */
	private static void load(StartFrame frame, File fastaFile, File msFile) throws Exception {
		if (fastaFile != null) {
			later(() -> button(frame, "Load Fasta").doClick());
			choose(fastaFile);
		}
		if (msFile != null) {
			later(() -> button(frame, "Load MS data").doClick());
			choose(msFile);
		}
	}

	/** Runs an item of the Generate menu and saves its file; returns when the task is done. */
	private static File generate(StartFrame frame, String text, int nth, String name) throws Exception {
		File file = new File(dir, name);
		later(() -> item(frame, text, nth).doClick());
		choose(file);
		// The test takes the Load Fasta button becoming enabled again as the sign that the task
		// ended, waiting up to 120 s.
		waitUntil(() -> button(frame, "Load Fasta").isEnabled(), 120);
		return file;
	}

	private static File copy(File file, String name) throws Exception {
		File copy = new File(dir, name);
		// mkdirs allows names with a subfolder such as search/search.mgf. Files.copy without
		// REPLACE_EXISTING fails if the name already exists in the shared dir.
		copy.getParentFile().mkdirs();
		Files.copy(file.toPath(), copy.toPath());
		return copy;
	}

	/** Selects the files in the next file chooser and approves it. */
	private static void choose(File... files) throws Exception {
		// Waits for any showing dialog that holds a JFileChooser and uses the first chooser found
		// in it.
		JFileChooser fc = all(waitFor(Dialog.class, d -> !all(d, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		onEdt(() -> {
			// A multi-selection chooser gets every file; a single-selection chooser gets files[0]
			// only, so at least one file must be passed.
			if (fc.isMultiSelectionEnabled())
				fc.setSelectedFiles(files);
			else
				fc.setSelectedFile(files[0]);
			fc.approveSelection();
		});
		onEdt(() -> {}); // what the click does after the chooser has run
	}

	/** Presses a button of the next option pane with that title. */
	private static void answer(String title, String text) throws Exception {
		// The dialog must match the title and also hold a JOptionPane, so other dialogs with the
		// same title are passed over.
		Dialog d = waitFor(Dialog.class, w -> title.equals(w.getTitle()) && !all(w, JOptionPane.class).isEmpty());
		onEdt(() -> button(d, text).doClick());
	}

	private static <T extends Window> T waitFor(Class<T> type, String titlePart) throws Exception {
		// Matches by substring, so an empty part accepts any showing window of the type.
		return waitFor(type, w -> title(w).contains(titlePart));
	}

	private static <T extends Window> T waitFor(Class<T> type, java.util.function.Predicate<T> test) throws Exception {
		// 1200 polls of 50 ms give about 60 s. The first match in Window.getWindows order is
		// returned.
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	private static String title(Window w) {
		// Only dialogs and frames have titles; any other window, and a null title, give "".
		String title = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : "";
		return title == null ? "" : title;
	}

	private static void waitUntil(BooleanSupplier condition, int seconds) throws Exception {
		// seconds * 1000L is computed as a long. The condition is checked before the deadline, so
		// one that is already true returns without sleeping.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean();) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	private static void waitOut(String text) throws Exception {
		// Searches all captured output, so a line printed before the call also satisfies it.
		waitUntil(() -> text(0).contains(text), 60);
	}

	private static String text(int from) {
		synchronized (out) {
			String all = out.toString(StandardCharsets.UTF_8);
			// from is clamped to the length, so a mark of 500 against 300 characters gives ""
			// instead of throwing.
			return all.substring(Math.min(from, all.length()));
		}
	}

	private static String resultCsv(File zhrm) throws Exception {
		try (ZipFile zip = new ZipFile(zhrm)) {
			return new String(zip.getInputStream(zip.getEntry("Result.csv")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	private static JMenuItem item(StartFrame frame, String text, int nth) {
		List<JMenuItem> items = new ArrayList<>();
		// Collects any top-level menu whose own label matches, which is how "Tools" returns the
		// JMenu itself, plus the direct items of each menu. Items inside submenus are not
		// searched, and an nth beyond the matches throws.
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = frame.getJMenuBar().getMenu(m);
			if (menu.getText().equals(text))
				items.add(menu);
			for (Component c : menu.getMenuComponents())
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
					items.add((JMenuItem) c);
		}
		return items.get(nth);
	}

	private static void later(Runnable r) {
		// Posting returns at once, so the test thread is free to work the dialog the posted click
		// opens.
		SwingUtilities.invokeLater(r);
	}
}

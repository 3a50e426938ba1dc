/*
 * Swing tests of MainFrame run on result files written by a real command-line JMeroX analysis. The
 * test thread drives the GUI in two ways. onEdt runs steps on the event thread and waits for them.
 * dialog posts a click with invokeLater and then polls until the modal dialog of that title shows.
 * A click that opens a modal dialog blocks until the dialog closes, so the test can only work the
 * dialog from its own thread while that click waits. The static helpers walk component trees, poll
 * with timeouts and capture console output, and MainFrameViewsTest shares them.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Main.JMeroX;
import Main.Settings;
import Main.TestData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result window on files of the command-line run, used through its menus, tables and dialogs.
 * Modal dialogs are worked from the test thread while the click that opened them waits.
 */
class MainFrameTest {

	@TempDir
	Path dir;

	/**
	 * window() finds any showing window with a matching title, so windows left from one test would
	 * be found by the next. Disposing them all keeps each test's lookups to its own windows.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		closeAll();
	}

	@Test
	void tableShowsTheResultsSortedByScore() throws Exception {
		// all() searches depth-first, so the first JTable is the result table. Here column 1 holds
		// the score.
		JTable table = all(open(twoResults(dir)), JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		assertEquals(List.of(256, 0.0, 826.763, "+3", 2478.274, "[" + TestData.PEP1 + "]", "proA", 5, "[" + TestData.PEP2 + "]", "proB", "2~two"),
				row(table, 0, 1, 2, 5, 6, 7, 10, 11, 12, 14, 15, 21));
		assertEquals(162, table.getValueAt(1, 1));
		// One toggle of the score column's sort order moves the 162 result to the top.
		onEdt(() -> table.getRowSorter().toggleSortOrder(1));
		assertEquals(162, table.getValueAt(0, 1));
	}

	@Test
	void advancedFilterHidesLowScoresUntilRemoved() throws Exception {
		MainFrame frame = open(twoResults(dir));
		JTable table = all(frame, JTable.class).get(0);
		// The menu click blocks in the modal Advanced Filter dialog. That click is posted with
		// invokeLater, so the test thread can keep working the dialog.
		Dialog filter = dialog(() -> item(frame, "Advanced Filter").doClick(), "Advanced Filter");
		// the charge filter keeps both rows: it matches the sign of the charge cell
		for (String[] f : new String[][] { { "Charge", "=", "3" }, { "Score", ">", "200" } }) {
			Dialog add = dialog(() -> button(filter, "Add new Filter").doClick(), "Add Filter");
			onEdt(() -> {
				all(add, JComboBox.class).get(0).setSelectedItem(f[0]);
				all(add, JComboBox.class).get(1).setSelectedItem(f[1]);
				all(add, JTextField.class).get(0).setText(f[2]);
				button(add, "Add").doClick();
			});
		}
		onEdt(() -> button(filter, "OK").doClick());
		// Polls up to 400 × 50 ms until only the result with score 256 remains, the one that
		// passes Score > 200.
		waitFor(() -> table.getRowCount() == 1);
		assertEquals(256, table.getValueAt(0, 1));

		Dialog again = dialog(() -> item(frame, "Advanced Filter").doClick(), "Advanced Filter");
		onEdt(() -> {
			// Row 1 of the filter list is the second filter added, Score > 200. Removing it leaves
			// only the charge filter, which keeps both rows.
			all(again, JTable.class).get(0).setRowSelectionInterval(1, 1);
			button(again, "Remove Filter").doClick();
			button(again, "OK").doClick();
		});
		waitFor(() -> table.getRowCount() == 2);
	}

	@Test
	void negatedTextAndChargeBelowOneFilters() throws Exception {
		MainFrame frame = open(twoResults(dir));
		JTable table = all(frame, JTable.class).get(0);
		Dialog filter = dialog(() -> item(frame, "Advanced Filter").doClick(), "Advanced Filter");
		// an add dialog closed with its window button adds nothing later
		Dialog closed = dialog(() -> button(filter, "Add new Filter").doClick(), "Add Filter");
		// A WINDOW_CLOSING event stands for the title-bar close button and bypasses the dialog's
		// Cancel button.
		onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		// "!Q" keeps the rows without a Q: both
		addFilter(filter, "Any", "=", "!Q");
		// The filter list has just the "!Q" row, which shows that the closed dialog added nothing.
		assertEquals(1, all(filter, JTable.class).get(0).getRowCount());
		onEdt(() -> button(filter, "OK").doClick());
		Dialog again = dialog(() -> item(frame, "Advanced Filter").doClick(), "Advanced Filter");
		assertEquals(2, table.getRowCount());
		// no charge is below 1: the filter hides every row
		addFilter(again, "Charge", "<", "1");
		onEdt(() -> button(again, "OK").doClick());
		waitFor(() -> table.getRowCount() == 0);
	}

	@Test
	void aFilterWithoutValueIsRefused() throws Exception {
		MainFrame frame = open(TestData.result());
		Dialog filter = dialog(() -> item(frame, "Advanced Filter").doClick(), "Advanced Filter");
		Dialog add = dialog(() -> button(filter, "Add new Filter").doClick(), "Add Filter");
		// The refusal is read from standard output captured by console. The Add dialog still
		// showing afterwards proves nothing was added.
		assertTrue(console(() -> onEdt(() -> button(add, "Add").doClick())).contains("Error: Error creating amino acid. Fill out the form"));
		assertTrue(add.isShowing());
		onEdt(() -> {
			button(add, "Cancel").doClick();
			button(filter, "Cancel").doClick();
		});
		// Cancelling both dialogs applies no filter, so the single result of TestData.result()
		// stays visible.
		assertEquals(1, all(frame, JTable.class).get(0).getRowCount());
	}

	@Test
	void crossLinkSitesCountTheirSpectra() throws Exception {
		// The second JTable lists cross-link sites. Both results share one site, so there is one
		// row, and its last column counts the 2 spectra.
		JTable sites = all(open(twoResults(dir)), JTable.class).get(1);
		assertEquals(1, sites.getRowCount());
		assertEquals(List.of("proA", "9", "proB", "9", 256, 2), row(sites, 0, 0, 1, 2, 3, 4, 5));
	}

	@Test
	void decoyViewShowsTheDecoysOfTheFile() throws Exception {
		MainFrame frame = open(TestData.result());
		onEdt(frame::showDecoy);
		JTabbedPane tabs = all(window(DecoyFrame.class, "Decoy Analysis"), JTabbedPane.class).get(0);
		assertEquals(List.of("Peptide Score distribution", "Interprotein XL"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1)));
	}

	@Test
	void selectionIsSavedAndClosingWithAChangeAsksToSave() throws Exception {
		File file = twoResults(dir);
		String report;
		try (ZipFile zip = new ZipFile(file)) {
			report = new String(zip.getInputStream(zip.getEntry("report.txt")).readAllBytes());
		}
		assertTrue(report.contains("candidates identified"), report);
		MainFrame frame = open(file);
		onEdt(() -> {
			// Column 0 is the selection flag. Setting it on row 1 and saving must write it into
			// the file.
			all(frame, JTable.class).get(0).setValueAt(true, 1, 0);
			item(frame, "Save").doClick();
		});
		MainFrame reopened = open(file);
		JTable table = all(reopened, JTable.class).get(0);
		assertEquals(List.of(false, true), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0)));

		onEdt(() -> table.setValueAt(false, 1, 0));
		// The frame was opened with DO_NOTHING_ON_CLOSE, so the close event does not dispose it on
		// its own. The unsaved flag change makes it ask first, and after Yes it disposes itself.
		Dialog ask = dialog(() -> reopened.dispatchEvent(new WindowEvent(reopened, WindowEvent.WINDOW_CLOSING)), "Save changes?");
		onEdt(() -> button(ask, "Yes").doClick());
		waitFor(() -> !reopened.isDisplayable());
		JTable saved = all(open(file), JTable.class).get(0);
		assertEquals(List.of(false, false), List.of(saved.getValueAt(0, 0), saved.getValueAt(1, 0)));
		try (ZipFile zip = new ZipFile(file)) {
			for (String entry : new String[] { "decoy.csv", "coreResult.csv", "properties.mxf", "proteinLength.csv", "db.fasta" })
				assertTrue(zip.getEntry(entry) != null, entry);
			// The file holds one spectrum entry for each of the two scans.
			assertEquals(2, zip.stream().filter(e -> e.getName().matches("spectra/.+\\.txt")).count());
			assertEquals(report, new String(zip.getInputStream(zip.getEntry("report.txt")).readAllBytes()));
		}
	}

	/**
	 * Adds a single filter in its own Add Filter dialog, the same steps as the loop in
	 * advancedFilterHidesLowScoresUntilRemoved.
	 */
	private static void addFilter(Dialog filter, String column, String comparator, String value) throws Exception {
		Dialog add = dialog(() -> button(filter, "Add new Filter").doClick(), "Add Filter");
		onEdt(() -> {
			all(add, JComboBox.class).get(0).setSelectedItem(column);
			all(add, JComboBox.class).get(1).setSelectedItem(comparator);
			all(add, JTextField.class).get(0).setText(value);
			button(add, "Add").doClick();
		});
	}

	// --- helpers, also used by MainFrameViewsTest ---

	/**
	 * A result file of two spectra (scans 1 and 2) of the test cross-link: the second keeps every
	 * third fragment peak and scores 256, the first 162. As the linker has no heavy form, the two
	 * results make an isotope pair.
	 */
	static File twoResults(Path dir) throws IOException {
		File settings = TestData.settings(0);
		File mgf = TestData.msFile("two", "mgf");
		String text = Files.readString(mgf.toPath());
		StringBuilder second = new StringBuilder();
		int i = 0;
		// Peak lines are the ones matching "number, space, four-digit number". The counter grows
		// only on peak lines because of the short-circuit, so peaks 1, 4, 7 and so on are kept.
		// Every other line is copied with SCANS=1 replaced by SCANS=2.
		for (String line : text.split("\n"))
			if (!line.matches("[0-9.]+ [0-9]{4}") || i++ % 3 == 0)
				second.append(line.replace("SCANS=1", "SCANS=2")).append("\n");
		// The mgf now holds the full scan 1 followed by the thinned scan 2.
		TestData.write(mgf, text + second);
		File zhrm = dir.resolve("two.zhrm").toFile();
		new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { mgf }, TestData.fasta().getPath(), settings.getPath(), zhrm.getPath())
				.initiateAnalysis(null, JMeroX.TYPE_STANDARD);
		return zhrm;
	}

	static void closeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** Opens the result window as the start window does. */
	static MainFrame open(File file) throws Exception {
		Settings.setShowGui(false);
		// A one-element array lets the lambda on the event thread hand the frame back.
		// invokeAndWait makes sure the array is filled before it is read.
		MainFrame[] frame = new MainFrame[1];
		onEdt(() -> {
			frame[0] = new MainFrame(file);
			frame[0].setSize(1100, 700);
			frame[0].setVisible(true);
			frame[0].setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		});
		return frame[0];
	}

	/**
	 * Searches only the items of each top-level menu and not submenus. Every menu component is
	 * cast to JMenuItem, so the menus must contain nothing else.
	 */
	static JMenuItem item(JFrame frame, String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (text.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
		throw new AssertionError("no menu item " + text);
	}

	static List<Object> row(JTable table, int row, int... columns) {
		List<Object> values = new ArrayList<>();
		for (int column : columns)
			values.add(table.getValueAt(row, column));
		return values;
	}

	/**
	 * Like Runnable, but run may throw checked exceptions, so console can wrap steps that call
	 * onEdt.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Keeps the files of the working folder that the windows write, for restore. */
	static Map<String, byte[]> keep(String... names) throws IOException {
		Map<String, byte[]> saved = new HashMap<>();
		for (String name : names)
			saved.put(name, new File(name).exists() ? Files.readAllBytes(Path.of(name)) : null);
		return saved;
	}

	static void restore(Map<String, byte[]> saved) throws IOException {
		for (Map.Entry<String, byte[]> file : saved.entrySet())
			if (file.getValue() != null)
				Files.write(Path.of(file.getKey()), file.getValue());
			else
				Files.deleteIfExists(Path.of(file.getKey()));
	}

	/**
	 * Waits until run has finished on the event thread. A click that opens a modal dialog must not
	 * go through here, because it would not return until the dialog closes.
	 */
	static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Clicks later on the event thread and returns the modal dialog of that title it opens. */
	static Dialog dialog(Runnable click, String title) throws Exception {
		SwingUtilities.invokeLater(click);
		return window(Dialog.class, title);
	}

	/**
	 * Polls every 50 ms for about 20 s. A null title accepts any showing window of the type.
	 * Windows that are not dialogs are cast to Frame to read the title.
	 */
	static <T extends Window> T window(Class<T> type, String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(w instanceof Dialog ? ((Dialog) w).getTitle() : ((Frame) w).getTitle())))
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	/** Chooses a file in the file dialog the click opens; returns when the click has finished. */
	static void choose(Runnable click, String file) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Dialog d = dialog(() -> {
			click.run();
			done.countDown();
		}, null);
		onEdt(() -> {
			JFileChooser fc = all(d, JFileChooser.class).get(0);
			fc.setSelectedFile(new File(file));
			fc.approveSelection();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls at most 400 times, 50 ms apart. The last check after the loop turns a timeout into
		// an assertion failure.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static String console(Step step) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The autoflush PrintStream writes each println straight into the buffer. The finally
		// block restores System.out even when the step throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			step.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Returns the first matching button in the depth-first order of all.
	 */
	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Depth-first pre-order over the whole component tree. The indexes the tests use, such as
	 * get(0) and get(1), depend on this order.
	 */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}
}

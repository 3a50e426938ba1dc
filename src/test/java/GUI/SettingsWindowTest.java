/*
 * Drives the settings window on a real display: each test writes a settings file with defaults(),
 * opens a SettingsFrame with open(), and works its buttons and modal dialogs. A modal dialog
 * blocks the click that opened it, so inDialog posts the click with invokeLater, polls
 * Window.getWindows() from the test thread for the dialog by title, works it on the event thread,
 * and then waits for the click to return. Buttons that replace the window are followed with
 * newFrame. Working-folder files and the colour scheme are shared static state, saved before all
 * tests and restored after them, and every window is disposed after each test.
 */
package GUI;

import static GUI.MainFrameTest.all;
import static GUI.MainFrameTest.button;
import static GUI.MainFrameTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import Central.IonType;
import FileHandler.SettingsHandler;
import Main.Settings;
import Main.TestData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings window driven through its buttons and dialogs. Modal dialogs are filled in from
 * the test thread while the click that opened them waits on the event thread.
 */
class SettingsWindowTest {

	/** Files the settings window writes into the working folder, restored afterwards. */
	private static Map<String, byte[]> saved;
	/**
	 * Scheme string in force before the tests, written back to the ini afterwards so that later
	 * tests' windows get the same colours.
	 */
	private static String colorScheme;

	/**
	 * A fresh folder for each test; defaults() points the standard settings at properties.mxf in
	 * it, which is the file the OK step is checked against.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void keepWorkingFolder() throws Exception {
		// Aborts the whole class when headless, since frames and modal dialogs need a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Settings.setShowGui(false);
		colorScheme = IonType.colorSchemeToString();
		// Snapshot of the three working-folder files the window may overwrite, handed back to
		// MainFrameTest.restore at the end.
		saved = MainFrameTest.keep("properties.mxf", "standardSettings.mxf", "MeroX.ini");
	}

	@AfterAll
	static void restoreWorkingFolder() throws Exception {
		// the colours of the other tests' windows
		Settings.updateIni("COLORSCHEME", colorScheme);
		// Reloads the scheme from the ini just updated, undoing the colour changes the tests made
		// in IonType's static state.
		IonType.loadColorScheme();
		MainFrameTest.restore(saved);
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposes on the event thread and waits, so a frame or dialog left behind by a failed
		// test cannot be found by the next test's window search.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void okSavesAnEditOfEachNewTabAndCancelKeepsFileAndColours() throws Exception {
		SettingsFrame frame = open(defaults());
		// The dialog's first four text fields get name, code and formula, and the fourth is left
		// empty; the file is later checked for the line Hydroxyproline;X;C5H7NO2.
		inDialog(() -> button(all(frame, AminoAcidPanel.class).get(0), "Add").doClick(), "Add amino acid", d -> {
			fill(d, "Hydroxyproline", "X", "C5H7NO2", "");
			button(d, "Add").doClick();
		});
		// the first Add of the modifications tab is that of the variable modifications
		inDialog(() -> button(all(frame, ModPanel.class).get(0), "Add").doClick(), "Add variable modification", d -> {
			// The two combo boxes take the residue K and the code m, and the single value 1 goes
			// into the first text field, giving the line K;m;1 checked below.
			all(d, JComboBox.class).get(0).setSelectedItem("K");
			all(d, JComboBox.class).get(1).setSelectedItem("m");
			fill(d, "1");
			button(d, "Add").doClick();
		});
		// GUI tab: digits and colours, which change at once
		onEdt(() -> {
			// The digits field is found by its tooltip rather than by its position among the text
			// fields.
			all(frame, JTextField.class).stream().filter(f -> f.getToolTipText() != null && f.getToolTipText().contains("deviations"))
					.findFirst().get().setText("4");
			button(frame, "colour fragment ions by ion type (otherwise by peptide)").doClick();
		});
		// Colour changes apply at once, so IonType already reports green before OK is pressed.
		inDialog(() -> button(frame, "alpha peptide").doClick(), "Colour of alpha peptide", d -> {
			all(d, JColorChooser.class).get(0).setColor(Color.green);
			button(d, "OK").doClick();
		});
		assertEquals(Color.green, IonType.getAlphaColor());
		onEdt(() -> button(frame, "OK").doClick());

		// OK wrote the properties.mxf that defaults() set up in the temp folder, and every edit
		// above appears in it.
		String file = Files.readString(dir.resolve("properties.mxf"));
		assertTrue(file.contains("Hydroxyproline;X;C5H7NO2"));
		assertTrue(file.contains("K;m;1"));
		assertTrue(file.contains("DIGITSDEVIATION=4"));
		String scheme = IonType.colorSchemeToString();
		assertEquals(scheme, Settings.getProperty("COLORSCHEME"));
		// The alpha colour's RGB value follows a leading 0; in the scheme string, and the same
		// string was stored under COLORSCHEME.
		assertTrue(scheme.startsWith("0;" + Color.green.getRGB()));

		// Cancel after the same kind of edits
		SettingsFrame again = open(dir.resolve("properties.mxf").toString());
		onEdt(() -> button(again, "colour fragment ions by ion type (otherwise by peptide)").doClick());
		inDialog(() -> button(all(again, AminoAcidPanel.class).get(0), "Add").doClick(), "Add amino acid", d -> {
			fill(d, "Norleucine", "J", "C6H11NO", "");
			button(d, "Add").doClick();
		});
		// The toggle is already live before Cancel; Cancel must leave the file byte for byte
		// unchanged and put the scheme back.
		assertTrue(IonType.getColorByType());
		onEdt(() -> button(again, "Cancel").doClick());
		assertEquals(file, Files.readString(dir.resolve("properties.mxf")));
		assertEquals(scheme, IonType.colorSchemeToString());
	}

	@Test
	void loadSaveAndLoadDefaults() throws Exception {
		// the settings stored in a result file of the engine: quadratic mode, the defaults have RISEUP
		String zhrm = TestData.result().getPath();
		SettingsFrame frame = open(defaults());
		// The file chooser dialog is titled Open; choose() selects the result file and approves
		// it.
		inDialog(() -> button(frame, "Load").doClick(), "Open", d -> choose(d, zhrm));
		// Load replaces the window rather than updating it, so the rest of the test works on the
		// new frame.
		SettingsFrame fromResult = newFrame(frame);
		// Mode 0 comes from the result file, because the defaults give 3, as the last assert of
		// this test shows.
		assertEquals(0, Settings.getAnalysisMode());

		// Save as .mxf: the extension is added
		inDialog(() -> button(fromResult, "Save").doClick(), "Save", d -> choose(d, dir.resolve("saved").toString()));
		String savedFile = dir.resolve("saved.mxf").toString();
		// The saved file holds the mode that was loaded from the result file.
		assertTrue(Files.readString(Path.of(savedFile)).contains("ANALYSISMODE=0"));

		// Load an .mxf
		inDialog(() -> button(fromResult, "Load").doClick(), "Open", d -> choose(d, savedFile));
		SettingsFrame fromMxf = newFrame(fromResult);
		assertEquals(0, Settings.getAnalysisMode());

		// Load default settings also replaces the window; afterwards the analysis mode is back to
		// the default of 3.
		onEdt(() -> button(fromMxf, "Load default settings").doClick());
		newFrame(fromMxf);
		assertEquals(3, Settings.getAnalysisMode());
	}

	@Test
	void quickSetUpSavesTheChosenCrossLinker() throws Exception {
		SettingsFrame frame = open(defaults());
		// Quick Set up writes into the home folder's properties.mxf rather than the temp folder;
		// deleting it first lets the Cancel case be checked by the file's absence.
		File properties = new File(Settings.getHomeDir() + "properties.mxf");
		properties.delete();
		inDialog(() -> button(frame, "Quick Set up").doClick(), "Quick Set up", d -> button(d, "Cancel").doClick());
		assertFalse(properties.exists());

		inDialog(() -> button(frame, "Quick Set up").doClick(), "Quick Set up", d -> {
			all(d, JComboBox.class).get(0).setSelectedItem("DSS");
			// DSS has no essential fragments: only the quadratic mode is left
			assertEquals(1, all(d, JComboBox.class).get(1).getItemCount());
			// Finish puts the cross-linker and the one mode left into Settings and into
			// properties.mxf.
			button(d, "Finish").doClick();
		});
		newFrame(frame);
		assertEquals("DSS", Settings.getCrosslinker().getName());
		assertEquals(0, Settings.getAnalysisMode());
		assertTrue(Files.readString(properties.toPath()).contains("USEDCROSSLINKER=DSS"));
	}

	@Test
	void anAminoAcidCodeThatExistsIsRefused() throws Exception {
		SettingsFrame frame = open(defaults());
		AminoAcidPanel panel = all(frame, AminoAcidPanel.class).get(0);
		int before = panel.getAminoAcids().size();
		// The refusal is reported only on System.out, so it is captured here and checked after the
		// dialog is closed.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			inDialog(() -> button(panel, "Add").doClick(), "Add amino acid", d -> {
				fill(d, "Lysine again", "K", "C6H12N2O", "");
				button(d, "Add").doClick();
				// A refused code keeps the dialog showing; Cancel must then close it, or inDialog
				// would wait for a click that never returns.
				assertTrue(d.isShowing());
				button(d, "Cancel").doClick();
			});
		} finally {
			// Restored in finally so that a failing dialog does not leave System.out redirected
			// for later tests.
			System.setOut(console);
		}
		assertTrue(out.toString().contains("Error creating amino acid. Code K already exists."));
		// The panel holds exactly as many amino acids as before the refused Add.
		assertEquals(before, panel.getAminoAcids().size());
	}

	@Test
	void aClosedAddDialogOfThePTMsAddsNothingLater() throws Exception {
		PTMPanel panel = all(open(defaults()), PTMPanel.class).get(0);
		int before = panel.getPTMs().size();
		String title = "Add posttranslational modification";
		// Closed with WINDOW_CLOSING rather than Cancel; the count check below requires that this
		// closed dialog adds nothing when the second one adds its entry.
		inDialog(() -> button(panel, "Add").doClick(), title, d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		inDialog(() -> button(panel, "Add").doClick(), title, d -> {
			// HPO3 and STY go into the first two text fields of the dialog.
			fill(d, "HPO3", "STY");
			button(d, "Add").doClick();
		});
		assertEquals(before + 1, panel.getPTMs().size());
	}

	// --- helpers ---

	private String defaults() {
		// Saves the standard settings as in.mxf in the temp folder and sets the standard-settings
		// file to properties.mxf there; the in.mxf path is returned for open().
		SettingsHandler.loadStandardSettings();
		String file = dir.resolve("in.mxf").toString();
		Settings.save(file);
		SettingsFrame.setStandardSettings(dir.resolve("properties.mxf").toString());
		return file;
	}

	private static SettingsFrame open(String file) throws Exception {
		// A one-element array lets the lambda hand the frame back; the read after onEdt relies on
		// onEdt having run the lambda by the time it returns.
		SettingsFrame[] frame = new SettingsFrame[1];
		onEdt(() -> {
			frame[0] = new SettingsFrame(file);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	/** The settings window that a button of old opened in its place. */
	private static SettingsFrame newFrame(SettingsFrame old) throws Exception {
		// Up to 200 polls of 50 ms, about 10 s; the old frame must no longer be displayable, so a
		// window that is still closing is not taken for the new one.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof SettingsFrame && w != old && w.isShowing() && !old.isDisplayable())
					return (SettingsFrame) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no new settings window");
	}

	/**
	 * Clicks (later, on the event thread), waits for the modal dialog of that title and works it
	 * on the event thread; returns when the click has finished.
	 */
	private static void inDialog(Runnable click, String title, Consumer<Dialog> work) throws Exception {
		// Set on the event thread when the click returns, which for a modal dialog is only after
		// work has closed it.
		boolean[] done = new boolean[1];
		// The modal show inside click.run keeps pumping events, so onEdt below can still run the
		// work while the click has not returned.
		SwingUtilities.invokeLater(() -> {
			click.run();
			done[0] = true;
		});
		Dialog dialog = null;
		// Up to 200 polls of 50 ms for a showing dialog with exactly this title; file choosers are
		// found by their Open or Save title.
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					dialog = (Dialog) w;
		}
		assertTrue(dialog != null, "no dialog " + title);
		Dialog d = dialog;
		onEdt(() -> work.accept(d));
		// Waits up to 10 s more for the click to finish; work that leaves the dialog open makes
		// the assert below fail.
		for (int i = 0; i < 200 && !done[0]; i++)
			Thread.sleep(50);
		assertTrue(done[0]);
	}

	private static void choose(Dialog d, String file) {
		JFileChooser fc = all(d, JFileChooser.class).get(0);
		fc.setSelectedFile(new File(file));
		// Approves as the chooser's button would, which closes the dialog and lets the click that
		// opened it carry on.
		fc.approveSelection();
	}

	private static void fill(Container c, String... texts) {
		List<JTextField> fields = all(c, JTextField.class);
		// Fields are filled in the order all() finds them; with fewer texts than fields, the
		// remaining fields keep their contents.
		for (int i = 0; i < texts.length; i++)
			fields.get(i).setText(texts[i]);
	}
}

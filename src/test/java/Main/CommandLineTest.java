package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileHandler.SettingsHandler;
import GUI.MainMeroXWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The command-line run of the analysis and the small command-line tools
 */
public class CommandLineTest {

	static String resultCsv(File zhrm) throws IOException {
		try (ZipFile zip = new ZipFile(zhrm)) {
			return new String(zip.getInputStream(zip.getEntry("Result.csv")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String console(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@ParameterizedTest
	@CsvSource({ "0, mgf", "3, mgf", "0, mzML", "0, mzXML", "0, pkl" })
	void searchFindsTheCrossLinkedPair(int mode, String type) throws IOException {
		String[] result = resultCsv(TestData.run("search" + mode + type, mode, type)).split(";");
		assertEquals("[" + TestData.PEP1 + "]", result[6]);
		assertEquals("[" + TestData.PEP2 + "]", result[10]);
		assertEquals("K5", result[20]);
		assertEquals("K4", result[21]);
	}

	@Test
	void missingMsFileIsReported() throws IOException {
		File missing = new File(TestData.dir(), "missing.mgf");
		File zhrm = new File(TestData.dir(), "missing.zhrm");
		String out = console(() -> new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { missing }, path(TestData::fasta),
				path(() -> TestData.settings(0)), zhrm.getPath()).initiateAnalysis(null, JMeroX.TYPE_STANDARD));
		assertTrue(out.contains("Error opening MS file"), out);
	}

	@Test
	void fragmentOptionPrintsTheFragmentTable() {
		String out = console(() -> MainMeroXWindow.main(new String[] { "-f", TestData.PEP1, TestData.PEP2, "138.068", "2", "5", "4" }));
		assertTrue(out.startsWith("Type\tz\tm/z\tpepNr."), out);
		assertTrue(out.contains("y1\t+1\t175.11"), out);
	}

	@Test
	void defaultSettingsSurviveSaveAndLoad() throws IOException {
		SettingsHandler.loadStandardSettings();
		assertEquals(3, Settings.getAnalysisMode());
		assertEquals("DSBU", Settings.getCrosslinker().getName());
		ArrayList<String> lines = Settings.getSettingsLines();
		File saved = new File(TestData.dir(), "saved.mxf");
		Settings.save(saved.getPath());
		SettingsHandler.loadSettings(saved.getPath());
		assertEquals(lines, Settings.getSettingsLines());
	}

	@Test
	void combinedResultHoldsTheResultsOfBothFiles() throws IOException {
		File first = TestData.run("merge1", 0, "mgf"), second = TestData.run("merge2", 0, "mzML");
		File merged = new File(TestData.dir(), "merged.zhrm");
		Merger.mergeResults(merged.getPath(), new String[] { first.getPath(), second.getPath() }, new JTextArea());
		String[] lines = resultCsv(merged).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].contains("~merge1") && lines[1].contains("~merge2") || lines[0].contains("~merge2") && lines[1].contains("~merge1"));
	}

	@Test
	void smallToolsWriteTheirFiles() throws IOException {
		// Debug.main reads RNA.mxf from the working directory
		SettingsHandler.loadStandardSettings();
		for (String rna : new String[] { "Uridine;u;C9H11N2O5", "Guanosine;g;C10H12N5O4", "Cytidine;c;C9H12N3O4", "Adenosine;a;C10H12N5O3",
				"Phosphate;p;HPO2", "Phosphate (heavy);q;HPO2", "Methionine (oxidized);X;C5H9NO2S" }) {
			String[] field = rna.split(";");
			Settings.addCode(new Molecules.Aminoacid(field[0], field[1].charAt(0), field[2], null));
		}
		Settings.save("RNA.mxf");
		Debug.main(new String[0]);
		File[] transitions = new File(".").listFiles((dir, name) -> name.endsWith("AllTransitions.csv"));
		assertTrue(transitions.length > 0 && Files.readAllLines(transitions[0].toPath()).size() > 10);

		File mgf = TestData.msFile("doublets", "mgf");
		ExtractDoublets.main(new String[] { mgf.getPath() });
		assertTrue(new File(mgf.getPath() + ".mgf").exists());

		File backupDir = Files.createTempDirectory("backup").toFile();
		Backup.main(new String[] { TestData.dir().getPath(), backupDir.getPath() });
		assertTrue(backupDir.listFiles()[0].getName().endsWith(".zip"));
	}

	interface FileSource {
		File get() throws IOException;
	}

	static String path(FileSource source) {
		try {
			return source.get().getPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Runs the analysis in command-line mode on small test spectra from TestData and checks the
 * Result.csv inside the .zhrm zip it writes. It also exercises the spectrum readers, the digest,
 * the settings round trip, result merging and several tools started through their main methods.
 * console swaps System.out for a buffer around a Runnable, so tests can assert on printed
 * messages. search writes an edited copy of the test MS file before running JMeroX on it. Some
 * tests write into the working directory (RNA.mxf, the transitions file) as well as into
 * TestData.dir.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileHandler.ResultHandler;
import FileHandler.SettingsHandler;
import GUI.MainMeroXWindow;
import Molecules.Peptide;
import Molecules.Protein;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.zip.Deflater;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The command-line run of the analysis and the small command-line tools
 */
public class CommandLineTest {

	/**
	 * Reads the whole Result.csv entry of the zip as UTF-8 text.
	 */
	static String resultCsv(File zhrm) throws IOException {
		try (ZipFile zip = new ZipFile(zhrm)) {
			return new String(zip.getInputStream(zip.getEntry("Result.csv")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * System.out is restored in finally even when run throws; the exception then propagates and
	 * the captured text is not returned.
	 */
	static String console(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		// The buffer is decoded with the platform's default charset.
		return buffer.toString();
	}

	/**
	 * Runs the command-line analysis of the test spectrum in quadratic mode, its MS file text changed by edit
	 */
	private static File search(String name, String type, UnaryOperator<String> edit) throws IOException {
		// Mode 0 settings give the quadratic mode, and the result is named after the MS file in
		// TestData.dir.
		File settings = TestData.settings(0), ms = TestData.msFile(name, type), zhrm = new File(TestData.dir(), name + ".zhrm");
		// The edit is applied to the file's text and written back before the run reads it.
		TestData.write(ms, edit.apply(Files.readString(ms.toPath())));
		new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { ms }, TestData.fasta().getPath(), settings.getPath(), zhrm.getPath())
				.initiateAnalysis(null, JMeroX.TYPE_STANDARD);
		return zhrm;
	}

	@ParameterizedTest
	@CsvSource({ "0, mgf", "3, mgf", "0, mzML", "0, mzXML", "0, pkl" })
	void searchFindsTheCrossLinkedPair(int mode, String type) throws IOException {
		// Result.csv fields are separated by semicolons. Fields 6 and 10 hold the two peptides in
		// brackets, and 20 and 21 the linked sites, for each mode and file format listed.
		String[] result = resultCsv(TestData.run("search" + mode + type, mode, type)).split(";");
		assertEquals("[" + TestData.PEP1 + "]", result[6]);
		assertEquals("[" + TestData.PEP2 + "]", result[10]);
		assertEquals("K5", result[20]);
		assertEquals("K4", result[21]);
	}

	@Test
	void peakLineWithoutIntensityIsRead() throws IOException {
		// MGF allows a peak line with the mass only
		String result = resultCsv(search("massOnly", "mgf", text -> text.replace("CHARGE=3+\n", "CHARGE=3+\n150.5\n")));
		// The failure message prints the whole result.
		assertTrue(result.contains("[" + TestData.PEP1 + "]") && result.contains("[" + TestData.PEP2 + "]"), result);
	}

	@Test
	void truncatedCompressedMzMLEndsTheSearch() {
		// both peak arrays zlib-compressed (MS:1000574), but only the first half of the stream is there
		Deflater deflater = new Deflater();
		// 800 zero bytes are compressed. If deflate writes n bytes into the 100-byte array, the
		// first n/2 (rounded down) are Base64-encoded as the truncated stream.
		deflater.setInput(new byte[800]);
		deflater.finish();
		byte[] zlib = new byte[100];
		String half = Base64.getEncoder().encodeToString(Arrays.copyOf(zlib, deflater.deflate(zlib) / 2));
		// The edit switches every occurrence of the accession to the zlib one and replaces every
		// binary element with the half stream. The preemptive timeout fails the test if reading
		// hangs for more than 20 s.
		String out = console(() -> assertTimeoutPreemptively(Duration.ofSeconds(20), () -> search("truncated", "mzML",
				text -> text.replace("MS:1000576", "MS:1000574").replaceAll("<binary>[^<]*</binary>", "<binary>" + half + "</binary>"))));
		assertTrue(out.contains("Error loading mzML file"), out);
	}

	@Test
	void peptideDecoyScoresAreRecorded() throws IOException {
		ArrayList<Double> scores = ResultHandler.loadDecoys(TestData.result().getPath(), new int[] { 3 }, false).get(3).getDDArrayList();
		assertFalse(scores.contains(-1.0), scores.toString());
	}

	@Test
	void digestCutsBeforeTheLastResidue() {
		// Standard settings are loaded first so the digest runs from a known state, with the
		// minimum peptide length lowered to 3.
		SettingsHandler.loadStandardSettings();
		Settings.setMinPepLength(3);
		ArrayList<String> peptides = new ArrayList<String>();
		for (Peptide peptide : new Protein(">test", "AAAAKD").digest(new Database(), 0))
			peptides.add(peptide.getSequence());
		assertTrue(peptides.contains("{AAAAK]"), peptides.toString());
	}

	@Test
	void missingMsFileIsReported() throws IOException {
		File missing = new File(TestData.dir(), "missing.mgf");
		File zhrm = new File(TestData.dir(), "missing.zhrm");
		// path wraps the TestData calls that throw IOException so they can be used inside the
		// Runnable.
		String out = console(() -> new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { missing }, path(TestData::fasta),
				path(() -> TestData.settings(0)), zhrm.getPath()).initiateAnalysis(null, JMeroX.TYPE_STANDARD));
		assertTrue(out.contains("Error opening MS file"), out);
	}

	@Test
	void endingTheProgramLeavesARunningSearchWhole() throws IOException {
		File settings = TestData.settings(0), mgf = TestData.msFile("running", "mgf"), zhrm = new File(TestData.dir(), "running.zhrm");
		JMeroX search = new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { mgf }, TestData.fasta().getPath(), settings.getPath(), zhrm.getPath());
		// the search has its temp folder, and the user may still answer No to the exit question
		MainMeroXWindow.endProgramm();
		// The analysis runs after endProgramm and must still write its full result.
		search.initiateAnalysis(null, JMeroX.TYPE_STANDARD);
		assertTrue(resultCsv(zhrm).contains("[" + TestData.PEP1 + "]"));
	}

	@Test
	void fragmentOptionPrintsTheFragmentTable() {
		String out = console(() -> MainMeroXWindow.main(new String[] { "-f", TestData.PEP1, TestData.PEP2, "138.068", "2", "5", "4" }));
		// The output starts with the tab-separated header of the fragment table.
		assertTrue(out.startsWith("Type\tz\tm/z\tpepNr."), out);
		assertTrue(out.contains("y1\t+1\t175.11"), out);
	}

	@Test
	void defaultSettingsSurviveSaveAndLoad() throws IOException {
		SettingsHandler.loadStandardSettings();
		// The standard settings use analysis mode 3 and the crosslinker DSBU.
		assertEquals(3, Settings.getAnalysisMode());
		assertEquals("DSBU", Settings.getCrosslinker().getName());
		ArrayList<String> lines = Settings.getSettingsLines();
		File saved = new File(TestData.dir(), "saved.mxf");
		Settings.save(saved.getPath());
		SettingsHandler.loadSettings(saved.getPath());
		// Saving and loading again must give the same settings lines.
		assertEquals(lines, Settings.getSettingsLines());

		// an empty specific loss leaves the other values as saved
		Settings.setAnalysisMode(0);
		Settings.setSpecificLoss("");
		Settings.save(saved.getPath());
		SettingsHandler.loadSettings(saved.getPath());
		assertEquals(0, Settings.getAnalysisMode());
	}

	@Test
	void combinedResultHoldsTheResultsOfBothFiles() throws IOException {
		File first = TestData.run("merge1", 0, "mgf"), second = TestData.run("merge2", 0, "mzML");
		File merged = new File(TestData.dir(), "merged.zhrm");
		Merger.mergeResults(merged.getPath(), new String[] { first.getPath(), second.getPath() }, new JTextArea());
		String[] lines = resultCsv(merged).split("\n");
		assertEquals(2, lines.length);
		// The order of the two merged lines is not fixed, so either order is accepted. Each line
		// carries ~ and the name of the run it came from.
		assertTrue(lines[0].contains("~merge1") && lines[1].contains("~merge2") || lines[0].contains("~merge2") && lines[1].contains("~merge1"));
	}

	@Test
	void smallToolsWriteTheirFiles() throws IOException {
		// Debug.main reads RNA.mxf from the working directory
		SettingsHandler.loadStandardSettings();
		// Each entry is name;one-letter code;formula, split into the fields of a new amino acid
		// code.
		for (String rna : new String[] { "Uridine;u;C9H11N2O5", "Guanosine;g;C10H12N5O4", "Cytidine;c;C9H12N3O4", "Adenosine;a;C10H12N5O3",
				"Phosphate;p;HPO2", "Phosphate (heavy);q;HPO2", "Methionine (oxidized);X;C5H9NO2S" }) {
			String[] field = rna.split(";");
			Settings.addCode(new Molecules.Aminoacid(field[0], field[1].charAt(0), field[2], null));
		}
		// Saved into the working directory before Debug.main runs, since that is where it reads
		// the file.
		Settings.save("RNA.mxf");
		Debug.main(new String[0]);
		// Takes the first file in the working directory whose name ends in AllTransitions.csv,
		// which must have more than ten lines.
		File[] transitions = new File(".").listFiles((dir, name) -> name.endsWith("AllTransitions.csv"));
		assertTrue(transitions.length > 0 && Files.readAllLines(transitions[0].toPath()).size() > 10);

		// one MS1 scan and two MS2 scans (charge 3): the precursor of scan 2 has its light partner
		// 6.012732 / 3 below it in the MS1, that of scan 3 has none
		double heavy = 700.4, light = heavy - 6.012732 / 3;
		TreeMap<Double, Double> ms1 = new TreeMap<Double, Double>(), ms2 = new TreeMap<Double, Double>();
		// envelopes of four isotope peaks: the deisotoping sets charges only with more than ten
		for (double mono : new double[] { 500.2, light, heavy, 900.1, 1000.3 })
			for (int n = 0; n < 4; n++)
				ms1.put(mono + n * 1.0033548 / 3, 1000. - 200 * n);
		ms2.put(300.1, 500.);
		ms2.put(400.2, 800.);
		File mzML = new File(TestData.dir(), "doublets.mzML");
		// Scan 1 is the MS1 scan. Scans 2 and 3 are MS2 scans with precursors heavy and 900.1 and
		// share the same fragment peaks.
		TestData.write(mzML, TestData.mzML(TestData.mzMLSpectrum(1, 1, 0, ms1), TestData.mzMLSpectrum(2, 2, heavy, ms2),
				TestData.mzMLSpectrum(3, 2, 900.1, ms2)));
		ExtractDoublets.main(new String[] { mzML.getPath() });
		// The tool writes its output next to the input, with .mgf appended to the full file name.
		String doublets = Files.readString(Path.of(mzML.getPath() + ".mgf"));
		// Scan titles carry ~ and the input file's base name.
		assertTrue(doublets.contains("SCANS=2~doublets") && !doublets.contains("SCANS=3"), doublets);
		// the same scans as mzXML, the MS2 scans nested in their MS1 scan
		File mzXML = new File(TestData.dir(), "nested.mzXML");
		TestData.write(mzXML, "<?xml version=\"1.0\"?>\n<mzXML><msRun>\n"
				+ mzXMLScan(1, 1, 0, ms1, mzXMLScan(2, 2, heavy, ms2, "") + mzXMLScan(3, 2, 900.1, ms2, "")) + "</msRun></mzXML>\n");
		ExtractDoublets.main(new String[] { mzXML.getPath() });
		doublets = Files.readString(Path.of(mzXML.getPath() + ".mgf"));
		assertTrue(doublets.contains("SCANS=2~nested") && !doublets.contains("SCANS=3"), doublets);

		File backupDir = Files.createTempDirectory("backup").toFile();
		// The arguments are the source folder first and then the target folder, where a zip file
		// must appear.
		Backup.main(new String[] { TestData.dir().getPath(), backupDir.getPath() });
		assertTrue(backupDir.listFiles()[0].getName().endsWith(".zip"));

		// a source folder relative to the working directory
		File relativeBackupDir = Files.createTempDirectory("backup").toFile();
		// Relativizing from the absolute working directory gives a relative path to TestData.dir.
		Backup.main(new String[] { Path.of("").toAbsolutePath().relativize(TestData.dir().toPath()).toString(), relativeBackupDir.getPath() });
		try (ZipFile zip = new ZipFile(relativeBackupDir.listFiles()[0])) {
			assertTrue(zip.getEntry("doublets.mzML") != null);
		}

		// the export of identified ions writes the selected results only, and all with -all
		File export = new File(TestData.dir(), "export.zhrm"), exported = new File(TestData.dir(), "export");
		Files.copy(TestData.result().toPath(), export.toPath());
		Debug.exportIdentifiedToCSV(new String[] { export.getPath() });
		// Without -all, nothing is written into the export folder.
		assertEquals(0, exported.list().length);
		Debug.exportIdentifiedToCSV(new String[] { export.getPath(), "-all" });
		assertEquals(1, exported.list().length);
	}

	/**
	 * One scan of an mzXML file with the given scans nested in it; an MS2 scan has the precursor m/z and charge 3
	 */
	private static String mzXMLScan(int scan, int msLevel, double mz, TreeMap<Double, Double> peaks, String nested) {
		// 16 bytes per peak hold two 64-bit doubles. ByteBuffer writes them big-endian, in
		// ascending mass order from the TreeMap; two peaks give 32 bytes, which encode to 44
		// Base64 characters.
		ByteBuffer pairs = ByteBuffer.allocate(16 * peaks.size());
		peaks.forEach((mass, intensity) -> pairs.putDouble(mass).putDouble(intensity));
		return "<scan num=\"" + scan + "\" msLevel=\"" + msLevel + "\" retentionTime=\"PT60S\">\n"
				+ (msLevel == 1 ? "" : "<precursorMz precursorCharge=\"3\">" + mz + "</precursorMz>\n")
				+ "<peaks precision=\"64\" compressionType=\"none\">" + Base64.getEncoder().encodeToString(pairs.array()) + "</peaks>\n" + nested + "</scan>\n";
	}

	/**
	 * Unlike Supplier, this lets a lambda that throws IOException supply a file.
	 */
	interface FileSource {
		File get() throws IOException;
	}

	static String path(FileSource source) {
		try {
			return source.get().getPath();
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so path can be called inside a Runnable.
			throw new RuntimeException(e);
		}
	}
}

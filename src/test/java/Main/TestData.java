package Main;

import Central.Candidate;
import Central.Core;
import Central.Ion;
import Central.LinkPositions;
import Central.Spectrum;
import FileHandler.SettingsHandler;
import Molecules.Peptide;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Input files for the tests: a FASTA of two proteins, settings, and an MGF holding the
 * spectrum of one cross-linked pair, calculated by the program's own fragment calculation.
 */
public class TestData {

	/**
	 * PEP1 has its K at position 5 and PEP2 at position 4, the sites K5 and K4 used below and in
	 * the tests.
	 */
	public static final String PEP1 = "AEVLKTGSAEWR", PEP2 = "LSNKFGDR";
	private static File dir, result;

	/**
	 * Created once per JVM. The first call also turns the GUI off, so every helper that goes
	 * through dir() runs without it.
	 */
	public static synchronized File dir() throws IOException {
		if (dir == null) {
			dir = Files.createTempDirectory("xltest").toFile();
			Settings.setShowGui(false);
		}
		return dir;
	}

	public static File fasta() throws IOException {
		File f = new File(dir(), "test.fasta");
		// Rewritten on each call. Each peptide follows an R or K in its protein and ends with R.
		write(f, ">sp|P11111|PROA_TEST Protein A OS=Test OX=1 GN=proA PE=1 SV=1\nMSDR" + PEP1 + "GHPSSIDEALR\n"
				+ ">sp|P22222|PROB_TEST Protein B OS=Test OX=1 GN=proB PE=1 SV=1\nMTPEK" + PEP2 + "YVDNQFGAHHTGR\n");
		return f;
	}

	/**
	 * The default settings with the given analysis mode and no contaminants, saved as .mxf
	 */
	public static File settings(int analysisMode) throws IOException {
		// Resets the global Settings, so this overwrites whatever another test set.
		SettingsHandler.loadStandardSettings();
		Settings.setAnalysisMode(analysisMode);
		Settings.setIncludeCrap(false);
		File f = new File(dir(), "mode" + analysisMode + ".mxf");
		Settings.save(f.getPath());
		return f;
	}

	/**
	 * The spectrum (charge 3) of PEP1 linked at its K to the K of PEP2 by the default
	 * cross-linker DSBU, as MS file of the given type (mgf, mzML, mzXML or pkl)
	 */
	public static File msFile(String name, String type) throws IOException {
		// Uses the cross-linker of the settings loaded last. run loads the defaults first, so
		// there it is DSBU.
		Candidate candidate = new Candidate(new Peptide("[" + PEP1 + "]"), new Peptide("[" + PEP2 + "]"), Settings.getCrosslinker());
		Spectrum spec = new Spectrum();
		spec.setCharge(3);
		Core core = new Core(candidate, spec);
		core.setIonType();
		TreeMap<Double, Double> peaks = new TreeMap<Double, Double>();
		// weak peaks, so that the fragments stand out of the noise
		for (double mass = 101.3; mass < 2400; mass += 7.7)
			peaks.put(mass, 20. + (int) (mass % 13));
		int i = 0;
		// Fragments at or below 100 are dropped. Intensities cycle from 1000 to 1000 + 37 * 19 =
		// 1703 and replace noise at the same mass.
		for (Ion ion : core.calculateIons(new LinkPositions(100, "K5", "K4", true), true, true)) {
			if (ion.getRealMass() > 100)
				peaks.put(ion.getRealMass(), 1000. + 37 * (i++ % 20));
		}
		// worked out by hand, not by the program: (AEVLKTGSAEWR 1345.69901 + LSNKFGDR 935.48248
		// + DSBU bridge C9H12N2O3 196.08479 + 3 protons 3.02183) / 3
		double mz = 826.76270;
		StringBuilder sb = new StringBuilder();
		ByteBuffer pairs = ByteBuffer.allocate(16 * peaks.size());
		for (Map.Entry<Double, Double> peak : peaks.entrySet()) {
			// Locale.US keeps the decimal point whatever the default locale.
			sb.append(String.format(Locale.US, "%.5f %.0f%n", peak.getKey(), peak.getValue()));
			pairs.putDouble(peak.getKey()).putDouble(peak.getValue());
		}
		Base64.Encoder b64 = Base64.getEncoder();
		String text;
		switch (type) {
		case "mzML":
			text = mzML(mzMLSpectrum(1, 2, mz, peaks));
			break;
		case "mzXML":
			text = "<?xml version=\"1.0\"?>\n<mzXML><msRun>\n<scan num=\"1\" msLevel=\"2\" retentionTime=\"PT60S\">\n<precursorMz precursorCharge=\"3\">" + mz
					+ "</precursorMz>\n<peaks precision=\"64\" compressionType=\"none\">" + b64.encodeToString(pairs.array()) + "</peaks>\n</scan>\n</msRun></mzXML>\n";
			break;
		case "pkl":
			text = mz + " 1000 3\n" + sb;
			break;
		default:
			// Every other type, mgf included, gives MGF text.
			text = "BEGIN IONS\nTITLE=test\nSCANS=1\nRTINSECONDS=60\nPEPMASS=" + mz + " 1000\nCHARGE=3+\n" + sb + "END IONS\n";
		}
		File f = new File(dir(), name + "." + type);
		write(f, text);
		return f;
	}

	/**
	 * An mzML file of the given spectra
	 */
	public static String mzML(String... spectra) {
		return "<?xml version=\"1.0\"?>\n<mzML><run><spectrumList count=\"" + spectra.length + "\">\n" + String.join("", spectra)
				+ "</spectrumList></run></mzML>\n";
	}

	/**
	 * One spectrum of an mzML file; an MS2 spectrum has the precursor m/z and charge 3
	 */
	public static String mzMLSpectrum(int scan, int msLevel, double mz, Map<Double, Double> peaks) {
		// mzML takes separate m/z and intensity arrays, 8 bytes per value, little-endian.
		ByteBuffer mzArray = ByteBuffer.allocate(8 * peaks.size()).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer intArray = ByteBuffer.allocate(8 * peaks.size()).order(ByteOrder.LITTLE_ENDIAN);
		for (Map.Entry<Double, Double> peak : peaks.entrySet()) {
			mzArray.putDouble(peak.getKey());
			intArray.putDouble(peak.getValue());
		}
		String array = "<binaryDataArray><cvParam accession=\"MS:1000523\"/><cvParam accession=\"MS:1000576\"/><cvParam accession=\"%s\"/><binary>%s</binary></binaryDataArray>\n";
		Base64.Encoder b64 = Base64.getEncoder();
		// The index counts from 0 and the id from the scan number.
		return "<spectrum index=\"" + (scan - 1) + "\" id=\"scan=" + scan + "\">\n<cvParam accession=\"MS:1000511\" value=\"" + msLevel + "\"/>\n"
				+ "<cvParam accession=\"MS:1000016\" value=\"60\" unitName=\"second\"/>\n"
				+ (msLevel == 1 ? "" : "<cvParam accession=\"MS:1000744\" value=\"" + mz + "\"/>\n<cvParam accession=\"MS:1000041\" value=\"3\"/>\n")
				+ String.format(array, "MS:1000514", b64.encodeToString(mzArray.array()))
				+ String.format(array, "MS:1000515", b64.encodeToString(intArray.array())) + "</spectrum>\n";
	}

	/**
	 * A result file of the command-line run in quadratic mode, made once
	 */
	public static synchronized File result() throws IOException {
		if (result == null) {
			result = run("result", JMeroX.QUADRATIC_MODE, "mgf");
		}
		return result;
	}

	/**
	 * Runs the command-line analysis of the test spectrum in the given mode and MS file type
	 */
	public static File run(String name, int analysisMode, String type) throws IOException {
		File settings = settings(analysisMode);
		File mgf = msFile(name, type);
		File zhrm = new File(dir(), name + ".zhrm");
		new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { mgf }, fasta().getPath(), settings.getPath(), zhrm.getPath())
				.initiateAnalysis(null, JMeroX.TYPE_STANDARD);
		return zhrm;
	}

	public static void write(File f, String text) throws IOException {
		try (PrintWriter pw = new PrintWriter(f)) {
			pw.print(text);
		}
	}
}

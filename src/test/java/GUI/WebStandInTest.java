/*
 * Runs the program's web-reading code, namely FASTA download from the clipboard, protein info and
 * GO terms, PDB distance and the update check, against a local HTTPS server run from stubs/.
 * startStandIn skips the class unless a hosts file was given to the JVM and takes that file's
 * folder as stubs/. It starts the server only when nothing answers on local port 443, and keeps
 * the process id so that stopStandIn ends only a server this class started. The update test edits
 * one served file and writes it back.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import Central.Candidate;
import Central.GOTerm;
import Central.LinkPositions;
import Central.Result;
import FileHandler.FastaHandler;
import FileHandler.PDBHandler;
import Main.Update;
import Molecules.CrossLinker;
import Molecules.Peptide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that read from web servers, run against the web stand-in in stubs/. The test JVM needs
 * -Djdk.net.hosts.file=stubs/hosts and the stand-in's trust store (see stubs/run.sh); without
 * them these tests are skipped, so nothing is sent to the real hosts.
 */
class WebStandInTest {

	/**
	 * Stays 0 when a server was already running, so stopStandIn leaves that server alone.
	 */
	private static long standInPid;
	private static Path stubs;

	@BeforeAll
	static void startStandIn() throws Exception {
		assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "JVM not started with stubs/hosts");
		// The served files sit in folders beside the hosts file, as the version file path in the
		// update test shows.
		stubs = Path.of(System.getProperty("jdk.net.hosts.file")).toAbsolutePath().getParent();
		// A successful connect means a server is already listening; a refused connect falls
		// through to starting one.
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return; // already running
		} catch (IOException e) {
		}
		// readAllBytes reads until run.sh closes its output, and that whole output must be the
		// server's process id, or parseLong throws.
		Process p = new ProcessBuilder(stubs.resolve("run.sh").toString(), "--serve-only").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		standInPid = Long.parseLong(new String(p.getInputStream().readAllBytes()).trim());
	}

	@AfterAll
	static void stopStandIn() {
		if (standInPid != 0) {
			// Ends only the process this class started, and only if it is still alive.
			ProcessHandle.of(standInPid).ifPresent(ProcessHandle::destroy);
		}
	}

	@Test
	void fastaFromClipboardHasBothEntriesAndReportsMissingOne(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display for the clipboard");
		// The second line holds two accessions separated by a semicolon; Q00000 is expected to
		// yield no file, so it is reported on System.err instead of written.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("P99901\nsp|P99902|XLTB_SYNTH;Q00000"), null);
		File fasta = dir.resolve("clip.fasta").toFile();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			FastaHandler.getFastaFromClipBoard(fasta);
		} finally {
			System.setErr(oldErr);
		}
		String headers = Files.readAllLines(fasta.toPath()).stream().filter(l -> l.startsWith(">")).collect(Collectors.joining("\n"));
		assertTrue(headers.startsWith(">sp|P99901|XLTA_SYNTH") && headers.contains("\n>sp|P99902|XLTB_SYNTH"), headers);
		// Exactly two headers, so the failed accession adds no entry.
		assertEquals(2, headers.split("\n").length);
		assertTrue(err.toString().contains("Error downloading Q00000.fasta"), err.toString());
	}

	@Test
	void proteinInfoShowsNamesGoTermsAndComments() {
		ProteinInfo info = new ProteinInfo("P99901");
		// The trailing space and semicolons are part of the values as ProteinInfo returns them.
		assertEquals("XLTA_SYNTH ", info.getId());
		assertEquals("Cross-link test protein A;", info.getRecordNameFull());
		assertEquals("XltA;", info.getRecordNameShort());
		assertEquals("xltA", info.getGeneName());
		assertEquals("[GO:0005737, GO:0005515, GO:0065003]", info.getGoTerms().stream().map(GOTerm::getId).collect(Collectors.toList()).toString());
		assertEquals("Biological process", info.getGoTerms().get(2).getTypeString());
		assertEquals("Cytoplasm.", info.getComments().get("SUBCELLULAR LOCATION"));
		// a topic of one line before the next one
		assertEquals("Heterodimer with xltB.", info.getComments().get("SUBUNIT"));
		assertTrue(info.getComments().get("FUNCTION").endsWith("lysines are reached by amine-reactive cross-linkers in both subunits."));
		assertEquals(2, GOTerm.getGOTerms("P99902").size());
	}

	@Test
	void pdbDownloadGivesDistance() {
		PDBHandler pdb = new PDBHandler();
		pdb.downloadPDB("1XLT");
		// the heavier peptide first, as Candidate orders them
		Candidate cand = new Candidate(new Peptide("[LLRLAEEAYKK]"), new Peptide("[KIEELLKK]"), new CrossLinker("DSS", 138.068));
		Result res = new Result(cand, null, new ArrayList<>(), 1, new LinkPositions(10, "K10", "K1", true));
		// The table entry joins the distance and the PDB code in brackets.
		assertEquals("26.0 (1XLT)", pdb.getDistance(res).toTableEntry());
	}

	@Test
	void updateCheckComparesWithServerVersion() throws Exception {
		Path versionFile = stubs.resolve("updates.example/MeroX.version");
		String stored = Files.readString(versionFile);
		// With the version file as stored, check returns 0.
		assertEquals(0, Update.check());
		try {
			// A higher version, followed by a download address on the next line, makes check
			// return 1 and exposes that address.
			Files.writeString(versionFile, "2.1.0\nhttp://www.software-site.example/new.php\n");
			assertEquals(1, Update.check());
			assertEquals("http://www.software-site.example/new.php", Update.getDownloadSite());
			// an older version with a last part of 10 or more
			String[] v = StartFrame.getVersion().split("\\.");
			// For a current version a.b.5 this writes a.b.4.20, which must still count as older.
			Files.writeString(versionFile, v[0] + "." + v[1] + "." + (Integer.parseInt(v[2]) - 1) + ".20\n");
			assertEquals(0, Update.check());
		} finally {
			// Written back in finally so that a failed assert does not leave the changed version
			// for later runs.
			Files.writeString(versionFile, stored);
		}
	}
}

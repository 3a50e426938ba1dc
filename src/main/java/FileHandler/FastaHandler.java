/*
 * Reads protein entries from a FASTA source one at a time through one static reader shared by all
 * methods, and builds FASTA files by downloading UniProt entries. Callers open a source with
 * openFasta or openFastaFromStream, call getNextProtein until it returns null, then closeFasta.
 * getNextProtein relies on the static name field to carry the header it read ahead between calls.
 * Errors are shown through MessageWindow dialogs instead of being thrown.
 */
package FileHandler;

import GUI.MessageWindow;

import Main.Database;

import Molecules.Protein;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class FastaHandler {
	/**
	 * Header line already read for the protein that the next getNextProtein call returns; null
	 * before the first header of a source.
	 */
	private static String name;
	private static BufferedReader fastafile;

	public static boolean checkFastaForDecoys(String file) {
		try {
			fastafile = new BufferedReader(new FileReader(file));
			String line;
			line = fastafile.readLine();
			if (line == null) {
				return false;
			}
			while (line != null) {
				// Only headers whose text right after '>' begins with Database.DECOY_IDENTIFIER
				// count, and the scan stops at the first one.
				if (line.startsWith(">" + Database.DECOY_IDENTIFIER)) {
					return true;
				}
				line = fastafile.readLine();
			}


		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error opening fasta file",e);
		}

		return false;
	}

	public static void openFasta(String file) {
		try {
			fastafile = new BufferedReader(new FileReader(file));
			// Clearing name makes the first header of the new source start a protein instead of
			// closing a stale one.
			name = null;
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error opening fasta file",e);
		}
	}
	public static boolean getFastaFromClipBoard(File fastaFile) { 
		try {

			ArrayList<String> lines = new ArrayList<String>();
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			String result = (String) clip.getData(DataFlavor.stringFlavor);
			// Each line of clipboard text, and each semicolon-separated piece of it, becomes one
			// candidate ID for getFastaFromUniprot.
			String[] resultLines = result.split("\n");
			for (String resultLine : resultLines){
				String[] resultLineSplit = resultLine.split(";"); // a line may hold several IDs separated by semicolons
				for (String line : resultLineSplit){
					lines.add(line);
				}
			}
			return getFastaFromUniprot(fastaFile, lines.toArray());
		} catch (HeadlessException | UnsupportedFlavorException | IOException e) {
			MessageWindow.showErrorDialog("Error loading UniprotIDs from Clipboard ",e);
		}
		return false;
	}

	public static void openFastaFromStream(BufferedReader br) {
		try {
			fastafile = br;
			name = null;
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error accesing cRAP Fasta",e);
		}
	}

	public static Protein getNextProtein() {
		Protein tempProtein = new Protein("none", "none");
		String line;
		try {
			line = fastafile.readLine();
			if (line == null) {
				return null;
			}
			StringBuilder sequence = new StringBuilder("");
			while (line != null) {
				// A header ends the protein being collected only if a header was already pending;
				// that name and sequence are returned and the new header is kept in name for the
				// next call.
				if (line.contains(">")) {
					if (name != null) {//second header, the previous header has been saved before
						tempProtein.setName(name);
						name = line;
						tempProtein.setSequence(sequence.toString());
						sequence = new StringBuilder("");
						return tempProtein;
					}
					name = line;//get first header
				} else {
					// Sequence lines are concatenated without separators, so wrapped FASTA lines
					// join into one sequence.
					sequence.append(line);
				}
				line = fastafile.readLine();
			}
			// End of input: the pending header and sequence form the last protein, and the next
			// call reads null and returns null.
			tempProtein.setName(name);//set last protein
			tempProtein.setSequence(sequence.toString());
			sequence = new StringBuilder("");
		} 
		catch (Exception e) {
			MessageWindow.showErrorDialog("Error in Fasta File",e);
		}
		return tempProtein;//returning last protein 
	}

	/**
	 * Counts the number of entries in the given fasta file
	 * 
	 * @param file
	 * @return numberOfEntries
	 */
	public static int countProteins(String file) {
		String line;
		int counter = 0;
		BufferedReader fastaFile = null;
		try {
			fastaFile = new BufferedReader(new FileReader(file));
			line = fastaFile.readLine();
			while (line != null) {
				// Counts only lines starting with '>', so each header is one entry; on an error
				// the count reached so far is returned.
				if (line.startsWith(">")) {
					counter++;
				}
				line = fastaFile.readLine();
			}

			fastaFile.close();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error while loading fasta file while counting proteins",e);
		}
		return counter;
	}

	/**
	 * returns false if the file isnt ready to read
	 */
	public static boolean isReady() {
		boolean ready = false;
		try {
			ready = fastafile.ready();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error: Fasta file not ready",e);
		}
		return ready;
	}

	public static void closeFasta() {
		try {
			fastafile.close();
		} catch (Exception e) {

			MessageWindow.showErrorDialog("Error closing fasta",e);

		}
	}
	private static boolean getFastaFromUniprot(File fastaFile, Object... uniprotCodes) {
		try {
			if(!fastaFile.exists()){
				fastaFile.createNewFile();
			}	
			PrintWriter pw = null;
			// FileWriter truncates the target, so the file ends up holding only the entries
			// downloaded in this call.
			Writer fw = new FileWriter(fastaFile);
			Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			for (Object o : uniprotCodes) {
				String code = null;
				String line = (String)o;
				// Accepts either a pipe-delimited header such as sp|P12345|NAME, taking the middle
				// field, or a bare ID of uppercase letters and digits; any other piece is skipped.
				if (line.matches("(.+)\\|([A-Z0-9]+)\\|(.+)")){//they contain multiple |
					code = line.split("\\|")[1];// get only the intermediate id
				}else if(line.matches("([A-Z0-9]+)")){
					code = line;
				}
				if(code != null){
					try {
						// Each ID is fetched as FASTA text from the UniProt REST URL and copied
						// line by line; a failed download is only logged, so the method still
						// returns true.
						URL url = new URL("https://www.uniprot.org/uniprot/"+code+".fasta");
						System.out.println("Uniprot Code: "+code);
						URLConnection con = url.openConnection();
						InputStream is =con.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						while ((line = br.readLine()) != null){
							pw.println(line);
						}
					} catch (Exception e) {
						System.out.println("Error downloading "+code+".fasta from Uniprot");
						System.err.println("Error downloading "+code+".fasta from Uniprot");
					}
				}
			}
			if(pw!=null){
				pw.close();
			}
			return true;
		} catch (IOException e) {
			MessageWindow.showMessageDialog("Error saving file: "+ fastaFile+"\nCheck Rights","Error",JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
}

package FileHandler;

import GUI.MessageWindow;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads ';'-separated files such as the saved job queue
 *
 */
public class CSVHandler {

	/**
	 * Loads a CSV file
	 * @param file path of the file
	 * @return the fields of each line
	 */
	public static ArrayList<String[]> loadCSV(String file) {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Empty lines are skipped, but a line of spaces is kept. split drops trailing
				// empty fields, so "a;b;;" gives two fields.
				if (!line.isEmpty())
					lines.add(line.split(";"));
			}
		} catch (IOException e) {
			// After the dialog, the lines read before the error are still returned.
			MessageWindow.showErrorDialog("Error reading file " + file, e);
		}
		return lines;
	}
}

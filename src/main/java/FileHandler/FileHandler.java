package FileHandler;

import java.io.File;

/**
 * Helpers for file names and their extensions
 *
 */
public class FileHandler {

	/**
	 * Returns the text after the last '.' of the file name, without the dot, or "" if there is none
	 * @param file path or name of a file
	 * @return extension
	 */
	public static String getExtension(String file) {
		// Only the last path element is searched, so "dir.v2/file" has no extension.
		String name = new File(file).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * Returns the path without its extension
	 * @param file path or name of a file
	 * @return path without ".ext"
	 */
	public static String getFileNoExtension(String file) {
		String extension = getExtension(file);
		// Cuts the extension and its dot: "run/a.b.fasta" gives "run/a.b". A name ending in '.'
		// has extension "" and is returned unchanged.
		return extension.isEmpty() ? file : file.substring(0, file.length() - extension.length() - 1);
	}

	/**
	 * Replaces the extension of a file
	 * @param file path or name of a file
	 * @param extension new extension without the dot
	 * @return path with the new extension
	 */
	public static String changeExtension(String file, String extension) {
		return getFileNoExtension(file) + "." + extension;
	}
}

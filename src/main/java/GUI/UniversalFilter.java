/*
 * A Swing file-chooser filter that matches one main extension plus optional alternatives, ignoring
 * case. Directories always pass, so the user can browse folders. getDescription lists every
 * pattern, and testFileExtension appends the main extension to a name that ends in none of them.
 */
package GUI;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class UniversalFilter extends FileFilter {

	private final String ext;
	private final String[] alternatives;
	private final String description;
	
	public UniversalFilter(String description, String ext, String... alternatives) {
		this.ext = ext;
		this.alternatives = alternatives;
		this.description = description;
	}
	

	public String getDefaultExtension(){
		return ext;
	}
	
	public String getExtension(){
		StringBuilder sb = new StringBuilder(ext + "; ");
		for (String extension: alternatives){
			sb.append(extension + "; ");
		}
		// Removes the trailing "; ": with main extension "fasta" and alternative "fa", the result
		// is "fasta; fa".
		sb.delete(sb.length()-2, sb.length());
		return sb.toString();
	}
	
	//Accept all directories and all files with the main or an alternative extension.
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		String fileExtension = null;
		String name = f.getName();
		int dotIndex = name.lastIndexOf('.');
		// A leading dot (".fasta") or a trailing dot leaves no extension, so such files are
		// rejected.
		if (dotIndex > 0 && dotIndex < name.length() - 1) {
			fileExtension = name.substring(dotIndex + 1);
		}		
		
		if (fileExtension != null){
			if (fileExtension.equalsIgnoreCase(ext)){
				return true;
			}
			for (String extension: alternatives){
				if (fileExtension.equalsIgnoreCase(extension)){
					return true;
				}	
			}
			return false;
		}

		return false;
	}

	//The description of this filter
	public String getDescription() {	
		// For example, "Fasta-Files" with "fasta" becomes "Fasta-Files (*.fasta)".
		StringBuilder sb = new StringBuilder("*." + ext);
		for (String extension: alternatives){
			sb.append("; *." + extension);
		}		
		return description + " (" + sb.toString() + ")";
		
	}
	
	public String testFileExtension(String fileName){
		// With no dot, lastIndexOf gives -1 and the whole name is compared, so "fasta" stays as it
		// is, while "out.txt" becomes "out.txt.fasta".
		String fName = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (fName.equalsIgnoreCase(ext)){
			return fileName;
		}
		for (String extension: alternatives){
			if (fName.equalsIgnoreCase(extension)){
				return fileName;
			}	
		}
		
		return fileName + "." + ext;
	}
}//end of class

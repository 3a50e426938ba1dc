/*
 * Backs up a folder tree into a zip archive. Either constructor sets the source folder, output
 * path and file regex, then walks the tree into fileList and writes the archive at once.
 * generateFileList must run before zipIt because zipIt only reads fileList. Entries are stored by
 * their path relative to the source folder. Only entries whose relative path fully matches
 * FILE_FILTER are written.
 */
package Main;

import Central.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backup {

	/**
	 * Relative paths of every file found under SOURCE_FOLDER, filled by generateFileList before
	 * filtering.
	 */
	List<String> fileList;
	private final String OUTPUT_ZIP_FILE, SOURCE_FOLDER, FILE_FILTER;

	public Backup(String source, String out) {
		// The archive name is the output folder, then the string from
		// Core.getFileDateTimeString(), then a fixed name and version.
		OUTPUT_ZIP_FILE = out + File.separator + Core.getFileDateTimeString() + "MeroX2.0_" + "2.0.1.2" + ".zip";
		SOURCE_FOLDER =	source;
		// Keeps paths that have a dot followed by a dot-free ending, so "lib/x.jar" matches and
		// "README" is skipped.
		FILE_FILTER = "^.+\\.[^\\.]+$";
		
		System.out.println("Saving " + source + " to " + OUTPUT_ZIP_FILE);
		fileList = new ArrayList<String>();
		generateFileList(new File(SOURCE_FOLDER));
		zipIt(OUTPUT_ZIP_FILE);
	}
	
	public Backup(String filter) {
		// Takes the working directory, drops its last backslash-separated segment, and writes into
		// a "Backup" folder there. A path with no backslash is left unchanged.
		OUTPUT_ZIP_FILE = new File("").getAbsolutePath().replaceAll("\\\\[^\\\\]+$", "") + File.separator + "Backup" + File.separator + Core.getFileDateTimeString() + "Filtered_MeroX2.0_" + "2.0.1.2" + ".zip";
		SOURCE_FOLDER = new File("").getAbsolutePath();
		fileList = new ArrayList<String>();
		FILE_FILTER = filter;
		generateFileList(new File(SOURCE_FOLDER));
		zipIt(OUTPUT_ZIP_FILE);
	}
	
    public static void main(String[] args) {
    	// source, destination
    	if(args.length == 2) {
    		new Backup(args[0], args[1]);
    	}else {
    		String filter = "^.+\\.java$";
    		// With no arguments, reading args[0] throws and the ".java" default stays. With one or
    		// three or more arguments, args[0] becomes the filter.
    		try{filter = args[0];}catch(Exception e){}
    		new Backup(filter);
    	}
    }

    public void zipIt(String zipFile){

     byte[] buffer = new byte[1024];
    
     try{
    	
    	FileOutputStream fos = new FileOutputStream(zipFile);
    	ZipOutputStream zos = new ZipOutputStream(fos);
    
    	System.out.println("Output to Zip : " + zipFile);
    	for(String file : fileList){
    		// matches() must cover the whole relative path, not just part of it.
    		if(!file.matches(this.FILE_FILTER))continue;
    		System.out.println("File Added : " + file);
    		ZipEntry ze= new ZipEntry(file);
        	zos.putNextEntry(ze);
        	FileInputStream in = new FileInputStream(SOURCE_FOLDER + File.separator + file);
    	   
        	int len;
        	// Copies in 1024-byte chunks until read reports end of stream.
        	while ((len = in.read(buffer)) > 0) {
        		zos.write(buffer, 0, len);
        	}
 
        	in.close();
    	}
    	
    	zos.closeEntry();
    	//remember close it
    	zos.close();
 
    	System.out.println("Done");
    }catch(IOException ex){
       ex.printStackTrace();
    }
   }
  
   public void generateFileList(File node){
    //add file only
	if(node.isFile()){
		// Stores the absolute path with the source prefix cut off, so it can later be rejoined to
		// SOURCE_FOLDER.
		fileList.add(generateZipEntry(node.getAbsoluteFile().toString()));
	}
	
	//recursively add files in sub folders
	if(node.isDirectory()){
		String[] subNode = node.list();
		for(String filename : subNode){
			generateFileList(new File(node, filename));
		}
	}

   }
   
   /**
    * Format the file path for zip
    * @param file file path
    * @return Formatted file path
    */
   private String generateZipEntry(String file){
	// Cuts the source folder's absolute path plus one separator character. For source /a/b and
	// file /a/b/c/d.txt this gives "c/d.txt".
	return file.substring(new File(SOURCE_FOLDER).getAbsolutePath().length()+1, file.length());
   }
	
}

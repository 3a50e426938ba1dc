/*
 * check downloads a version file and compares its first line with StartFrame.getVersion(). It
 * stores the second line as the download site, which stays null until check has run. isNewer is a
 * separate comparison of two version strings.
 */
package Main;

import GUI.StartFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Update {
	
	/**
	 * Set only by check and read through getDownloadSite.
	 */
	private static String downloadSite;
	
	// returns 0 if no update is available, 1 if an update is available
	public static int check() throws IOException{
		StringBuilder result = new StringBuilder("");
		URL url = new URL("https://updates.example/MeroX.version");
        URLConnection con = url.openConnection();
        
        InputStream inputStream = con.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        
        String version = br.readLine();
        downloadSite = br.readLine();
        
        while ((line = br.readLine()) != null) {
        	result.append(line + ";");
        }
		
        // Parts that are not integers become "0" in both arrays, so parsing in part() cannot fail
        // on them.
        String[] serverVersion = version.split("\\.");
		String[] thisVersion = StartFrame.getVersion().split("\\.");
		
		for(int i = 0; i < serverVersion.length; i++) {
			try{
				Integer.parseInt(serverVersion[i]);
			}catch(NumberFormatException e) {
				serverVersion[i] = "0";
			}
		}
		for(int i = 0; i < thisVersion.length; i++) {
			try{
				Integer.parseInt(thisVersion[i]);
			}catch(NumberFormatException e) {
				thisVersion[i] = "0";
			}
		}
		
		try {
			int diff = 0;
			for(int i = 0; i < 4 && diff == 0; i++) {
				diff = Integer.compare(part(thisVersion, i), part(serverVersion, i));
			}
			
			if(
					diff >= 0) {
				
				return 0;
			}else {
				
				return 1;
			}
		}catch(NumberFormatException e) {
			
			return 0;
		}
		
        
	}
	
	
	/**
	 * Returns true when version1 is higher at the first differing part. Only the parts both
	 * strings have are compared, so "2.0" against "2.0.1" gives false. Any non-numeric part makes
	 * it return true.
	 */
	public static boolean isNewer(String version1, String version2){
		String[] serverVersion = version2.split("\\.");
		String[] thisVersion = version1.split("\\.");
		
		try {
			for(int i = 0; i < thisVersion.length && i < serverVersion.length; i++){
				if(Integer.parseInt(thisVersion[i]) > Integer.parseInt(serverVersion[i])){
					return true;
				}
				if(Integer.parseInt(thisVersion[i]) < Integer.parseInt(serverVersion[i])){
					return false;
				}
			}
		}catch(Exception e){
			return true;
		}
		return false;
		
	}
	
	private static int part(String[] version, int i) {
		// Indexes past the array end read as 0.
		return i < version.length ? Integer.parseInt(version[i]) : 0;
	}
	
	public static String getDownloadSite(){
		return downloadSite;
	}
}

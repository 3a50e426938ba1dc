package FileHandler;

import Central.Core;

import GUI.MessageWindow;

import Main.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A class to run the import methods from different MXF files or Settings of
 * other software tools
 * 
 * 
 */
public class SettingsHandler {

	/**
	 * Loads the standard settings bundled as resource
	 */
	public static void loadStandardSettings() {
		// The bundled default settings file is read from the classpath root.
		InputStream is = SettingsHandler.class.getResourceAsStream("/standard.mxf");
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		Settings.loadSettingsFromReader(br);
	}

	/**
	 * Loads a settings file according to the specified file name format
	 * 
	 * @param file
	 *            Path and name of the file to load
	 */
	public static void loadSettings(String file) {
		BufferedReader settingsFile = null;
		// Any other extension matches no case, so no settings are loaded.
		switch (FileHandler.getExtension(file).toLowerCase()) {
		case "mxf":
			try {
				settingsFile = new BufferedReader(new FileReader(file));
				Settings.loadSettingsFromReader(settingsFile);
			} catch (Exception e) {
				System.out.println(Core.getDate() + "Error");
				// If the mxf file cannot be read, the bundled defaults are loaded and written to
				// properties.mxf in the working directory in its place.
				MessageWindow.showMessageDialog("Settings File not available\nGenerating standard settings file",
						"Settingsfile not readable or available", 1);
				file = "properties.mxf";
				loadStandardSettings();
				Settings.save(file);
			}
			break;
		// ssf files are handed to the StavroX reader; when that fails, this branch falls back to
		// the same defaults and properties.mxf as the mxf case.
		case "ssf":
			try {
				settingsFile = new BufferedReader(new FileReader(file));
				StavroXSettingsHandler.loadSettingsFromReader(settingsFile);
			} catch (Exception e) {
				System.out.println(Core.getDate() + "Error");
				MessageWindow.showMessageDialog("Settings File not available\nGenerating standard settings file",
						"Settingsfile not readable or available", 1);
				file = "properties.mxf";
				loadStandardSettings();
				Settings.save(file);
			}
			break;
		}
	}
}

package GUI;

import Central.IonType;

import Main.Debug;
import Main.JMeroX;
import Main.Settings;
import Main.Update;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Start class of the software. Without arguments it opens the start window; with arguments it
 * runs an analysis on the command line:
 * [-gui] fasta settings.mxf result.zhrm msFile [msFile ...]
 * -f pep1 pep2 xlmass charge pos1 pos2
 *
 */
public class MainMeroXWindow {

	/** 0 runs the software as MeroX, other values as StavroX */
	public static int runAs = 0;
	/**
	 * Loaded from the resource next to this class when the class initializes; without MeroX.png
	 * that initialization fails.
	 */
	public static Image SoftwareIcon = new ImageIcon(MainMeroXWindow.class.getResource("MeroX.png")).getImage();
	/** Temp folders of running analyses, removed when the program ends */
	public static List<Path> tempFolderList = Collections.synchronizedList(new ArrayList<Path>());

	public static void main(String[] args) {
		if (args.length == 0) {
			// start-up applies what the .ini file keeps
			IonType.loadColorScheme();
			// Only the exact text "FALSE" turns remembering all paths off.
			Settings.setRememberAllPaths(!Settings.getProperty("REM_ALL_PATHS").equals("FALSE"));
			String nameType = Settings.getProperty("PREFERRED_NAME_TYPE");
			// An empty value keeps the default; a non-numeric one throws NumberFormatException.
			if (!nameType.isEmpty())
				Settings.setPreferredProteinNameType(Integer.parseInt(nameType));
			// The windows are built on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final StartFrame frame = new StartFrame(getSoftwareName() + " " + StartFrame.getVersion());
					frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					frame.setIconImage(SoftwareIcon);
					frame.setSize(800, 700);
					frame.setVisible(true);
					if (Settings.getCheckForUpdateOnStartup()) {
						// The check runs on its own thread so a slow network does not block the
						// window; only a result of 1 shows the notice, posted back to the event
						// thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (Update.check() == 1)
										SwingUtilities.invokeLater(frame::updateAvailable);
								} catch (Exception e) {
									// a failed check stays quiet at start-up
								}
							}
						}).start();
					}
				}
			});
			return;
		}
		if (args[0].equals("-f")) {
			Debug.printFragments(Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		if (args[0].equals("-gui")) {
			// -gui turns dialogs off: MessageWindow then prints to the console.
			Settings.setShowGui(false);
			args = Arrays.copyOfRange(args, 1, args.length);
		}
		// After an optional -gui: fasta, settings, result file and at least one MS file.
		if (args.length < 4) {
			System.out.println("Arguments: [-gui] fasta settings.mxf result.zhrm msFile [msFile ...]");
			System.out.println("       or: -f pep1 pep2 xlmass charge pos1 pos2");
			System.exit(1);
		}
		File[] msFiles = new File[args.length - 3];
		// Every argument from the fourth on is an MS file, e.g. six arguments give three.
		for (int i = 3; i < args.length; i++) {
			msFiles[i - 3] = new File(args[i]);
		}
		new JMeroX(JMeroX.MODE_COMMANDLINE, msFiles, args[0], args[1], args[2]).initiateAnalysis(null, JMeroX.TYPE_STANDARD);
		// Registers the clean-up hook that System.exit below then runs.
		endProgramm();
		System.exit(0);
	}

	public static String getSoftwareName() {
		return runAs == 0 ? "MeroX" : "StavroX";
	}

	private static boolean cleanUpRegistered = false;

	/**
	 * Called when the program is to end: the temp folders of all analyses, of those still running
	 * too, are removed only once it really ends, so the program stays whole while the user can
	 * still keep it running
	 */
	public static synchronized void endProgramm() {
		// Repeated calls do nothing, so the hook is registered once.
		if (cleanUpRegistered)
			return;
		cleanUpRegistered = true;
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				// Iterating a synchronizedList needs its lock held.
				synchronized (tempFolderList) {
					// Each folder gets up to 100 delete attempts, stopping once it no longer
					// exists.
					for (Path folder : tempFolderList) {
						// a search still running may write into its folder while it is removed
						for (int i = 0; i < 100 && folder.toFile().exists(); i++)
							delete(folder);
					}
					tempFolderList.clear();
				}
			}
		}));
	}

	public static void delete(Path folder) {
		delete(folder.toFile());
	}

	/**
	 * Deletes a file or a folder with all its content
	 */
	public static void delete(File file) {
		try {
			// A file that does not exist is ignored.
			deleteRecursively(file, true);
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Deletes the content of a folder
	 * @param file the file or folder
	 * @param deleteSelf whether the folder itself is deleted as well
	 * @throws FileNotFoundException if the file does not exist
	 */
	public static void deleteRecursively(File file, boolean deleteSelf) throws FileNotFoundException {
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		// null for a plain file, and also when the folder cannot be read; then only the file
		// itself is deleted.
		File[] content = file.listFiles();
		if (content != null) {
			for (File f : content) {
				// Subfolders are always removed whole; deleteSelf applies to the top level only.
				deleteRecursively(f, true);
			}
		}
		if (deleteSelf)
			file.delete();
	}
}

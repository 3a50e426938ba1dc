/*
 * Loads MS spectra from one or more MGF, mzXML, PKL or mzML files, with the type taken from the
 * first file's extension. The temp-folder constructor reads every spectrum up front, saves each to
 * the temp folder and keeps only MinimalSpectrum summaries, reporting progress to the calling
 * SwingWorker; getNextSpectrum then reloads full spectra from temp in list order. The other
 * constructor opens only MGF or PKL and streams spectra straight from MgfHandler or PklHandler.
 * getSpectrumPairs pairs summaries that may be light and heavy crosslinker forms.
 */
package FileHandler;

import Central.MinimalSpectrum;
import Central.MinimalSpectrumPair;
import Central.Spectrum;

import GUI.JobQueue;
import GUI.MessageWindow;
import GUI.StartFrame;

import Main.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * loads and holds spectrum data
 * 
 *
 */
public class MassDataHandler {

	private int fileType = 0;
	/**
	 * Index into minSpecList of the next spectrum to reload from temp.
	 */
	private int currentSpectrum= 0;
	private File[] files;
	/**
	 * Index into files of the file currently open in the MGF or PKL reader.
	 */
	private int currentFile = 0;
	private SwingWorker<Void, Void> task;
	/**
	 * Selects the SwingWorker subtype for progress: 1 for JobQueue.Task, 0 for
	 * StartFrame.ProgressBar.Task; other values report nothing.
	 */
	private int mode;

	private final boolean storeToTemp;
	private List<MinimalSpectrum> minSpecList;

	private static final int MGF = 1;
	public static final int MZXML = 2;
	private static final int PKL = 3;
	public static final int MZML = 4;

	public int getFileType() {
		return fileType;
	}

	/**
	 * Maps an extension case-insensitively to one of the type constants, or 0 when it is not
	 * recognised.
	 */
	public static int getFileType(String fileName){
		String type = FileHandler.getExtension(fileName);
		if (type.equalsIgnoreCase("MGF")) {
			return MGF;
		} else if (type.equalsIgnoreCase("mzXML")) {
			return MZXML;
		} else if (type.equalsIgnoreCase("pkl")) {
			return PKL;
		} else if(type.equalsIgnoreCase("mzML")){
			return MZML;
		}else
		{
			return 0;
		}
	}

	
	public MassDataHandler(SwingWorker<Void, Void> task, int mode, Path tempFolder, File ... files)  {
		this.currentSpectrum = 0;
		this.task = task;
		this.mode = mode;
		this.files = files;
		this.currentFile = 0;
		storeToTemp = true;

		String firstFileName = this.files[currentFile].getAbsolutePath();

		String type = FileHandler.getExtension(firstFileName);
		if (type.equalsIgnoreCase("MGF")) {
			fileType = MGF;
			MgfHandler.openMGF(firstFileName);
		} else if (type.equalsIgnoreCase("mzXML")) {
			fileType = MZXML;
		} else if (type.equalsIgnoreCase("pkl")) {
			fileType = PKL;
			PklHandler.openPKL(firstFileName);
		} else if(type.equalsIgnoreCase("mzML")){
			fileType = MZML;	
		}
		// Loading runs inside the constructor, so it returns only after every spectrum is in temp;
		// closeFile then releases the MGF or PKL reader.
		loadAllToTemp(tempFolder);
		closeFile();
	}

	public MassDataHandler(File ... files) {
		// reads spectra directly from the files without storing them to temp
		this.files = files;
		this.currentFile = 0;
		storeToTemp = false;

		String firstFileName = this.files[currentFile].getAbsolutePath();

		String type = FileHandler.getExtension(firstFileName);
		// Only MGF and PKL are opened here; any other extension leaves fileType at 0, and
		// getNextSpectrum then returns null.
		if (type.equalsIgnoreCase("MGF")) {
			fileType = MGF;
			MgfHandler.openMGF(firstFileName);
		} else if (type.equalsIgnoreCase("pkl")) {
			fileType = PKL;
			PklHandler.openPKL(firstFileName);
		}
	}
	public static int countSpectra(File ... files) {
		BufferedReader br = null;
		int count = 0;
		int fileType = 0;
		try {
			// Spectra are counted by text markers: BEGIN IONS blocks in MGF, <scan elements in
			// mzXML, <spectrum elements in mzML, and lines of three space-separated fields in PKL,
			// with tabs turned into spaces first; the total sums over all files.
			for(File file : files){
				String type = FileHandler.getExtension(file.getAbsolutePath());
				if (type.equalsIgnoreCase("MGF")) {
					fileType = MGF;
				} else if (type.equalsIgnoreCase("mzXML")) {
					fileType = MZXML;
				} else if (type.equalsIgnoreCase("pkl")) {
					fileType = PKL;
				} else if(type.equalsIgnoreCase("mzML")){
					fileType = MZML;
				}

				br = new BufferedReader(new FileReader(file));
				String line = br.readLine();
				while (line != null) {
					line = line.replace('\t', ' ');
					switch (fileType) {
					case MGF:
						if (line.toUpperCase().contains("BEGIN IONS")) {
							count++;
						}
						break;
					case MZXML:
						if (line.toUpperCase().contains("<SCAN ")) {
							count++;
						}
						break;
					case PKL:
						if(line.split(" ").length == 3){
							count++;
						}
					case MZML:
						if (line.toUpperCase().contains("<SPECTRUM ")) {
							count++;
						}
						break;
					default:
						break;
					}
					line = br.readLine();
				}
				br.close();
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error while loading MS data file",e);
		}
		return count;
	}

	public int getSpecCount() {
		return minSpecList.size();
	}

	private void loadAllToTemp(Path tempFolder) {
		this.minSpecList = Collections.synchronizedList(new ArrayList<MinimalSpectrum>());


		int prog = 0;
		int progress = 0;
		int specCount = countSpectra(this.files);
		switch (fileType) {
		case MGF:
			while (isReady()) {
				// Percent done from spectra loaded so far against the marker count, e.g. 250 of
				// 1000 gives 25; it is capped at 100 and sent only when it grows.
				progress = 100 * minSpecList.size() / specCount;
				if (progress > 100) {
					progress = 100;
				}
				if (progress > prog && task != null) {
					prog = progress;
					if (mode == 1) {
						((JobQueue.Task) task).setProgressOverride(prog);
					} else if (mode == 0) {
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
					}

				}
				Spectrum spec = MgfHandler.getNextSpectrum();
				// Only the MinimalSpectrum summary stays in memory; the full spectrum lives in the
				// temp folder and is reloaded by getNextSpectrum.
				Spectrum.saveSpectrumToTemp(spec, tempFolder, "MS2");
				minSpecList.add(spec.getMinimalSpectrum());
			}
			break;

		case MZXML:
			mzXMLHandler handler = new mzXMLHandler();
			// The mzXML and mzML readers handle all files, progress and temp storage themselves
			// and return the summaries.
			minSpecList.addAll(handler.loadmzXML(task, mode, specCount, tempFolder, files));
			break;

		case PKL:
			while (isReady()) {
				progress = 100 * minSpecList.size() / specCount;
				if (progress > 100) {
					progress = 100;
				}
				if (progress > prog && task != null) {
					prog = progress;
					if (mode == 1) {
						((JobQueue.Task) task).setProgressOverride(prog);
					} else if (mode == 0) {
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
					}

				}
				Spectrum spec = PklHandler.getNextSpectrum();
				Spectrum.saveSpectrumToTemp(spec, tempFolder, "MS2");

				minSpecList.add(spec.getMinimalSpectrum());
			}
			break;
		case MZML:
			mzMLHandler mzmlHandler = new mzMLHandler();
			minSpecList.addAll(mzmlHandler.loadmzML(task, mode, specCount, tempFolder, files));
			break;
		default:
			break;
		}
	}
	
	public static ArrayList<MinimalSpectrumPair> getSpectrumPairs(ArrayList<MinimalSpectrum> minSpecList){
		ArrayList<MinimalSpectrumPair> minSpecPairs = new ArrayList<>();
		// Sorts the caller's list in place by mass, which the early break below depends on.
		Collections.sort(minSpecList, new Comparator<MinimalSpectrum>() {
			@Override
			public int compare(MinimalSpectrum arg0, MinimalSpectrum arg1) {
				Double m0 = arg0.getRealMass();
				Double m1 = arg1.getRealMass();
				return m0.compareTo(m1);
			}
		});

		double isotopicDiff = Settings.getCrosslinker().getIsotopicDifference();
		for(int i = 0;i<minSpecList.size()-1;i++){
			MinimalSpectrum m1 = minSpecList.get(i);
			for (int j = i+1;j<minSpecList.size();j++){
				MinimalSpectrum m2 = minSpecList.get(j);

				// Once the mass gap exceeds 1.5 times the crosslinker's isotopic difference, every
				// later spectrum is farther still, e.g. with a difference of 12 any gap above 18
				// ends the inner loop.
				if((m2.getRealMass() - m1.getRealMass()) > 1.5 * isotopicDiff) break;
				// Only spectra of equal charge are tried, and MinimalSpectrumPair.isValidPair
				// makes the final decision.
				if (m1.getCharge() == m2.getCharge()) {
					MinimalSpectrumPair pair = new MinimalSpectrumPair(m1, m2);
					if(pair.isValidPair()){
						minSpecPairs.add(pair);
					}
				}
			}
		}
		return minSpecPairs;
	}

	public boolean isReady() {
		switch (fileType) {
		case MGF:
			if (MgfHandler.isReady()) {
				return true;
			} else {
				// An exhausted MGF file is closed and the next one opened, so callers see one
				// continuous stream across all files; PKL below works the same way.
				MgfHandler.closeMGF();
				currentFile++;
				if (currentFile < files.length) {
					MgfHandler.openMGF(files[currentFile].getAbsolutePath());
					return true;
				} else {
					return false;
				}
			}
		case MZXML:
			if (currentSpectrum <= getSpecCount()) {
				return true;
			} else {
				return false;
			}
		case PKL:
			if (PklHandler.isReady()) {
				return true;
			} else {
				PklHandler.closePKL();
				currentFile++;
				if (currentFile < files.length) {
					PklHandler.openPKL(files[currentFile].getAbsolutePath());
					return true;
				} else {
					return false;
				}
			}
		case MZML:
			if (currentSpectrum <= getSpecCount()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public void closeFile() {
		switch (fileType) {
		case MGF:
			MgfHandler.closeMGF();
			break;
		case PKL:
			PklHandler.closePKL();
			break;
		default:
			break;
		}
	}


	public Spectrum getNextSpectrum() {
		if (storeToTemp) {
			try{
				// Reloads the full spectrum behind the next summary; reading past the end of the
				// list throws, which is caught and turned into null to signal that no spectra
				// remain.
				Spectrum spec = Spectrum.getSpectrumFromTemp(minSpecList.get(currentSpectrum++).getTempFile());
				return spec;
			}catch(Exception e){
				return null;
			}
		}else
		{
			if (isReady()) {
				switch (fileType) {
				case MGF:
					return MgfHandler.getNextSpectrum();
				case PKL:
					return PklHandler.getNextSpectrum();
				default:
					break;
				}
			}
			return null;
		}
	}

	public List<MinimalSpectrum> getMinimalSpectra() {
		return minSpecList;
	}
}

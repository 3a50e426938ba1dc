/*
 * Merges several result files into one zip. Each file adds its decoy score lists, core results,
 * protein lengths, results and spectra to shared in-memory collections. The pooled decoy lists are
 * then rebuilt into one Decoy per type. Each result gets a q-value from one of these decoys, and
 * results under the FDR cut-off are kept. ResultHandler.startZipStream must come before every save
 * call, and closeZipStream comes after them. Any error outside the per-file loop skips the
 * remaining saves.
 */
package Main;

import Central.Candidate;
import Central.Core;
import Central.CoreResult;
import Central.Decoy;
import Central.Result;
import Central.Spectrum;

import FileHandler.ResultHandler;

import GUI.MessageWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;

public class Merger {

	public static void mergeResults(String merged, String[] files, JTextArea msgLabel) {
		
		Database db = new Database();
		
		ArrayList<String> resultArrayList = new ArrayList<String>();
		
		// Maps keyed by decoy type, each pooling the TT, TD or DD score list of that type across
		// all files.
		Map<Integer, ArrayList<Double>> ttData = new HashMap<Integer, ArrayList<Double>>(); 
		Map<Integer, ArrayList<Double>> tdData = new HashMap<Integer, ArrayList<Double>>();
		Map<Integer, ArrayList<Double>> ddData = new HashMap<Integer, ArrayList<Double>>();
		
		ArrayList<Result> tempResultList = new ArrayList<Result>();
		ArrayList<String> proteinLength = new ArrayList<String>();
		ArrayList<String> coreResults = new ArrayList<String>();
		int count = 0;
		// This order also sets the slots of decoysToSave: slot i holds type decoyTypes[i], so slot
		// 0 holds type 4 and slot 1 holds type 0.
		int[] decoyTypes = new int[]{
				4, 
				0, 
				1, 
				3, 
				2};
		
		try {
			ResultHandler.startZipStream(merged);
			
			for(int i = 0; i < files.length; i++) {
				String resultFile = files[i];
				try {
					System.out.println(Core.getDate() + "opening " + resultFile);
					msgLabel.setText("Combining result-files into one file (" + (i+1) + " of " + files.length + " files)\n" + resultFile);
					ResultHandler.loadSettings(resultFile);
					// A type missing from a file comes back null and is skipped below.
					Map<Integer, Decoy> decoyAnalyses = ResultHandler.loadDecoys(resultFile, decoyTypes, false);
					for(int decoyType : decoyTypes){
						Decoy decoyAnalysis = decoyAnalyses.get(decoyType);
						if(decoyAnalysis != null) {
							// All three lists are created together on the first file that has this
							// type, so the td and dd lists exist whenever the tt list does.
							if(ttData.get(decoyType) == null) {
								ttData.put(decoyType, new ArrayList<Double>());
								tdData.put(decoyType, new ArrayList<Double>());
								ddData.put(decoyType, new ArrayList<Double>());
							}
							ttData.get(decoyType).addAll(decoyAnalysis.getTTArrayList());
							tdData.get(decoyType).addAll(decoyAnalysis.getTDArrayList());
							ddData.get(decoyType).addAll(decoyAnalysis.getDDArrayList());
						}
					}
									
					coreResults.addAll(ResultHandler.getCoreResults(resultFile));
					proteinLength.addAll(ResultHandler.getProteinLengths(resultFile));
					
					for(Result result : ResultHandler.loadResult(resultFile, db, false)) {
						tempResultList.add(result);
						// The spectrum of every loaded result is copied into the new zip.
						Spectrum spec= ResultHandler.getSpectrum(result.getSpecID(), resultFile, false);
						try{ResultHandler.saveSpectrum(spec);}catch(Exception e){/*spec id exists*/}
					}
				}catch(Exception e) {
					// A bad file only shows a dialog and the loop goes on. Anything it added
					// before the failure stays in the merged data.
					MessageWindow.showErrorDialog("Error reading result file " + resultFile, e);
				}
			}
			
			Decoy[] decoysToSave = new Decoy[decoyTypes.length];
			for(int i = 0; i < decoyTypes.length; i++){
				int decoyType = decoyTypes[i];
				// The pooled lists are null for a type that no file supplied. If the constructor
				// throws, the empty decoy set up here is kept.
				Decoy tempDecoy = new Decoy(new ArrayList<Double>(), new ArrayList<Double>(), new ArrayList<Double>(), decoyType);
				try{
					tempDecoy = new Decoy(ttData.get(decoyType), tdData.get(decoyType), ddData.get(decoyType), decoyType);
				}catch(Exception e){}
				if(tempDecoy != null){
					decoysToSave[i] = tempDecoy;
				}
			}
			// prepare scoreCutOffs
			double[] scoreCutOffs = new double[decoyTypes.length];
			for(int decoyType : decoyTypes){
				scoreCutOffs[decoyType] = decoysToSave[decoyType].getScore(Settings.getFdrCutOff());
			}
						
			// filter result; each cross-link type uses the decoy analysis of the matching decoy type
			for(Result result : tempResultList) {
				
				try {
					// Each cross-link type reads a fixed slot of decoysToSave. Other types, and
					// results whose q-value lookup throws, keep the q-value they were loaded with.
					switch(result.getCandidate().getCrossLinkType()) {
					case Candidate.DEADEND:
						result.setQValue(decoysToSave[1].getQValue(result.getFinalScore()));
						break;
					case Candidate.INTRAPEPTIDE:
						result.setQValue(decoysToSave[2].getQValue(result.getFinalScore()));
						break;
					case Candidate.INTERPROTEIN:
						result.setQValue(decoysToSave[4].getQValue(result.getFinalScore()));
						break;
					case Candidate.INTRAPROTEIN:
						result.setQValue(decoysToSave[0].getQValue(result.getFinalScore()));
						break;
					default:
						break;
					}
				}catch(Exception e) {
				}

				// The comparison is strict, so a q-value equal to the cut-off is dropped.
				if(result.getQValue() < Settings.getFdrCutOff()) {
					resultArrayList.add(result.toEntry());
					count++;
				}
				
			}
			
			ResultHandler.saveResults(resultArrayList);
			ResultHandler.saveDecoy(decoysToSave);
			ResultHandler.saveStringListAs("deltaScore" + CoreResult.getSeparator() + CoreResult.getHeader(), coreResults, "coreResult.csv");
			//save settings,
			ResultHandler.saveSettings();
			ResultHandler.saveProteinLengths(proteinLength);
			ResultHandler.closeZipStream();
		    
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error merging results ", e);
		}

		System.out.println(Core.getDate() + "Saving file " + merged);
		
		// The percentage is kept over loaded, for example 30 of 120 gives 25.0.
		System.out.println(Core.getDate() + "Done! " + count + " candidates filtered from " + tempResultList.size() + " candidates (" + Core.doubleCutDigits((double)count / tempResultList.size() * 100, 1) + "%).");
		
	}
	
}

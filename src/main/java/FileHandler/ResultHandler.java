/*
 * Writes and reads the ii-zip result archive and exports its contents. The writing side shares one
 * static ZipOutputStream. startZipStream opens it over a fresh file, each save method appends
 * named entries to it, and closeZipStream finishes the archive, so every save call must fall
 * between those two. The reading side opens the archive by path on each call. loadResult loads the
 * stored settings before it parses, sorts and filters the result lines. The export methods use
 * these readers to write MGF spectra, xVis CSV and protein length files, and a xiViewer set of
 * FASTA, MGF and CSV files.
 */
package FileHandler;

import Central.Candidate;
import Central.Decoy;
import Central.IonType;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;

import GUI.MessageWindow;
import GUI.UniversalFilter;

import Main.Database;
import Main.Settings;

import Molecules.Protein;

import Sorter.SortResultsScan;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This class handles ii-zip result files.
 * The following ZipEntrys are used:
 * Result.csv - Contains all results
 * spectra/[UUID].txt - All Spectra, named after their unique id
 * decoy.csv - The TT, TD and DD score lists of the decoys
 * coreResult.csv - Core results, read without its header line
 * db.fasta - The fasta file used for the search
 * proteinLength.csv - Saves the lengths of all proteins. Used for exporting to xVis
 * properties.mxf - contains all properties
 * Proteins.map, Peptides.map - the protein and peptide maps of the database
 * report.txt - the report lines
 */
public class ResultHandler
{


	/**
	 * File sink at the bottom of the stream chain, set by startZipStream; bos buffers into it and
	 * zos writes into bos.
	 */
	private static FileOutputStream fos;
	private static BufferedOutputStream bos;
	/**
	 * The one stream every save method writes to. Each putNextEntry closes the previous entry, so
	 * entries follow in call order, and a repeated entry name throws ZipException.
	 */
	private static ZipOutputStream zos;



	/**
	 * Packs the IEEE 754 bit pattern of a double into eight bytes, most significant byte first.
	 * For 1.0 the bits are 0x3FF0000000000000, giving 3F F0 followed by six zero bytes.
	 */
	public static byte[] doubleToBytes(final double value)
	{
		final byte[] output = new byte[8];
		final long lng = Double.doubleToLongBits(value);

		// Index 0 takes a shift of 56 bits and index 7 no shift, so each byte is one 8-bit slice
		// in big-endian order.
		for (int index = 0; index < 8; index++)
			output[index] = (byte) ((lng >> ((7 - index) * 8)) & 0xff);

		return output;
	}

	/**
	 * Writes the given result lines to Result.csv.
	 */
	public static void saveResults(final List<String> resultArrayList)
	{
		try
		{
			// Opening Result.csv closes whatever entry was open. This entry is left open and is
			// closed by the next putNextEntry or by closeZipStream.
			zos.putNextEntry(new ZipEntry("Result.csv"));
			// Each element becomes one line ending in \n; getBytes uses the platform default
			// charset.
			for (int i = 0; i < resultArrayList.size(); i++)
				zos.write((resultArrayList.get(i) + "\n").getBytes());
		} catch (final IOException e)
		{
			// A write error is shown in a dialog, and the entry may then hold only part of the
			// lines.
			MessageWindow.showErrorDialog("Error writing results", e);
		}

	}


	/**
	 * Writes a list as a named entry with an optional first line; a null header writes only the
	 * list lines. The caller picks the name, so reusing a name fails with a ZipException that is
	 * reported here.
	 */
	public static void saveStringListAs(final String header, final List<String> resultArrayList, final String fileName)
	{
		try
		{
			zos.putNextEntry(new ZipEntry(fileName));
			if (header != null)
				zos.write((header + "\n").getBytes());
			for (int i = 0; i < resultArrayList.size(); i++)
				zos.write((resultArrayList.get(i) + "\n").getBytes());
		} catch (final IOException e)
		{
			MessageWindow.showErrorDialog("Error writing " + fileName, e);
		}

	}

	/**
	 * Stores the database's protein map and peptide map lines as two entries, Proteins.map first;
	 * opening Peptides.map closes the protein entry.
	 */
	public static void saveDatabase(final Database db)
	{
		try
		{
			zos.putNextEntry(new ZipEntry("Proteins.map"));
			for (final String s : db.getProteinMapFile())
				zos.write((s + "\n").getBytes());

			zos.putNextEntry(new ZipEntry("Peptides.map"));
			for (final String s : db.getPeptideMapFile())
				zos.write((s + "\n").getBytes());

		} catch (final IOException e)
		{
			MessageWindow.showErrorDialog("Error writing peptide databse", e);
		}
	}

	/**
	 * This method integrates a temporary result file into the final ii-zip
	 * @param tempFile estimated results saved on disk
	 */
	public static void saveResults(final Path tempFile)
	{
		try
		{
			// The temporary file is copied line by line rather than loaded at once, and every line
			// is written with a \n ending.
			zos.putNextEntry(new ZipEntry("Result.csv"));
			final BufferedReader br = Files.newBufferedReader(tempFile);
			try
			{
				String line = br.readLine();
				while (line != null)
				{
					zos.write((line + "\n").getBytes());
					line = br.readLine();
				}
			} finally
			{
				// The reader is closed in finally, so the file handle is released before the
				// delete even when a zip write fails.
				br.close();
			}
			// The temporary file is deleted only after it was copied completely.
			tempFile.toFile().delete();

		} catch (final IOException e)
		{
			MessageWindow.showErrorDialog("Error writing results", e);

		}
	}

	/**
	 * This method saves all proteins with their lengths.
	 * Necessary for exporting to xVis
	 */
	public static void saveProteinLengths(final ArrayList<String> proteinArrayList)
	{
		try
		{
			// Lines are written unchanged; getProteinLengths reads them back one entry per line
			// for the xVis export.
			zos.putNextEntry(new ZipEntry("proteinLength.csv"));
			for (final String entry : proteinArrayList)
			{
				// Each entry is written as given, so the name and the length after the comma are
				// kept.
				zos.write((entry + "\n").getBytes());
			}
		} catch (final IOException e)
		{
			MessageWindow.showMessageDialog("Error initiating protein Length File. " + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * This method writes the TT, TD and DD score lists of all given decoys to decoy.csv
	 */
	public static void saveDecoy(final Decoy... decoyAnalysis)
	{
		// Score lists are keyed by each decoy's position in the argument array, so the column
		// groups in the output follow argument order.
		final Map<Integer, ArrayList<Double>> ttData = new HashMap<>();
		final Map<Integer, ArrayList<Double>> tdData = new HashMap<>();
		final Map<Integer, ArrayList<Double>> ddData = new HashMap<>();

		int maximumValue = 0;
		for (int i = 0; i < decoyAnalysis.length; i++)
		{
			final Decoy d = decoyAnalysis[i];
			ttData.put(i, d.getTTArrayList());
			tdData.put(i, d.getTDArrayList());
			ddData.put(i, d.getDDArrayList());
			// maximumValue ends as the longest list over all decoys and sets the row count. For
			// decoys with list sizes 3, 2, 1 and 4, 0, 0 it is 4.
			maximumValue = max(ttData.get(i).size(), tdData.get(i).size(), ddData.get(i).size(), maximumValue);
		}
		try
		{
			zos.putNextEntry(new ZipEntry("decoy.csv"));

			// Each row holds three cells per decoy, TT then TD then DD, each followed by a
			// semicolon. A list shorter than the row index leaves its cell empty, so a decoy whose
			// row-1 value exists only in TT writes "0.5;;;" for a TT value of 0.5.
			for (int i = 0; i < maximumValue; i++)
			{
				final StringBuilder entry = new StringBuilder();
				for (int j = 0; j < decoyAnalysis.length; j++)
				{
					final ArrayList<Double> ttArrayList = ttData.get(j);
					if (i < ttArrayList.size()) entry.append(ttArrayList.get(i).toString());
					entry.append(";");
					final ArrayList<Double> tdArrayList = tdData.get(j);
					if (i < tdArrayList.size()) entry.append(tdArrayList.get(i).toString());
					entry.append(";");
					final ArrayList<Double> ddArrayList = ddData.get(j);
					if (i < ddArrayList.size()) entry.append(ddArrayList.get(i).toString());
					entry.append(";");
				}
				zos.write((entry + "\n").getBytes());
			}

		} catch (final IOException e)
		{
		}
	}

	/**
	 * Returns the largest argument. The values pass through a double, which holds any int exactly.
	 * A call with no arguments throws ArrayIndexOutOfBoundsException at value[0].
	 */
	private static int max(final int... value)
	{
		double max = value[0];
		for (int i = 1; i < value.length; i++)
			max = Math.max(max, value[i]);


		return (int) max;
	}

	/**
	 * This method saves all settings as they were at end of the search.
	 */
	public static void saveSettings()
	{
		try
		{
			// properties.mxf holds the settings lines that loadSettings later feeds back through
			// Settings.loadSettingsFromReader.
			zos.putNextEntry(new ZipEntry("properties.mxf"));
			final ArrayList<String> settingsLines = Settings.getSettingsLines();
			for (final String line : settingsLines)
				zos.write((line + "\n").getBytes());


			// The update-check and site-protein flags are also written to the ini as TRUE or
			// FALSE. loadSettings reads the SITE and UPDATE properties back after it loads an
			// archive's settings.
			Settings.updateIni("UPDATE", Settings.getCheckForUpdateOnStartup() ? "TRUE" : "FALSE");
			Settings.updateIni("SITE", Settings.getSiteProtein() ? "TRUE" : "FALSE");


		} catch (final IOException e)
		{
			MessageWindow.showErrorDialog("Error writing settings to results", e);
		}

	}


	/**
	 * Writes one spectrum entry in the text layout that getSpectrum reads: scan, retention, mass,
	 * charge, last MS1 file and injection time on one line each, then the encoded peaks appended
	 * without separators or a trailing newline.
	 */
	public static void saveSpectrum(final Spectrum spec)
	{
		try
		{
			try
			{
				// Only the first call can add the folder entry. Later calls repeat the entry name,
				// and the resulting ZipException is ignored.
				zos.putNextEntry(new ZipEntry("spectra/"));
			} catch (final ZipException ze)
			{
				//do nothing this is just about the folder
			}
			zos.putNextEntry(new ZipEntry("spectra/" + spec.getUUID().toString() + ".txt"));
			zos.write((spec.getScan() + "\n").getBytes());
			zos.write((spec.getRetention() + "\n").getBytes());
			zos.write((String.valueOf(spec.getMass()) + "\n").getBytes());
			zos.write((String.valueOf(spec.getCharge()) + "\n").getBytes());
			try
			{
				// If reading the last MS1 file throws, nothing is written in its place.
				zos.write((String.valueOf(spec.getLastMS1File()) + "\n").getBytes());
			} catch (final Exception ex)
			{
				zos.write(("").getBytes());
			}
			zos.write((spec.getInjectionTime() + "\n").getBytes());


			//Writing the base64 coded spectrum
			final SpectrumEntry[] entries = spec.getSpectrum();
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < entries.length; i++)
			{
				final double mass = entries[i].getMass();
				final double intensity = entries[i].getIntensity();
				// Each peak is encoded from its mass and intensity by Spectrum.base64Encode and
				// appended in array order.
				sb.append(Spectrum.base64Encode(mass, intensity));
			}
			zos.write((sb.toString()).getBytes());

			// closeEntry finishes this spectrum before the next entry is opened. I/O errors in
			// this method are dropped without a message.
			zos.closeEntry();

		} catch (final IOException e)
		{
		}
	}


	/**
	 * Copies a spectrum already written to a temporary file into spectra/<uuid>.txt. Every line
	 * gets a \n ending, and the temporary file is not deleted here.
	 */
	public static void saveSpectrumFromTemp(final Path tempFile, final UUID uuid)
	{
		try
		{
			try
			{
				zos.putNextEntry(new ZipEntry("spectra/"));
			} catch (final ZipException e)
			{
				//do nothing this is just about the folder
			}
			zos.putNextEntry(new ZipEntry("spectra/" + uuid.toString() + ".txt"));

			final BufferedReader br = Files.newBufferedReader(tempFile);
			String read = br.readLine();
			while (read != null)
			{
				zos.write((read + "\n").getBytes());
				read = br.readLine();
			}
			br.close();

			zos.closeEntry();
		} catch (final IOException e)
		{
		}
	}

	/**
	 * Copies the FASTA file at the given path into db.fasta, which exportToXiViewer later copies
	 * back out. If the file is missing or cannot be read, the error is ignored and the entry is
	 * left empty or partial.
	 */
	public static void saveFastaFile(final String fasta)
	{
		try
		{
			zos.putNextEntry(new ZipEntry("db.fasta"));

			final File fastaFile = new File(fasta);
			final BufferedReader br = Files.newBufferedReader(fastaFile.toPath());
			String read = br.readLine();
			while (read != null)
			{
				zos.write((read + "\n").getBytes());
				read = br.readLine();
			}
			br.close();

			zos.closeEntry();
		} catch (final IOException e)
		{
		}
	}



	/**
	 * Writes the report lines into report.txt, one line per element; any IOException ends the
	 * method without a message.
	 */
	public static void saveReport(final ArrayList<String> report)
	{
		try
		{
			for (int i = 0; i < 10; i++)
			{
				zos.putNextEntry(new ZipEntry("report.txt"));

				for (final String line : report)
					zos.write((line + "\n").getBytes());

				zos.closeEntry();
			}
		} catch (final IOException e)
		{
		}
	}


	/**
	 * Creating the zipStream all save methods write to
	 */
	public static void startZipStream(final String fileName)
	{
		// Deleting first replaces an existing file of that name. The delete result is ignored, and
		// only a SecurityException is reported.
		try
		{
			new File(fileName).delete();
		} catch (final SecurityException e)
		{
			MessageWindow.showErrorDialog("Could not overwrite original file", e);
		}
		try
		{
			fos = new FileOutputStream(fileName);
		} catch (final FileNotFoundException e)
		{
			MessageWindow.showErrorDialog("Error initiating result file", e);
		}
		// The zip stream writes through a buffer, so the many small writes of the save methods
		// reach the file in larger blocks.
		bos = new BufferedOutputStream(fos);
		zos = new ZipOutputStream(bos);
	}

	/**
	 * Closing the zipStream
	 */
	public static void closeZipStream()
	{
		// Closing the zip stream writes the archive's central directory and closes bos and fos
		// beneath it. ZipFile cannot read an archive that was never closed this way.
		try
		{
			zos.close();
		} catch (final IOException e)
		{
			MessageWindow.showMessageDialog("IO Exception closing Zip file: ", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	//************************************************************************************************************************************************************************************************
	//									Data Extraction

	/**
	 * This methods extracts all results from a given ii-zip
	 * the result set is returned.
	 */
	@SuppressWarnings("null")
	public static ArrayList<Result> loadResult(final String zipFile, final Database db, final boolean gui)
	{
		final ArrayList<Result> resultArrayList = new ArrayList<>();
		// Settings come from the archive first, because the filtering below reads the only-best
		// and consecutive-peptide flags that this call replaces.
		loadSettings(zipFile);

		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			// For a missing Result.csv, getInputStream returns null and the reader constructor
			// throws. The list then stays empty, and the error is shown only when gui is true.
			final InputStream in = zf.getInputStream(new ZipEntry("Result.csv"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);

			for (String line = br.readLine(); line != null; line = br.readLine())
			{
				// Each line is parsed against db and prepared for display before it is kept.
				final Result res = Result.parseResult(line, db);
				res.prepareForGui();

				resultArrayList.add(res);
			}
			br.close();
			reader.close();
			in.close();
			zf.close();
		} catch (final Exception e)
		{

			if (gui) MessageWindow.showErrorDialog("Error loading results", e);
		}

		// The loops below compare only neighbouring results, so results that share a scan must sit
		// next to each other after this sort.
		Collections.sort(resultArrayList, new SortResultsScan());

		try
		{

			// With best-only on, an empty list throws at get(-1). The catch below turns that into
			// the empty-result message.
			if (Settings.getOnlySaveBestResults())
			{
				Result lastResult = resultArrayList.get(resultArrayList.size() - 1);
				// Walking backwards, whenever index i has the same scan as i + 1, the later result
				// is removed, so each scan keeps only its first result in sorted order. For scans
				// A, A, B: at i = 1, A and B differ; at i = 0 the second A is removed, leaving A,
				// B.
				for (int i = resultArrayList.size() - 2; i >= 0; i--)
				{
					final String lastSpectrum = lastResult.getSpectrum().getScan();
					final Result thisResult = resultArrayList.get(i);
					if (thisResult.getSpectrum().getScan().equals(lastSpectrum)) resultArrayList.remove(i + 1);
					lastResult = thisResult;
				}
				if (Settings.getExcludeConsecutivePeptides())
				{
					// Results whose two peptides are consecutive, as judged by
					// Candidate.isConsecutivePeptides, are dropped. Walking backwards keeps each
					// removal from shifting the indices still to be visited.
					for (int i = resultArrayList.size() - 1; i >= 0; i--)
					{
						final Candidate candidate = resultArrayList.get(i).getCandidate();
						if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))) resultArrayList.remove(i);
					}
					return resultArrayList;
				}
				return resultArrayList;
			}

			// Otherwise results that share a scan are numbered 1, 2, 3... A result that stays
			// alone in its scan keeps the rank it was parsed with. Consecutive-peptide results are
			// removed first.
			if (Settings.getExcludeConsecutivePeptides())
			{
				for (int i = resultArrayList.size() - 1; i >= 0; i--)
				{
					final Candidate candidate = resultArrayList.get(i).getCandidate();
					if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))) resultArrayList.remove(i);
				}
			}
			// An empty list throws here, and the catch below reports it.
			Result lastResult = resultArrayList.get(0);
			int rank = 1;
			String lastSpectrum = lastResult.getSpectrum().getScan();
			for (int i = 1; i < resultArrayList.size(); i++)
			{
				final Result thisResult = resultArrayList.get(i);

				// For scans A, A, A, B: at i = 1 the first A gets 1 and the second 2. At i = 2 the
				// second A is set to 2 again and the third to 3. At i = 3, B starts a new scan and
				// rank resets to 1 without being written to B.
				if (thisResult.getSpectrum().getScan().equals(lastSpectrum))
				{
					lastResult.setRank(rank++);
					// set stores the same objects whose rank setRank has just changed.
					resultArrayList.set(i - 1, lastResult);
					thisResult.setRank(rank);
					resultArrayList.set(i, thisResult);
				} else
				{
					// A new scan resets the numbering.
					rank = 1;
				}
				lastResult = thisResult;
				lastSpectrum = lastResult.getSpectrum().getScan();
			}

			if (Settings.getExcludeConsecutivePeptides())
			{
				// Results read with rank -1 are removed only when consecutive-peptide exclusion is
				// on. Otherwise their rank stays -1.
				for (int i = resultArrayList.size() - 1; i >= 0; i--)
					if (resultArrayList.get(i).getRank() == -1) resultArrayList.remove(i);

				return resultArrayList;
			}
			return resultArrayList;

		} catch (final Exception e)
		{
			if (gui) MessageWindow.showErrorDialog("The result file seems to be empty. Check the Score threshold, it might be too high. Set it to -1 and test again.", e);
		}

		return resultArrayList;
	}

	/**
	 * This methods returns the spectrum with given UUID
	 * or an empty spectrum when there is no coresponding spectrumFile
	 */
	public static Spectrum getSpectrum(final UUID uuid, final String zipFile, final boolean gui)
	{
		// The UUID is set before reading. Even when the entry is missing or unreadable, the
		// returned spectrum therefore carries the requested id and has still passed through
		// finalize(true).
		Spectrum spec = new Spectrum();
		spec.setUUID(uuid.toString());
		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			final InputStream in = zf.getInputStream(new ZipEntry("spectra/" + uuid.toString() + ".txt"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);

			// getSpectrumFromTempReader fills the spectrum from the layout written by saveSpectrum
			// or saveSpectrumFromTemp, and its return value replaces spec.
			spec = Spectrum.getSpectrumFromTempReader(spec, br);
			reader.close();
			in.close();
			zf.close();
		} catch (final Exception e)
		{
			if (gui) MessageWindow.showErrorDialog("Error loading spectrum from result file", e);
		}
		spec.finalize(true);
		return spec;
	}

	/**
	 * This methods uses the properties.mxf in the result zip to load all search settings
	 */
	public static void loadSettings(final String zipFile)
	{

		// Any failure to read properties.mxf is ignored, which leaves the current settings in
		// place before the ion types are refreshed.
		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			final InputStream in = zf.getInputStream(new ZipEntry("properties.mxf"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);

			Settings.loadSettingsFromReader(br);
			br.close();
			reader.close();
			in.close();
			zf.close();
		} catch (final Exception e)
		{
		}
		IonType.refreshIons();
		// SITE counts as on only for the exact text TRUE, while update checking counts as on for
		// any UPDATE value other than FALSE.
		Settings.setSiteProtein(Settings.getProperty("SITE").equals("TRUE"));
		Settings.setCheckForUpdateOnStartup(!Settings.getProperty("UPDATE").equals("FALSE"));
	}

	/**
	 * This method returns all proteins and their lengths
	 */
	public static ArrayList<String> getProteinLengths(final String zipFile)
	{

		// Stays null when the archive or the entry cannot be opened. A read error after that
		// returns the lines read so far.
		ArrayList<String> proteinLengths = null;

		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			final InputStream in = zf.getInputStream(new ZipEntry("proteinLength.csv"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);

			proteinLengths = new ArrayList<>();
			for (String line = br.readLine(); line != null; line = br.readLine())
				proteinLengths.add(line);

			zf.close();
		} catch (final Exception e) {}

		return proteinLengths;
	}

	/**
	 * This method returns the lines of coreResult.csv without its header line.
	 */
	public static ArrayList<String> getCoreResults(final String zipFile)
	{

		// Same null rule as getProteinLengths. The first line is skipped as the header, so an
		// entry holding only a header gives an empty list.
		ArrayList<String> coreResult = null;

		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			final InputStream in = zf.getInputStream(new ZipEntry("coreResult.csv"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);

			coreResult = new ArrayList<>();
			br.readLine(); //this is the header
			for (String line = br.readLine(); line != null; line = br.readLine())
				coreResult.add(line);

			zf.close();
		} catch (final Exception e) {}

		return coreResult;
	}

	/**
	 * This method returns a decoy corresponding to the given type
	 */
	public static Decoy loadDecoyDeprecated(final String zipFile, final int type, final boolean gui)
	{
		// Reads decoyBase.csv, the layout that loadDecoys falls back to when decoy.csv is absent.
		final ArrayList<Double> data = new ArrayList<>();
		final ArrayList<Double> decoy = new ArrayList<>();
		int arrayPos = 0;
		// type picks a column pair: TT reads columns 2 and 3, TD reads 4 and 5, DT reads 6 and 7,
		// and DD reads 8 and 9. Any other type reads columns 0 and 1.
		switch (type)
		{
			case 0:
				//TT
				arrayPos = 2;
				break;
			case 1:
				//TD
				arrayPos = 4;
				break;
			case 2:
				//DD
				arrayPos = 8;
				break;
			case 3:
				//DT
				arrayPos = 6;
				break;
			default:
				break;
		}
		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			final InputStream in = zf.getInputStream(new ZipEntry("decoyBase.csv"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);
			for (String line = br.readLine(); line != null; line = br.readLine())
			{
				// Each line adds at most one value to data and one to decoy. Empty, non-numeric or
				// missing cells are skipped, so the two lists can differ in length.
				final String[] dataArray = line.split(";");
				try
				{
					data.add(Double.parseDouble(dataArray[arrayPos]));
				} catch (final Exception e)
				{
					//do nothing
				}

				try
				{
					decoy.add(Double.parseDouble(dataArray[arrayPos + 1]));
				} catch (final Exception e)
				{
					//Do nothing
				}
			}
			br.close();
			reader.close();
			in.close();
			zf.close();
		} catch (final Exception e)
		{
			if (gui) MessageWindow.showMessageDialog("Error loading Decoy. " + e, "Error", JOptionPane.ERROR_MESSAGE);
		}

		// A Decoy is built only when one of the lists has at least two values. Otherwise,
		// including when reading failed, null is returned.
		if (data.size() > 1 || decoy.size() > 1) return new Decoy(data, decoy, type);

		return null;
	}

	/**
	 * This method returns a {@code Map<Integer, Decoy>} corresponding to the given types array
	 */
	public static Map<Integer, Decoy> loadDecoys(final String zipFile, final int[] types, final boolean gui)
	{
		// One list per requested type is made for each of TT, TD and DD; types not in the array
		// get no list.
		final Map<Integer, ArrayList<Double>> tt = new HashMap<>();
		final Map<Integer, ArrayList<Double>> td = new HashMap<>();
		final Map<Integer, ArrayList<Double>> dd = new HashMap<>();
		for (final int type : types)
		{
			tt.put(type, new ArrayList<Double>());
			td.put(type, new ArrayList<Double>());
			dd.put(type, new ArrayList<Double>());
		}
		try
		{
			final ZipFile zf = new ZipFile(zipFile);

			InputStream in = zf.getInputStream(new ZipEntry("decoy.csv"));
			// ZipFile.getInputStream returns null for a missing entry. An archive without
			// decoy.csv is therefore read through loadDecoyDeprecated once per type, and that map
			// may hold null values.
			if (in == null)
			{
				zf.close();
				final Map<Integer, Decoy> decoys = new HashMap<>();
				for (final int type : types)
					decoys.put(type, loadDecoyDeprecated(zipFile, type, gui));
				return decoys;
			}
			final InputStreamReader decoyReader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(decoyReader);

			for (String line = br.readLine(); line != null; line = br.readLine())
			{
				final String[] dataArray = line.split(";");
				// Columns are read in groups of three, each group holding a TT, a TD and a DD
				// value. The group start sets the type: 3 gives 0 (TT), 6 gives 1 (TD), 9 gives 3
				// (DT), 12 gives 2 (DD), and any other start, including 0, gives 4.
				for (int pos = 0; pos < dataArray.length; pos += 3)
				{
					int type = 4;
					switch (pos)
					{
						case 3:
							//TT
							type = 0;
							break;
						case 6:
							//TD
							type = 1;
							break;
						case 9:
							//DT
							type = 3;
							break;
						case 12:
							//DD
							type = 2;
							break;
						default:
							break;
					}

					// A failed parse, a missing column or a type without a list throws, and only
					// that single value is skipped.
					try
					{
						tt.get(type).add(Double.parseDouble(dataArray[pos]));
					} catch (final Exception e)
					{
						//Do nothing
					}

					try
					{
						td.get(type).add(Double.parseDouble(dataArray[pos + 1]));
					} catch (final Exception e)
					{
						//Do nothing
					}

					try
					{
						dd.get(type).add(Double.parseDouble(dataArray[pos + 2]));
					} catch (final Exception e)
					{
						//Do nothing
					}
				}
			}

			br.close();
			decoyReader.close();
			in.close();
			zf.close();
		} catch (final Exception e)
		{
			if (gui) MessageWindow.showMessageDialog("Error loading Decoy. " + e, "Error", JOptionPane.ERROR_MESSAGE);
		}

		// A type gets a Decoy only when one of its three lists holds more than one value. Types
		// with less data are left out of the map rather than mapped to null.
		final Map<Integer, Decoy> decoys = new HashMap<>();
		for (final int type : types)
		{
			if (tt.get(type).size() > 1 || td.get(type).size() > 1 || dd.get(type).size() > 1) decoys.put(type, new Decoy(tt.get(type), td.get(type), dd.get(type), type));
		}
		return decoys;
	}

	public static ArrayList<Spectrum> extractSpectra(final String resultFile)
	{
		final Database db = new Database();
		// Results are loaded with an empty Database.
		final ArrayList<Result> resultArray = loadResult(resultFile, db, true);

		final ArrayList<Spectrum> spectra = new ArrayList<>();
		// Spectrum ids are collected in a set, so a spectrum shared by several results is read
		// only once. The returned order follows the HashSet, not the results.
		final Set<UUID> uuids = new HashSet<>();

		for (final Result res : resultArray)
			uuids.add(res.getSpecID());

		for (final UUID id : uuids)
			spectra.add(getSpectrum(id, resultFile, true));
		System.out.println(uuids.size() + " Spectra extracted");
		return spectra;
	}

	//******************************************************************************************************************
	//							Conversion as spectral library for exporting search data
	/**
	 * This method writes the spectra of all given result files to an mgf file.
	 * @return {@code Map<String, Integer>} with first entry Scan and Second Entry scanID
	 */
	public static Map<String, Integer> saveSpectraToMGF(final File[] files, String mgfFile, final boolean showGUI)
	{
		final ArrayList<Spectrum> allSpectra = new ArrayList<>();
		final Map<String, Integer> spectrumMap = new HashMap<>();

		for (final File file : files)
		{
			final String fileName = file.getAbsolutePath();
			// Only .zhrm archives, read here, and .zhrs archives, read by StavroXResultHandler,
			// contribute spectra; other extensions are ignored.
			switch (FileHandler.getExtension(fileName).toLowerCase())
			{
				case "zhrm":
					allSpectra.addAll(ResultHandler.extractSpectra(fileName));
					break;
				case "zhrs":
					allSpectra.addAll(StavroXResultHandler.extractSpectra(fileName));
					break;
			}
		}

		final File f = new File(mgfFile);
		// When no spectra were found, nothing is written and the map is returned empty.
		if (allSpectra.size() > 0)
		{
			String directory = Settings.getProperty("MASSDIR");
			if (directory.equals("")) directory = Settings.getProperty("DIR");
			// The parent folder of the given file is stored as MASSDIR.
			Settings.updateIni("MASSDIR", f.getParent());

			try
			{
				final String extension = FileHandler.getExtension(mgfFile);

				if (!extension.equalsIgnoreCase("mgf")) mgfFile += ".mgf";

				if (!f.exists()) f.createNewFile();

				PrintWriter pw = null;
				final Writer fw = new FileWriter(mgfFile);
				final Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);

				int specCount = 0;
				for (final Spectrum spec : allSpectra)
				{
					final ArrayList<String> mgfLines = spec.getMgfLines();
					for (final String line : mgfLines)
						pw.println(line);
					// Each scan maps to the position of its spectrum in the output, counting from
					// 0. If two spectra share a scan string, the later position wins.
					spectrumMap.put(spec.getScan(), specCount++);
					pw.println();
				}
				if (pw != null) pw.close();
				if (showGUI)
					MessageWindow.showMessageDialog("Spectra succesfully saved to " + mgfFile, "Spectra extraction successful", JOptionPane.INFORMATION_MESSAGE);

			} catch (final IOException e1)
			{
				MessageWindow.showMessageDialog("Error saving file: " + mgfFile + "\nCheck Rights", "Error", JOptionPane.ERROR_MESSAGE);
			}

		}
		return spectrumMap;
	}

	//******************************************************************************************************************
	//							Conversion to xVis and xiViewer

	/**
	 * This method saves all crosslink results to a .csv file which is readable by xVis.
	 * @return filePath in case somebody needs the filePath
	 */
	public static String exportToXvis(final ArrayList<Result> resultArrayList)
	{
		//checking if uniprotIDs exist
		boolean uniprotHeaders = true;
		// uniprotHeaders stays true only when both peptides of every result are UniProt entries. A
		// single exception switches the whole export to the other entry format.
		for (final Result res : resultArrayList)
			if (!res.getCandidate().getPeptide(true).isUniprot() || !res.getCandidate().getPeptide(false).isUniprot())
			{
				uniprotHeaders = false;
				break;
			}

		final UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");

		// An empty XVISDIR falls back to the general DIR property as the dialog's start folder.
		String directory = Settings.getProperty("XVISDIR");
		if (directory.equals("")) directory = Settings.getProperty("DIR");

		final JFileChooser fc = new JFileChooser(directory);
		fc.setFileFilter(csvFilter);
		final int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String xVisFile = fc.getSelectedFile().getAbsolutePath();

			final String fName = FileHandler.getExtension(xVisFile);
			if (!fName.equalsIgnoreCase("csv")) xVisFile += ".csv";
			// XVISDIR is updated with the full path of the chosen file, extension included.
			Settings.updateIni("XVISDIR", xVisFile);

			final File f = new File(xVisFile);
			if (!f.exists()) try
			{
				f.createNewFile();
			} catch (final IOException e)
			{
				MessageWindow.showErrorDialog("Error initiating CSV file", e);
			}

			try
			{
				if (!f.exists()) f.createNewFile();

				PrintWriter pw = null;
				final Writer fw = new FileWriter(f.getAbsolutePath());
				final Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);

				pw.println("Protein1,Protein2,AbsPos1,AbsPos2,Score,FDR"); //header

				for (final Result res : resultArrayList)
				{
					final int xlType = res.getCandidate().getCrossLinkType();
					// Only inter- and intra-protein crosslinks are exported; other link types are
					// left out.
					if (xlType == Candidate.INTERPROTEIN || xlType == Candidate.INTRAPROTEIN) pw.println(res.toXvisEntry(uniprotHeaders));
				}

				if (pw != null) pw.close();
			} catch (final IOException e)
			{
				MessageWindow.showMessageDialog("Error saving file: " + f.getAbsolutePath() + "\nCheck Rights", "Error", JOptionPane.ERROR_MESSAGE);
			}
			// The path is returned even when writing failed; null means the dialog was cancelled.
			return xVisFile;
		}
		return null;
	}

	/**
	 * This method adds all necessary fasta entries to a proteinLength file which can be imported into xVisClient to map xl-sites to the protein structure.
	 */
	public static boolean exportProteinLengthFile(final ArrayList<String> proteinLengths, final ArrayList<Result> resultArrayList, final String xVisFile)
	{
		// The distinct protein names of all inter- and intra-protein results go into a set, so
		// each protein is looked up once.
		final Set<String> proteins = new HashSet<>();
		for (final Result res : resultArrayList)
		{
			final Candidate cand = res.getCandidate();

			final int xlType = cand.getCrossLinkType();
			if (xlType == Candidate.INTERPROTEIN || xlType == Candidate.INTRAPROTEIN)
			{
				String protein = cand.getPeptide(true).getProtein();
				// The protein text is split at " and " and at position suffixes such as @5-30, and
				// each part is then cut at its first space. "P12345@5-30 and Q9 desc" yields
				// P12345 and Q9.
				String[] dataArray = protein.split("( and )|(@(\\d+)-(\\d+) and )|(@(\\d+)-(\\d+))");
				for (final String prot : dataArray)
					proteins.add(prot.split(" ")[0]);
				protein = cand.getPeptide(false).getProtein();
				dataArray = protein.split("( and )|(@(\\d+)-(\\d+) and )|(@(\\d+)-(\\d+))");
				for (final String prot : dataArray)
					proteins.add(prot.split(" ")[0]);
			}
		}

		final File f = new File(xVisFile);
		if (!f.exists()) try
		{
			f.createNewFile();
		} catch (final IOException e)
		{
			MessageWindow.showErrorDialog("Error initiating csv file", e);
		}

		try
		{
			if (!f.exists()) f.createNewFile();

			PrintWriter pw = null;
			final Writer fw = new FileWriter(f.getAbsolutePath());
			final Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			pw.println("user-defined name,Length");

			for (final String thisName : proteins)
			{
				boolean found = false;
				// Each name is matched by substring against the stored lines, after each line is
				// cut at its first @ and a leading > is dropped from the name. The first match
				// wins.
				for (String protein : proteinLengths)
				{
					protein = protein.split("@")[0];
					if (protein.contains(thisName.replaceFirst(">", "")))
					{
						// The text before the line's first space and the text after its first
						// comma form the entry, so ">P12345 desc,245" becomes ">P12345,245".
						pw.println(protein.split(" ")[0] + "," + protein.split(",")[1]);
						found = true;
						break;
					}
				}
				// The first name that is not found shows a message and stops the lookup, so names
				// after it get no line.
				if (!found)
				{
					MessageWindow.showMessageDialog("<html><body style='width:200px'>The protein " + thisName + " could not be found in the fasta file. Make sure, you selected the same fasta file that you used for the analysis.</body></html>", "Error during export", JOptionPane.ERROR_MESSAGE);
					break;
				}
			}

			// With the crap option on, proteins from the bundled crap.fasta whose short name
			// equals a collected name are appended as well.
			if (Settings.getIncludeCrap())
			{
				final InputStream crapStream = ResultHandler.class.getResourceAsStream("/crap.fasta");
				final InputStreamReader crapReader = new InputStreamReader(crapStream);
				final BufferedReader br = new BufferedReader(crapReader);

				FastaHandler.openFastaFromStream(br);
				while (FastaHandler.isReady())
				{
					final Protein protein = FastaHandler.getNextProtein();
					final String name = protein.getShortName();
					for (final String thisName : proteins)
						if (name.equals(thisName))
						{
							pw.println(protein.toProteinLengthEntry());
							break;
						}
				}

				FastaHandler.closeFasta();
			}

			if (pw != null) pw.close();
		} catch (final IOException e)
		{
			MessageWindow.showMessageDialog("Error saving file: " + f.getAbsolutePath() + "\nCheck Rights", "Error", JOptionPane.ERROR_MESSAGE);
		}

		// The result is true whatever happened above.
		return true;
	}

	public static void exportToXiViewer(final String fileName, final String zipFile, final ArrayList<Result> resultArrayList)
	{

		// Writes three files that share the fileName prefix: a copy of the archive's db.fasta, the
		// spectra as MGF and the crosslink CSV. Failures while copying the FASTA are ignored.
		String fastaFile = fileName + "_sequences.fasta";
		try
		{
			final ZipFile zf = new ZipFile(zipFile);
			final InputStream in = zf.getInputStream(new ZipEntry("db.fasta"));
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader br = new BufferedReader(reader);

			PrintWriter pw = null;
			final Writer fw = new FileWriter(fastaFile);
			final Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);

			for (String line = br.readLine(); line != null; line = br.readLine())
				pw.println(line);

			if (pw != null) pw.close();
			zf.close();
		} catch (final Exception e)
		{}

		String mgfFile = fileName + "_spectra.mgf";
		final File[] files = { new File(zipFile) };
		// The scan-to-index map from the MGF export supplies the ScanId column, so the MGF has to
		// be written before the CSV rows.
		final Map<String, Integer> spectrumMap = saveSpectraToMGF(files, mgfFile, false);

		final String csvFile = fileName + "_XL.csv";
		final String header = "PepSeq1,PepSeq2,PepPos1,PepPos2,LinkPos1,LinkPos2,Protein1,Protein2,Charge,CrossLinkerModMass,ScanId,Scan,PeakListFileName,Rank,FragmentTolerance,IonTypes,ExpMz,CalcMz,Decoy1,Decoy2,Score,isDecoy,isTT,isTD,isDD";
		PrintWriter pw = null;
		try
		{
			final Writer fw = new FileWriter(csvFile);
			final Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			pw.println(header);

			for (final Result res : resultArrayList)
			{
				final Candidate cand = res.getCandidate();

				final int xlType = cand.getCrossLinkType();
				// Dead-end and intrapeptide results are skipped.
				if (xlType == Candidate.DEADEND || xlType == Candidate.INTRAPEPTIDE) continue;

				// Sequences are rewritten for the viewer: m becomes Mox, B becomes Ccm, and
				// bracket characters are removed, so "PEmB[K]" becomes "PEMoxCcmK".
				final String pep1 = cand.getPeptide(true).getSequence().replaceAll("m", "Mox").replaceAll("B", "Ccm").replaceAll("[\\[\\]\\{\\}]", "");
				final String pep2 = cand.getPeptide(false).getSequence().replaceAll("m", "Mox").replaceAll("B", "Ccm").replaceAll("[\\[\\]\\{\\}]", "");

				final int linkPos1 = res.getBestLinkPos().getIntPos1();
				final int linkPos2 = res.getBestLinkPos().getIntPos2();

				// Only the first protein of the peptide's database entry is used, cut at its first
				// comma.
				String protein1 = cand.getPeptide(true).getDbEntry().getProteinArray().get(0).getUniprotID().split(",")[0];
				String protein2 = cand.getPeptide(false).getDbEntry().getProteinArray().get(0).getUniprotID().split(",")[0];

				int pepPos1 = cand.getPeptide(true).getFrom();
				int pepPos2 = (cand.getCrossLinkType() == Candidate.INTRAPEPTIDE) ? linkPos1 : cand.getPeptide(false).getFrom();
				// Peptide positions of 0 are raised to 1, as is a rank of 0 below.
				pepPos1 = pepPos1 == 0 ? 1 : pepPos1;
				pepPos2 = pepPos2 == 0 ? 1 : pepPos2;

				final int charge = res.getSpectrum().getCharge();

				final double modMass = res.getCandidate().getLinker().getRealMass();
				// Commas are replaced with "_" so the scan cannot break the CSV columns. The map
				// lookup uses the original scan string, and unboxing a missing key throws, which
				// ends the loop.
				final String scan = res.getSpectrum().getScan().replaceAll(",", "_");
				final int scanID = spectrumMap.get(res.getSpectrum().getScan());
				final String peakListFileName = (new File(mgfFile)).getName();

				int rank = res.getRank();
				rank = rank == 0 ? 1 : rank;
				final String fragmentTolerance = String.valueOf(Settings.getPrecisionMS2()) + " " + Settings.getMS2UnitString();
				final String types = Settings.getIonType();

				String ionTypes = "peptide";

				// Each ion type character is appended after "peptide", so "by" gives
				// "peptide;b;y".
				for (int i = 0; i < types.length(); i++)
					ionTypes += ";" + types.charAt(i);

				final double ExpMz = res.getSpectrum().getMass();

				final double CalcMz = cand.getRealMass(charge);

				// A peptide counts as decoy when getDecoy is non-zero, and its protein then gets a
				// DECOY: prefix.
				final boolean pep1Decoy = cand.getPeptide(true).getDecoy() != 0;
				final boolean pep2Decoy = cand.getPeptide(false).getDecoy() != 0;

				String decoy1 = "FALSE";
				if (pep1Decoy)
				{
					decoy1 = "TRUE";
					protein1 = "DECOY:" + protein1;
				}

				String decoy2 = "FALSE";
				if (pep2Decoy)
				{
					decoy2 = "TRUE";
					protein2 = "DECOY:" + protein2;
				}

				final double Score = res.getFinalScore();

				// isTD is true when exactly one peptide is decoy, isDD when both are, and isTT
				// when neither is.
				final String isDecoy = (pep1Decoy || pep2Decoy) ? "TRUE" : "FALSE";
				final String isTT = (pep1Decoy || pep2Decoy) ? "FALSE" : "TRUE";
				final String isTD = (pep1Decoy != pep2Decoy) ? "TRUE" : "FALSE";
				final String isDD = (pep1Decoy && pep2Decoy) ? "TRUE" : "FALSE";

				pw.println(pep1 + "," + pep2 + "," + pepPos1 + "," + pepPos2 + "," + linkPos1 + "," + linkPos2 + "," + protein1 + "," + protein2 + "," + charge + "," + modMass + "," + scanID + "," + scan + "," + peakListFileName + "," + rank + "," + fragmentTolerance + "," + ionTypes + "," + ExpMz + "," + CalcMz + "," + decoy1 + "," + decoy2 + "," + Score + "," + isDecoy + "," + isTT + "," + isTD + "," + isDD);

			}
		} catch (final Exception e)
		{
			// Any exception ends the loop and is only printed; the rows already written are kept.
			System.out.println(e);
		}

		try
		{
			// The writer is closed outside the loop's try, so the rows written are flushed even
			// after an exception.
			if (pw != null) pw.close();
		} catch (final Exception e)
		{}
	}
}

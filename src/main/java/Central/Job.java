/*
 * Describes one queued analysis by four file paths plus a status that starts as "waiting" and
 * changes only through setStatus. toEntry writes the paths ';'-separated in the fixed order fasta,
 * settings, mass, output, the layout CSVHandler.loadCSV splits back into fields. The status is not
 * part of that line.
 */
package Central;

/**
 * One analysis of the job queue
 *
 */
public class Job {

	private String fastaFile;
	private String settingsFile;
	private String massFile;
	private String outputFile;
	private String status = "waiting";

	public Job(String fastaFile, String settingsFile, String massFile, String outputFile) {
		this.fastaFile = fastaFile;
		this.settingsFile = settingsFile;
		this.massFile = massFile;
		this.outputFile = outputFile;
	}

	public String getFastaFile() {
		return fastaFile;
	}

	public void setFastaFile(String fastaFile) {
		this.fastaFile = fastaFile;
	}

	public String getSettingsFile() {
		return settingsFile;
	}

	public void setSettingsFile(String settingsFile) {
		this.settingsFile = settingsFile;
	}

	public String getMassFile() {
		return massFile;
	}

	public void setMassFile(String massFile) {
		this.massFile = massFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the line of the saved job queue
	 */
	public String toEntry() {
		return fastaFile + ";" + settingsFile + ";" + massFile + ";" + outputFile;
	}
}

/*
 * Reads one or more mzML files with a SAX parser and builds a Spectrum for each spectrum element,
 * returning the MinimalSpectrum form of every MS2 spectrum that has peaks and a high enough
 * charge. An anonymous handler gathers cvParam metadata and decodes each base64 binary array into
 * m/z or intensity lists, then on the closing spectrum tag fills and finalizes the spectrum. MS1
 * spectra are written to the temp folder and kept as the latest MS1. Each later MS2 goes to a
 * thread pool whose task can correct the precursor mass against that MS1, saves the spectrum and
 * adds it to a synchronized list. loadmzML waits for the pool before returning that list.
 */
package FileHandler;

import Central.MinimalSpectrum;
import Central.Spectrum;

import GUI.JobQueue;
import GUI.MessageWindow;
import GUI.StartFrame;

import Main.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.swing.SwingWorker;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds per-load state shared by loadmzML, its SAX handler and the worker tasks; each call to
 * loadmzML replaces the list, the futures list and the executor.
 */
class mzMLHandler {

    /**
     * Suffix for every scan id, set from the current file just before that file is parsed and read
     * by the handler when each spectrum starts.
     */
    private String fileName;
    private ExecutorService executor;
    private List<Future<Double>> executionList;
    /**
     * Pool threads and the parser thread both add here, so entries from pooled tasks need not
     * follow file order.
     */
    private List<MinimalSpectrum> minSpecList;

    /**
     * Work unit for one MS2 spectrum that has a preceding MS1; it runs on a pool thread, or on the
     * parser thread when the full queue makes CallerRunsPolicy run it there.
     */
    private class ProcessSpectrumMzML implements Callable<Double> {

        private final Spectrum spectrum;
        private final Spectrum lastMS1;
        private final boolean correctPrecursor;
        private final Path tempFolder;

        private ProcessSpectrumMzML(Spectrum spectrum, Spectrum lastMS1, Path tempFolder, boolean correctPrecursor) {
            this.spectrum = spectrum;
            this.lastMS1 = lastMS1;
            this.correctPrecursor = correctPrecursor;
            this.tempFolder = tempFolder;
        }

        @Override
        public Double call() throws Exception {
            // The handler submits a task only when lastMS1 is set, so in practice correction
            // depends on the setting alone.
            if (lastMS1 != null && correctPrecursor) {
                spectrum.correctPrecursorMass(lastMS1);
            }
            Spectrum.saveSpectrumToTemp(spectrum, tempFolder, "MS2");
            // This is the outer instance's synchronized list, so adds from several workers at once
            // are serialized.
            minSpecList.add(spectrum.getMinimalSpectrum());
            // The returned value is constant; the task's effect is the saved file and the added
            // list entry.
            return 0.0;
        }
    }

    /**
     * Inflates a zlib stream in one pass; the buffer is twice the input size and the loop drains
     * it repeatedly until the inflater reports the end of the stream, failing if the input ends first.
     */
    private static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        // For example, a 1000-byte input gets a 2000-byte buffer; output larger than that just
        // takes more passes of the loop.
        byte[] buffer = new byte[data.length * 2];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // A zero count while the inflater still wants input or a dictionary means the data
            // stopped before the end of the stream; without this check the loop would never end.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Incomplete compressed data");
            }
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();

        return output;
    }

    /**
     * task may be null, in which case no progress is reported; mode 1 expects a JobQueue.Task and
     * mode 0 a StartFrame.ProgressBar.Task. specCount is the divisor for progress across all given
     * files.
     */
    public List<MinimalSpectrum> loadmzML(SwingWorker<Void, Void> task, int mode, int specCount, Path tempFolder, File... files) {
        // A fresh list per call, synchronized because worker threads add to it concurrently.
        minSpecList = Collections.synchronizedList(new ArrayList<MinimalSpectrum>());
        executionList = new ArrayList<Future<Double>>();
        int processors = Runtime.getRuntime().availableProcessors();
        if (Settings.getRunInBackground()) {
            // Core size is half the processors, capped at the maximum of 1.
            executor = new ThreadPoolExecutor(Math.min((int) (0.5 * processors), 1), 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue(1, true), new ThreadPoolExecutor.CallerRunsPolicy());
        } else {
            // With a full queue CallerRunsPolicy makes the parser thread run the task itself,
            // which throttles parsing; e.g. 8 processors gives 7 threads and a queue of 24. A
            // single processor still gets 1 thread.
            executor = new ThreadPoolExecutor(Math.max(1, processors - 1), Math.max(1, processors - 1), 1, TimeUnit.MINUTES, new ArrayBlockingQueue(processors * 3, true), new ThreadPoolExecutor.CallerRunsPolicy());
        }
        // Read once, so every task of this load uses the same setting even if it changes during
        // the load.
        final boolean correctPrecursor = Settings.getCorrectPrecursorMasses();
        try {
            // One handler instance is reused for every file, so its counters, flags and lastMS1
            // carry over between files; the first MS2 spectra of a file can be paired with the
            // last MS1 of the previous file.
            DefaultHandler handler = new DefaultHandler() {
                // Set by the m/z or intensity cvParam of a binaryDataArray and cleared at the end
                // of its binary element, so each array alone decides which list its values fill.
                boolean mz = false;
                boolean intens = false;
                int spectra = 0;
                int prog = 0;
                // Precision and compression persist across arrays and spectra until another
                // cvParam changes them; these defaults apply only until the first such cvParam.
                boolean prec64bit = true;
                boolean zlib = true;
                private Spectrum spectrum;
                // Non-null only between a binary start and end tag, which limits characters() to
                // the base64 text.
                StringBuilder sb = null;
                // Rebuilt for each array; the end of the spectrum pairs the two lists index by
                // index.
                private ArrayList<Double> masses;
                private ArrayList<Double> intensities;
                // Latest MS1, passed by reference to every task created until the next MS1
                // replaces it.
                private Spectrum lastMS1 = null;
                private int z = 0;
                // When charge states are ignored every MS2 gets charge 1 against a threshold of 0,
                // so none is dropped for its charge.
                private int minCharge = Settings.isIgnoreChargeState() ? 0 : Settings.getMinCharge();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (qName.equalsIgnoreCase("spectrum")) {
                        // Progress uses the count before this spectrum, e.g. specCount 200 and the
                        // 51st spectrum give 100*50/200 = 25; counts beyond specCount are clamped
                        // to 100.
                        int progress = (100 * spectra++) / specCount;
                        if (progress > 100) {
                            progress = 100;
                        }
                        // Only increases are sent, so each percentage is reported once.
                        if (progress > prog && task != null) {
                            prog = progress;
                            if (mode == 1) {
                                ((JobQueue.Task) task).setProgressOverride(prog);
                                System.out.println(prog + "%");
                            } else if (mode == 0) {
                                ((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
                            }
                        }
                        spectrum = new Spectrum();
                        // The index attribute is the fallback; an id token such as scan=42
                        // replaces it with 42.
                        String scanNumber = attributes.getValue("index");
                        String[] content = attributes.getValue("id").split(" ");
                        for (String temp : content) {
                            if (temp.startsWith("scan=")) {
                                scanNumber = temp.split("=")[1];
                            }
                        }
                        // With neither value present a blank stands in so the id still ends with
                        // the file suffix.
                        if (scanNumber == null) {
                            scanNumber = " ";
                        }
                        spectrum.setScan(scanNumber + fileName);
                    }
                    if (qName.equalsIgnoreCase("binary")) {
                        sb = new StringBuilder();
                    }
                    if (qName.equalsIgnoreCase("cvParam")) {
                        String accession = attributes.getValue("accession");
                        // cvParams are matched by accession whichever element holds them, and each
                        // one applies to the spectrum currently open.
                        if (accession.equalsIgnoreCase("MS:1000744")) {//PreMass
                            try {
                                spectrum.setMass(Double.parseDouble(attributes.getValue("value")));
                            } catch (NumberFormatException e) {
                                MessageWindow.showErrorDialog("Error parsing MS data", e);
                            }
                        }
                        if (accession.equalsIgnoreCase("MS:1000041")) {
                            try {
                                // The spectrum's own charge is what the MS2 filter at the end of
                                // the spectrum reads.
                                z = Integer.parseInt(attributes.getValue("value"));
                                spectrum.setCharge(z);
                            } catch (NumberFormatException e) {
                                MessageWindow.showErrorDialog("Error parsingMS data", e);
                            }
                        }
                        if (accession.equalsIgnoreCase("MS:1000927")) {//Injection Time
                            try {
                                double injectionTime = Double.parseDouble(attributes.getValue("value"));
                                spectrum.setInjectionTime(injectionTime);
                            } catch (NumberFormatException e) {
                                MessageWindow.showErrorDialog("Error parsingMS data", e);
                            }
                        }
                        if (accession.equalsIgnoreCase("MS:1000016")) {
                            try {
                                double scanTime = Double.parseDouble(attributes.getValue("value"));
                                String unit = attributes.getValue("unitName");
                                // Seconds pass through unchanged; 1.5 minute becomes 90 and 2500
                                // millisecond becomes 2.5, which the int cast truncates to 2. A
                                // missing unitName makes the switch throw, so the catch stores the
                                // raw value text instead.
                                switch (unit) {
                                    case "minute":
                                        scanTime = 60.0 * scanTime;
                                        break;
                                    case "millisecond":
                                        scanTime = scanTime / 1000.0;
                                        break;
                                }
                                spectrum.setRetentionTime((int) scanTime);
                            } catch (Exception e) {
                                spectrum.setRetention(attributes.getValue("value"));
                            }
                        }
                        if (accession.equalsIgnoreCase("MS:1000511")) {
                            try {
                                spectrum.setMsLevel(Integer.parseInt(attributes.getValue("value")));
                            } catch (Exception e) {
                                // keep the previous MS level
                            }
                        }
                        // These flags describe the next binary element; in mzML an array's
                        // cvParams come before its binary tag, so they are set by the time the
                        // data is decoded.
                        if (accession.equalsIgnoreCase("MS:1000521")) {//32-bit
                            prec64bit = false;
                        }
                        if (accession.equalsIgnoreCase("MS:1000523")) {//64-bit
                            prec64bit = true;
                        }
                        if (accession.equalsIgnoreCase("MS:1000574")) {//ZLIB
                            zlib = true;
                        }
                        if (accession.equalsIgnoreCase("MS:1000576")) {//uncompressed
                            zlib = false;
                        }
                        if (accession.equalsIgnoreCase("MS:1000514")) {//mz
                            mz = true;
                        }
                        if (accession.equalsIgnoreCase("MS:1000515")) {//intens
                            intens = true;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (qName.equalsIgnoreCase("spectrum")) {
                        // Adds m/z and intensity values pairwise, relying on both arrays of this
                        // spectrum having the same length.
                        for (int i = 0; i < masses.size(); i++) {
                            spectrum.addEntry(masses.get(i), intensities.get(i));
                        }
                        // Done on the parser thread before the spectrum is saved or shared with
                        // any task.
                        spectrum.finalize(false);
                        if (spectrum.getMsLevel() == 1) {
                            lastMS1 = spectrum;
                            // The MS1 is saved here on the parser thread, before any later MS2
                            // reads its temp file reference.
                            Spectrum.saveSpectrumToTemp(lastMS1, tempFolder, "MS1");
                        } else {
                            if (Settings.isIgnoreChargeState()) {
                                spectrum.setCharge(1);
                            }
                            // MS2 spectra with no peaks or with charge below minCharge are dropped
                            // and never reach the result.
                            if (spectrum.getDataCount() > 0 && spectrum.getCharge() >= minCharge) {
                                if (lastMS1 != null) {
                                    spectrum.setLastMS1File(lastMS1.getTempFile());
                                    Callable<Double> worker = new ProcessSpectrumMzML(spectrum, lastMS1, tempFolder, correctPrecursor);
                                    Future<Double> submit = executor.submit(worker);
                                    executionList.add(submit);
                                } else {
                                    // MS2 spectra before the first MS1 are saved on the parser
                                    // thread without precursor correction, since there is no MS1
                                    // to correct against.
                                    Spectrum.saveSpectrumToTemp(spectrum, tempFolder, "MS2");
                                    minSpecList.add(spectrum.getMinimalSpectrum());
                                }
                            }
                        }
                    }
                    if (qName.equalsIgnoreCase("binary")) {
                        if (mz) {
                            // A new list replaces any earlier array of the same kind in this
                            // spectrum.
                            masses = new ArrayList<>();
                        }
                        if (intens) {
                            intensities = new ArrayList<>();
                        }
                        if (sb != null) {
                            try {
                                // Text of two characters or fewer is skipped, which leaves the
                                // list just created empty.
                                if (sb.length() > 2) {
                                    byte[] array = Spectrum.base64Decode(sb.toString());
                                    byte[] decompressedArray;
                                    if (zlib) {
                                        decompressedArray = decompress(array);
                                    } else {
                                        decompressedArray = array;
                                    }
                                    if (prec64bit) {
                                        // mzML stores little-endian values while ByteBuffer reads
                                        // big-endian by default, so each 8-byte group is reversed:
                                        // byte i+7 goes to position 0 and byte i to position 7.
                                        for (int i = 0; i < decompressedArray.length; i = i + 8) {

                                            byte[] byteArray = new byte[8];

                                            for (int k = 0; k < 8; k++) {
                                                byteArray[k] = decompressedArray[i + 7 - k];
                                            }

                                            double value = ByteBuffer.wrap(byteArray).getDouble();
                                            if (mz) {
                                                masses.add(value);
                                            }
                                            if (intens) {
                                                intensities.add(value);
                                            }

                                        }

                                    } else {

                                        // The same reversal for 4-byte floats, widened to double;
                                        // e.g. 40 decoded bytes give 10 values.
                                        for (int i = 0; i < decompressedArray.length; i = i + 4) {

                                            byte[] byteArray = new byte[4];
                                            for (int k = 0; k < 4; k++) {
                                                byteArray[k] = decompressedArray[i + 3 - k];
                                            }
                                            double value = ByteBuffer.wrap(byteArray).getFloat();
                                            if (mz) {
                                                masses.add(value);
                                            }
                                            if (intens) {
                                                intensities.add(value);
                                            }
                                        }

                                    }
                                }
                            } catch (IOException | DataFormatException e) {
                                // A decode failure shows a dialog and leaves this array's list
                                // empty, and parsing goes on with the next element.
                                MessageWindow.showErrorDialog("Error loading mzML file ", e);
                            }
                            // Cleared so text outside a binary element is no longer collected.
                            sb = null;
                        }
                        // Reset so a later array with no m/z or intensity cvParam fills neither
                        // list.
                        mz = false;
                        intens = false;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    // SAX may deliver one text node in several chunks, so they are appended.
                    if (sb != null) {
                        sb.append(new String(ch, start, length));
                    }
                }
            };
            for (File file : files) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = factory.newSAXParser();
                fileName = "~" + FileHandler.getFileNoExtension(file.getName());
                saxParser.parse(file.getAbsoluteFile(), handler);
            }
        } catch (Exception e) {
            // Any failure stops the remaining files, but spectra already collected or queued are
            // still awaited and returned.
            MessageWindow.showErrorDialog("Error loading mzML file ", e);
        }
        System.out.println("Finishing last Spectra");
        // Polls the pool's active thread count until it reaches zero or 60 seconds pass; queued
        // tasks are still drained by the shutdown that follows.
        int active = ((ThreadPoolExecutor) executor).getActiveCount();
        long tim = System.currentTimeMillis();
        while (active > 0) {
            active = ((ThreadPoolExecutor) executor).getActiveCount();
            if (System.currentTimeMillis() - tim > 1000 * 60) {
                break;
            }
        }
        // shutdown accepts no new tasks but lets queued ones finish; awaitTermination then blocks
        // up to 20 minutes, and on timeout the list is returned while tasks still running may add
        // to it.
        executor.shutdown();
        try {
            System.out.println(executor.awaitTermination(20, TimeUnit.MINUTES) ? "" : "Timeout occurred");
        } catch (InterruptedException e) {
            MessageWindow.showErrorDialog("Error loading mzML file ", e);
        }
        return minSpecList;

    }

}

/*
 * Reads one or more mzXML files with a SAX parser and builds a Spectrum per scan element,
 * returning the MinimalSpectrum form of every MS2 spectrum that has peaks and a high enough
 * charge. The handler takes MS level, scan number and retention time from scan attributes, the
 * precursor m/z and charge from precursorMz, and decodes the base64 peaks element into interleaved
 * m/z and intensity pairs. When a scan closes, or a nested scan opens, the spectrum is finalized:
 * MS1 scans are saved and kept as the latest MS1, and later MS2 scans go to a thread pool that can
 * correct the precursor mass, saves them and adds them to a synchronized list. loadmzXML then
 * shuts the pool down and waits.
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
 * Holds per-load state shared by loadmzXML, its SAX handler and the worker tasks; each call to
 * loadmzXML replaces the list, the futures list and the executor.
 */
class mzXMLHandler {

    /**
     * Suffix for every scan id, set from the current file just before that file is parsed.
     */
    private String fileName;
    private ExecutorService executor;
    private List<Future<Double>> executionList;
    /**
     * Pool threads and the parser thread both add here; entries from pooled tasks need not follow
     * file order.
     */
    private List<MinimalSpectrum> minSpecList;

    /**
     * Work unit for one MS2 scan that has a preceding MS1, run on a pool thread or, with a full
     * queue, on the parser thread.
     */
    private class ProcessSpectrumMzXML implements Callable<Double> {

        private final Spectrum spectrum;
        private final Spectrum lastMS1;
        private final boolean correctPrecursor;
        private final Path tempFolder;

        private ProcessSpectrumMzXML(Spectrum spectrum, Spectrum lastMS1, Path tempFolder, boolean correctPrecursor) {
            this.spectrum = spectrum;
            this.lastMS1 = lastMS1;
            this.correctPrecursor = correctPrecursor;
            this.tempFolder = tempFolder;
        }

        @Override
        public Double call() throws Exception {
            // Tasks are only created when lastMS1 is set, so correction depends on the setting
            // alone.
            if (lastMS1 != null && correctPrecursor) {
                spectrum.correctPrecursorMass(lastMS1);
            }
            Spectrum.saveSpectrumToTemp(spectrum, tempFolder, "MS2");
            // Adds to the outer synchronized list, so concurrent workers are serialized.
            minSpecList.add(spectrum.getMinimalSpectrum());
            // The returned value is constant; the effect is the saved file and the list entry.
            return 0.0;
        }
    }

    /**
     * One-pass zlib inflate with a buffer twice the input size; the loop stops when the
     * inflater reports finished, or throws when the data ends before that.
     */
    private static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        // For example, a 500-byte input gets a 1000-byte buffer; larger output takes more passes
        // of the loop.
        byte[] buffer = new byte[data.length * 2];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // Without this check, data that stops before the end of the stream would make the loop
            // spin forever.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Incomplete zlib data");
            }
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();

        return output;
    }

    /**
     * task may be null, which turns off progress; mode 1 expects a JobQueue.Task and mode 0 a
     * StartFrame.ProgressBar.Task; specCount is the progress divisor for all files together.
     */
    public List<MinimalSpectrum> loadmzXML(SwingWorker<Void, Void> task, int mode, int specCount, Path tempFolder, File... files) {
        minSpecList = Collections.synchronizedList(new ArrayList<MinimalSpectrum>());
        executionList = new ArrayList<Future<Double>>();
        int processors = Runtime.getRuntime().availableProcessors();
        if (Settings.getRunInBackground()) {
            // Core size is half the processors, capped at the maximum of 1.
            executor = new ThreadPoolExecutor(Math.min((int) (0.5 * processors), 1), 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue(1, true), new ThreadPoolExecutor.CallerRunsPolicy());
        } else {
            // CallerRunsPolicy lets the parser thread run tasks once the queue of three per
            // processor is full; a single processor still gets 1 thread.
            executor = new ThreadPoolExecutor(Math.max(1, processors - 1), Math.max(1, processors - 1), 1, TimeUnit.MINUTES, new ArrayBlockingQueue(processors * 3, true), new ThreadPoolExecutor.CallerRunsPolicy());
        }
        // Read once so every task of this load sees the same setting.
        final boolean correctPrecursor = Settings.getCorrectPrecursorMasses();
        try {
            // One handler serves every file, so counters, flags and lastMS1 carry over; a file's
            // first MS2 scans can be paired with the previous file's last MS1.
            DefaultHandler handler = new DefaultHandler() {
                int spectra = 0;
                int prog = 0;
                // peaks and precmz mark whose text characters() collects; scan is true while a
                // scan is open and not yet finalized, which lets a nested scan close its parent
                // early.
                boolean peaks = false;
                boolean scan = false;
                boolean precmz = false;
                // Precision and compression persist from one peaks element to the next; these
                // defaults hold only until a peaks element sets them.
                boolean prec64bit = true;
                boolean zlib = true;

                private Spectrum spectrum;
                private Spectrum lastMS1;
                StringBuilder sb = null;
                private int z = 0;
                // When charge states are ignored every MS2 gets charge 1 against a threshold of 0,
                // so none is dropped for its charge.
                private int minCharge = Settings.isIgnoreChargeState() ? 0 : Settings.getMinCharge();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (qName.equalsIgnoreCase("SCAN")) {
                        // Every scan element counts, nested ones included; e.g. specCount 400 and
                        // the 101st scan give 100*100/400 = 25, with overflow clamped to 100.
                        int progress = (100 * spectra++) / specCount;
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
                        if (scan) {
                            // A nested scan starts: complete the enclosing scan, whose peaks are read.
                            endElement(uri, localName, qName);
                        }
                        spectrum = new Spectrum();
                        try {
                            // A missing or unparsable msLevel makes the scan count as MS2.
                            spectrum.setMsLevel(Integer.valueOf(attributes.getValue("msLevel")));
                        } catch (Exception e) {
                            spectrum.setMsLevel(2);
                        }
                        String scanNumber = attributes.getValue("num");
                        if (scanNumber == null) {
                            scanNumber = " ";
                        }
                        spectrum.setScan(scanNumber + fileName);
                        String rt = attributes.getValue("retentionTime");
                        // Keeps only the first run of digits, e.g. PT123.45S gives 123, so
                        // fractional seconds are dropped.
                        spectrum.setRetention(rt.replaceAll(".*?(\\d+).*", "$1"));
                        scan = true;
                    }
                    if (qName.equalsIgnoreCase("PRECURSORMZ")) {
                        try {
                            // Integer.parseInt(null) also throws NumberFormatException, so a
                            // missing precursorCharge yields charge 1.
                            z = Integer.parseInt(attributes.getValue("precursorCharge"));
                        } catch (NumberFormatException e) {
                            z = 1;
                        }
                        spectrum.setCharge(z);
                        precmz = true;
                        // The precursor m/z is element text, collected until the end tag.
                        sb = new StringBuilder();
                    }
                    if (qName.equalsIgnoreCase("PEAKS")) {
                        peaks = true;
                        // An absent precision or compressionType keeps the previous peaks
                        // element's value.
                        String precision = attributes.getValue("precision");
                        if (precision != null) {
                            prec64bit = precision.equals("64");
                        }
                        String compress = attributes.getValue("compressionType");
                        if (compress != null) {
                            zlib = compress.equals("zlib");
                        }
                        sb = new StringBuilder();
                    }

                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    // The scan flag stops a second finalization when the outer scan's own end tag
                    // arrives after a nested scan has already closed it.
                    if (scan && qName.equalsIgnoreCase("SCAN")) {
                        // Done on the parser thread before the spectrum is saved or shared with a
                        // task.
                        spectrum.finalize(false);
                        if (spectrum.getMsLevel() == 1) {
                            lastMS1 = spectrum;
                            // Saved on the parser thread before any later MS2 reads this MS1's
                            // temp file reference.
                            Spectrum.saveSpectrumToTemp(lastMS1, tempFolder, "MS1");
                        } else {
                            if (Settings.isIgnoreChargeState()) {
                                spectrum.setCharge(1);
                            }
                            // MS2 scans with no peaks or with charge below minCharge are dropped
                            // from the result.
                            if (spectrum.getDataCount() > 0 && spectrum.getCharge() >= minCharge) {
                                if (lastMS1 != null) {
                                    spectrum.setLastMS1File(lastMS1.getTempFile());
                                    Callable<Double> worker = new ProcessSpectrumMzXML(spectrum, lastMS1, tempFolder, correctPrecursor);
                                    Future<Double> submit = executor.submit(worker);
                                    executionList.add(submit);
                                } else {
                                    // MS2 scans before the first MS1 are saved here without
                                    // correction, since there is no MS1 to correct against.
                                    Spectrum.saveSpectrumToTemp(spectrum, tempFolder, "MS2");
                                    minSpecList.add(spectrum.getMinimalSpectrum());
                                }
                            }
                        }
                        scan = false;
                    }
                    if (precmz && qName.equalsIgnoreCase("PRECURSORMZ")) {
                        // Double.parseDouble ignores surrounding whitespace in the collected text.
                        spectrum.setMass(Double.parseDouble(sb.toString()));
                        precmz = false;
                        sb = null;
                    }
                    // peaks has no child elements, so the first end tag after its start is its
                    // own.
                    if (peaks) {
                        if (sb != null) {
                            try {
                                // Text of two characters or fewer is skipped and adds no peaks.
                                if (sb.length() > 2) {
                                    byte[] array = Spectrum.base64Decode(sb.toString());
                                    byte[] decompressedArray;
                                    if (zlib) {
                                        decompressedArray = decompress(array);
                                    } else {
                                        decompressedArray = array;
                                    }
                                    if (prec64bit) {

                                        // Peaks are interleaved m/z and intensity values in
                                        // network byte order, which ByteBuffer reads as is; each
                                        // 64-bit pair takes 16 bytes, so 48 bytes give 3 peaks.
                                        for (int i = 0; i < decompressedArray.length; i = i + 16) {
                                            double mass;
                                            double intensity;
                                            byte[] byteArray = new byte[8];

                                            for (int k = 0; k < 8; k++) {
                                                byteArray[k] = decompressedArray[i + k];
                                            }
                                            mass = ByteBuffer.wrap(byteArray).getDouble();

                                            for (int k = 0; k < 8; k++) {
                                                byteArray[k] = decompressedArray[i + k + 8];
                                            }
                                            intensity = ByteBuffer.wrap(byteArray).getDouble();
                                            spectrum.addEntry(mass, intensity);
                                        }

                                    } else {

                                        // 32-bit pairs take 8 bytes, read as floats and widened to
                                        // double; e.g. 24 bytes give 3 peaks.
                                        for (int i = 0; i < decompressedArray.length; i = i + 8) {
                                            double mass;
                                            double intensity;
                                            byte[] byteArray = new byte[4];
                                            for (int k = 0; k < 4; k++) {
                                                byteArray[k] = decompressedArray[i + k];
                                            }
                                            mass = ByteBuffer.wrap(byteArray).getFloat();

                                            for (int k = 0; k < 4; k++) {
                                                byteArray[k] = decompressedArray[i + k + 4];
                                            }
                                            intensity = ByteBuffer.wrap(byteArray).getFloat();
                                            spectrum.addEntry(mass, intensity);
                                        }

                                    }
                                }
                            } catch (IOException | DataFormatException e) {
                                // A decode failure shows a dialog, adds no peaks and lets parsing
                                // continue.
                                MessageWindow.showErrorDialog("Error loading mzXML file ", e);
                            }
                            peaks = false;
                            sb = null;
                        }
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    // sb is created at each peaks or precursorMz start, so it is set whenever
                    // either flag is.
                    if (peaks || precmz) {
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
                saxParser.parse(file.getAbsolutePath(), handler);
            }
        } catch (Exception e) {
            // Any failure stops the remaining files, but spectra already collected or queued are
            // still awaited and returned.
            MessageWindow.showErrorDialog("Error loading mzXML file ", e);
        }
        // wait for the queued MS2 spectra before returning the list
        executor.shutdown();
        try {
            // Blocks until every queued task has run or 20 minutes pass; in the latter case the
            // list is returned while remaining tasks may still add to it.
            executor.awaitTermination(20, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            MessageWindow.showErrorDialog("Error loading mzXML file ", e);
        }
        return minSpecList;
    }

}

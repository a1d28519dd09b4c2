/*
 * Merges the XML read from the selected files directly inside one folder into a single stream that
 * the caller consumes as one XMLEventReader. A daemon thread scans the folder and opens a reader
 * per file through a per-file input factory. It then writes the first readable file's prologue,
 * one combined Header, each file's Records in file order and an epilogue into a gzip-compressed
 * pipe, while the caller's thread parses the other end. When more files are found than the split
 * threshold, groups of them are first merged into gzip temporary files, which are then merged in
 * turn. Errors on the writing side are recorded per file and passed to a shared holder, so they
 * surface when the caller closes the returned reader. Counters shared by both threads let that
 * reader report a completion fraction.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

/**
 * 
 * {@link ZorgTTPXMLInputFactory} returning an {@link XMLEventReader} that returns the Record elements from all files directly in a folder in one merged xml stream.
 * 
 *
 */
public class AllFilesInZipInputFactory implements ZorgTTPXMLInputFactory {
    
    private static final Logger LOGGER = Logger.getLogger(AllFilesInZipInputFactory.class);
    /**
     * Numbers the writing threads so that each merge gets its own thread name.
     */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

    /**
     * Formats tracker messages; it must be set whenever a non-null tracker is passed, because the
     * texts are looked up only in that case.
     */
    private ITranslator translator;

    /**
     * Decides which folder entries are merged; by default, names ending in .csv in any letter
     * case.
     */
    private FileFilter filter = FileFilterUtils.suffixFileFilter(".csv", IOCase.INSENSITIVE);
    
    /**
     * Required; picks the per-file input factory, and files it returns null for are left out of
     * the merge.
     */
    private InputFactorySelectionStrategy selection;
    
    /**
     * Optional; supplies the folder for intermediate files, which otherwise go to the default
     * temporary directory.
     */
    private WorkingDirService workingDirService;

    /**
     * Encoding of the pipe's character writer and of intermediate files.
     */
    private String charset = "UTF-8";
    
    /**
     * Pipe capacity in bytes (128 KiB); the writing thread blocks once this much compressed data
     * is unread.
     */
    private int bufferSize = 128 * 1024;

    /**
     * Largest number of inputs merged in one pass; see mergeOrSplit.
     */
    private int splitThreshold = 5000;

    private XMLOutputFactory xmlOutputFactory = XMLFactoryCache.getXMLOutputFactory();
    private XMLInputFactory xmlInputfactory = XMLFactoryCache.getXMLInputFactory();
    
    // Default comparator is reverse order by file size
    private Comparator<File> fileComparator = new ReverseSize();

    @Override
    public javax.xml.stream.XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
        // A plain file stands for its enclosing folder, so passing any one file merges it with all
        // of its siblings.
        File folder = input.isDirectory() ? input : input.getParentFile();
        return createMergedSiblingsReader(folder, tracker);
    }

    /**
     * Creates an {@link XMLEventReader} that reads merged & filtered contents from all files in folder
     * 
     * @param folder folder enclosing files to merge
     * @param tracker progress tracking support
     * @return reader on the merged stream, or null if the pipe could not be created
     * @throws XMLStreamException 
     */
    private XMLEventReader createMergedSiblingsReader(File folder, ProgressTracker tracker) throws XMLStreamException {
        InputStream merged = null; // Output of pipe
        PendingExceptionThrower pendingExceptions = new PendingExceptionThrower();
        ProgressData progressData = new ProgressData();
        try {
            PipedInputStream source = new PipedInputStream(bufferSize);
            // The GZIPOutputStream constructor writes the gzip header into the pipe at once, which
            // lets the GZIPInputStream constructor on the next line read that header and return
            // before the writing thread exists; creating them in the other order would block here.
            OutputStream out = new GZIPOutputStream(new PipedOutputStream(source));
            merged = new GZIPInputStream(source);
            // From here the writing thread owns out and closes it when done, which is what ends
            // the input for the parser.
            createWritingThread(folder, out, pendingExceptions, tracker, progressData).start();
            LOGGER.debug("Writing thread started. Progress in " + progressData);
        } catch (IOException e) {
            LOGGER.error("Creating merged siblings reader failed: " + e.getMessage(), e);
            // No writing thread is running when this is reached, since only the pipe and gzip
            // constructors throw IOException; callers see the failure only as a null result.
            return null;
        }
        // The parser reads on the caller's thread and may block until the writing thread has
        // produced enough data.
        XMLEventReader delegate = xmlInputfactory.createXMLEventReader(merged);
        final InputStream pipe = merged;
        // Closing the returned reader rethrows the writing thread's pending exception, if any,
        // through the hook's afterDelegateClose.
        return new CloseHookedEventReader(delegate, pendingExceptions, progressData) {
            @Override
            public void close() throws XMLStreamException {
                try {
                    super.close();
                } finally {
                    // an event reader leaves its stream open: closing it ends a writing thread waiting on a full pipe
                    IOUtils.closeQuietly(pipe);
                }
            }
        };
    }

    /**
     * Creates a {@link Thread} for writing results of writeMergedSiblings to out
     * 
     * @param folder folder enclosing files to merge
     * @param out to write to
     * @param pendingExceptions for throwing pending exceptions on close()
     * @param tracker progress tracking support
     * @param progressData 
     * @return the (not yet started) daemon thread
     */
    private Thread createWritingThread(final File folder, final OutputStream out, final PendingExceptionThrower pendingExceptions, final ProgressTracker tracker, final ProgressData progressData) {
        // Every exception ends up stored as pending rather than being thrown on this thread.
        Thread merger = new Thread(new Runnable() {

            public void run() {
                try {
                    writeMergedSiblings(folder, out, pendingExceptions, tracker, progressData);
                } catch (XMLStreamException e) {
                    // The static type selects the overload that stores an XMLStreamException
                    // unwrapped; the next catch wraps all other exceptions.
                    pendingExceptions.setPending(e);
                } catch (Exception e) {
                    pendingExceptions.setPending(e);
                } finally {
                    // Closing out finishes the gzip data and closes the pipe, so the parser sees
                    // end of input even after a failure.
                    IOUtils.closeQuietly(out);
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive if the caller abandons the reader.
        merger.setDaemon(true);
        merger.setName("read-and-merge-" + THREAD_COUNTER.incrementAndGet());
        return merger;
    }

    /**
     * Writes filtered contents of files in folder to out 
     * @param folder folder enclosing files to merge
     * @param out
     * @param pendingExceptions for setting pending exceptions
     * @param tracker progress tracking support
     * @param progressData 
     * @throws FileNotFoundException
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    private void writeMergedSiblings(final File folder, final OutputStream out, final PendingExceptionThrower pendingExceptions, final ProgressTracker tracker, final ProgressData progressData) throws FileNotFoundException, XMLStreamException, FactoryConfigurationError {
        // Scanning runs on the writing thread, so an empty or unlistable folder surfaces as a
        // pending exception at close, not from createXMLEventReader.
        List<SingleFileInput> files = scanFolder(folder, tracker);
        Writer w = null;
        try {
            w = new OutputStreamWriter(out, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name ends the thread, and run stores the wrapped error as
            // pending.
            throw new RuntimeException(e);
        }
        LOGGER.info("Merging " + files.size() + " files...");
        // Feeds the denominator of the fraction that the returned reader reports.
        progressData.fileCount = files.size();
        if (tracker != null) {
            tracker.setDeterministic(false);
            tracker.setMessage(String.format(translator.getText("allFiles.merging"), files.size()));
        }
        // Events become characters in the configured charset through w, and are then
        // gzip-compressed into the pipe.
        XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(w);
        try {
            mergeOrSplit(splitThreshold, writer, files, progressData);
        } catch (Throwable e) {
            // Per-file errors are recorded on each SingleFileInput instead of being thrown; only
            // the first one in file order is stored. Because getException is typed Exception,
            // setPending wraps it even when it is an XMLStreamException.
            if (pendingExceptions != null) 
                // Find first pending exception
                for (SingleFileInput f : files) {
                    if (f.getException() != null) {
                        pendingExceptions.setPending(f.getException());
                        LOGGER.error("Exception '" + f.getException().getMessage() + "' from reading file " + f.getFile() + " passed on...");
                        break;
                    }
                }
            // Rethrowing hands the failure to run, whose handlers then store the thrown exception
            // as pending, replacing the one set just above.
            throw e;
        }

        // The same search runs on success, so a file that failed part-way still lets the merged
        // stream finish but makes close throw.
        if (pendingExceptions != null) 
            // Find first pending exception
            for (SingleFileInput f : files) {
                if (f.getException() != null) {
                    pendingExceptions.setPending(f.getException());
                    LOGGER.error("Exception '" + f.getException().getMessage() + "' from reading file " + f.getFile() + " passed on...");
                    break;
                }
            }
    }

    /**
     * Merges files into writer in one pass when there are at most N. Otherwise it merges groups of
     * up to N into intermediate files and then merges those, recursively. Example with N = 5000
     * and 12000 files: three intermediate files of 5000, 5000 and 2000 inputs, which then fit one
     * pass. N must be at least 2: with 1, every split yields as many intermediate files as it had
     * inputs, and the recursion never ends.
     */
    private void mergeOrSplit(int N, XMLEventWriter writer, List<SingleFileInput> files, ProgressData progressData) throws XMLStreamException {
        if (files.size() > N) {
            LOGGER .info("Split threshold " + N + " exceeded with " + files.size() + " files");
            // (Recursively) split 
            List<SingleFileInput> temps = split(N, files, progressData);
            // The final pass gets fresh counters, so the counters passed in reflect only the
            // writing of the intermediate files.
            mergeOrSplit(N, writer, temps, new ProgressData());
            // pass on the first exception from reading the intermediate files
            for (SingleFileInput t : temps) if (t.getException() != null) { files.get(0).setException(t.getException()); break; }
        } else {
            // Readers are opened only in the pass that consumes them, so at most N inputs are open
            // at once.
            for (SingleFileInput file :  files) file.initializeReader();
            // the prologue from the first file that could be opened
            SingleFileInput first = files.get(0);
            for (SingleFileInput file : files) if (file.reader != null) { first = file; break; }
            try {
                // Order matters: writePrologue leaves the chosen file positioned after its PVM
                // start tag, getHeader moves every file past its Header, and hasNextRecord refuses
                // files whose header has not been read.
                writePrologue(writer, first);
                writeHeader(writer, files);
                writeRecords(writer, files, progressData);
                writeEpilogue(writer, files);
            } finally {
                LOGGER.debug("Closing writer");
                // The event writer is closed even on failure; the stream under it is closed by its
                // owner, either the writing thread or closeWriter.
                writer.close();
                // closeAll records failures on the files instead of throwing, so it cannot replace
                // an exception from the try block.
                closeAll(files);
            }
        }
    }

    /**
     * Split up large lists of input files in intermediate files
     * 
     * @param N
     * @param files
     * @param progressData 
     * @return the intermediate files
     * @throws XMLStreamException
     */
    private List<SingleFileInput> split(int N, List<SingleFileInput> files, ProgressData progressData) throws XMLStreamException {
        int fileCount = files.size();
        List<SingleFileInput> temps = new ArrayList<SingleFileInput>();
        List<SingleFileInput> l;
        for (int i = 0; i < fileCount; i = i + l.size()) {
            // Each slice is a view of at most N consecutive files, and the loop advances by the
            // slice's size.
            l = files.subList(i, Math.min(i + N, fileCount));
            IntermediateFile t = createIntermediateFile();
            LOGGER.info("Writing intermediate file...");
            try {
                // Passing fileCount as the threshold keeps each slice, which never holds more than
                // fileCount files, from being split again.
                mergeOrSplit(fileCount, t.getWriter(xmlOutputFactory, getCharset()), l, progressData);
            } finally {
                // The writer and its gzip stream must be closed before initializeReader reads the
                // file back.
                t.closeWriter();
            }
            temps.add(t);
        }        
        return temps;
    }

    /**
     * Creates an empty intermediate file in the working dir when one is available; a null folder,
     * which is also used after a TechErrorException, makes File.createTempFile use the default
     * temporary directory.
     */
    private IntermediateFile createIntermediateFile() {
        File temp = null;
        try {
            if (workingDirService != null) {
                temp = workingDirService.getWorkingDir();
            }
        } catch (TechErrorException tee) {
            LOGGER.error("Crap!", tee);
        }
        return new IntermediateFile(temp, xmlInputfactory);
    }

    /**
     * Closes each file's reader, records a failure on that file and continues with the next.
     */
    private void closeAll(List<SingleFileInput> files) {
        for (SingleFileInput f : files)
            try {
                f.close();
            } catch (XMLStreamException e) {
                f.setException(e);
                LOGGER.error("Closing " + f.getFile() + "'s reader failed", e);
                continue;
            }
        LOGGER.debug("Closed " + files.size() + " input files' readers");
    }


    /**
     * Scans folder for files to merge and delivers a List<SingleFileInput> to read these files and merge them. 
     * @param folder
     * @param tracker
     * @return List<SingleFileInput> to read files filtered by filter
     * @throws FileNotFoundException
     */
    private List<SingleFileInput> scanFolder(File folder, final ProgressTracker tracker) throws FileNotFoundException {
        // listFiles returns null when the folder cannot be listed; both that and an empty listing
        // throw.
        File[] files = folder.listFiles(filter);
        if (files == null || files.length == 0)
            throw new FileNotFoundException("Directory listing result is empty.");
        if (tracker != null) {
            tracker.setDeterministic(false);
            tracker.setMessage(String.format(translator.getText("allFiles.scanned"), files.length));
        }
        files = sortOrFilter(files, fileComparator);
        
        if (files == null || files.length == 0)
            throw new FileNotFoundException("Filter result is empty.");

        List<SingleFileInput> inputs = new ArrayList<SingleFileInput>() ;
        for (File f : files) {
            // Files that the selection strategy has no factory for are skipped, so inputs can be
            // shorter than the listing.
            SingleFileInput input = createFile(f);
            if (input != null) inputs.add(input);
        }
        
        // A listing that the selection strategy rejects entirely counts as no input.
        if (inputs.isEmpty()) throw new FileNotFoundException("No suitable input files in " + folder);
        return inputs;
    }

    /**
     * @param files
     * @param cmp sorts files if not null
     * @return the (sorted) files
     */
    protected File[] sortOrFilter(File[] files, final Comparator<File> cmp) {
        // Arrays.asList is a view over files, so sorting it reorders the array itself, and
        // toArray(files) copies back into that same array because it is large enough.
        List<File> l = Arrays.asList(files);
        if (cmp != null) Collections.sort(l, cmp );

        return l.toArray(files);
    }

    private SingleFileInput createFile(File inputfile) {
        // Only records the file and its factory; no reader is opened until initializeReader.
        ZorgTTPXMLInputFactory factory = selection.selectInputFactory(inputfile);
        if (factory == null) return null;
        SingleFileInput sfi = new SingleFileInput();
        sfi.file = inputfile;
        sfi.factory = factory;
        return sfi;
    }

    /**
     * Writes the epilogue; loops through file list until possible...
     * 
     * @param writer
     * @param files
     * @return whether a complete epilogue was written
     * @throws XMLStreamException
     */
    private boolean writeEpilogue(XMLEventWriter writer, List<SingleFileInput> files) throws XMLStreamException {
        // An epilogue from any file will do...
        for (SingleFileInput file : files)
            if (writeEpilogue(writer, file)) {
                // Each file tried before the one that succeeds has already had all its remaining
                // events written, so the output can hold partial epilogues ahead of the complete
                // one.
                LOGGER.debug("Epilogue from " + file.getFile());
                return true;
            } else LOGGER.debug("No epilogue from " + file.getFile());
        // False means no file's remainder closed exactly two more elements than it opened;
        // mergeOrSplit ignores the result.
        return false;
    }

    /**
     * Writes the remaining events of the given file as epilogue
     * 
     * @param writer
     * @param first
     * @return whether the written events close exactly two more elements than they open
     * @throws XMLStreamException
     */
    private boolean writeEpilogue(XMLEventWriter writer, SingleFileInput first) throws XMLStreamException {
        // The buffer collects the text of every event for the debug log, whatever the log level.
        StringBuilder buf = new StringBuilder("[Epilogue from " + first.getFile() + (first.getException() == null ? "" : first.getException().getMessage()) + "]");
        // Counts end elements minus start elements. Example: a remainder of </PVM>, a further end
        // tag and the end of the document gives 2, so the method returns true; a remainder of only
        // </PVM> gives 1.
        int endElementCount = 0;
        try {
            // A file whose reader is null writes nothing and yields false.
            while (first.reader != null && first.reader.hasNext()) {
                XMLEvent event = first.reader.nextEvent();
                buf.append(event.toString());
                writer.add(event);
                if (event.isEndElement()) endElementCount++;
                if (event.isStartElement()) endElementCount--;
            }
            writer.flush();
            return endElementCount == 2;
        } finally {
            LOGGER.debug(buf.toString());
        }
    }
    
    /**
     * Write all Records in order from readers to writer
     * 
     * @param writer
     * @param files
     * @param progressData 
     */
    private void writeRecords(XMLEventWriter writer, List<SingleFileInput> files, ProgressData progressData) {
        long recordCount = 0;
        int exceptionCount = 0;
        for (SingleFileInput file : files) {
            LOGGER.debug("Writing records from file " + file.getFile().getName() + " " + progressData);
            try {
                // Each record is read fully into a list before anything is written, so a read
                // failure inside a record writes none of that record.
                while (file.hasNextRecord()) {
                    // An empty list means the search reached </PVM> without finding another
                    // Record; such a list is not counted.
                    if (copyAll(file.nextRecord(), writer) > 0 ) {
                        recordCount++;
                        progressData.filesRecordCount++;
                    }
                }
            } catch (XMLStreamException | RuntimeException e) {
                file.setException(e);
                exceptionCount++;
                LOGGER.warn("File " + file.getFile().getName() + ": caught exception (" + e.getMessage() + ")");
            }
            // The file counts as done even after a failure.
            progressData.filesDone++;
        }
        LOGGER.info("Wrote " + recordCount + " records from " + files.size() + " files" + (exceptionCount == 0 ? "." : ", " + exceptionCount + " exceptions") + " " + progressData);
    }

    /**
     * Simple header merging
     * 
     * @param writer
     * @param files
     */
    private void writeHeader(XMLEventWriter writer, List<SingleFileInput> files) {
        boolean headerOpen = false;
        XMLEvent lastClose = null;
        SingleFileInput closingFile = null;
        for (SingleFileInput file : files)
            try {
                List<XMLEvent> header = file.getHeader();
                if (header.size() == 0) continue; // no header found

                // Only the first non-empty header keeps its start tag, and every header loses its
                // end tag, so the output holds one Header with all children in file order.
                // Example: <Header><A/></Header> and <Header><B/></Header> become
                // <Header><A/><B/></Header>.
                if (headerOpen) header.remove(0); else headerOpen = true;
                closingFile = file;
                // Only the last removed end tag is written, once, after the loop.
                lastClose = header.remove(header.size() - 1); // remove </Header> event

                copyAll(header, writer);
            } catch (XMLStreamException e) {
                // The failing file keeps headerComplete false, so writeRecords later records an
                // error for it instead of reading records.
                file.setException(e);
                continue;
            }
        
        if (headerOpen && lastClose != null) {
            try {
                writer.add(lastClose);
            } catch (XMLStreamException e) {
                closingFile.setException(e);
            }
            lastClose = null;
        }
    }

    /**
     * Copies everything up to and including the first &lt;PVM> start tag
     * 
     * @param writer
     * @param first
     * @throws XMLStreamException
     */
    private void writePrologue(XMLEventWriter writer, SingleFileInput first) throws XMLStreamException {
        XMLEvent event = null;
        // Stops right after the first PVM start tag; without one, the whole of the first file is
        // copied.
        while (first.reader.hasNext()) {
            writer.add(event = first.reader.nextEvent());
            if (isStart(event, "PVM")) break; 
        }
    }

    /*
     * Copy all events in list to event writer
     */
    private int copyAll(List<XMLEvent> list, XMLEventWriter w) throws XMLStreamException {
        // Returns the number of events written, which writeRecords uses to tell a real record from
        // an empty result.
        int n = 0;
        for (XMLEvent event : list) {
            w.add(event);
            n++;
        }
        return n;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }
    
    public void setFilter(FileFilter filter) {
        // A null filter lists every entry, as File.listFiles does.
        this.filter = filter;
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }
    
    public void setSelection(InputFactorySelectionStrategy selection) {
        // Must be set before merging, since every listed file is passed to it.
        this.selection = selection;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }
    
    public void setBufferSize(int bufferSize) {
        // Applies to readers created afterwards; PipedInputStream rejects sizes of zero or less.
        this.bufferSize = bufferSize;
    }
    
    public void setSplitThreshold(int splitThreshold) {
        // Must be at least 2; see mergeOrSplit.
        this.splitThreshold = splitThreshold;
    }

    /**
     * Set {@link Comparator} to compare and sort file input order
     * 
     * @param fileComparator fileComparator to set
     */
    public void setFileComparator(Comparator<File> fileComparator) {
        // A null comparator keeps the order listFiles returned.
        this.fileComparator = fileComparator;
    }
    
    /**
     * Chooses the input factory for one file, or returns null to leave the file out of the merge.
     */
    public interface InputFactorySelectionStrategy {
        
        ZorgTTPXMLInputFactory selectInputFactory(File file);
        
    }

   
    /**
      * @return new mutable list
     */
    protected static List<XMLEvent> createNewXMLEventList() {
        // Starts with room for 512 events and grows as needed.
        return new ArrayList<XMLEvent>(512);
    }

    /**
     * Fetches all events of the next element
     * 
     * @param reader
     * @param elementName
     * @return subsequent list of events or empty list
     * @throws XMLStreamException
     */
    public static List<XMLEvent> readCurrentElementSubTree(XMLEventReader reader, String elementName) throws XMLStreamException {
        List<XMLEvent> l = createNewXMLEventList();
        if (reader.hasNext()) {
            XMLEvent next = reader.peek();
            // When the next event is not the wanted start tag, nothing is consumed and the list
            // stays empty.
            if (isStart(next, elementName)) {
                // open counts the depth, including the outer start tag. Example
                // <Record><A/></Record>: after <Record> open is 1, <A> makes it 2, </A> makes it
                // 1, and the peeked </Record> makes it 0, which ends the loop with that end tag
                // still unread.
                int open = 1;
                l.add(reader.nextEvent());
                for (;;) {
                    if (!reader.hasNext()) break;
                    next = reader.peek();
                    if (next.isStartElement()) open++;
                    if (next.isEndElement()) open--;
                    // Checking open as well as the name keeps a nested element of the same name
                    // from ending the subtree early.
                    if (isEnd(next, elementName) && open == 0) break; 
                    l.add(reader.nextEvent());
                }
                // Include end element in list
                l.add(reader.nextEvent());
            }
        }
        return l;
    }

    /**
     * @param event
     * @param name
     * @return  event is the end element tag for name
     */
    public static boolean isEnd(XMLEvent event, String name) {
        // Compares only the local name, ignoring namespace and prefix; unlike isStart, event must
        // not be null.
        if (event.isEndElement()) return event.asEndElement().getName().getLocalPart().equals(name);
        return false;
    }

    /**
     * @param event
     * @param name
     * @return event is the start element tag for name
     */
    public static boolean isStart(XMLEvent event, String name) {
        // A null event yields false.
        if (event != null && event.isStartElement()) return event.asStartElement().getName().getLocalPart().equals(name);
        return false;
    }

    /**
     * Scans reader's stream until encountering of an optional start element 
     * 
     * @param reader
     * @param element start element name to search for
     * @param parent parent end element name
     * @param follow next sibling expected 
     * @return if the start element is found before any of the end elements 
     * @throws XMLStreamException
     */
    public static boolean findOptionalStartElement(XMLEventReader reader, String element, String parent, String... follow) throws XMLStreamException {
        // Leaves the stopping event unread, whether it is the wanted start tag, the parent's end
        // tag or a follow start tag, so the caller can take it next; everything before it is
        // consumed and discarded. End of input also yields false.
        while (reader.hasNext()) {
            XMLEvent next = reader.peek();
            if (isStart(next, element)) return true;
            if (parent != null && isEnd(next, parent)) return false;
            for (String elt : follow) if (isStart(next, elt)) return false;
            reader.nextEvent(); // Take next event
        }
        return false;
    }

    /**
     * Holds one exception from the writing thread and throws it when the merged reader is closed.
     * Each setPending replaces the previous value, and the field is volatile because it is written
     * on the writing thread and read on the caller's thread.
     */
    private static class PendingExceptionThrower implements CloseHook {
        private volatile XMLStreamException pending = null;

        public void setPending(XMLStreamException pending) {
            this.pending = pending;
        }
        
        public void setPending(Exception exception) {
            LOGGER.debug("Storing current " + exception.getClass().getSimpleName() + " as pending: " + exception.getMessage(), exception);
            // Other exceptions are wrapped so that the close hook can throw them as an
            // XMLStreamException.
            pending = new XMLStreamException("Wrapped Exception: " + exception.getMessage(), exception);
        }
        
        private void throwPendingExceptions() throws XMLStreamException {
            if (pending != null) throw pending;
        }

        @Override
        public void afterDelegateClose(XMLEventReader delegate) throws XMLStreamException {
            throwPendingExceptions();
        }

        @Override
        public void beforeDelegateClose(XMLEventReader delegate) throws XMLStreamException {
            // Nothing
        }
    }

    /**
     * Counters shared between the writing thread, which counts files and written records, and the
     * returned reader, which counts the Record start tags it hands out.
     */
    private static class ProgressData {
        volatile long readersRecordCount = 0;
        volatile int filesDone = 0;
        /**
         * Starts at 1 so that percentageComplete never divides by zero before writeMergedSiblings
         * sets the real count, which scanFolder keeps at one or more.
         */
        volatile int fileCount = 1;
        volatile long filesRecordCount = 0;
        
        public float percentageComplete () {
            // Yields a fraction, not a percentage, and 0 until a record is written. Example: 50 of
            // 100 records read and 2 of 4 files done give 0.5 × 2 / 4 = 0.25.
            double perc = this.filesRecordCount == 0 ? 0d : (this.readersRecordCount * 1d) / this.filesRecordCount;
            perc = (perc * filesDone) / fileCount;
            return (float) perc;
        }
        
        @Override
        public String toString() {
            return "ProgressData@" + Integer.toHexString(this.hashCode()) + ": " + percentageComplete() + " r:" + this.readersRecordCount + "/" + this.filesRecordCount + " f:" + this.filesDone + "/" + this.fileCount;
        }
    }

    /**
     * Delegating reader that counts Record start tags, answers a progress property and runs a hook
     * before and after closing the delegate.
     */
    private static class CloseHookedEventReader implements XMLEventReader {
        private XMLEventReader delegate = null;
        private CloseHook closeHook = null;
        private ProgressData progressData;

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#nextEvent()
         */
        @Override
        public XMLEvent nextEvent() throws XMLStreamException {
            XMLEvent nextEvent = delegate.nextEvent();
            // Only nextEvent counts records; events taken through next or nextTag are not counted.
            if (progressData != null && isStart(nextEvent, "Record")) progressData.readersRecordCount++;
            return nextEvent;
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#hasNext()
         */
        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#peek()
         */
        @Override
        public XMLEvent peek() throws XMLStreamException {
            return delegate.peek();
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#next()
         */
        @Override
        public Object next() {
            return delegate.next();
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#getElementText()
         */
        @Override
        public String getElementText() throws XMLStreamException {
            return delegate.getElementText();
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#remove()
         */
        @Override
        public void remove() {
            delegate.remove();
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#nextTag()
         */
        @Override
        public XMLEvent nextTag() throws XMLStreamException {
            return delegate.nextTag();
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#getProperty(java.lang.String)
         */
        @Override
        public Object getProperty(String name) throws IllegalArgumentException {
            // Returns progress as a fraction  ; readersRecordCount/filesRecordCount * filesDone/fileCount
            if (progressData != null && "nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) return progressData.percentageComplete(); 
            return delegate.getProperty(name);
        }

        /* (non-Javadoc)
         * @see javax.xml.stream.XMLEventReader#close()
         */
        @Override
        public void close() throws XMLStreamException {
            // Every step runs even if an earlier one failed. The first failure in the order
            // delegate, before-hook, after-hook is then thrown, so the pending exception from the
            // writing thread surfaces only when the other two succeed.
            XMLStreamException[] xse = new XMLStreamException[3];
            try {
                // closeHook must have been set; the no-argument constructor leaves it null.
                closeHook.beforeDelegateClose(delegate);
            } catch (XMLStreamException e) {
                xse[1] = e;
            }
            
            try {
                delegate.close();
            } catch (XMLStreamException e) {
                xse[0] = e;
            }
            
            try {
                closeHook.afterDelegateClose(delegate);
            } catch (XMLStreamException e) {
                xse[2] = e;
            }
            
            for (XMLStreamException e : xse) if (e != null) throw e;
        }

        public CloseHookedEventReader() {
            super();
        }

        public CloseHookedEventReader(XMLEventReader delegate, CloseHook hook, ProgressData progressData) {
            this();
            this.setDelegate(delegate);
            this.setCloseHook(hook);
            this.setProgressData(progressData);
        }

        public void setDelegate(XMLEventReader delegate) {
            this.delegate = delegate;
        }
        
        public void setCloseHook(CloseHook closeHook) {
            this.closeHook = closeHook;
        }

        /**
         * @param progressData for feeding tracker with
         */
        public void setProgressData(ProgressData progressData) {
            this.progressData = progressData;
        }

    }

    public static interface CloseHook {
        
        public void beforeDelegateClose(XMLEventReader delegate) throws XMLStreamException;

        public void afterDelegateClose(XMLEventReader delegate) throws XMLStreamException;
        
    }

    /**
     * Input backed by a compressed temporary file, used in case of a huge number of input files
     * 
     */
    private static class IntermediateFile extends SingleFileInput {

        private XMLInputFactory inputFactory;
        XMLEventWriter eventWriter;
        OutputStream outStream;
        InputStream inStream;

        public IntermediateFile(File tempFolder, XMLInputFactory factory) {
            super();
            inputFactory = factory;
            try {
                // A null folder makes createTempFile use the default temporary directory.
                this.setFile(File.createTempFile("afiz-", ".xml.gz", tempFolder));
            } catch (IOException ioe) {
                LOGGER.error("Dohw!", ioe);
                throw new RuntimeException(ioe);
            }
        }
        
        
        @Override
        void close() throws XMLStreamException {
            // The reader is closed first, then the compressed stream under it, and only then is
            // the file deleted; a failure closing the stream throws before the delete is reached.
            super.close();
            try {
                if (this.inStream != null) this.inStream.close();
            } catch (IOException e) {
                throw new XMLStreamException("Couldn't close " + this.getFile(),e );
            }
            if (false == this.getFile().delete()) LOGGER.warn("Couldn't delete intermediate file '" + this.getFile() + "' after close.");
        }


        public void closeWriter() {
            try {
                if (this.eventWriter != null) {
                    // Closing the writer and then the gzip stream writes the gzip trailer, which
                    // must exist before initializeReader reads the file back.
                    this.eventWriter.close();
                    this.eventWriter = null;
                }
            } catch (XMLStreamException e) {
                LOGGER.error("Ignoring for file '" + this.getFile() + "'.", e);
            } finally {
                if (this.outStream != null) {
                    IOUtils.closeQuietly(this.outStream );
                    this.outStream = null;
                }
            }
        }

        /* (non-Javadoc)
         * @see nl.dorvolio.zorgttp.pvm.xml.route.AllFilesInZipInputFactory.SingleFileInput#initializeReader()
         */
        @Override
        public void initializeReader() {
            try {
                // Reads with the plain XMLInputFactory, not a per-file factory, since this file
                // holds XML events written by this class; a failure is recorded on the file, as in
                // the superclass.
                inStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(this.getFile())));
                this.setReader(inputFactory.createXMLEventReader(inStream));
            } catch (Exception e) {
                LOGGER.error("Ignoring for file '" + this.getFile() + "'.", e);
                this.setException(e);
            }
        }


        public XMLEventWriter getWriter(XMLOutputFactory outputFactory, String encoding) throws XMLStreamException {
            // The writer is created once and reused until closeWriter clears it.
            if (this.eventWriter == null) {
                try {
                    this.outStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(this.getFile())));
                    this.eventWriter = outputFactory.createXMLEventWriter(this.outStream, encoding);
                } catch (IOException e) {
                    LOGGER.error("Couldn't write to file '" + this.getFile() + "'.", e);
                    throw new XMLStreamException("Couldn't write to file '" + this.getFile() + "'.", e);
                } catch (XMLStreamException e) {
                    LOGGER.error("Exception for file '" + this.getFile() + "'.", e);
                    throw e;
                }
            }
            return this.eventWriter;
        }

    }

    /**
     * One input file with its lazily opened reader, its header state and an error recorded for it;
     * each setException replaces the previous error.
     */
    private static class SingleFileInput {
        private Exception exception = null;
        private XMLEventReader reader = null;
        private File file = null;
        private ZorgTTPXMLInputFactory factory;
        /**
         * Set once getHeader has run, even when no Header was found; hasNextRecord checks it so
         * that records are never read while the stream is still before the header.
         */
        private boolean headerComplete = false;


        List<XMLEvent> getHeader() throws XMLStreamException {
            // Only the first call reads. It skips ahead to a Header start tag, and the list is
            // empty when </PVM> or a Record start comes first. Later calls and files without a
            // reader get an empty list.
            if (!this.headerComplete && this.reader != null) {
                AllFilesInZipInputFactory.findOptionalStartElement(reader , "Header", "PVM", "Record");
                List<XMLEvent> l = AllFilesInZipInputFactory.readCurrentElementSubTree(reader , "Header");
                this.headerComplete = true;
                return l;
            }
            return new ArrayList<XMLEvent>();
        }


        /**
         * @return whether another record may follow before the end of PVM
         * @throws XMLStreamException on error reading input file
         */
        boolean hasNextRecord() throws XMLStreamException {
            if (this.reader == null) return false;
            if (!this.headerComplete) throw new IllegalStateException("Header not read yet.");
            // True while the next event is anything but </PVM>, so whitespace or comments before
            // </PVM> still count; nextRecord then returns an empty list.
            return reader.hasNext() && !AllFilesInZipInputFactory.isEnd(reader.peek(), "PVM");
        }

        List<XMLEvent> nextRecord() throws XMLStreamException {
            List<XMLEvent> l =  AllFilesInZipInputFactory.createNewXMLEventList();
            // Skips ahead to the next Record start tag, stopping at </PVM>.
            AllFilesInZipInputFactory.findOptionalStartElement(reader , "Record", "PVM");
            l.addAll(AllFilesInZipInputFactory.readCurrentElementSubTree(reader , "Record"));
            return l;
        }


        void close() throws XMLStreamException {
            if (this.reader != null) {
                // The reader is cleared so that a second close does nothing.
                this.reader.close();
                this.reader = null;
            }
        }

        public void initializeReader() {
            try {
                // The per-file factory gets no tracker, and it is released once the reader exists.
                this.reader = factory.createXMLEventReader(this.file, null);
                this.factory = null;
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Creating reader for '" + this.file + "' failed: " + e.getMessage(), e);
                else 
                    LOGGER.info("Creating reader for '" + this.file + "' failed: " + e.getMessage());
                // A failure leaves reader null, which getHeader, hasNextRecord and writeEpilogue
                // treat as an empty file.
                this.setException(e);
            }
            
        }
        
        protected void setReader(XMLEventReader r) {
            this.reader = r;
        }
        
        public void setException(XMLStreamException e) {
            this.exception = e;
        }

        public void setException(Exception e) {
            this.exception = e;
        }
        
        Exception getException() {
            return exception;
        }


        void setFile(File file) {
            this.file = file;
        }

        /**
         * @return file
         */
        public File getFile() {
            return file;
        }

    }

    /** 
     * {@link Comparator} for reverse order by file size 
     */
    public static class ReverseSize implements Comparator<File> {

        public int compare(File o1, File o2) {
            long s1 = 0;
            long s2 = 0;
            if (o1.isFile()) s1 = o1.length();
            if (o2.isFile()) s2 = o2.length();
            // Larger files sort first, and directories and missing files count as size 0. Example:
            // 300 and 100 bytes give signum(100 − 300) = −1, so the 300-byte file comes first.
            // Sizes are never negative, so the subtraction cannot overflow.
            return Long.signum(s2 - s1);
        }

    }

}

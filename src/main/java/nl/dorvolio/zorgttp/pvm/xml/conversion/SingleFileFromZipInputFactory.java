/*
 * Unpacks an input zip through the working-directory service, runs the configured validators over
 * the unpacked directory, and picks one target file with the selection strategy. It then hands
 * that file to the delegate factory, which builds the actual XML event reader.
 * createXMLEventReader performs these steps in that order, after first checking that delegate,
 * strategy and working-dir service are set. The first validator message, or an IO or technical
 * error raised by a validator, aborts with ContentViolationException, and a missing target raises
 * ZipfileMissingTargetFileException. The zip is kept in a field that afterUnzipping reads.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.UnpackedFileValidator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.apache.log4j.Logger;

/**
 * Input factory for unpacking of zipfiles containing a single xml file of interest to be anonymised
 */
public class SingleFileFromZipInputFactory implements ZorgTTPXMLInputFactory {

    private static final Logger LOGGER = Logger.getLogger(SingleFileFromZipInputFactory.class);

    private ZorgTTPXMLInputFactory delegate;
    private File zipFile;
    private WorkingDirService workingDirService;
    /**
     * Validators run in insertion order, which the LinkedList keeps as given to setValidators.
     */
    private Collection<UnpackedFileValidator> validators = new LinkedList<UnpackedFileValidator>();
    private TargetFileSelectionStrategy targetFileSelectionStrategy;

    @Override
    public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
        checkRequiredPropertiesSet();
        // Stored before unzipping because afterUnzipping passes this field to the validators.
        zipFile = input;
        unzip(this.zipFile);
        File targetFile = findTargetFile();
        // The fixed-name strategy returns a path without checking it, and the pattern strategy
        // returns a path named after the pattern when nothing matches, so existence must be
        // checked here.
        if (!targetFile.exists()) {
            throw new ZipfileMissingTargetFileException("The zipfile did not contain the expected target file \"" + targetFile.getAbsolutePath() + "\"");
        }
        return delegate.createXMLEventReader(targetFile, tracker);
    }

    private File findTargetFile() throws MultipleMatchesException {
        return targetFileSelectionStrategy.findTargetFile(workingDirService.getUnpackDir());
    }

    private void unzip(File zipFile) throws IOException {
        workingDirService.unpackZipFile(zipFile);
        afterUnzipping(workingDirService.getUnpackDir());
    }

    /**
     * A subclass can override this hook. Any message, including one built from a validator
     * exception, is raised as ContentViolationException, so a validator that fails stops the
     * conversion just like one that rejects the content.
     */
    protected void afterUnzipping(File unpackDir) {
        String message;
        try {
            message = verify(zipFile, unpackDir);
        } catch (IOException e) {
            message = "An error occurred in validator: " + e.getMessage();
            LOGGER.error(message, e);
        } catch (TechErrorException e) {
            message = "An error occurred in validator: " + e.getMessage();
            LOGGER.error(message, e);
        }
        if (message != null) {
            throw new ContentViolationException(message);
        }
    }

    private String verify(File zipFile, File unpackDir) throws IOException, TechErrorException {
        // Stops at the first validator that returns a message, so later validators do not run.
        for (UnpackedFileValidator validator : validators) {
            String validationResult = runValidator(zipFile, unpackDir, validator);
            if (validationResult != null) {
                return validationResult;
            }
        }
        return null;
    }

    private String runValidator(File zipFile, File unpackDir, UnpackedFileValidator validator) throws IOException, TechErrorException {
        return validator.validate(zipFile, unpackDir);
    }


    private void checkRequiredPropertiesSet() {
        if (delegate == null) throw new IllegalStateException("Required delegate property not set");
        if (targetFileSelectionStrategy == null) throw new IllegalStateException("Required targetFileSelectionStrategy property not set");
        if (workingDirService == null) throw new IllegalStateException("Required workingDirService property not set");
    }

    public File getZipFile() {
        return zipFile;
    }

    public void setDelegate(ZorgTTPXMLInputFactory delegate) {
        this.delegate = delegate;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    /**
     * Replaces the current list rather than appending to it, and null leaves no validators.
     */
    public void setValidators(Collection<? extends UnpackedFileValidator> validators) {
        this.validators.clear();
        if (validators!=null) {
            this.validators.addAll(validators);
        }
    }

    public void setTargetFileSelectionStrategy(TargetFileSelectionStrategy targetFileSelectionStrategy) {
        this.targetFileSelectionStrategy = targetFileSelectionStrategy;
    }

    /**
     * Installs a FixedTargetFileStrategy. Whichever of this, setPattern or
     * setTargetFileSelectionStrategy is called last decides the strategy.
     */
    public void setTargetFileName(String targetFileName) {
        FixedTargetFileStrategy strategy = new FixedTargetFileStrategy();
        strategy.setTargetFileName(targetFileName);
        setTargetFileSelectionStrategy(strategy);
    }

    public void setPattern(String pattern) {
        SingleMatchingTargetFileSelectionStrategy strategy = new SingleMatchingTargetFileSelectionStrategy();
        strategy.setPattern(pattern);
        setTargetFileSelectionStrategy(strategy);
    }

    /**
     * Unchecked, so afterUnzipping can throw it without declaring it.
     */
    public static class ContentViolationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ContentViolationException(String message) {
            super(message);
        }

        public ContentViolationException(Throwable cause) {
            super(cause);
        }

    }

}

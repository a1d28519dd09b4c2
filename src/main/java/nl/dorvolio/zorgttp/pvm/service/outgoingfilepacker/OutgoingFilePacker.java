package nl.dorvolio.zorgttp.pvm.service.outgoingfilepacker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SessionCipherStreams;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Packs the result of a run into a zip beside the input file. Entries: {@value #DATA_ENTRY} (the processed data,
 * the working file <code>temp.txt</code>), {@value #PSEUDONYMS_ENTRY} (the working file of the same name), both
 * decrypted, and the report header under its own file name when one is given. When the input is itself a zip of
 * that name (a zip delivery), the package is named <code>&lt;name&gt;_pvm.zip</code> so the input stays.
 */
public class OutgoingFilePacker {
	private static final Logger logger = Logger.getLogger(OutgoingFilePacker.class);

	public static final String DATA_ENTRY = "data.xml";
	public static final String PSEUDONYMS_ENTRY = "pseudonyms.pvg";
	private static final String DATA_FILE = "temp.txt";

	private WorkingDirService workingDirService;
	private WizardState wizardState;

	/**
	 * @param reportFile
	 *            the report header to send along, or null.
	 * @return the absolute path of the zip written.
	 */
	public String pack(File reportFile, String outputZipName) throws TechErrorException {
		File workingDir = workingDirService.getWorkingDir();
		File input = wizardState.getSelectedFile().getAbsoluteFile();
		// The zip is written into the directory of the selected file; an existing file of that
		// name is overwritten.
		File zip = new File(input.getParentFile(), outputZipName);
		// Only an exact path match renames the package: with input delivery.zip and outputZipName
		// delivery.zip, the package becomes delivery_pvm.zip.
		if (zip.equals(input)) {
			zip = new File(input.getParentFile(), FilenameUtils.getBaseName(outputZipName) + "_pvm.zip");
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The working files lie encrypted under the name from addEncryptedExtension. Each is
			// decrypted while it is streamed into its entry.
			addDecrypted(out, workingDir, DATA_FILE, DATA_ENTRY);
			addDecrypted(out, workingDir, PSEUDONYMS_ENTRY, PSEUDONYMS_ENTRY);
			if (reportFile != null) {
				try (InputStream in = new FileInputStream(reportFile)) {
					// The entry takes only the report's file name, without its directory.
					add(out, reportFile.getName(), in);
				}
			}
		} catch (IOException e) {
			throw new TechErrorException("Could not pack " + zip.getAbsolutePath(), e);
		}
		logger.info("Packed " + zip.getAbsolutePath());
		return zip.getAbsolutePath();
	}

	private static void addDecrypted(ZipOutputStream out, File workingDir, String plainName, String entryName)
			throws IOException {
		File encrypted = new File(workingDir, SessionCipherStreams.addEncryptedExtension(plainName));
		try (InputStream in = SessionCipherStreams.cipherDecryptInputStream(plainName, new FileInputStream(encrypted))) {
			add(out, entryName, in);
		}
	}

	private static void add(ZipOutputStream out, String entryName, InputStream in) throws IOException {
		// Every entry is closed before the next putNextEntry, as ZipOutputStream requires.
		out.putNextEntry(new ZipEntry(entryName));
		IOUtils.copy(in, out);
		out.closeEntry();
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}
}

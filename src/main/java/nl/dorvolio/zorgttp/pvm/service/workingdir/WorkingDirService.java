package nl.dorvolio.zorgttp.pvm.service.workingdir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The working directory of a run: <code>&lt;baseDir&gt;/run-&lt;id&gt;</code>, made when it is first needed. Zips
 * are unpacked into <code>&lt;working dir&gt;/unpacked</code>. {@link #toString()} gives the working directory's
 * path. While a run lives, it holds a lock on <code>&lt;working dir&gt;/.lock</code>, so that the cleanup of other runs
 * leaves its directory alone.
 */
public class WorkingDirService {
	private static final Logger logger = Logger.getLogger(WorkingDirService.class);

	private static final String RUN_PREFIX = "run-";
	public static final String UNPACK_DIR = "unpacked";
	private static final String LOCK_FILE = ".lock";

	private final File baseDir = new File(System.getProperty("java.io.tmpdir"), "pvm");
	private File workingDir;
	private FileChannel lock;

	/**
	 * The name is picked once, so later calls and toString give the same path. Nothing is made on
	 * disk here.
	 */
	private synchronized File workingDirPath() {
		if (workingDir == null) {
			workingDir = new File(baseDir, RUN_PREFIX + UUID.randomUUID());
		}
		return workingDir;
	}

	/**
	 * @return the working directory of this run, made when it does not exist.
	 */
	public File getWorkingDir() throws TechErrorException {
		File dir = workingDirPath();
		// The lock is only taken by the call that makes the directory. The directory must exist
		// first, since the lock file lives inside it.
		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				throw new TechErrorException("Could not create working directory " + dir.getAbsolutePath());
			}
			try {
				// The channel stays open for the life of the run, because closing it releases the
				// lock. clean() closes it.
				lock = new RandomAccessFile(new File(dir, LOCK_FILE), "rw").getChannel();
				lock.lock();
			} catch (IOException e) {
				throw new TechErrorException("Could not lock working directory " + dir.getAbsolutePath(), e);
			}
		}
		return dir;
	}

	/**
	 * Only gives the path. The directory is made by unpackZipFile, not here.
	 */
	public File getUnpackDir() {
		return new File(workingDirPath(), UNPACK_DIR);
	}

	/**
	 * Unpacks every file of the zip into the unpack directory; a zip with an entry that lies outside it is refused.
	 */
	public void unpackZipFile(File zip) throws IOException {
		File unpackDir;
		try {
			// made with its lock, so that the cleanup of other runs leaves it alone
			unpackDir = new File(getWorkingDir(), UNPACK_DIR);
		} catch (TechErrorException e) {
			throw new IOException(e.getMessage(), e);
		}
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(unpackDir, entry.getName());
				// Canonical paths are compared, so a name with ../ or an absolute part that lands
				// outside the unpack directory stops the whole unpack. Entries written before it
				// stay on disk.
				if (!target.getCanonicalFile().toPath().startsWith(unpackDir.getCanonicalFile().toPath())) {
					throw new IOException("Zip entry " + entry.getName() + " lies outside " + unpackDir);
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(target);
					continue;
				}
				// File entries may come without entries for their parent directories, so the
				// parents are made for each file.
				FileUtils.forceMkdirParent(target);
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
		logger.debug("Unpacked " + zip + " into " + unpackDir);
	}

	/**
	 * Removes the working directory with all its files.
	 */
	public void clean() throws TechErrorException {
		File dir = workingDirPath();
		try {
			// The lock is released before deleting, because the lock file is inside the directory
			// being removed.
			if (lock != null) {
				lock.close();
				lock = null;
			}
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			throw new TechErrorException("Could not clean working directory " + dir.getAbsolutePath(), e);
		}
	}

	/**
	 * Removes the working directories that earlier runs left behind; the one of this run and those of runs still
	 * going (whose lock can't be taken) stay.
	 */
	public void cleanAbandonedWorkingDirs() throws TechErrorException {
		// listFiles gives null when baseDir does not exist or can't be listed; then there is
		// nothing to remove.
		File[] dirs = baseDir.listFiles(f -> f.isDirectory() && f.getName().startsWith(RUN_PREFIX));
		if (dirs == null) {
			return;
		}
		// workingDirPath() does not make the directory, so this only names the current run's
		// directory so it can be skipped.
		File current = workingDirPath();
		for (File dir : dirs) {
			if (!dir.equals(current) && !inUse(dir)) {
				try {
					logger.info("Removing abandoned working directory " + dir);
					FileUtils.deleteDirectory(dir);
				} catch (IOException e) {
					throw new TechErrorException("Could not remove abandoned working directory " + dir, e);
				}
			}
		}
	}

	private static boolean inUse(File dir) throws TechErrorException {
		File lockFile = new File(dir, LOCK_FILE);
		// A directory without a lock file counts as abandoned.
		if (!lockFile.isFile()) {
			return false;
		}
		try (FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel()) {
			// tryLock gives null when another process holds the lock. A lock taken here is
			// released when the channel closes.
			return channel.tryLock() == null;
		} catch (OverlappingFileLockException e) {
			return true;
		} catch (IOException e) {
			throw new TechErrorException("Could not check the lock of working directory " + dir, e);
		}
	}

	/**
	 * @return the path of the working directory.
	 */
	@Override
	public String toString() {
		return workingDirPath().getPath();
	}
}

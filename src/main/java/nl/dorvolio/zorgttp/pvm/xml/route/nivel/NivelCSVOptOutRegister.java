/*
 * Decides whether a patient record is opted out by matching its BSN or patient number, together
 * with the practice AGB code, against a separator-delimited CSV register. The first query picks a
 * strategy from the file. A missing file answers false. A file of up to 100000 bytes is parsed
 * once into memory. A larger file is streamed in chunks by a background thread for each new key.
 * Queries are cached per key in a bounded insertion-order map that both strategies share. The
 * strategy and loaded content are fixed by the first createQuery, so path changes after that have
 * no effect on the choice.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.nivel;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.route.OptOutValidator;
import nl.zorgttp.core.util.DaemonThreadFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NivelCSVOptOutRegister extends OptOutValidator.OptOutRegister {
	private static Log LOG = LogFactory.getLog(NivelCSVOptOutRegister.class);

	/**
	 * Answer used by the EMPTY strategy.
	 */
	private static final OptOutQuery ALWAYS_FALSE = new OptOutQuery() {
		@Override
		public boolean optOut() {
			return false;
		}
	};

	/**
	 * Files longer than this many bytes are streamed: a register of 100001 bytes goes HEAVY, while
	 * one of exactly 100000 bytes is loaded whole as SMALL.
	 */
	public static final long HEAVY_FILE_LENGTH_THRESHOLD = 100000;
	public static final int HEAVY_CHUNK_SIZE = 5000;
	public static final int MAX_CACHE_ENTRIES = 500;
	/**
	 * Daemon threads let the JVM exit while loaders are still reading; the cached pool adds a
	 * thread whenever no idle one is free.
	 */
	private static ExecutorService EXEC = Executors
			.newCachedThreadPool(new DaemonThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = super.newThread(r);
					t.setName("CsvLoader-");
					return t;
				}
			});

	private String path;

	/**
	 * Only SMALL and HEAVY override createQuery; EMPTY inherits the constant false answer.
	 */
	private static enum Strategy {
		EMPTY, SMALL {
			public OptOutQuery createQuery(NivelCSVOptOutRegister register,
					PseudonimizationRecordContext pc) {
				return register.createContentSearch(pc);
			};
		},
		HEAVY {
			public OptOutQuery createQuery(NivelCSVOptOutRegister register,
					PseudonimizationRecordContext pc) {
				return register.createChunkedSearch(pc);
			};
		};

		public OptOutQuery createQuery(NivelCSVOptOutRegister register,
				PseudonimizationRecordContext pc) {
			return ALWAYS_FALSE;
		}
	}

	private String separator = ";";
	private String charset = Charset.defaultCharset().name();
	/**
	 * Matched against the trimmed, lower-cased first cell of a three-cell row; each dot stands for
	 * any single character.
	 */
	private String firstHeaderCellMatchExpression = "pati.ntnummer|pati.nt-?id|pati.nt|pati.ntnr";
	private String patientIdLabel = "patientNummer";
	private String agbCodeLabel = "AGB";
	/**
	 * Chosen lazily by the first createQuery and kept from then on.
	 */
	private Strategy strategy = null;
	private List<OptOutLine> content;
	/**
	 * Insertion ordered, so adding a 501st key drops the oldest entry; values are the queries
	 * built for each key.
	 */
	private Map<SearchKey, OptOutQuery> cache = new LinkedHashMap<SearchKey, OptOutQuery>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<SearchKey, OptOutQuery> eldest) {
			return size() > MAX_CACHE_ENTRIES;
		}
	};

	/** Default: disabled, no placeholder file is created for a missing register. */
	private boolean enablePlaceholderCreation;

	/**
	 * bsn stays 0 when the second cell is not all digits; patientId and agb are trimmed and
	 * lower-cased, and empty cells are stored as null.
	 */
	private static class OptOutLine {
		// agb and patientId may be null
		private int bsn;
		private String agb;
		@SuppressWarnings("unused")
		private String patientId;
	}

	@Override
	public OptOutQuery createQuery(PseudonimizationRecordContext pc) {
		if (strategy == null) {
			chooseStrategy();
		}
		return strategy.createQuery(this, pc);
	}

	/**
	 * Existence and length are read once; for a SMALL file, loadContent can still switch to EMPTY
	 * when no rows parse.
	 */
	private void chooseStrategy() {
		// TODO create some directories if necessary?
		File csv = new File(path);
		if (csv.exists()) {
			if (csv.length() > HEAVY_FILE_LENGTH_THRESHOLD) {
				strategy = Strategy.HEAVY;
			} else {
				strategy = Strategy.SMALL;
				loadContent(csv);
			}
		} else {
			LOG.info("No register data in '" + path
					+ "', reverting to EMPTY strategy.");
			// Placeholder failures are only logged, so a missing register never stops validation.
			if (enablePlaceholderCreation) {
				try {
					createPlaceholder(path);
				} catch (Exception e) {
					LOG.info("Keep on rocking!", e);
				}
			} else {
				LOG.info("You don't want it");
			}
			strategy = Strategy.EMPTY;
		}
	}

	private void createPlaceholder(String file) throws Exception {
		// TODO create parent directories?
		if (file != null) {
			File csv = new File(file);
			// createNewFile returns false when the file already exists, so an existing register is
			// left untouched.
			if (csv.createNewFile()) {
				PrintWriter w = null;
				try {
					w = new PrintWriter(csv);
					// The first header cell matches the default header expression, so parseCSV
					// skips this row and the placeholder yields no data rows.
					w.print("PATIENTNUMMER");
					w.print(separator);
					w.print(" BSN");
					w.print(separator);
					w.println(" AGB Praktijk");
				} finally {
					IOUtils.closeQuietly(w);
				}
				LOG.trace("Wrote placeholder register file at '" + file + "'");
			}
		}
	}

	private void loadContent(File csv) {
		// A fresh list and a cleared cache ensure that no query built on earlier content is
		// reused.
		content = new LinkedList<NivelCSVOptOutRegister.OptOutLine>();
		cache.clear();
		CSVReader reader = null;
		try {
			reader = createCSVReader(csv);
			// A read error leaves content empty, which the check below turns into the EMPTY
			// strategy.
			parseCSV(reader.readAll(), content);
		} catch (IOException e) {
			LOG.info("Ignoring, could not load content from file: " + csv, e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		// Simple verdict...
		if (content == null || content.isEmpty()) {
			strategy = Strategy.EMPTY;
		}
	}

	private void parseCSV(List<String[]> csvLines, List<OptOutLine> result) {
		boolean skipHeaderCheck = false;
		// L O O P
		for (String[] l : csvLines) {
			if (l == null || l.length <= 0) {
				continue;
			}
			// C H E C K H E A D E R
			else if (!skipHeaderCheck
					&& l.length == 3
					&& l[0].trim().toLowerCase()
							.matches(firstHeaderCellMatchExpression)) {
				skipHeaderCheck = true;
				continue;
			} else {
				// C R E A T E L I N E
				skipHeaderCheck = true;
				OptOutLine line = new OptOutLine();
				// P A R S E B S N
				if (l.length > 1 && l[1].trim().matches("\\d+")) {
					line.bsn = Integer.parseInt(l[1].trim());
				}
				// P A R S E P A T I E N T I D
				if (l.length > 0 && l[0] != null) {
					line.patientId = l[0].trim().toLowerCase();
					if (line.patientId.isEmpty()) {
						line.patientId = null;
					}
				}
				// P A R S E A G B
				if (l.length > 2 && l[2] != null) {
					line.agb = l[2].trim().toLowerCase();
					if (line.agb.isEmpty()) {
						line.agb = null;
					}
				}
				// A D D L I N E
				result.add(line);
			}
		}
	}

	private CSVReader createCSVReader(File csv) throws IOException {
		try {
			// Only the first character of separator is used, so ";;" splits on ';'.
			return new CSVReader(new InputStreamReader(new FileInputStream(
					csv), charset), separator.charAt(0));
		} catch (UnsupportedEncodingException cause) {
			// Wrapped so callers handle an unknown charset name like any other read failure.
			throw new IOException(cause.getMessage(), cause);
		}
	}

	/**
	 * Key layout: index 0 holds the BSN, 1 the patient id and 2 the AGB, each trimmed and
	 * lower-cased, or null when not provided. With none provided the array is null, which both
	 * query types answer with false.
	 */
	private SearchKey convertToSearchKey(PseudonimizationRecordContext pc) {
		String[] key = null;
		String bsn = null;
		String agb = null;
		String id = null;
		boolean haveAny = false;
		// P A R S E B S N
		if (pc.isValueProvided("built-in:BSN")) {
			bsn = pc.getBSN().trim().toLowerCase();
			haveAny = true;
		}

		// P A R S E P A T I E N T I D
		if (pc.isValueProvided(patientIdLabel)) {
			id = pc.getValue(patientIdLabel).trim().toLowerCase();
			haveAny = true;
		}

		// P A R S E A G B
		if (pc.isValueProvided(agbCodeLabel)) {
			agb = pc.getValue(agbCodeLabel).trim().toLowerCase();
			haveAny = true;
		}

		// C O N V E R T
		if (haveAny) {
			key = new String[] { bsn, id, agb };
		}
		return new SearchKey(key);
	}

	private OptOutQuery createContentSearch(PseudonimizationRecordContext pc) {
		SearchKey searchKey = convertToSearchKey(pc);
		// A cached query is reused, so repeating a key returns its stored verdict.
		OptOutQuery result = cache.get(searchKey);
		if (result == null) {
			result = new SearchContents(convertToSearchKey(pc).getKeyValue(),
					content);
			cache.put(searchKey, result);
		}
		return result;
	}

	private OptOutQuery createChunkedSearch(PseudonimizationRecordContext pc) {
		SearchKey searchKey = convertToSearchKey(pc);
		OptOutQuery result = cache.get(searchKey);
		if (result == null) {
			// Each uncached key starts its own background read of the whole file at the current
			// path.
			result = new SearchContentChunks(new File(path),
					searchKey.getKeyValue());
			cache.put(searchKey, result);
		}
		return result;

	}

	private void ignoreException(Exception e) {
		LOG.debug("Ignoring", e);
	}

	/**
	 * Utterly simple little object so that context key/values can be used as
	 * map keys.
	 */
	private static class SearchKey {
		String[] key;
		int hash;

		SearchKey(String[] init) {
			// Copied in and out so later changes to a caller's array cannot alter the hash or
			// equality of a stored key.
			key = init == null ? null : Arrays.copyOf(init, init.length);
			// Arrays.hashCode(null) is 0, and Arrays.equals treats two null keys as equal, so all
			// contexts without values share one cache entry.
			hash = Arrays.hashCode(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		String[] getKeyValue() {
			return key == null ? null : Arrays.copyOf(key, key.length);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof SearchKey) {
				return Arrays.equals(key, ((SearchKey) obj).key);
			} else if (obj instanceof String[]) {
				return Arrays.equals(key, (String[]) obj);
			} else {
				return false;
			}
		}
	}

	/**
	 * PERFORMANCE with large file
	 */
	private class SearchContentChunks extends OptOutQuery {

		private File csv;
		// Blocking to keep mem usage down
		private BlockingDeque<List<OptOutLine>> dq = new LinkedBlockingDeque<List<OptOutLine>>(
				1);
		private volatile boolean continueLoading = true;
		/**
		 * Holds the verdict after the first optOut call, which sets dq to null so that later calls
		 * return this value directly.
		 */
		private boolean optOut = true;
		private String[] key;
		private Future<?> loader;

		/**
		 * Temporarily parse big file, without storing stuff in a unique list in
		 * memory
		 */
		@SuppressWarnings("serial")
		public SearchContentChunks(File csv, String[] key) {
			this.key = key;
			this.csv = csv;
			if (key == null) {
				// No relevant context data for this push
				optOut = false;
				dq = null;
				continueLoading = false;
			} else {
				// Start loading asynch
				loader = EXEC.submit(new Runnable() {
					public void run() {
						try {
							loadChunks();
						} catch (IOException e) {
							ignoreException(e);
						} catch (InterruptedException e) {
							ignoreException(e);
						}
					}
				});
			}
		}

		private void loadChunks() throws IOException, InterruptedException {
			CSVReader reader = null;
			// Kept as a local copy because optOut sets dq to null once it has a verdict while the
			// loader may still be running.
			BlockingDeque<List<OptOutLine>> sink = dq;
			try {
				reader = createCSVReader(csv);
				List<String[]> loading = new ArrayList<String[]>();
				String[] line = null;
				while (continueLoading
						&& (line = reader.readNext()) != null) {
					// The size is checked before adding, so each flushed chunk holds 5001 rows:
					// rows 1 to 5001 fill the list, and row 5002 first flushes them and then
					// starts the next chunk.
					if (loading.size() > HEAVY_CHUNK_SIZE) {
						sink.putLast(parse(loading));
						loading.clear();
					}
					loading.add(line);
				}
				// The tail chunk and the end marker are sent only while a consumer may still take
				// them; once continueLoading is false, nothing more is put.
				if (continueLoading) {
					sink.putLast(parse(loading));
				}
			} finally {
				IOUtils.closeQuietly(reader);
				// the end of the chunks, also when the register could not be read to its end
				if (continueLoading) {
					// An empty list is the end marker that optOut stops at with a false verdict.
					sink.putLast(new ArrayList<OptOutLine>());
				}
			}
		}

		private List<OptOutLine> parse(List<String[]> temp) {
			List<OptOutLine> r = new LinkedList<OptOutLine>();
			parseCSV(temp, r);
			return r;
		}

		@Override
		public boolean optOut() {
			if (dq != null) {
				try {
					List<OptOutLine> c = null;
					// Suspend infinitely until there is a message.
					while ((c = dq.takeFirst()) != null) {
						if (c.isEmpty()) {
							optOut = false;
							break;
						}
						boolean verdict = new SearchContents(key, c).optOut();
						if (verdict) {
							optOut = true;
							break;
						}
					}
					// Stops the read loop, and the cancel below interrupts a loader blocked in
					// putLast.
					continueLoading = false;
					dq = null;
					// a loader waiting to hand over its next chunk stops
					loader.cancel(true);
				} catch (InterruptedException e) {
					ignoreException(e);
				}
			}
			return optOut;
		}
	}

	private class SearchContents extends OptOutQuery {

		private boolean out = false;
		protected List<OptOutLine> content;

		/**
		 * The verdict is computed once here: first by BSN, then by patient id only if the BSN gave
		 * no opt-out; both paths also require matchAGB.
		 */
		public SearchContents(String[] key, List<OptOutLine> content) {
			this.content = content;
			// S E A R C H
			if (key != null) {
				if (key[0] != null) {
					OptOutLine r = findBSN(key[0], key[2]);
					out = matchAGB(r, key[2]);
				}
				if (!out && key[1] != null) {
					OptOutLine r = findPatientID(key[1], key[2]);
					out = matchAGB(r, key[2]);
				}
			}
		}

		/**
		 * A register row without an AGB applies to every practice; a row with an AGB needs the
		 * context's lower-cased AGB to be equal, so a context without an AGB never matches it.
		 */
		private boolean matchAGB(OptOutLine r, String myAGB) {
			if (r != null) {
				if (r.agb == null) {
					return true;
				} else if (StringUtils.equals(myAGB, r.agb)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		/**
		 * A BSN that does not parse as an int, such as "12a", is logged at debug level and treated
		 * as not found.
		 */
		private OptOutLine findBSN(String bsn, String myAGB) {
			try {
				int n = Integer.parseInt(bsn);
				for (OptOutLine l : content) {
					if (n == l.bsn && matchAGB(l, myAGB)) {
						return l;
					}
				}
				return null;
			} catch (Exception e) {
				LOG.debug("Could not determine BSN from String '" + bsn
						+ "' due to " + e.getClass().getName() + ": "
						+ e.getMessage());
				return null;
			}
		}

		private OptOutLine findPatientID(String id, String myAGB) {
			for (OptOutLine l : content) {
				// Row ids are already lower-cased; equalsIgnoreCase returns false for a null row
				// id.
				if (id.equalsIgnoreCase(l.patientId) && matchAGB(l, myAGB)) {
					return l;
				}
			}
			return null;
		}

		@Override
		public boolean optOut() {
			return out;
		}
	}

	/**
	 * Read by the first createQuery to choose the strategy, and again each time a HEAVY query is
	 * built for a new key.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * An unsupported name makes every read fail with a logged IOException; for a small file this
	 * leaves the EMPTY strategy.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setAgbCodeLabel(String agbCodeLabel) {
		this.agbCodeLabel = agbCodeLabel;
	}

	public void setPatientIdLabel(String patientIdLabel) {
		this.patientIdLabel = patientIdLabel;
	}

	public void setFirstHeaderCellMatchExpression(
			String firstHeaderCellMatchExpression) {
		this.firstHeaderCellMatchExpression = firstHeaderCellMatchExpression;
	}

	public void setEnablePlaceholderCreation(boolean enablePlaceholderCreation) {
		this.enablePlaceholderCreation = enablePlaceholderCreation;
	}
}

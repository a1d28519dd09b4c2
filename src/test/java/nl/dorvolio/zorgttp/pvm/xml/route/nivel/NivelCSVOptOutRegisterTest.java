/*
 * Writes a register CSV to a temporary folder, points a NivelCSVOptOutRegister at it, and asks
 * createQuery(record).optOut() for records carrying a patient number, BSN and AGB as given.
 * Patient numbers match ignoring case and surrounding spaces, and BSNs match as numbers. A row
 * that names an AGB matches only records of that practice. Files longer than
 * HEAVY_FILE_LENGTH_THRESHOLD are searched in chunks by a loader thread; the test checks that this
 * thread ends and that a file cut short by an open quote is still searched. A missing file opts
 * nobody out.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.nivel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.dorvolio.zorgttp.pvm.xml.route.OptOutValidator.OptOutRegister.OptOutQuery;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

/**
 * The match rules of the opt-out register: a register row matches a record on its BSN or its patient number, and
 * when the row names an AGB, only a record of that practice.
 */
public class NivelCSVOptOutRegisterTest {
	/**
	 * P-0042 and BSN 123456782 have no AGB. P-0077 is listed for 87654321 and 11111111, and BSN
	 * 111222333 for 12345678 and 11111111.
	 */
	private static final String REGISTER = "PATIENTNUMMER;BSN;AGB\nP-0042;;\n;123456782;\nP-0077;;87654321\n;111222333;12345678\nP-0077;;11111111\n;111222333;11111111\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NivelCSVOptOutRegister register(String content) throws Exception {
		File csv = folder.newFile();
		FileUtils.writeStringToFile(csv, content, StandardCharsets.UTF_8);
		NivelCSVOptOutRegister register = new NivelCSVOptOutRegister();
		register.setPath(csv.getPath());
		register.setCharset("UTF-8");
		return register;
	}

	/**
	 * Only non-null arguments are set on the record, so a null leaves that value absent rather
	 * than empty.
	 */
	private static boolean optOut(NivelCSVOptOutRegister register, String patientNummer, String bsn, String agb) {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		if (patientNummer != null) {
			pc.setValue("patientNummer", patientNummer);
		}
		if (bsn != null) {
			pc.setBSN(bsn);
		}
		if (agb != null) {
			pc.setValue("AGB", agb);
		}
		return register.createQuery(pc).optOut();
	}

	@Test
	public void aPatientNumberMatchesWhateverTheCase() throws Exception {
		NivelCSVOptOutRegister register = register(REGISTER);
		// Lower case and a trailing space still match P-0042.
		assertEquals(true, optOut(register, "p-0042 ", null, "12345678"));
		assertEquals(false, optOut(register, "P-0043", null, "12345678"));
		// the header row is no patient
		assertEquals(false, optOut(register, "PATIENTNUMMER", null, null));
	}

	@Test
	public void aBsnMatchesAsANumber() throws Exception {
		NivelCSVOptOutRegister register = register(REGISTER);
		assertEquals(true, optOut(register, "P-0001", "123456782", null));
		// A leading space still matches, and a row without an AGB matches any practice.
		assertEquals(true, optOut(register, null, " 123456782", "99999999"));
		// A BSN one digit off does not match, and P-0001 is not in the register.
		assertEquals(false, optOut(register, "P-0001", "123456783", null));
	}

	@Test
	public void aRowWithAnAgbMatchesOnlyThatPractice() throws Exception {
		NivelCSVOptOutRegister register = register(REGISTER);
		// The trailing space on the AGB is ignored.
		assertEquals(true, optOut(register, "P-0077", null, "87654321 "));
		// a patient number or BSN may be in the register for more than one practice
		assertEquals(true, optOut(register, "P-0077", null, "11111111"));
		assertEquals(true, optOut(register, null, "111222333", "11111111"));
		assertEquals(false, optOut(register, "P-0077", null, "12345678"));
		// A record without an AGB does not match rows that name one.
		assertEquals(false, optOut(register, "P-0077", null, null));
		assertEquals(true, optOut(register, null, "111222333", "12345678"));
		// 111222333 is not listed for practice 87654321.
		assertEquals(false, optOut(register, null, "111222333", "87654321"));
	}

	@Test
	public void aLargeRegisterIsSearchedInChunks() throws Exception {
		StringBuilder content = new StringBuilder("PATIENTNUMMER;BSN;AGB\n");
		// Rows are added until the content passes HEAVY_FILE_LENGTH_THRESHOLD, so the chunked
		// search is used; P-9999 is appended last, so its match comes from the final chunk.
		for (int i = 0; content.length() <= NivelCSVOptOutRegister.HEAVY_FILE_LENGTH_THRESHOLD; i++) {
			content.append("Q-").append(i).append(";;12345678\n");
		}
		content.append("P-9999;;\n");
		NivelCSVOptOutRegister register = register(content.toString());
		assertEquals(true, optOut(register, "P-9999", null, "12345678"));
		assertEquals(true, optOut(register, "Q-12", null, "12345678"));
		// The Q rows carry AGB 12345678 only.
		assertEquals(false, optOut(register, "Q-12", null, "87654321"));
		assertEquals(false, optOut(register, "P-1", null, null));
	}

	@Test(timeout = 30000)
	public void theLoaderOfALargeRegisterEndsWithTheSearchOrWhenItCannotRead() throws Exception {
		StringBuilder content = new StringBuilder("PATIENTNUMMER;BSN;AGB\n");
		// HEAVY_CHUNK_SIZE + 10 rows give more than one chunk.
		for (int i = 0; i < NivelCSVOptOutRegister.HEAVY_CHUNK_SIZE + 10; i++) {
			content.append("Q-").append(i).append("-patient-number;;\n");
		}
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setValue("patientNummer", "Q-1-patient-number");
		OptOutQuery query = register(content.toString()).createQuery(pc);
		// found in the first chunk while the loader waits to hand over the rest: the loader ends
		while (!loader("putLast")) {
			// Waits until a loader thread is blocked in putLast, handing over a further chunk.
			Thread.sleep(10);
		}
		// Q-1 lies in the first chunk, so it is found while the rest is still waiting.
		assertEquals(true, query.optOut());
		while (loader("")) {
			// Waits until no thread runs loadChunks any more; if the loader never ended, the 30
			// second timeout fails the test.
			Thread.sleep(50);
		}
		// an unclosed quote at the end: what could be read is searched
		assertEquals(false, optOut(register(content + "\"Q-x;;\n"), "P-1", null, null));
	}

	/**
	 * Turns every live thread's stack into text and reports whether any has a loadChunks frame and
	 * contains the given text; an empty string matches any such thread.
	 */
	private static boolean loader(String in) {
		return Thread.getAllStackTraces().values().stream().map(Arrays::toString).anyMatch(s -> s.contains("loadChunks") && s.contains(in));
	}

	@Test
	public void withoutARegisterNobodyIsOptedOut() throws Exception {
		NivelCSVOptOutRegister register = new NivelCSVOptOutRegister();
		// The file is never created in the temporary folder.
		register.setPath(new File(folder.getRoot(), "absent.csv").getPath());
		// With no register file, optOut is false even for values that the register content above
		// would match.
		assertEquals(false, optOut(register, "P-0042", "123456782", null));
	}
}

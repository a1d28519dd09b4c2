/*
 * Runs the Nivel route on semicolon-separated physiotherapy deliveries, then reads what the test
 * server received and the report written beside the input. Each delivery comes with a PRAKTIJK.csv
 * holding AGB code 12345678 in the same folder, so a file name carrying another code is refused.
 * The tests cover opt-outs, a header without the exact BSN column and a practice mismatch. They
 * also cover two debugging routes: one logs pseudonyms through LoggingDecorator, and one has a
 * processor that ends the JVM, so that test runs PVMRunner in a child process.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.LoggingDecorator;

/**
 * The Nivel route (routes/nivel.xml, with the opt-out register routes/nivel/optout.csv) and its debugging aids.
 */
public class NivelRouteTest {
	/**
	 * Every row in these tests follows this column order; the Bsn test renames only this line's
	 * BSN column.
	 */
	private static final String HEADER = "PATIENTNUMMER;BSN;GEBOORTEDATUM;GESLACHT;DIAGNOSE;VERRICHTING\n";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	/**
	 * Both files land in the rule's temporary folder, so PRAKTIJK.csv sits beside the delivery.
	 */
	private File delivery(String name, String rows) throws Exception {
		support.file("PRAKTIJK.csv", "AGBCODE;NAAM\n12345678;Fysio De Brug\n");
		return support.file(name, HEADER + rows);
	}

	/**
	 * The report is named after the input with .csv replaced, e.g. fysio_12345678_2024.csv gives
	 * fysio_12345678_2024_report.xml.
	 */
	private String report(File input) throws Exception {
		String name = input.getName().replace(".csv", "_report.xml");
		return FileUtils.readFileToString(new File(input.getParentFile(), name), StandardCharsets.UTF_8);
	}

	@Test
	public void optedOutPatientsKeepNoIdentifyingPseudonymsAndLoseTheirData() throws Exception {
		// in the register: P-0042 at any practice, BSN 123456782 at 12345678, P-0077 only at 87654321
		File input = delivery("fysio_12345678_2024.csv", "P-0001;111222333;19700101;1;L01;1000\n"
				+ "P-0002;123456782;19820315;2;L02;1001\nP-0042;;19991231;1;L03;1002\nP-0077;010000008;19600606;2;L04;1003\n");
		assertEquals(0, support.run("routes/nivel.xml", input));

		File zip = support.received("nivel", "fysio_12345678_2024.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		String pseudonyms = RouteTestSupport.entry(zip, "pseudonyms.pvg");
		assertTrue(data, data.contains("L01") && data.contains("L04"));
		assertFalse(data, data.contains("L02") || data.contains("L03"));
		// Counts the markers: limit -1 keeps trailing empty pieces, so n markers give n+1 pieces
		// even when one ends the text.
		assertEquals(data, 2, data.split("<patientOptOut/>", -1).length - 1);
		int empty = 0;
		int filled = 0;
		for (String line : pseudonyms.trim().split("\n")) {
			// Drops the first field of each pseudonyms.pvg line and treats the remaining
			// semicolon-separated values as pseudonyms.
			for (String pseudonym : line.substring(line.indexOf(';') + 1).split(";")) {
				// A pseudonym counts as empty when only spaces follow its four-character prefix.
				if (pseudonym.substring(4).trim().isEmpty()) {
					empty++;
				} else {
					filled++;
				}
			}
		}
		// two patients with a BSN and a patient number pseudonym each; P-0002 keeps two empty ones, P-0042 one
		assertEquals(pseudonyms, 4, filled);
		assertEquals(pseudonyms, 3, empty);
		assertTrue(report(input).contains("<Validation result=\"1\">"));
	}

	@Test
	public void withoutAColumnNamedBsnNoRecordGetsABsnPseudonym() throws Exception {
		File input = delivery("fysio_12345678_2024.csv", "P-0001;111222333;19700101;1;L01;1000\nP-0002;123456782;19820315;2;L02;1001\n");
		// Only the header contains ;BSN;, so this renames the column and leaves the rows alone.
		FileUtils.writeStringToFile(input, FileUtils.readFileToString(input, StandardCharsets.UTF_8).replace(";BSN;", ";Bsn;"),
				StandardCharsets.UTF_8);
		assertEquals(0, support.run("routes/nivel.xml", input));
		String pseudonyms = RouteTestSupport.entry(support.received("nivel", "fysio_12345678_2024.zip"), "pseudonyms.pvg");
		// Fails if an OS1B prefix followed by 28 hexadecimal digits appears anywhere, that is, a
		// filled pseudonym of that form.
		assertFalse(pseudonyms, pseudonyms.matches("(?s).*OS1B[0-9A-F]{28}.*"));
	}

	@Test
	public void aFileNamedForAnotherPracticeIsReportedAndNotSent() throws Exception {
		File input = delivery("fysio_99999999_2024.csv", "P-0001;111222333;19700101;1;L01;1000\n");
		// The file name and PRAKTIJK.csv disagree, so the run returns 20 and nothing reaches the
		// server. The report gives the code from the name as expected and the one from
		// PRAKTIJK.csv as offending data.
		assertEquals(20, support.run("routes/nivel.xml", input));
		assertNull(support.received("nivel", "fysio_99999999_2024.zip"));
		String report = report(input);
		assertTrue(report, report.contains("<Error code=\"3001\" fatal=\"true\" field=\"praktijkAGB\" sourceRef=\"2\""));
		assertTrue(report, report.contains("AGB mismatch, expected: 99999999"));
		assertTrue(report, report.contains("<OffendingData>12345678</OffendingData>"));
	}

	@Test
	public void theLoggingDecoratorLogsThePseudonymsOfTheRun() throws Exception {
		List<String> logged = new ArrayList<String>();
		// Collects each rendered message; no layout is needed because getRenderedMessage is read
		// directly.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		};
		// log4j loggers are shared by the whole JVM, so the appender is removed in finally to keep
		// it out of later tests.
		Logger logger = Logger.getLogger(LoggingDecorator.class);
		logger.addAppender(appender);
		try {
			File input = delivery("fysio_12345678_2024.csv", "P-0001;111222333;19700101;1;L01;1000\n");
			assertEquals(0, support.run("routes/nivel-log-pseudonyms.xml", input));
		} finally {
			logger.removeAppender(appender);
		}
		String line = RouteTestSupport.entry(support.received("nivel", "fysio_12345678_2024.zip"), "pseudonyms.pvg").trim();
		String[] pseudonyms = line.substring(line.indexOf(';') + 1).split(";");
		assertEquals(line, 2, pseudonyms.length);
		// One record yields two pseudonyms, and each must equal a whole logged message, since
		// List.contains compares complete strings.
		assertTrue(logged.toString(), logged.contains(pseudonyms[0]) && logged.contains(pseudonyms[1]));
	}

	/** LogOnlyXMLProcessor ends the JVM, so this runs the program in a process of its own. */
	@Test
	public void theLogOnlyProcessorLogsTheConvertedInputAndEndsWith99() throws Exception {
		File input = delivery("fysio_12345678_2024.csv", "P-0001;111222333;19700101;1;L01;1000\n");
		File pvgProperties = support.file("pvg.properties", "pvg.url=" + support.url("/pvg/upload") + "\n");
		File log = new File(input.getParentFile(), "run.log");
		// The child JVM gets this JVM's java binary, classpath and redirected java.io.tmpdir, so
		// its working directories stay in the test folder; stderr is merged into run.log.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-cp", System.getProperty("java.class.path"),
				PVMRunner.class.getName(), "routes/nivel-log-input.xml", input.getPath(), pvgProperties.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String output = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		assertEquals(output, 99, process.exitValue());
		assertTrue(output, output.contains("<sourceValue label=\"patientNummer\">P-0001</sourceValue>"));
		assertTrue(output, output.contains("<Data><Diagnose>L01</Diagnose><Verrichting>1000</Verrichting></Data>"));
		// Because the JVM ends before sending, there is neither a package at the server nor a
		// report beside the input.
		assertNull(support.received("nivel", "fysio_12345678_2024.zip"));
		assertFalse(new File(input.getParentFile(), "fysio_12345678_2024_report.xml").exists());
	}
}

/*
 * Checks that the generic route neither packs nor sends when the certificate for its destination
 * has expired. The test writes a Spring file that imports routes/generic.xml and then defines
 * certificateRepository again, pointing the generic entry at a freshly made self-signed
 * certificate. Spring lets the later definition with the same id replace the imported one.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import nl.zorgttp.core.certificatechecker.CertificateCheckerTest;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class DestinationCertificateRouteTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Test
	public void withAnExpiredDestinationCertificateNothingIsSent() throws Exception {
		// The certificate's subject is expired, and the report's Certificate element must name it.
		File expired = CertificateCheckerTest.selfSigned(support.folder.getRoot(), "expired", "-2y", 365);
		File route = support.file("expired.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd\">"
				+ "<import resource=\"file:" + new File("routes/generic.xml").getAbsolutePath() + "\"/>"
				+ "<bean id=\"certificateRepository\" class=\"nl.zorgttp.core.certificaterepository.CertificateRepository\">"
				+ "<property name=\"cmtCertificate\" value=\"routes/generic/cmt.pem\"/><property name=\"destinationCertificates\">"
				+ "<map><entry key=\"generic\" value=\"" + expired.getAbsolutePath() + "\"/></map></property></bean></beans>");
		File input = support.file("delivery.xml", "<ZorgTTP><PVM><Record sourceRef=\"1\" type=\"01\"><BSN>111222333</BSN>"
				+ "<Data><Diagnose>D1</Diagnose></Data></Record></PVM></ZorgTTP>");

		// The check fails before packing, with exit 20, no zip beside the input, nothing received,
		// and a fatal 1093 error that names the route, the subject and the EXPIRED status.
		assertEquals(20, support.run(route.getPath(), input));
		assertFalse(new File(input.getParentFile(), "delivery.zip").exists());
		assertNull(support.received("generic", "delivery.zip"));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Error code=\"1093\" fatal=\"true\""));
		assertTrue(report, report.contains("<Certificate route=\"generic\" subject=\"expired\""));
		assertTrue(report, report.contains("status=\"EXPIRED\"/>"));
	}
}

/*
 * Runs the IKNL route on a one-record delivery whose name contains an ampersand, then checks the
 * sent data.xml: a DRM header carries the registry and the source file name, escaped as R&amp;D,
 * and the record keeps its Data without the BSN.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class IknlRouteTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Test
	public void theHeaderWithTheInputFileNameStandsInTheOutput() throws Exception {
		File input = support.file("R&D kanker.xml", "<ZorgTTP><PVM><Record sourceRef=\"1\"><BSN>111222333</BSN>"
				+ "<Data><Diagnose>C50</Diagnose></Data></Record></PVM></ZorgTTP>");
		assertEquals(0, support.run("routes/iknl.xml", input));

		String data = RouteTestSupport.entry(support.received("iknl", "R&D kanker.zip"), "data.xml");
		assertTrue(data, data.contains("<DRM><Header><Registratie>IKNL</Registratie><Bronbestand>R&amp;D kanker.xml</Bronbestand></Header>"
				+ "<Record><Data><Diagnose>C50</Diagnose></Data></Record></DRM>"));
	}
}

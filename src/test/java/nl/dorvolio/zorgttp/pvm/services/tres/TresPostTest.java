/*
 * Feeds TresPost.parseResult TRES answers and checks what each label gets. ResponseCode and
 * ResponseMessage are split on '#', and the i-th part belongs to the i-th label. A single code
 * applies to every label.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TresPostTest {

	/**
	 * TresPost is created through an empty anonymous subclass; labels are added in the order their
	 * answer parts are expected.
	 */
	private TresPost post(String... labels) {
		TresPost post = new TresPost() {
		};
		for (String label : labels) {
			post.labels.add(label);
		}
		return post;
	}

	@Test
	public void anErrorCodePerValueMarksOnlyThatValue() throws Exception {
		TresPost post = post("a", "b");
		// Code 0 leaves a's message as is; code 20 turns b's into the TRES-ERROR marker, and
		// getTresErrors lists only the non-zero code.
		post.parseResult("<TresResponse><ResponseCode>0#20</ResponseCode><ResponseMessage>3::x::y::z::w#onbekend</ResponseMessage></TresResponse>");
		assertEquals("3::x::y::z::w", post.getResult().get("a"));
		assertEquals("[TRES-ERROR:20]_onbekend", post.getResult().get("b"));
		assertArrayEquals(new int[] { 20 }, post.getTresErrors());
	}

	@Test
	public void oneErrorCodeForTheRequestMarksEveryValue() throws Exception {
		TresPost post = post("a", "b");
		post.parseResult("<TresResponse><ResponseCode>10</ResponseCode><ResponseMessage>geweigerd</ResponseMessage></TresResponse>");
		assertEquals("[TRES-ERROR:10]_geweigerd", post.getResult().get("a"));
		assertEquals("[TRES-ERROR:10]_geweigerd", post.getResult().get("b"));
		// The single code 10 is recorded once per label, so twice.
		assertArrayEquals(new int[] { 10, 10 }, post.getTresErrors());
	}

	@Test(expected = org.xml.sax.SAXException.class)
	public void anAnswerWithoutResponseCodeIsRejected() throws Exception {
		// An answer without a ResponseCode raises a SAXException.
		post("a").parseResult("<html>Not found</html>");
	}
}

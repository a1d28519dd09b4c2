/*
 * Drives the decrypt button of TresPanel against the TRES service of the support server. The
 * helper writes a users file holding user pvm and fills the panel's fields with that server,
 * domain and project. One test encrypts a BSN through TresEncryptionService with matching
 * credentials, pastes the result inside text and clicks decrypt. After decrypting, the value is
 * replaced and the response reads Ok. A server that cannot be reached leaves the text as it was,
 * and an empty password gives an input message with its detail in the tooltip.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import nl.dorvolio.zorgttp.pvm.RouteTestSupport;
import nl.dorvolio.zorgttp.pvm.services.tres.TresCredentialsBean;
import nl.dorvolio.zorgttp.pvm.services.tres.TresEncryptionService;

import org.junit.Rule;
import org.junit.Test;

/**
 * The decrypt action of the TRES tab against the stand-in's TRES.
 */
public class TresPanelTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	private TresPanel panel(String password) throws Exception {
		// Registers user pvm with the password geheim, the one the tests log in with.
		support.file("standin/tres-users.properties", "pvm=geheim\n");
		TresPanel panel = new TresPanel();
		panel.username.setText("pvm");
		panel.password.setText(password);
		panel.serverUrl.setText(support.url("/"));
		panel.domain.setText("zorgttp");
		panel.project.setText("santeon");
		return panel;
	}

	@Test
	public void theTresValuesOfThePastedTextAreDecrypted() throws Exception {
		TresPanel panel = panel("geheim");
		TresCredentialsBean credentials = new TresCredentialsBean();
		credentials.setServerUrl(support.url("/"));
		credentials.setServer("zorgttp");
		credentials.setProject("santeon");
		credentials.setUsername("pvm");
		credentials.setPassword("geheim");
		TresEncryptionService encryption = new TresEncryptionService();
		encryption.setCredentials(credentials);
		// The encrypted value must start with "3::", the form the panel looks for in the pasted
		// text.
		String value = encryption.encrypt(Collections.singletonMap("bsn", "111222333")).get("bsn");
		assertTrue(value, value.startsWith("3::"));

		panel.text.setText("patient " + value + " opgenomen");
		// JButton.doClick runs the action listeners on the calling thread, and the checks below
		// read the fields right after it.
		panel.decrypt.doClick();

		assertEquals("patient 111222333 opgenomen", panel.text.getText());
		assertEquals("Ok", panel.response.getText());
	}

	@Test
	public void anUnreachableServerLeavesTheTextAsItWas() throws Exception {
		TresPanel panel = panel("geheim");
		// Nothing listens on port 1 of localhost, so the connection fails.
		panel.serverUrl.setText("http://localhost:1/");
		// The text holds a value shaped like an encrypted one: "3::" and parts separated by "::",
		// ending in a 44-character tail.
		String text = "patient 3::aW::Yw::-::" + "0123456789".repeat(4) + "abcd opgenomen";
		panel.text.setText(text);
		panel.decrypt.doClick();

		assertEquals(text, panel.text.getText());
		assertTrue(panel.response.getText(), panel.response.getText().startsWith("Exception"));
	}

	@Test
	public void anEmptyPasswordIsInvalidInput() throws Exception {
		TresPanel panel = panel("");
		panel.text.setText("3::x");
		panel.decrypt.doClick();

		// The empty password is caught before any request: the label gets a short message, the
		// tooltip names the field, and the text is unchanged.
		assertEquals("Vul alle velden in", panel.response.getText());
		assertEquals("Ongeldige invoer (empty) in password", panel.response.getToolTipText());
		assertEquals("3::x", panel.text.getText());
	}
}

/*
 * Builds a Swing tab with five fields, a text area, a decrypt button and a response label, and
 * keeps its state in a TRESInteractionModel. A click runs decrypt, which checks that each field is
 * filled, copies the fields and text into the model, then lets a TresText decrypt its values
 * through a TresRecordContextFactory that holds the model's credentials. The processed text goes
 * back into the text area. The resulting TresResponse and the duration are stored in the model,
 * and show puts them in the label.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import nl.dorvolio.zorgttp.pvm.services.tres.TresRecordContextFactory;

/**
 * The TRES tab of the window: decrypts the TRES values (<code>3::...</code>) in a pasted text with the
 * credentials, server, domain and project given, and shows the last response.
 */
public class TresPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final TRESInteractionModel model = new TRESInteractionModel();
	final JTextField username = new JTextField(20);
	final JPasswordField password = new JPasswordField(20);
	final JTextField serverUrl = new JTextField(20);
	final JTextField domain = new JTextField(20);
	final JTextField project = new JTextField(20);
	final JTextArea text = new JTextArea(10, 60);
	final JButton decrypt = new JButton("Ontsleutelen");
	final JLabel response = new JLabel();

	public TresPanel() {
		super(new BorderLayout(5, 5));
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		addField(form, "Gebruiker", "username", username);
		addField(form, "Wachtwoord", "password", password);
		addField(form, "Server", "serverUrl", serverUrl);
		addField(form, "Domein", "domain", domain);
		addField(form, "Project", "project", project);
		add(form, BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel actions = new JPanel(new BorderLayout(5, 5));
		actions.add(decrypt, BorderLayout.WEST);
		actions.add(response, BorderLayout.CENTER);
		add(actions, BorderLayout.SOUTH);
		decrypt.addActionListener(e -> decrypt());
		show(model.getLastResponse());
	}

	/**
	 * GridLayout(0, 2) adds rows as needed, so each call adds one row: the label on the left and
	 * the field on the right.
	 */
	private static void addField(JPanel form, String label, String name, JTextComponent field) {
		field.setName(name);
		form.add(new JLabel(label));
		form.add(field);
	}

	/** Decrypts the TRES values of the text in place. */
	void decrypt() {
		TresResponse result = null;
		// The result == null test keeps only the first empty field, in the order of this array;
		// empty password and domain report the password.
		for (JTextComponent field : new JTextComponent[] { username, password, serverUrl, domain, project }) {
			if (result == null && field.getText().trim().isEmpty()) {
				result = new InvalidFormInput(field, "empty");
			}
		}
		// When a field is empty, the model keeps its earlier values and no duration is recorded.
		if (result == null) {
			model.setUsername(username.getText().trim());
			model.setPassword(password.getPassword());
			model.setServerUrl(serverUrl.getText().trim());
			model.setDomain(domain.getText().trim());
			model.setProject(project.getText().trim());
			model.setData(text.getText());
			long start = System.currentTimeMillis();
			try {
				TresText tresText = new TresText(model.getData());
				TresRecordContextFactory factory = new TresRecordContextFactory();
				factory.setCredentials(model.getCredentials());
				boolean decrypted = tresText.decrypt(factory, model.getBatchSize());
				// The text area gets the processed text even when decrypt returns false.
				text.setText(tresText.toString());
				// On failure, the exception TresText caught is shown; without one, its first error
				// is wrapped in an IllegalStateException.
				result = decrypted ? new Ready() : new RaisedException(tresText.getThrown() != null ? tresText.getThrown()
						: new IllegalStateException(tresText.getFirstError()));
			} catch (RuntimeException e) {
				result = new RaisedException(e);
			}
			// The duration is recorded whether decryption succeeded, failed or threw.
			model.setLastDuration(System.currentTimeMillis() - start);
		}
		model.setLastResponse(result);
		show(result);
	}

	private void show(TresResponse result) {
		response.setText(result.asShortText());
		response.setToolTipText(result.asToolTipText());
	}
}

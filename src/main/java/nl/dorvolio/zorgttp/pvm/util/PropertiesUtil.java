package nl.dorvolio.zorgttp.pvm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds the user's settings (pvg.properties) for the run: the PVG upload address, whether to send,
 * the user's PKCS12 certificate and the DIS user name.
 */
public class PropertiesUtil {
	private static final Logger logger = Logger.getLogger(PropertiesUtil.class);

	public static final String PVG_URL = "pvg.url";
	public static final String PVG_TRYTOSEND = "pvg.trytosend";
	public static final String PVG_P12FILE = "pvg.p12file";
	public static final String PVG_P12PASSWORD = "pvg.p12password";

	private File pvgPropertiesFile;
	private Properties pvgProperties = new Properties();

	public PropertiesUtil(File pvgPropertiesFile) {
		this.pvgPropertiesFile = pvgPropertiesFile;
	}

	/**
	 * (Re)creates the settings of the run from a file, or from the user's pvg.properties when null.
	 */
	public Properties createPvgProperties(File propertiesFile) throws IOException {
		// A null argument falls back to the file given at construction.
		File file = propertiesFile == null ? pvgPropertiesFile : propertiesFile;
		Properties properties = new Properties();
		// A missing file gives empty settings and a warning, not an error. A file that exists but
		// can't be read still throws.
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		} else {
			logger.warn("No settings file " + file + ", using defaults");
		}
		// The settings are replaced, not merged: earlier values, including one set through
		// setPvgTryToSend, are gone.
		pvgProperties = properties;
		return properties;
	}

	public Properties getPvgProperties() {
		return pvgProperties;
	}

	public String getPvgUrl() {
		return pvgProperties.getProperty(PVG_URL);
	}

	public boolean isPvgTryToSend() {
		// When the setting is missing, sending is on. Any value other than true, in any case,
		// turns it off.
		return Boolean.parseBoolean(pvgProperties.getProperty(PVG_TRYTOSEND, "true").trim());
	}

	/**
	 * Switches sending on or off for the rest of the run.
	 */
	public void setPvgTryToSend(boolean tryToSend) {
		pvgProperties.setProperty(PVG_TRYTOSEND, Boolean.toString(tryToSend));
	}

	public String getP12File() {
		return pvgProperties.getProperty(PVG_P12FILE);
	}

	public String getP12Password() {
		return pvgProperties.getProperty(PVG_P12PASSWORD);
	}
}

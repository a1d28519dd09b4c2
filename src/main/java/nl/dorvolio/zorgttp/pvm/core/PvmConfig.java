package nl.dorvolio.zorgttp.pvm.core;

/**
 * The application's own configuration: its name and version, shown in reports.
 */
public class PvmConfig {
	/**
	 * Plain bean properties that a Spring route file can set. Both are null until set.
	 */
	private String appName;
	private String appVersion;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}

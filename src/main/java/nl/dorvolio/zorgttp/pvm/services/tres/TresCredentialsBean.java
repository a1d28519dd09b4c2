/*
 * Holds TRES login settings and builds two things from them: the form-encoded credential part of a
 * request body and the encryption and decryption service URLs. TresEncryption and TresDecryption
 * append asRequestPostData to their bodies and post to these URLs. TresOnBehalfControl rewrites
 * onBehalf while the program runs.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import org.apache.commons.lang3.StringUtils;

public class TresCredentialsBean {
	

	private String serverUrl = "https://pseudonym-service.example/";
	private String username;
	private String password;
	private String onBehalf;
	private String server;
	private String project;
	
	/**
	 * Throws IllegalStateException if username, password, server or project is null. Project,
	 * username and password are URL-encoded, but server is appended as given. oboun is added only
	 * when onBehalf is not blank, e.g. "dn=s&pn=p&un=u&pw=w".
	 */
	String asRequestPostData(){
		throwIllegalStateWhenNull(username, password, server, project);
	
		return "dn=" + server
						+ "&pn=" + TresPost.toUTF8UrlEncoded(project)
						+ "&un=" + TresPost.toUTF8UrlEncoded(username)
						+ "&pw=" + TresPost.toUTF8UrlEncoded(password)
						+ (StringUtils.isBlank(onBehalf)?"":("&oboun=" + TresPost.toUTF8UrlEncoded(onBehalf)));
	}
	
	private void throwIllegalStateWhenNull(String... credentials) {
		for(String v: credentials){
			if(v == null) throw new IllegalStateException("Need complete set of credentials");
		}
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setOnBehalf(String onBehalf) {
		this.onBehalf = onBehalf;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public void setProject(String project) {
		this.project = project;
	}
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	private String buildServiceURL(String servicePart) {
		return serverUrl + (serverUrl.endsWith("/")?"":"/")+servicePart;
	}

	public String getTresDecryptionURL(){
		
		return buildServiceURL("tres/Service/decryptpost");
	}
	
	public String getTresEncryptionURL(){
		return buildServiceURL("tres/Service/encryptpost");
	}
}

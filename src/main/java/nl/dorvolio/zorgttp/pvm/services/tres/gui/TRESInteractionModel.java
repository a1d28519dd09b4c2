/*
 * Holds the state behind the TRES screen: the data text and whether it is new or encrypted, and
 * the last response shown, which is a Ready at start. It also keeps the server, project, login and
 * batch options, and the duration of the last run. Credentials come from a stored bean, or from a
 * bean built afresh from the separate fields once both username and password are set.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import nl.dorvolio.zorgttp.pvm.services.tres.TresCredentialsBean;

public class TRESInteractionModel {

    /**
     * setData clears this flag, so a caller marks new data with setNewData(true) after calling
     * setData.
     */
    private boolean newData = false;
    private boolean encrypted = true;
    private String data;
    private TresResponse lastResponse = new Ready();
    private TresCredentialsBean credentials;
    private String username;
    /**
     * Kept as a char array; the char[] setter stores its own copy.
     */
    private char[] password;
    private String serverUrl;
    private String domain;
    private String project;
    private boolean withSearchImage = false;
    private boolean salted = true;
    private int batchSize = 4096;
    private long lastDuration;
    private boolean showingDetails = false;

    public void setCredentials(TresCredentialsBean credentials) {
        this.credentials = credentials;
    }

    public TresCredentialsBean getCredentials() {
        // This path needs both values to be non-null. The password is copied into a String for the
        // new bean, and project, server URL and domain come from the fields, which
        // createCredentials also fills.
        if (username != null && password != null) {
            TresCredentialsBean b = new TresCredentialsBean();
            b.setPassword(String.copyValueOf(password));
            b.setProject(project);
            b.setUsername(username);
            b.setServerUrl(serverUrl);
            b.setServer(domain);
            return b;
        } else {
            return credentials;
        }
    }

    public TresResponse getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(TresResponse lastResponse) {
        this.lastResponse = lastResponse;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
        newData = false;
        // A null data leaves encrypted at its earlier value; otherwise encrypted is true exactly
        // when the text contains the substring "3::".
        if (data != null)
            encrypted = data.contains("3::");
    }

    public boolean hasNewData() {
        return newData;
    }

    public void setNewData(boolean nw) {
        newData = nw;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setSalted(boolean salted) {
        this.salted = salted;
    }

    public boolean isSalted() {
        return salted;
    }

    public void setWithSearchImage(boolean withSearchImage) {
        this.withSearchImage = withSearchImage;
    }

    public boolean isWithSearchImage() {
        return withSearchImage;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        // Unlike the char[] overload, an empty string gives an empty array rather than null, so
        // getCredentials then builds a bean with an empty password.
        if (password == null) {
            this.password = null;
        } else
            this.password = password.toCharArray();
    }

    public void setPassword(char[] password) {
        if (password == null || password.length == 0)
            this.password = null;
        else {
            // Copied so that later changes to the caller's array, such as wiping it, do not reach
            // this model.
            this.password = new char[password.length];
            System.arraycopy(password, 0, this.password, 0, password.length);
        }
    }

    public boolean isTRESProductionZorgTTP() {
        // Case-insensitive match against one fixed address; a null serverUrl gives false.
        return "https://tres-p.pseudo-service.example/".equalsIgnoreCase(serverUrl);
    }

    public boolean isTRESAcceptanceZorgTTP() {
        return "https://tres-a.pseudo-service.example/".equalsIgnoreCase(serverUrl);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Stores the new bean and mirrors project, URL and domain into the fields, but not username or
     * password, so getCredentials returns this bean until both of those are set separately.
     */
    TresCredentialsBean createCredentials(String un, String pw, String prj, String domain, String url) {
        credentials = new TresCredentialsBean();
        credentials.setProject(prj);
        credentials.setServerUrl(url);
        credentials.setUsername(un);
        credentials.setServer(domain);
        credentials.setPassword(pw);
        this.project = prj;
        this.serverUrl = url;
        this.domain = domain;
        return credentials;
    }

    public void setLastDuration(long millis) {
        lastDuration = millis;
    }

    public long getLastDuration() {
        return lastDuration;
    }

    public String getProject() {
        return project;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isShowingDetails() {
        return showingDetails;
    }

    public void setShowingDetails(boolean showingDetails) {
        this.showingDetails = showingDetails;
    }
}

/*
 * Builds a JAX-WS client for the pvm service and hands out proxies that implement Pvm. The static
 * block parses the default WSDL URL once, when the class loads. The no-argument and feature-only
 * constructors use that default location, while the other constructors take a location from the
 * caller. A caller first constructs the service, then gets the AanleverplanningServicePVM port,
 * then calls checkAanleverplanning on the proxy it returns.
 */
package com.mimedex.dis.pvm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * Client for the pvm web service.
 * 
 */
@WebServiceClient(name = "pvm", targetNamespace = "http://pvm.dis.mimedex.com/", wsdlLocation = "file:/Users/devuser/projects/zorgttp/zorgttp/pvm-xml/src/main/wsdl/aanleverplanning.wsdl")
public class Pvm_Service
    extends Service
{

    public final static URL WSDL_LOCATION;
    /**
     * Service QName passed to the constructors that take no serviceName; it must match the service
     * element in the WSDL.
     */
    public final static QName SERVICE = new QName("http://pvm.dis.mimedex.com/", "pvm");
    public final static QName AanleverplanningServicePVM = new QName("http://pvm.dis.mimedex.com/", "AanleverplanningServicePVM");
    static {
        // Starting from null lets the final static WSDL_LOCATION be assigned exactly once, even
        // when parsing fails.
        URL url = null;
        try {
            url = new URL("file:/Users/devuser/projects/zorgttp/zorgttp/pvm-xml/src/main/wsdl/aanleverplanning.wsdl");
        } catch (MalformedURLException e) {
            // A malformed URL is only logged at INFO level, so WSDL_LOCATION stays null rather
            // than failing class loading.
            Logger.getLogger(Pvm_Service.class.getName()).log(
                Level.INFO,
                "Can not initialize the default wsdl from {0}", "file:/Users/devuser/projects/zorgttp/zorgttp/pvm-xml/src/main/wsdl/aanleverplanning.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public Pvm_Service(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public Pvm_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the WSDL location from the static block, which is null if that URL could not be parsed.
     */
    public Pvm_Service() {
        super(WSDL_LOCATION, SERVICE);
    }

    public Pvm_Service(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public Pvm_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public Pvm_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns Pvm
     */
    @WebEndpoint(name = "AanleverplanningServicePVM")
    public Pvm getAanleverplanningServicePVM() {
        // Looks up the proxy by this port QName, which must match a port in the loaded WSDL.
        return super.getPort(AanleverplanningServicePVM, Pvm.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Pvm
     */
    @WebEndpoint(name = "AanleverplanningServicePVM")
    public Pvm getAanleverplanningServicePVM(WebServiceFeature... features) {
        // Only the features passed here are set on the proxy; any others keep their default
        // values.
        return super.getPort(AanleverplanningServicePVM, Pvm.class, features);
    }

}

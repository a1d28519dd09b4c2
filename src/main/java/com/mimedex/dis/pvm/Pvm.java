package com.mimedex.dis.pvm;

import com.mimedex.dis.pvm.types.CheckAanleverplanning;
import com.mimedex.dis.pvm.types.CheckAanleverplanningResponse;
import com.mimedex.dis.pvm.types.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Service endpoint interface for the pvm web service.
 * 
 */
@WebService(targetNamespace = "http://pvm.dis.mimedex.com/", name = "pvm")
@XmlSeeAlso({ ObjectFactory.class })
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface Pvm {


    /**
     * 
     * @param parameters
     *     checkAanleverplanningElement
     * @return
     *     returns checkAanleverplanningResponseElement
     */
    @WebMethod(action = "http://pvm.dis.mimedex.com//checkAanleverplanning")
    @WebResult(name = "checkAanleverplanningResponseElement", targetNamespace = "http://pvm.dis.mimedex.com/types/", partName = "parameters")
    public CheckAanleverplanningResponse checkAanleverplanning(
        @WebParam(name = "checkAanleverplanningElement", targetNamespace = "http://pvm.dis.mimedex.com/types/", partName = "parameters")
        CheckAanleverplanning parameters);

}

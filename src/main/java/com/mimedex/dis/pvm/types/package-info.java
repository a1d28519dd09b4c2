/**
 * Makes local elements such as fileName and P_GEB_NM qualified by the types namespace.
 */
@XmlSchema(namespace = "http://pvm.dis.mimedex.com/types/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.mimedex.dis.pvm.types;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

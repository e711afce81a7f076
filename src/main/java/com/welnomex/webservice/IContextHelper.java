/*
 * Declares an object that is bound to one SOAP message context through init and then answers
 * questions about that call: operation, port, transport, parameters, target namespace, and the
 * fault code and string.
 */
package com.welnomex.webservice;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

/**
 * IContextHelper
 * 
 */
public interface IContextHelper {

    public static final String COPYRIGHT = "Licensed Materials - Property of Example Company\n\n\n(C) Copyright Example Company 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Company.\n\n@(#)74   1.3   ppe.probe/src/java/com/welnomex/webservice/IContextHelper.java, am_ppe.probe, itcam6, 20060630091504 6/14/06 05:31:23\n";

    /**
     * Although it has no modifiers, an interface field is implicitly public static final, like the
     * constants around it.
     */
    final String copyright = "(c) 2002 Sample Vendor Inc.\n" + "All Rights Reserved\n";

    public static final String UNKNOWN = "(unknown)";

    String getOperationName();

    String getPortName();

    String getTransport();

    /**
     * The getters take no arguments, so any per-message value they return must come from
     * implementation state. init is the only member here that receives a message context.
     */
    void init(SOAPMessageContext wsmc);

    /**
     * 
     * @return parameters
     */
    String[] getParameters();

    /**
     * 
     * @return target namespace
     */
    String getTargetNameSpace();

    /*
     * Returns a faultcode
     */
    String getFaultCode();

    /*
     * Returns a faultstring.
     */
    String getFaultString();

}

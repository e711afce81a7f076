/*
 * Adapts a WebSphere engine MessageContext, received as a JAX-RPC SOAPMessageContext, to
 * IContextHelper so callers can read the WSDL operation, port, parameter names, target namespace,
 * transport and any SOAP fault string and code of the current call. init must run first because it
 * stores the cast context that every getter reads. Operation and port lookups fall back to UNKNOWN
 * when the context is unset or fails, while the other getters read the context directly. Trace
 * entry and exit are written only when debug tracing is enabled.
 */
package com.welnomex.webservice;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.ws.webservices.engine.MessageContext;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPPart;

/**
 * MessageContext Helper: used for WAS
 */
public class MessageContextHelper implements IContextHelper {

    public static final String COPYRIGHT = "Licensed Materials - Property of Example Company\n\n\n(C) Copyright Example Company 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Company.\n\n@(#)77   1.4   ppe.probe/src/java/com/welnomex/webservice/MessageContextHelper.java, am_ppe.probe, itcam6, 20061113225000 11/14/06 15:04:19\n";

    private static final String copyright = "(c) 2002 Sample Vendor Inc.\n" + "All Rights Reserved\n";

    /**
     * Set by init and null until then; only getOperationName and getPortName test it before use.
     */
    private MessageContext mc = null;

    // Component used for messages.
    public static final String MSGS_COMPONENT = "CYN.msg.ws.instrument";

    /**
     * Trace Logger
     */
    public static final String TRACE_COMPONENT = "CYN.trc.ws.instrument";

    /**
     * One trace logger shared by all instances; each isLogging check skips building trace calls
     * when debug tracing is off.
     */
    public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger(TRACE_COMPONENT);

    /**
     * Constructor
     */
    public MessageContextHelper() {
        String method = "MessageContextHelper()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
    }

    public void init(SOAPMessageContext wsmc) {
        String method = "init(SOAPMessageContext wsmc)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        }

        // The cast throws ClassCastException if the JAX-RPC context is not the WebSphere engine's
        // MessageContext.
        mc = (MessageContext) wsmc;

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
    }

    /*
     * Returns an operation name.
     */
    public String getOperationName() {
        String result = UNKNOWN;
        final String METHOD_NAME = "getOperationName()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }

        // Any Throwable, including runtime errors, is logged and turns the result into UNKNOWN
        // rather than reaching the caller.
        try {
            if (mc != null) {
                result = mc.getWSDLOperation();
            }
        } catch (Throwable t) {
            result = UNKNOWN;
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, t);
        }

        // A null operation from the context is also mapped to UNKNOWN, so this method never
        // returns null.
        if (result == null) {
            result = UNKNOWN;
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }
        return result;
    }

    public String getPortName() {
        final String METHOD_NAME = "getPortName()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }

        String result = UNKNOWN;
        try {
            QName portName = null;
            if (mc != null) {
                portName = mc.getWSDLPort();

                if (portName != null) {
                    // Only the local part is kept; for a port QName with namespace "urn:a" and
                    // local part "OrderPort" the result is "OrderPort".
                    result = portName.getLocalPart();
                }
            }

        } catch (Throwable t) {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, t);
            result = UNKNOWN;
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }
        return result;
    }

    public String[] getParameters() {
        String method = "getParameters()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        }

        String[] sNames = null;
        // Reads the stored context without a null check, so init must have run.
        QName[] names = mc.getWSDLParameters();

        // A null parameter array yields null rather than an empty array; an empty array yields an
        // empty result.
        if (names != null) {
            sNames = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                // Names keep the WSDL order, with each namespace dropped.
                sNames[i] = names[i].getLocalPart();
            }
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method, sNames);
        }
        return sNames;
    }

    /**
     * 
     * @return target namespace
     */
    public String getTargetNameSpace() {
        String method = "getTargetNameSpace()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }

        // Returned as given by the context, so the result may be null.
        return mc.getWSDLTargetNamespace();
    }

    public String getTransport() {
        String method = "getTransport()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }

        // Returned as given by the context, so the result may be null.
        return mc.getTransportName();
    }

    /*
     * Returns a faultstring.
     */
    public String getFaultString() {
        final String METHOD_NAME = "getFaultString()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }

        String faultString = null;
        try {
            // Walks message, SOAP part, envelope and body to the fault; a SOAPException at any
            // step is logged and null is returned.
            SOAPPart part = mc.getMessage().getSOAPPart();
            SOAPEnvelope envelope = part.getEnvelope();
            SOAPBody body = envelope.getBody();
            SOAPFault fault = body.getFault();
            faultString = fault.getFaultString();
        } catch (SOAPException e) {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, e);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }
        return faultString;
    }

    /*
     * Returns a faultcode
     */
    public String getFaultCode() {
        final String METHOD_NAME = "getFaultCode()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }

        String faultCode = null;
        try {
            // Same walk as getFaultString, ending with the fault code; a SOAPException is logged
            // and null is returned.
            SOAPPart part = mc.getMessage().getSOAPPart();
            SOAPEnvelope envelope = part.getEnvelope();
            SOAPBody body = envelope.getBody();
            SOAPFault fault = body.getFault();
            faultCode = fault.getFaultCode();
        } catch (SOAPException e) {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, e);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        }
        return faultCode;
    }

}

/*
 * Instruments outgoing web service calls on the client side of a JAX-RPC handler chain. For a
 * request it reports the call through WSHelper, opens a transaction with CommandAgent and writes
 * that transaction's token into the message as a hex correlator. For a response or a fault it
 * closes the transaction and reports the outcome. Each handler method first checks
 * WSHelper.isWSInstrumentEnabled and, when that is off, only passes the message on. endGpsRequest
 * takes no argument, so this class carries nothing of its own from request to reply.
 */
package com.welnomex.webservice;

import com.welnomex.command.CommandAgent;
import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

/**
 * Client Handler
 */
public class ClientHandler extends GenericHandler {

    public static final String COPYRIGHT = "Licensed Materials - Property of Example Company\n\n\n(C) Copyright Example Company 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Company.\n\n@(#)73   1.3   ppe.probe/src/java/com/welnomex/webservice/ClientHandler.java, am_ppe.probe, itcam6, 20060630091504 6/14/06 05:31:20\n";

    private static final String copyright = "(c) 2002 Sample Vendor Inc.\n" + "All Rights Reserved\n";

    /**
     * Trace Logger
     */
    public static final String TRACE_COMPONENT = "CYN.trc.ws.instrument";

    /**
     * Shared by all instances. Each method checks isLogging(DEBUG_MIN) before writing, so no entry
     * or exit record is built when that level is off.
     */
    public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger(TRACE_COMPONENT);

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.rpc.handler.GenericHandler#handleFault(javax.xml.rpc.handler.MessageContext)
     */
    public boolean handleFault(MessageContext messageContext) {
        String method = "handleFault(MessageContext arg0)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        }

        // The switch is read on every message rather than kept in the handler. When it is off, the
        // fault goes straight to the GenericHandler default and no transaction is touched.
        boolean instrument = WSHelper.isWSInstrumentEnabled();
        if (!instrument) {
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
            }
            return super.handleFault(messageContext);
        }

        // This cast assumes a SOAP context; any other MessageContext would throw
        // ClassCastException here.
        SOAPMessageContext ctx = (SOAPMessageContext) messageContext;
        String appName = WSHelper.getAppName(ctx);
        String faultCode = WSHelper.getFaultCode(ctx);
        String faultString = WSHelper.getFaultString(ctx);

        // The fault is reported before the transaction is closed. The response record that follows
        // puts the fault code and fault string where handleResponse puts the request name and URL.
        WSHelper.clientFault(appName, faultCode, faultString);

        // In JAX-RPC a fault reply reaches handleFault instead of handleResponse, so the
        // transaction opened in handleRequest has to be closed here as well.
        CommandAgent.endGpsRequest();

        WSHelper.clientResponse(appName, faultCode, faultString);

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
        // Returns the GenericHandler default, true, so the rest of the chain still runs.
        return super.handleFault(messageContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.rpc.handler.GenericHandler#handleRequest(javax.xml.rpc.handler.MessageContext)
     */
    public boolean handleRequest(MessageContext messageContext) {
        String method = "handleRequest(MessageContext arg0)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        }

        boolean instrument = WSHelper.isWSInstrumentEnabled();
        if (!instrument) {
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
            }
            return super.handleRequest(messageContext);
        }

        SOAPMessageContext ctx = (SOAPMessageContext) messageContext;
        String appName = WSHelper.getAppName(ctx);
        String requestName = WSHelper.getRequestName(ctx);
        String url = WSHelper.getURL(ctx);

        // The call is reported before the transaction exists; the transaction is opened only after
        // that.
        WSHelper.clientRequest(appName, requestName, url);

        // Open transaction
        CommandAgent.startGpsRequest();

        // Get Token
        byte[] token = CommandAgent.getNativeGpsToken();

        // Post correlator
        String correlator = WSHelper.byteArrayToHexString(token);
        // The token is fetched after startGpsRequest, so it belongs to the transaction just
        // opened. It travels as hex text inside the message, and ServerHandler.handleRequest
        // detaches it and turns it back into bytes.
        WSHelper.attachCorrelatorToMessage(correlator, ctx);

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
        return super.handleRequest(messageContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.rpc.handler.GenericHandler#handleResponse(javax.xml.rpc.handler.MessageContext)
     */
    public boolean handleResponse(MessageContext messageContext) {
        String method = "handleResponse(MessageContext arg0)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        }

        boolean instrument = WSHelper.isWSInstrumentEnabled();
        if (!instrument) {
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
            }
            return super.handleResponse(messageContext);
        }

        SOAPMessageContext ctx = (SOAPMessageContext) messageContext;

        // The transaction is closed before the request details are read and the response record is
        // written. This is the reverse of handleRequest, where the record comes first.
        CommandAgent.endGpsRequest();

        String appName = WSHelper.getAppName(ctx);
        String requestName = WSHelper.getRequestName(ctx);
        String url = WSHelper.getURL(ctx);

        WSHelper.clientResponse(appName, requestName, url);

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
        return super.handleResponse(messageContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.rpc.handler.GenericHandler#getHeaders()
     */
    public QName[] getHeaders() {
        String method = "getHeaders()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        }

        // Returning null declares no header QNames for this handler.
        return null;
    }
}

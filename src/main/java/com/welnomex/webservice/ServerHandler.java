/*
 * Instruments incoming web service calls on the provider side of a JAX-RPC handler chain, carrying
 * on a transaction a client started. handleRequest takes the hex correlator out of the message,
 * turns it back into token bytes and keeps them in a per-thread slot. handleResponse and
 * handleFault read that slot, complete the transaction through CommandAgent and write a correlator
 * built from the same token into the reply. The slot is the only state the methods share, so the
 * reply must be handled on the thread that handled the request. Without a correlator, calls are
 * still reported through WSHelper, but no transaction step runs and no correlator is sent back.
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
 * Server Handler
 */
public class ServerHandler extends GenericHandler {

    public static final String COPYRIGHT = "Licensed Materials - Property of Example Company\n\n\n(C) Copyright Example Company 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Company.\n\n@(#)76   1.6   ppe.probe/src/java/com/welnomex/webservice/ServerHandler.java, am_ppe.probe, itcam6, 20061113225000 11/15/06 11:55:47\n";

    private static final String copyright = "(c) 2002 Sample Vendor Inc.\n" + "All Rights Reserved\n";

    // Component used for messages.
    public static final String MSGS_COMPONENT = "CYN.msg.ws.instrument";

    /**
     * Trace Logger
     */
    public static final String TRACE_COMPONENT = "CYN.trc.ws.instrument";

    /**
     * Shared by all instances. Each call site checks isLogging(DEBUG_MIN) first, so no record is
     * built when that level is off.
     */
    public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger(TRACE_COMPONENT);

    /**
     * Holds the token bytes of the request being served on the current thread. handleRequest sets
     * it; handleResponse and handleFault only read it. Nothing clears it after the reply, so the
     * bytes stay until the next handleRequest on that thread replaces them.
     */
    private static ThreadLocal tLocal = new ThreadLocal();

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

        // Read on every message. When it is off, the fault is passed on with no slot lookup and no
        // transaction step.
        boolean instrument = WSHelper.isWSInstrumentEnabled();
        if (!instrument) {
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
            }
            return super.handleFault(messageContext);
        }

        SOAPMessageContext ctx = (SOAPMessageContext) messageContext;
        // Get Token
        byte[] token = (byte[]) tLocal.get();
        // A missing token is only traced, not treated as an error. The fault is still reported
        // below, while completeGpsRequest and the correlator are skipped.
        if (token == null) {
            String text = " GPS token of WebService Instrument is null !";
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                // The record is tagged with WSHelper's class name as its source, not this
                // handler's.
                TRC_LOGGER.log(LogLevel.DEBUG_MIN, WSHelper.class.getName(), method, text);
            }
        }

        String appName = WSHelper.getAppName(ctx);
        String faultCode = WSHelper.getFaultCode(ctx);
        String faultString = WSHelper.getFaultString(ctx);

        // The order matches the client side: fault record, then completeGpsRequest, then the
        // response record carrying the fault code and string, then the correlator.
        WSHelper.providerFault(appName, faultCode, faultString);

        // Post correlator
        String correlator = null;
        if (token != null) {
            correlator = WSHelper.byteArrayToHexString(token);
            // getTokenInt reduces the token bytes to the int that CommandAgent's methods take. The
            // same bytes produced the int handed to connectGpsRequest in handleRequest.
            CommandAgent.completeGpsRequest(WSHelper.getTokenInt(token));
        }

        WSHelper.providerResponse(appName, faultCode, faultString);

        // Post correlator
        if (correlator != null) {
            // The outgoing fault carries a correlator re-encoded from the token that arrived with
            // the request.
            WSHelper.attachCorrelatorToMessage(correlator, ctx);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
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
        // Get correlator
        String correlator = WSHelper.detachCorrelatorFromMessage(ctx);
        byte[] token = null;
        if (correlator != null) {
            // The hex text is turned back into bytes, the form that the slot and getTokenInt work
            // with.
            token = WSHelper.hexStringToByteArray(correlator);
        }
        // Always reset, so a token left from an earlier request on this thread is not reused
        tLocal.set(token);

        if (token == null) {
            String text = " GPS token of WebService Instrument is null !";
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                TRC_LOGGER.log(LogLevel.DEBUG_MIN, WSHelper.class.getName(), method, text);
            }
        }

        String appName = WSHelper.getAppName(ctx);
        String requestName = WSHelper.getRequestName(ctx);
        String url = WSHelper.getURL(ctx);

        // The request is reported whether or not a token arrived; only connectGpsRequest depends
        // on having one.
        WSHelper.providerRequest(appName, requestName, url);

        if (token != null) {
            // Connects using the int form of the received token. completeGpsRequest later gets the
            // int derived from the same bytes, read back from the slot.
            CommandAgent.connectGpsRequest(WSHelper.getTokenInt(token));
        }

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
        // Get Token
        byte[] token = (byte[]) tLocal.get();
        if (token == null) {
            String text = " GPS token of WebService Instrument is null !";
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                TRC_LOGGER.log(LogLevel.DEBUG_MIN, WSHelper.class.getName(), method, text);
            }
        }

        // Post correlator
        String correlator = null;
        if (token != null) {
            correlator = WSHelper.byteArrayToHexString(token);
            // The transaction is completed before the response record is written, matching the
            // fault path.
            CommandAgent.completeGpsRequest(WSHelper.getTokenInt(token));
        }

        String appName = WSHelper.getAppName(ctx);
        String requestName = WSHelper.getRequestName(ctx);
        String url = WSHelper.getURL(ctx);

        WSHelper.providerResponse(appName, requestName, url);

        // Post correlator
        if (token != null) {
            // Testing token here is the same as testing correlator, because correlator is set
            // exactly when token is non-null.
            WSHelper.attachCorrelatorToMessage(correlator, ctx);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        }
        // Returns the GenericHandler default, true, so the rest of the chain still runs.
        return super.handleResponse(messageContext);
    }

}

/*
 * Adapts a SOAP message context to the IContextHelper interface by reading the operation, port,
 * parameter names, namespace, transport and fault details from the web-services engine's
 * MessageContext. Call init first: it stores the context, and every getter reads that stored
 * field. The operation and port getters fall back to UNKNOWN when the context is missing or
 * anything throws. The fault getters catch only SOAPException and then return null, and the other
 * getters let failures reach the caller. Trace calls at DEBUG_MIN are guarded by isLogging so that
 * nothing is logged when tracing is off.
 */
package com.welnomex.webservice;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.ws.webservices.engine.MessageContext;
import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.description.ParameterDesc;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPPart;

public class WAS50MessageContextHelper implements IContextHelper
{
    public final static String COPYRIGHT =
            "Licensed Materials - Property of Northwind\n\n" + "\n" +
            "(C) Copyright Northwind Ltd. 2005 All Rights Reserved.\n" + "\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.\n" +
            "\n" +
            "@(#)75   1.3   ppe.probe/src/java/com/welnomex/webservice/WAS50MessageContextHelper.java, am_ppe.probe, itcam6, 20060630091504 6/14/06 05:31:30\n";
    private static final String copyright =
            "(c) 2002 Fabrikam Software Inc.\n" +
            "All Rights Reserved\n";

    /** The message context. */
    private MessageContext mc = null;
    public static final String MSGS_COMPONENT = "CYN.msg.ws.instrument";
    public static final String TRACE_COMPONENT = "CYN.trc.ws.instrument";
    /**
     * Static logger shared by all instances, registered under TRACE_COMPONENT.
     */
    public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger(TRACE_COMPONENT);

    public WAS50MessageContextHelper()
    {
        String method = "WAS50MessageContextHelper()";

        // The isLogging check skips the logger call entirely when DEBUG_MIN tracing is disabled.
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
    }
    
    /**
     * Initialize this helper.
     * 
     * @param wsmc the Web Services message context.
     */
    public void init(SOAPMessageContext wsmc)
    {
        String method = "init(SOAPMessageContext wsmc)";

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);

        // The cast throws ClassCastException if wsmc is not the engine's MessageContext. A null
        // wsmc leaves mc null, which getOperationName and getPortName report as UNKNOWN.
        mc = (MessageContext) wsmc;
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
    }
    
    /**
     * Get the operation name.
     * 
     * @return the operation name from the message context.
     */
    public String getOperationName()
    {
    	String result = UNKNOWN;
    	
        String METHOD_NAME = "getOperationName()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        // Catching Throwable turns any failure into UNKNOWN instead of an exception for the
        // caller, including a NullPointerException when getOperation returns null.
        try
    	{
    	    if (mc != null)
    	    {
    	        OperationDesc desc = mc.getOperation();
                result = desc.getName();
    	    }
    	}
    	catch (Throwable t)
    	{
    	    result = UNKNOWN;
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, t);
    	}
        
        // getName may itself return null, so this second check keeps the result non-null.
        if (result == null)
            result = UNKNOWN;
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        return result;     
    }
    
    public String getPortName()
    {
        String METHOD_NAME = "getPortName()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        // Unlike getOperationName, a null returned by getTargetPortName is passed back as is
        // rather than replaced with UNKNOWN.
        String result = UNKNOWN;
        try
        {
            if (mc != null)
                result = this.mc.getTargetPortName();
        }
        catch (Throwable t)
        {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, t);
            result = UNKNOWN;
        }
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        return result;     
    }
    
    /**
     * Gets all of the parameters for this call.
     * 
     * @return all of the parameters.
     */
    public String[] getParameters()
    {
                
        String method = "getParameters()";
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
            
        // Nothing is guarded here, so a null context or operation reaches the caller as a
        // NullPointerException. Call init with a real context first.
        OperationDesc desc = mc.getOperation();
        ArrayList names = desc.getParameters();
        // The array keeps the descriptor order and holds only local names. For example, parameters
        // {urn:x}a and {urn:x}b give ["a", "b"], and an operation with no parameters gives an
        // empty array.
        String[] sNames = new String[names.size()];
        for (int i=0; i<names.size(); i++) {
        		ParameterDesc pDesc = (ParameterDesc)names.get(i);
        		sNames[i] = pDesc.getQName().getLocalPart();
        }
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        
        return sNames;
    }
    
    /**
     * Get the target name space.
     * 
     * @return the target name space.
     */
    public String getTargetNameSpace()
    {
               
        String method = "getTargetNameSpace()";
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, method);
        
        // The namespace comes from the operation's element QName. For example, an element
        // {urn:x}op yields "urn:x".
        OperationDesc operationdesc = mc.getOperation();
        QName qname = operationdesc.getElementQName();
        String result = qname.getNamespaceURI();
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        
        return result;
    }

    /**
     * Get the transport name for this request.
     * 
     * @return the transport name from the message context.
     */
    public String getTransport()
    {
              
        String method = "getTransport()";
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, method);
        
        // The transport name is returned straight from the context with no fallback value.
        return mc.getTransportName();
    }


    public String getFaultString()
    {
        String METHOD_NAME = "getFaultString()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        String faultString = null;
        try {
        		// Walks part, envelope, body and fault in turn. A SOAPException at any step is
        		// logged and null is returned. getFault returns null when the body holds no fault,
        		// and the next line then throws an uncaught NullPointerException, so call this
        		// only for fault messages.
        		SOAPPart p = mc.getMessage().getSOAPPart();
        		SOAPEnvelope env = p.getEnvelope();
        		SOAPBody b = env.getBody();
        		SOAPFault f = b.getFault();
            faultString = f.getFaultString();
        } catch (SOAPException e) {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, e);
        }
            
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        return faultString;
    }
    
    public String getFaultCode()
    {
        String METHOD_NAME = "getFaultCode()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        String faultCode = null;
        try {
        		// Same walk as getFaultString, but it returns the fault code text, such as a
        		// prefixed name like "soapenv:Server". The same exceptions apply: a SOAPException
        		// yields null, and a body without a fault leaves the next line throwing an
        		// uncaught NullPointerException.
        		SOAPPart p = mc.getMessage().getSOAPPart();
        		SOAPEnvelope env = p.getEnvelope();
        		SOAPBody b = env.getBody();
        		SOAPFault f = b.getFault();
            faultCode = f.getFaultCode();
        } catch (SOAPException e) {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD_NAME, e);
        }
            
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD_NAME);
        
        return faultCode;
    }

}

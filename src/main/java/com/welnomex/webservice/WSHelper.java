package com.welnomex.webservice;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.Iterator;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

/**
 * 
 * This Class provides the helper functions for instrumentation of Web Service
 */
public class WSHelper {
	
    /**
    * Product and copyright
    */
    public final static String COPYRIGHT =
    "Licensed Materials - Property of IBM\n\n\n" +
    "(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
    "@(#)78   1.7   ppe.probe/src/java/com/welnomex/webservice/WSHelper.java, am_ppe.probe, itcam6, 20061113225000 11/14/06 14:55:27\n";
	
	 private static final String copyright = "(c) 2002 Welnomex Systems Corp.\n"
		       + "All Rights Reserved\n";
	
	 public static final String TRANSPORT = "transport";
     
	 public static final String NAMESPACE = "namesapce";
     
	 public static final String PARAMS = "parameters";
     
	 /**
	  * The separator is used between every pair of fields in getURL, not only before the first
	  * one.
	  */
	 public static final String SEPARATOR = "?";   
     
	 public static final String WS_PARTNAME = "WSSoapHeader";
     
	 public static final String WS_PREFIX = "itcam";
     
	 public static final String WS_URI = "http://www.ibm.com/xmlns/prod/tivoli/itcam";


	 /** Logging component names */
	 public static final String MSGS_COMPONENT = "CYN.msg.ws.instrument";
	
	 public static final String TRACE_COMPONENT = "CYN.trc.ws.instrument";
	
	 public static final String DATACOLLECTOR_MSGS = 
		"com.ibm.tivoli.probe.resource.webservice.WSLogMessages";
	
	 
	 /** Logger  */
	 public static final IExtendedLogger TRC_LOGGER = 
		LogUtil.getTraceLogger(TRACE_COMPONENT);

	 
	 public static final IExtendedLogger MSG_LOGGER = 
		LogUtil.getMessageLogger(MSGS_COMPONENT,DATACOLLECTOR_MSGS);

	 
	 /**
	  * These native methods have no Java body. Calling one throws UnsatisfiedLinkError unless a
	  * matching native implementation has been bound.
	  */
	 native static void clientRequest(String appName, String operation, String url);

	 native static void clientResponse(String appName, String operation, String url);

	 native static void providerRequest(String appName, String operation, String url);

	 native static void providerResponse(String appName, String operation, String url);

	 native static void clientFault(String appName, String code, String info);

	 native static void providerFault(String appName, String code, String info);

	 /**
	  * The entries are lowercase hex digits, where each index equals the digit's value from 0 to
	  * 15.
	  */
	 public static final String[] HEXARRAY = {
	              "0", "1", "2", "3",
	              "4", "5", "6", "7",
	              "8", "9", "a", "b",
	              "c", "d", "e", "f"
     };

	 public static boolean isWSInstrumentEnabled = false;
	  
	 public static boolean isInit = false;

	 /** Each thread's own helper, as a helper holds the message it was inited with */
	 public static final ThreadLocal helper = new ThreadLocal();

	 /**
	    * Get the Context helper class
	    * If the appserver.platform property names WAS50 or WAS510, get WAS50MessageContextHelper. default is MessageContextHelper
	    * @param ctx
	    * @return IContextHelper
	    */
	   public static IContextHelper getContextHelperClass(SOAPMessageContext ctx) {

		   final String METHOD_NAME = " getContextHelperClass(SOAPMessageContext ctx)";
		   if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){			  
			   WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					   WSHelper.class.getName()
								,METHOD_NAME );
		   }
		   
		   // Each thread keeps one helper, and every call re-inits it with ctx. A helper returned
		   // earlier on the same thread therefore reflects the most recent ctx, so read what you
		   // need before calling another method here.
		   IContextHelper helper = (IContextHelper)WSHelper.helper.get();
		   if (helper == null){ 
		        String platform = System.getProperty("appserver.platform");
		        String helperClassName = "com.welnomex.webservice.MessageContextHelper";
		        // Both names are checked, because "WAS510" does not contain "WAS50". Any platform
		        // value that contains either name, in any case, selects the WAS50 helper.
		        if(platform != null 
		        		&& (platform.toUpperCase().indexOf("WAS50") != -1 
		        				|| platform.toUpperCase().indexOf("WAS510") != -1)){
		        	helperClassName = "com.welnomex.webservice.WAS50MessageContextHelper";
		        }
		        if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
		        	WSHelper.TRC_LOGGER.log(LogLevel.DEBUG_MIN, 
		        			WSHelper.class.getName(), 
		        					 METHOD_NAME, helperClassName + " is used for soap message parsing");
		        }
		        try{
		        	// The class is loaded by name, so only the chosen helper class is loaded.
		        	Class helperClass = Class.forName(helperClassName);
		        	helper = (IContextHelper)helperClass.newInstance();		           
		        	WSHelper.helper.set(helper);
		        }catch (Exception e){
		        	MSG_LOGGER.message(LogLevel.ERROR, 
		        			WSHelper.class.getName(),
							 METHOD_NAME, "CYND6003E", e.toString());
		        	TRC_LOGGER.exception(LogLevel.ERROR,
		        			WSHelper.class.getName(), 
							 METHOD_NAME, e);
		        }    	
		   }
		   // init runs on every call, including the call that created the helper.
		   helper.init(ctx);
		   if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			   WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					   WSHelper.class.getName(),
							 METHOD_NAME);
		   }
		   return helper;	  
	  }

	 /**
	 * Attach the correlator information to the webservice message
	 * 
	 * @param correlator
	 * @param ctx
	 */
	 public static void attachCorrelatorToMessage(String correlator,
			SOAPMessageContext ctx) {
		
		final String METHOD_NAME = " attachCorrelatorToMessage(String corrlator, SOAPMessageContext ctx)";
		// This method will insert the correlator into the SOAP message
		// as a header entry of the SOAP message.
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		try {
			 SOAPHeader header = ctx.getMessage().getSOAPPart().getEnvelope().getHeader();
			 // Each call adds a new header entry. If this is called twice on one message,
			 // detachCorrelatorFromMessage returns only the first entry.
			 SOAPHeaderElement headerElement= (SOAPHeaderElement)header.addChildElement(
					 						WS_PARTNAME, 
					 						WS_PREFIX, WS_URI);		
			 headerElement.addTextNode(correlator);
	     } catch (SOAPException e) {
			TRC_LOGGER.exception(LogLevel.ERROR, 
					WSHelper.class.getName(), 
							 METHOD_NAME, e);
		 }
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME);
		}

	 }

	 /**
	 * Detach the correlator information with the webservice message
	 * 
	 * @param ctx
	 */

	 public static String detachCorrelatorFromMessage(SOAPMessageContext ctx) {
		 
		final String METHOD_NAME = " detachCorrelatorFromMessage(SOAPMessageContext ctx)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}		
		// Look for the correlator header entry in the SOAP message header.
		// If there are more than 1, just return the first one in the SOAP message header
		//
		String correlator = null;
		try {
			SOAPHeader header = ctx.getMessage().getSOAPPart().getEnvelope().getHeader();
			SOAPHeaderElement headerElem = null;
			Iterator it = null;
			
			if ( header != null ) {
				it = header.getChildElements();
				while(it.hasNext())
				{
					
					Object next = it.next();
					// Header children can include nodes that are not elements, such as whitespace
					// text, and these are skipped.
					if (!(next instanceof SOAPHeaderElement)) {
						continue;
					}
					headerElem = (SOAPHeaderElement)next;
					Name qName= headerElem.getElementName();
					// The match uses the local name and the namespace URI only, so an entry with
					// any prefix is found. The names must stay the same as those used in
					// attachCorrelatorToMessage.
					if (qName.getLocalName().equals(WSHelper.WS_PARTNAME) &&
							WSHelper.WS_URI.equals(qName.getURI())) {
				      correlator = headerElem.getValue();
				      break;
					}
				}
		}
		} catch (SOAPException e) {
			TRC_LOGGER.exception(LogLevel.ERROR,
					WSHelper.class.getName(), 
							 METHOD_NAME, e);
		}
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME, correlator );
		}
		// The result is null when there is no header, no matching entry, or a SOAPException.
		return correlator;
	 }

	 /**
	 * Convert a byte[] array to readable string format. This makes the "bytes" printable
	 * 
	 * @param bytes
	 * @return String the String converted from byte[] array
	 */

	 public static String byteArrayToHexString(byte[] bytes) {
		 
		final String METHOD_NAME = " byteArrayToHexString(byte[] bytes)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		 String result="";
		 // A null array throws NullPointerException, and an empty array returns "". Each byte
		 // always adds exactly two lowercase digits.
		 for (int i=0; i < bytes.length; i++) {
			 int tmp;
			 tmp = bytes[i] >>> 4;
			 // The shift sees the byte sign-extended to an int, so a negative byte gives a large
			 // value, and the modulo 16 keeps only its low four bits, which is the high nibble.
			 // Example: byte 0xAB (-85) becomes 0xFFFFFFAB, shifted to 0x0FFFFFFA, and % 16 gives
			 // 10, which is "a".
			 result += WSHelper.HEXARRAY[tmp%16];
			 tmp = bytes[i] & 0xF;
			 result += WSHelper.HEXARRAY[tmp%16];
		 }
		 if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME);
		 }
		 return result;
	 }

	 /**
	 * Convert a hex string to byte format.
	 * 
	 * @param hex
	 * @return byte[] the bytes parsed from each pair of hex digits
	 * 
	 */
	  public static byte[] hexStringToByteArray(String hex) {
		final String METHOD_NAME = " hexStringToByteArray(String hex)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		// An odd-length string drops its last character. A null string throws
		// NullPointerException, and a pair that is not hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length()/2];
		for (int i = 0; i < bytes.length; i++) {
		   String hexsub = hex.substring(2*i, 2*i+2);
		   // The cast keeps the low eight bits, so "7f" gives 127 and "ff" gives -1. This reverses
		   // byteArrayToHexString.
		   bytes[i] = (byte)Integer.parseInt(hexsub, 16);
		}
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(),
							 METHOD_NAME);
		}
		return bytes;
	 }

	 /**
	 * Get an integer from an array of bytes.
	 * 
	 * @param token
	 *            the four bytes of the integer, most significant first
	 * @return int the integer, or 0 if token is null or not four bytes long
	 */

	 public static int getTokenInt(byte[] token) {
		 
		final String METHOD_NAME = "  getTokenInt(byte[] token)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		int result = 0;
		if ((null == token) || (token.length != 4)) {
			// This early return skips the exit trace.
			return result;
		}

		// start from most-significant byte
		for (int i = 0; i < token.length; i++) {
			result <<= 8;
			// The mask stops sign extension from filling the upper bits. Example: {0x00, 0x00,
			// 0x01, 0x02} gives 258, and {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
			result |= (0xFF & token[i]);
		}
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME);
		}

		return result;
	 }
		

	 /** 
	 * get the URL for the Web Service Target, built from the transport,
	 * the target namespace and the parameters
	 * 
	 * @param ctx
	 */
	
	 public static String getURL(SOAPMessageContext ctx) {
		 
		final String METHOD_NAME = "  getURL(SOAPMessageContext ctx)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME );
		}
		// The helper is inited once with ctx, and the getters below read from that state.
		IContextHelper helper = WSHelper.getContextHelperClass(ctx);
		String[] params = helper.getParameters();
		// SEPARATOR comes before every field after the first. Example:
		// transport=http?namesapce=urn:a?parameters=x,y. A null or empty parameter list leaves the
		// result ending in "parameters=".
		String url = WSHelper.TRANSPORT+"="+helper.getTransport()+SEPARATOR+
			 WSHelper.NAMESPACE+"="+helper.getTargetNameSpace()+SEPARATOR+
			 WSHelper.PARAMS+"=";
		for(int i=0; params != null && i < params.length; i++){
		  if(i != params.length-1){
			url = url + params[i] + ",";
		  }else{
			url = url + params[i];
		  }
		}
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME);
		}
		return url;
	 }
	
	 /**
	 * This method returns the Operation Name which is for Request
	 * 
	 * @param ctx
	 * @return String the operation name
	 */
	 public static String getRequestName(SOAPMessageContext ctx) {
		final String METHOD_NAME = "  getRequestName(SOAPMessageContext ctx)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME );
		}
		IContextHelper helper = WSHelper.getContextHelperClass(ctx);
		String requestName = helper.getOperationName();
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(),
							 METHOD_NAME);
		}
		return requestName;
	 } 	  	   
 
	 /**
	 * This method returns the port name as the Application Name
	 * 
	 * @param ctx
	 * @return String the port name
	 */
	 public static String getAppName(SOAPMessageContext ctx){
		final String METHOD_NAME = "  getAppName(SOAPMessageContext ctx)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		IContextHelper helper = WSHelper.getContextHelperClass(ctx);
		String appName = helper.getPortName();
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(), 
							 METHOD_NAME);
		}
		return appName;
	 }  

	 /**
	 * This method returns the Fault Code Name
	 * 
	 * @param ctx
	 * @return String the fault code
	 */
	 public static String getFaultCode(SOAPMessageContext ctx){
		final String METHOD_NAME = "  getFaultCode(SOAPMessageContext ctx)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		IContextHelper helper = WSHelper.getContextHelperClass(ctx);
		String faultCode = helper.getFaultCode();
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(), 
							 METHOD_NAME);
		}
		return faultCode;
	 }  
  
	 /**
	 * This method returns the fault string
	 * 
	 * @param ctx
	 * @return String the fault string
	 */
	 public static String getFaultString(SOAPMessageContext ctx){
		final String METHOD_NAME = "  getFaultString(SOAPMessageContext ctx)";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(), 
							 METHOD_NAME );
		}
		IContextHelper helper = WSHelper.getContextHelperClass(ctx);
		String faultString = helper.getFaultString();
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
					WSHelper.class.getName(), 
							 METHOD_NAME);
		}
		return faultString;
	 }  
	 
	 /**
	  * Return true if the WebService instrumentation is enabled
	  * @return boolean isWSInstrumentEnabled
	  */
	  public static boolean isWSInstrumentEnabled() {
	  	final String method = "isWSInstrumentEnabled()";
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(), 
							 method );
		}
	  	// The property is read only on the first call, and later changes to it are ignored. The
	  	// public field can still be set directly, and this method returns whatever it holds.
	  	if(!isInit){
	  		final String ws = System.getProperty("ws.instrument");
	  		// Only the value "true", in any letter case, turns the instrumentation on. A missing
	  		// property or any other value leaves it off.
	  		if(ws!=null &&  ws.equalsIgnoreCase("true")){
	  			isWSInstrumentEnabled = true;
	  			if(MSG_LOGGER.isLogging(LogLevel.INFO)){
		        	MSG_LOGGER.message(LogLevel.INFO,
		        			WSHelper.class.getName(),
									method, "CYND6001I");
	  			}
	  			if(TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
	  				WSHelper.TRC_LOGGER.log(LogLevel.DEBUG_MIN,
	  						WSHelper.class.getName(), 
									 method, "Webservice Instrumentation is enabled");
	  			}
	  		} else {
	  			if(MSG_LOGGER.isLogging(LogLevel.INFO)){
		        	MSG_LOGGER.message(LogLevel.INFO, 
		        			WSHelper.class.getName(), 
									method,
		        					"CYND6002I");
	  			}
	  			if(TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
	  				WSHelper.TRC_LOGGER.log(LogLevel.DEBUG_MIN,
	  						WSHelper.class.getName(), 
									 method, "Webservice Instrumentation is disabled");
	  			}
	  		}
	  		isInit = true;
	  	}
		if(WSHelper.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			WSHelper.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
					WSHelper.class.getName(),
							 method);
		}
	    return WSHelper.isWSInstrumentEnabled;
	  }
}

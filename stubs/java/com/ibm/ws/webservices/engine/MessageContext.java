// Stand-in of the web services engine's message context, as handed to the JAX-RPC handlers: it holds the
// SOAP message, the transport name, the called operation's OperationDesc and the target port name. Its WSDL
// views are derived from that same OperationDesc.
package com.ibm.ws.webservices.engine;

import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.description.ParameterDesc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

public class MessageContext implements SOAPMessageContext {
    private final Map properties = new HashMap();
    private SOAPMessage message;
    private final String transportName;
    private final OperationDesc operation;
    private final String targetPortName;

    public MessageContext(SOAPMessage message, String transportName, OperationDesc operation, String targetPortName) {
        this.message = message;
        this.transportName = transportName;
        this.operation = operation;
        this.targetPortName = targetPortName;
    }

    public OperationDesc getOperation() {
        return operation;
    }

    public String getTargetPortName() {
        return targetPortName;
    }

    public String getTransportName() {
        return transportName;
    }

    public String getWSDLOperation() {
        return operation.getName();
    }

    public String getWSDLTargetNamespace() {
        return operation.getElementQName().getNamespaceURI();
    }

    public QName getWSDLPort() {
        return new QName(getWSDLTargetNamespace(), targetPortName);
    }

    public QName[] getWSDLParameters() {
        QName[] names = new QName[operation.getParameters().size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ParameterDesc) operation.getParameters().get(i)).getQName();
        }
        return names;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public String[] getRoles() {
        return new String[0];
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
}

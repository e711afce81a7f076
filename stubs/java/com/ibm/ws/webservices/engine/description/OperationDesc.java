// Stand-in of the web services engine's description of one WSDL operation.
package com.ibm.ws.webservices.engine.description;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class OperationDesc {
    private final String name;
    private final QName elementQName;
    private final ArrayList parameters;

    /**
     * @param elementQName the operation's body element, in the service's target namespace
     * @param parameters the operation's ParameterDesc, in order
     */
    public OperationDesc(String name, QName elementQName, ArrayList parameters) {
        this.name = name;
        this.elementQName = elementQName;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public QName getElementQName() {
        return elementQName;
    }

    public ArrayList getParameters() {
        return parameters;
    }
}

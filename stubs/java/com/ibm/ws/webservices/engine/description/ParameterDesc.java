// Stand-in of the web services engine's description of one operation parameter.
package com.ibm.ws.webservices.engine.description;

import javax.xml.namespace.QName;

public class ParameterDesc {
    private final QName qName;

    public ParameterDesc(QName qName) {
        this.qName = qName;
    }

    public QName getQName() {
        return qName;
    }
}

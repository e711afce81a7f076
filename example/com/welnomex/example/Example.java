/*
 * Runs one SOAP call through both sides in a single process. It builds a request element from the
 * command-line arguments and passes it to ClientHandler.handleRequest. It then serializes the
 * message and reparses it as the provider's incoming message for ServerHandler.handleRequest. Next
 * it builds either a response element or a fault, runs the matching ServerHandler method, and
 * hands the reparsed answer to the matching ClientHandler method. One OperationDesc and one client
 * MessageContext are shared across both legs.
 */
package com.welnomex.example;

import com.ibm.ws.webservices.engine.MessageContext;
import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.description.ParameterDesc;
import com.welnomex.webservice.ClientHandler;
import com.welnomex.webservice.ServerHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

/**
 * Does the web services engine's part for one call through ClientHandler and ServerHandler.
 * Arguments: [--fault faultstring] operation [parameter=value...]
 */
public class Example {

    /**
     * Namespace of both the operation element and its "Response" element, each with prefix "ns".
     */
    static final String NAMESPACE = "urn:example:quotes";

    static final String PORT = "QuotePort";

    public static void main(String[] args) throws Exception {
        int first = 0;
        String fault = null;
        // The flag is only recognized first and with a value after it, so a lone "--fault" is
        // taken as the operation name.
        if (args.length > 1 && args[0].equals("--fault")) {
            fault = args[1];
            first = 2;
        }
        // For example, "--fault x" with nothing after it gives first=2 and length 2, so it exits
        // with status 2.
        if (args.length <= first) {
            System.err.println("usage: Example [--fault <faultstring>] <operation> [<parameter>=<value>...]");
            System.exit(2);
        }
        String operation = args[first];
        MessageFactory factory = MessageFactory.newInstance();

        // The client's request
        SOAPMessage request = factory.createMessage();
        SOAPElement call = request.getSOAPBody().addBodyElement(new QName(NAMESPACE, operation, "ns"));
        ArrayList parameters = new ArrayList();
        for (int i = first + 1; i < args.length; i++) {
            // A limit of 2 keeps later "=" in the value: "a=b=c" gives name "a" and value "b=c",
            // and a bare "a" gets empty text.
            String[] pair = args[i].split("=", 2);
            call.addChildElement(pair[0]).addTextNode(pair.length > 1 ? pair[1] : "");
            // Empty namespace, matching the unqualified child element added above.
            parameters.add(new ParameterDesc(new QName("", pair[0])));
        }
        OperationDesc desc = new OperationDesc(operation, call.getElementQName(), parameters);
        MessageContext client = new MessageContext(request, "http", desc, PORT);
        new ClientHandler().handleRequest(client);
        byte[] sent = print("request", client.getMessage());

        // The provider receives it and answers
        MessageContext provider = new MessageContext(read(factory, sent), "http", desc, PORT);
        new ServerHandler().handleRequest(provider);
        SOAPMessage answer = factory.createMessage();
        SOAPBody body = answer.getSOAPBody();
        if (fault != null) {
            // SOAP 1.1 "Server" fault code, with the command-line text as faultstring.
            body.addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), fault);
            provider.setMessage(answer);
            new ServerHandler().handleFault(provider);
        } else {
            body.addBodyElement(new QName(NAMESPACE, operation + "Response", "ns"));
            provider.setMessage(answer);
            new ServerHandler().handleResponse(provider);
        }
        byte[] answered = print("answer", provider.getMessage());

        // The client receives the answer
        client.setMessage(read(factory, answered));
        if (fault != null) {
            new ClientHandler().handleFault(client);
        } else {
            new ClientHandler().handleResponse(client);
        }
    }

    static byte[] print(String what, SOAPMessage message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        // Decoded only for display; the returned bytes are what gets reparsed.
        System.out.println(what + ": " + bytes.toString("UTF-8"));
        return bytes.toByteArray();
    }

    static SOAPMessage read(MessageFactory factory, byte[] bytes) throws Exception {
        // Passing null MIME headers leaves the factory to parse the stream as a plain SOAP
        // envelope.
        return factory.createMessage(null, new ByteArrayInputStream(bytes));
    }
}

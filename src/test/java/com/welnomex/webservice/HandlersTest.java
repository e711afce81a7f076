/*
 * Drives ClientHandler and ServerHandler through whole calls and checks the tab-separated lines
 * the agent appends to target/agent.log. Each test builds SAAJ messages, wraps them in the
 * engine's MessageContext and hands them from one side to the other through a
 * serialise-and-reparse step that imitates the wire. The correlator header, named by
 * WSHelper.WS_URI and WS_PARTNAME, carries the request number as 8 hex digits from client to
 * provider and back. records() keeps a cursor into the log, so each test compares only the lines
 * written since its own setUp.
 */
package com.welnomex.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.webservices.engine.MessageContext;
import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.description.ParameterDesc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs calls through the handlers with the engine's MessageContext and real SAAJ messages, and reads what the
 * agent, loaded by the build with -agentpath, records in target/agent.log.
 */
public class HandlersTest {

    /**
     * The path is relative to the working directory, so the tests must run from the directory
     * where the build writes target/agent.log.
     */
    static final Path AGENT_LOG = Paths.get("target/agent.log");
    static final String NS = "urn:test:quotes";
    /**
     * The records are expected to hold this text verbatim, so it must match what the helper
     * reports for the contexts built here, character for character.
     */
    static final String URL = "transport=http?namesapce=" + NS + "?parameters=symbol,currency";
    /**
     * The fault code and fault string that answer(true) builds, joined by a tab, as the fault
     * records are expected to show them.
     */
    static final String FAULT = "SOAP-ENV:Server\tno quote";

    MessageFactory factory;
    OperationDesc operation;
    /**
     * The number of log lines already handed out by records(); JUnit makes a new instance per
     * test, so it starts at 0 and setUp moves it past all earlier output.
     */
    int seen;

    @Before
    public void setUp() throws Exception {
        factory = MessageFactory.newInstance();
        // The namespace and the two parameter names here are the ones URL spells out, so a change
        // to either needs the matching change to URL.
        operation = new OperationDesc("getQuote", new QName(NS, "getQuote"), new ArrayList(Arrays.asList(
                new ParameterDesc(new QName("symbol")), new ParameterDesc(new QName("currency")))));
        // Skips the lines that earlier tests wrote, so the first records() in a test sees only
        // that test's lines.
        records();
    }

    /** The agent's records since the last call. */
    List<String> records() throws Exception {
        // The whole file is reread on each call, and this throws if the log does not exist.
        List<String> all = Files.readAllLines(AGENT_LOG);
        // The lines past the cursor are the new records; if the file were shorter than seen,
        // subList would throw.
        List<String> added = all.subList(seen, all.size());
        seen = all.size();
        return added;
    }

    MessageContext context(SOAPMessage message) {
        // Every context uses transport "http", the one operation and port QuotePort, which is why
        // each expected record names QuotePort and getQuote.
        return new MessageContext(message, "http", operation, "QuotePort");
    }

    SOAPMessage request() throws Exception {
        SOAPMessage message = factory.createMessage();
        // The request body holds getQuote with only a symbol child, IBM; no currency element is
        // added.
        message.getSOAPBody().addBodyElement(new QName(NS, "getQuote")).addChildElement("symbol").addTextNode("IBM");
        return message;
    }

    SOAPMessage answer(boolean fault) throws Exception {
        SOAPMessage message = factory.createMessage();
        if (fault) {
            message.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), "no quote");
        } else {
            message.getSOAPBody().addBodyElement(new QName(NS, "getQuoteResponse"));
        }
        return message;
    }

    /** The message as the other side receives it. */
    SOAPMessage sent(SOAPMessage message) throws Exception {
        // The receiver gets a separate message holding only what writeTo wrote, so anything set on
        // the sender's object but not serialised does not reach it.
        return factory.createMessage(null, new ByteArrayInputStream(bytes(message)));
    }

    static byte[] bytes(SOAPMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    static String correlator(SOAPMessage message) throws Exception {
        // Only the first header child with the correlator's qualified name is read; the method
        // gives null when there is none.
        Iterator it = message.getSOAPHeader().getChildElements(new QName(WSHelper.WS_URI, WSHelper.WS_PARTNAME));
        return it.hasNext() ? ((SOAPHeaderElement) it.next()).getValue() : null;
    }

    /**
     * Runs one call through both sides, checks that the request leaves with a correlator of 8 hex digits and
     * that the answer brings it back, and returns the request number it holds.
     */
    int call(boolean fault) throws Exception {
        MessageContext client = context(request());
        // Client request: the outgoing message is expected to gain the correlator header.
        assertTrue(new ClientHandler().handleRequest(client));
        String correlator = correlator(client.getMessage());
        // For example, request 42 travels as "0000002a".
        assertTrue(correlator.matches("[0-9a-f]{8}"));
        // The provider sees a reparsed copy, so it can find the correlator only in the serialised
        // header.
        MessageContext provider = context(sent(client.getMessage()));
        assertTrue(new ServerHandler().handleRequest(provider));
        // The answer replaces the request in the provider's context, so the response or fault
        // handler works on a message that has no correlator yet.
        provider.setMessage(answer(fault));
        // Each step uses a new handler instance, so the test passes only if nothing a later step
        // needs is kept in a handler's instance fields.
        ServerHandler server = new ServerHandler();
        assertTrue(fault ? server.handleFault(provider) : server.handleResponse(provider));
        client.setMessage(sent(provider.getMessage()));
        ClientHandler handler = new ClientHandler();
        assertTrue(fault ? handler.handleFault(client) : handler.handleResponse(client));
        // The reply must bring the same correlator back, so the provider must have copied it into
        // its answer.
        assertEquals(correlator, correlator(client.getMessage()));
        // Parsed as base 16, "0000002a" gives 42, the number the expected records name.
        return Integer.parseInt(correlator, 16);
    }

    /** The records of call n up to the provider's connect, then the rest. */
    static List<String> connected(int n, String... rest) {
        // The lines every call n starts with: client request, start, token read, provider request,
        // then the provider joining the same request n.
        List<String> all = new ArrayList<String>(Arrays.asList(
                "clientRequest\tQuotePort\tgetQuote\t" + URL,
                "startGpsRequest\t" + n,
                "getNativeGpsToken\t" + n,
                "providerRequest\tQuotePort\tgetQuote\t" + URL,
                "connectGpsRequest\t" + n));
        all.addAll(Arrays.asList(rest));
        return all;
    }

    @Test
    public void callAndResponseCarryTheTokenAndAreRecorded() throws Exception {
        int n = call(false);
        // On success the provider completes request n before its response record, and the client
        // ends it before its own response record.
        assertEquals(connected(n,
                "completeGpsRequest\t" + n,
                "providerResponse\tQuotePort\tgetQuote\t" + URL,
                "endGpsRequest\t" + n,
                "clientResponse\tQuotePort\tgetQuote\t" + URL), records());
    }

    @Test
    public void faultIsRecordedOnBothSidesAndEndsTheRequest() throws Exception {
        int n = call(true);
        // With a fault each side records its fault first, and its response record carries FAULT in
        // place of the operation name and URL.
        assertEquals(connected(n,
                "providerFault\tQuotePort\t" + FAULT,
                "completeGpsRequest\t" + n,
                "providerResponse\tQuotePort\t" + FAULT,
                "clientFault\tQuotePort\t" + FAULT,
                "endGpsRequest\t" + n,
                "clientResponse\tQuotePort\t" + FAULT), records());
    }

    @Test
    public void providerRequestWithoutHeaderIsRecordedWithoutConnect() throws Exception {
        call(false);
        // Drops the full call's records, so only the header-less exchange below is compared.
        records();
        // This request never passes the client handler, so it carries no correlator header.
        MessageContext provider = context(request());
        assertTrue(new ServerHandler().handleRequest(provider));
        provider.setMessage(answer(false));
        assertTrue(new ServerHandler().handleResponse(provider));
        // With no incoming correlator the provider adds none to its answer, and no connect or
        // complete line is expected.
        assertEquals(null, correlator(provider.getMessage()));
        assertEquals(Arrays.asList(
                "providerRequest\tQuotePort\tgetQuote\t" + URL,
                "providerResponse\tQuotePort\tgetQuote\t" + URL), records());
    }

    @Test
    public void providerFindsTheCorrelatorBetweenOtherEntriesUnderAnotherPrefix() throws Exception {
        // The correlator is declared with a default namespace, not a prefix, and sits after
        // another header entry and between whitespace text, so the provider must find it by
        // namespace URI and local name rather than by position or prefix.
        String xml = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Header>\n"
                + "  <t:trace xmlns:t=\"urn:test:trace\">on</t:trace>\n"
                + "  <WSSoapHeader xmlns=\"" + WSHelper.WS_URI + "\">0000002a</WSSoapHeader>\n"
                + "</e:Header><e:Body><q:getQuote xmlns:q=\"" + NS + "\"/></e:Body></e:Envelope>";
        MessageContext provider = context(factory.createMessage(null, new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        assertTrue(new ServerHandler().handleRequest(provider));
        // "0000002a" is 42, so the provider joins request 42; no start or token line appears,
        // because the provider only joins.
        assertEquals(Arrays.asList("providerRequest\tQuotePort\tgetQuote\t" + URL, "connectGpsRequest\t42"), records());
    }

    @Test
    public void switchedOffEveryHandlerPassesTheMessageUntouched() throws Exception {
        final List<LogRecord> messages = new ArrayList<LogRecord>();
        // Collects every record published to the message logger, so the disabled notice can be
        // counted and formatted.
        Handler capture = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(WSHelper.MSGS_COMPONENT);
        logger.addHandler(capture);
        // With the property cleared and both flags reset, the test expects the next handler call
        // to read the switch again and find instrumentation off.
        System.clearProperty("ws.instrument");
        WSHelper.isInit = false;
        WSHelper.isWSInstrumentEnabled = false;
        try {
            SOAPMessage message = request();
            byte[] before = bytes(message);
            MessageContext ctx = context(message);
            ClientHandler client = new ClientHandler();
            ServerHandler server = new ServerHandler();
            assertTrue(client.handleRequest(ctx));
            assertTrue(client.handleResponse(ctx));
            assertTrue(client.handleFault(ctx));
            assertTrue(server.handleRequest(ctx));
            assertTrue(server.handleResponse(ctx));
            assertTrue(server.handleFault(ctx));
            // The bytes are compared exactly, so any added or removed header would fail here.
            assertArrayEquals(before, bytes(ctx.getMessage()));
            assertEquals(Arrays.asList(), records());
            // One notice for six handler calls: the disabled message is expected once, not once
            // per call.
            assertEquals(1, messages.size());
            // formatMessage looks the key up in the record's bundle, so this checks the bundle's
            // text, not just the key.
            assertEquals("CYND6002I Web service instrumentation is disabled.",
                    new SimpleFormatter().formatMessage(messages.get(0)));
        } finally {
            logger.removeHandler(capture);
            // Restores what the other tests rely on: instrumentation switched on and isInit reset,
            // so the next test reads the switch again.
            System.setProperty("ws.instrument", "true");
            WSHelper.isInit = false;
        }
    }

    /** Both helpers read the same facts, and a helper handed out keeps its own message while another thread asks for one. */
    @Test
    public void bothContextHelpersReadTheSameFacts() throws Exception {
        MessageContext ctx = context(request());
        // Clears this thread's helper, so getContextHelperClass must choose one afresh for this
        // context.
        WSHelper.helper.remove();
        String[] facts = {WSHelper.getAppName(ctx), WSHelper.getRequestName(ctx), WSHelper.getURL(ctx)};
        assertArrayEquals(new String[] {"QuotePort", "getQuote", URL}, facts);
        IContextHelper first = WSHelper.getContextHelperClass(ctx);
        assertTrue(first instanceof MessageContextHelper);
        // A different transport and port, asked for on another thread; if the helper were shared
        // between threads, first would then report OtherPort.
        final MessageContext other = new MessageContext(request(), "https", operation, "OtherPort");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                WSHelper.getContextHelperClass(other);
            }
        });
        thread.start();
        thread.join();
        // first must still report its own port after the other thread has asked for a helper.
        assertEquals("QuotePort", first.getPortName());
        // With platform "was50" the WAS50 helper is chosen, and its three facts must equal those
        // the default helper gave.
        System.setProperty("appserver.platform", "was50");
        WSHelper.helper.remove();
        try {
            assertArrayEquals(facts,
                    new String[] {WSHelper.getAppName(ctx), WSHelper.getRequestName(ctx), WSHelper.getURL(ctx)});
            assertTrue(WSHelper.getContextHelperClass(ctx) instanceof WAS50MessageContextHelper);
        } finally {
            // Clears the platform and this thread's helper, so later tests get the default helper
            // again.
            System.clearProperty("appserver.platform");
            WSHelper.helper.remove();
        }
    }
}

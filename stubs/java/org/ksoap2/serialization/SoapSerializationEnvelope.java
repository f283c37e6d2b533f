package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request SoapObject as a SOAP 1.1
 * envelope and reads the reply's Body into nested SoapObjects, or a Fault into a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** With dotNet set, the method's child elements are written in the method's namespace. */
    public boolean dotNet;
    public Object bodyIn;
    private SoapObject bodyOut;

    /**
     * The version argument is ignored and the envelope is always written as SOAP 1.1, unlike
     * ksoap2, where the version selects the envelope namespaces.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public void write(OutputStream out) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
        writeObject(xml, bodyOut.namespace, bodyOut);
        xml.endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
    }

    private void writeObject(XmlSerializer xml, String namespace, SoapObject object) throws IOException {
        String childNamespace = dotNet ? object.namespace : "";
        xml.startTag(namespace, object.name);
        for (int i = 0; i < object.names.size(); i++) {
            Object value = object.values.get(i);
            if (value instanceof SoapObject) {
                writeObject(xml, childNamespace, (SoapObject) value);
            } else {
                xml.startTag(childNamespace, object.names.get(i)).text(String.valueOf(value)).endTag(childNamespace, object.names.get(i));
            }
        }
        xml.endTag(namespace, object.name);
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        while (!(parser.next() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No SOAP Body in the reply");
            }
        }
        parser.nextTag();
        boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
        Object body = readElement(parser);
        bodyIn = fault ? new SoapFault(((SoapObject) body).getPropertyAsString("faultstring")) : body;
    }

    /** An element with child elements becomes a SoapObject; one with only text becomes that text. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                hasChildren = true;
                String name = parser.getName();
                object.addProperty(name, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // Text-only elements come back as a plain String here, where ksoap2 gives a SoapPrimitive,
        // so casts to SoapPrimitive that work with the library fail with this stub.
        return hasChildren ? object : text.toString();
    }
}

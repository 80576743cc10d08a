package com.belrito.xsp.ocip;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An OCI-P response document. A command of the expected type is a success, and the elements
 * inside it are the response's properties; an ErrorResponse, or any other command, is an error.
 */
abstract class OciResponse
{
    private final String successType;
    private boolean error = true;
    private final Map<String, String> userProperties = new HashMap<String, String> ();

    protected OciResponse (String successType)
    {
        this.successType = successType;
    }

    public boolean isError ()
    {
        return this.error;
    }

    public Map<String, String> getUserProperties ()
    {
        return this.userProperties;
    }

    /**
     * Reads the document between the buffer's position and limit into this response.
     *
     * @return this response, or null for a null buffer or one without an array
     */
    protected OciResponse read (ByteBuffer raw) throws Exception
    {
        if ((raw == null) || !raw.hasArray ()) {
            return null;
        }
        SAXParserFactory factory = SAXParserFactory.newInstance ();
        factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.newSAXParser ().parse (new ByteArrayInputStream (raw.array (), raw.arrayOffset () + raw.position (), raw.remaining ()), new DefaultHandler () {
            private boolean inCommand = false;
            private StringBuilder content = new StringBuilder ();

            @Override
            public void startElement (String uri, String localName, String qName, Attributes attributes)
            {
                if (qName.equals ("command")) {
                    String type = attributes.getValue ("xsi:type");
                    inCommand = (type != null) && type.contains (successType);
                    error = !inCommand;
                }
                content.setLength (0);
            }

            @Override
            public void characters (char[] ch, int start, int length)
            {
                content.append (ch, start, length);
            }

            @Override
            public void endElement (String uri, String localName, String qName)
            {
                if (qName.equals ("command")) {
                    inCommand = false;
                }
                else if (inCommand) {
                    userProperties.put (qName, content.toString ());
                }
                content.setLength (0);
            }
        });
        return this;
    }
}

/*
 * Loads a logging configuration file into a LogManagerConfigurator. The file is read into memory
 * once and then parsed twice from that text, each time with a schema-validating, namespace-aware
 * reader. The first pass has no content handler and only checks the document. The second pass
 * drives LoggingContentHandler, which turns elements into configurator calls. Because validation
 * finishes first, an invalid file fails before the configurator receives anything.
 */
package com.belrito.xsp.logging.configloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Used to parse configuration file
 * 
 */
public class LoggingConfigLoader {

    /**
     * Schema file compiled by getXmlReader on its first call.
     */
    public static final String SCHEMA_PATH = "/usr/local/broadworks/bw_base/conf/bwLogConfig.xsd";

    public void loadConfig(LogManagerConfigurator logManagerConfig, File file)
            throws Exception {
        StringBuffer sb = readFile(file);

        // first pass validates document
        XMLReader xmlReader = getXmlReader();
        InputSource ins = new InputSource(new StringReader(sb.toString()));
        // The reader's error handler rethrows any warning or error, so this throws on the first
        // schema violation.
        xmlReader.parse(ins);

        // A new reader is used for the second pass, and the text is wrapped in a fresh
        // StringReader because the first one has been consumed.
        xmlReader = getXmlReader();
        xmlReader.setContentHandler(new LoggingContentHandler(logManagerConfig));
        ins = new InputSource(new StringReader(sb.toString()));
        xmlReader.parse(ins);
    }

    /**
     * 
     * @return new XMLReader with schema specified
     * @throws Exception
     */
    private synchronized XMLReader getXmlReader() throws Exception {
        // The factory and compiled schema are built on the first call and reused afterwards; the
        // method is synchronized so concurrent loads do not build them twice.
        if (parserFactory == null) {
            SchemaFactory sf = SchemaFactory
                    .newInstance("http://www.w3.org/2001/XMLSchema");
            Schema loggingConfigSchema = sf.newSchema(new Source[] { new StreamSource(
                    new File(SCHEMA_PATH)) });
            parserFactory = SAXParserFactory.newInstance();
            parserFactory.setSchema(loggingConfigSchema);
            parserFactory.setNamespaceAware(true);
            // external entities are never resolved
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }

        SAXParser sp = parserFactory.newSAXParser();
        XMLReader xmlReader = sp.getXMLReader();

        // Turns every warning, error and fatal error into a SAXException wrapping the original, so
        // even a warning stops the parse.
        ErrorHandler errorHandler = new ErrorHandler() {
            public void error(SAXParseException exception) throws SAXException {
                throw new SAXException(exception);
            }

            public void fatalError(SAXParseException exception)
                    throws SAXException {
                throw new SAXException(exception);
            }

            public void warning(SAXParseException exception)
                    throws SAXException {
                throw new SAXException(exception);
            }
        };
        xmlReader.setErrorHandler(errorHandler);
        return xmlReader;
    }

    private SAXParserFactory parserFactory = null;

    /**
     * Reads entire file to memory
     */
    private StringBuffer readFile(File file) throws Exception {
        final int CHUNK_SIZE = 4 * 1024; // 4K
        final int MAX_FILE_SIZE = 1024 * 1024; // 1Mb

        // file.length() counts bytes while the loop counts decoded chars, and both are capped at
        // 1,048,576. A 1,048,577-byte file, for example, is rejected before it is opened.
        if (file.length() > MAX_FILE_SIZE) {
            throw new Exception("File " + file + " is too big.");
        }

        StringBuffer sb = new StringBuffer((int) file.length());

        // FileReader decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            char[] buf = new char[CHUNK_SIZE];
            for (int numberRead; (numberRead = br.read(buf)) != -1;) {
                // Checked before each append, so the buffer never exceeds the cap even if the file
                // grows after the length check.
                if (sb.length() + numberRead > MAX_FILE_SIZE) { // second check to
                                                                // make sure that
                                                                // file size is
                                                                // correct
                    throw new Exception("File " + file + " is too big.");
                }
                sb.append(buf, 0, numberRead);
            }
        } finally {
            br.close();
        }
        return sb;
    }
}

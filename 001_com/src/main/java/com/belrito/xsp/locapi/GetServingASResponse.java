package com.belrito.xsp.locapi;

import com.belrito.xsp.xml.XMLBuilder;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Decodes an XML reply into a set of cluster addresses and a list of XSP addresses, plus an error
 * flag and message. decode builds an empty instance and runs a SAX parse whose inner handler
 * writes into that instance's fields. A small state machine leaves Idle when an addressArray or
 * xspAddressArray element opens and returns to Idle when the same element closes. In between, each
 * string element's value attribute is resolved to an InetAddress. Every tag and text chunk is also
 * copied into an XMLBuilder, so toString returns the received document.
 */
public class GetServingASResponse {

	private enum ParsingState {Idle,AddressArray,XSPAddressArray};

	private ParsingState parsingState = ParsingState.Idle;

	private boolean error = false;
	
	private String errorMessage = "";
	
	private LinkedHashSet<InetAddress> asClusters = new LinkedHashSet<InetAddress>();
	
	private List<InetAddress> xsps = new ArrayList<InetAddress>();
	
	private XMLBuilder xml = new XMLBuilder(false);
	
	public boolean isError() {
		return error;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public InetAddress[] getClusters() {
		return asClusters.toArray(new InetAddress[asClusters.size()]);
	}
	
	/**
	 * Returns the field itself, not a copy, so changes made by the caller show in this object.
	 */
	public List<InetAddress> getXSPs() {
		return xsps;
	}
	
	public static GetServingASResponse decode(InputStream raw) {
		
		GetServingASResponse obj = null;
		
		SAXParser parser = null;
		
		obj = new GetServingASResponse();
		
		try {
			// Any exception here or during parsing, including a feature name the factory does not
			// recognize, makes decode return null rather than a partly filled object.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newSAXParser();
			parser.parse(raw, obj.getDecoder());
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		
		return obj;
	}

	public String toString() {
		return xml.toString();
	}
	
	private class SAXDecoder extends DefaultHandler {
			
		public SAXDecoder() {
		}
		
		public void startElement(
				String uri,
				String localName,
				String qName,
				Attributes attributes
		) throws SAXException {
			
			xml.startTag(qName, attributes);
			
			// The Error tag is matched case-sensitively, unlike the array tags. It also drops the
			// state back to Idle, so string elements that follow are ignored until another array
			// opens. A missing or empty detail attribute is replaced by the default text.
			if (qName.equals("com.belrito.protocols.nsportal.Error")) {
				parsingState = ParsingState.Idle;
				error = true;
				errorMessage = attributes.getValue("detail");
				if (errorMessage == null || errorMessage.length() == 0) {
					errorMessage = "Request rejected, verify NS Access Control List";
				}
			}
			else
			if (parsingState == ParsingState.Idle) {
				if (qName.equalsIgnoreCase("addressArray")) {
					parsingState = ParsingState.AddressArray;
				}
				else
				if (qName.equalsIgnoreCase("xspAddressArray")) {
					parsingState = ParsingState.XSPAddressArray;
				}
			}
			else
			if (parsingState == ParsingState.AddressArray) {
				if (qName.equalsIgnoreCase("string")) {
					try {
						// A name that does not resolve does not stop the parse; it only sets the
						// error flag. A later failure overwrites the message, so the last one
						// wins.
						asClusters.add(InetAddress.getByName(attributes.getValue("value")));
					} catch (Exception e) {
						error = true;
						errorMessage = "NS returned unknown AS node \"" + e.getMessage() + "\", verify DNS configuration or /etc/hosts";					}
				}
			}
			else
			if (parsingState == ParsingState.XSPAddressArray) {
				if (qName.equalsIgnoreCase("string")) {
					try {
						xsps.add(InetAddress.getByName(attributes.getValue("value")));
					} catch (Exception e) {
						error = true;
						errorMessage = "NS returned unknown AS node \"" + e.getMessage() + "\", verify DNS configuration or /etc/hosts";
					}
				}
			}
		}

		public void characters(char ch[], int start, int length) throws SAXException {
			xml.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {

			xml.endTag(qName);

			// Only the closing tag of the array that was opened returns the state to Idle; closing
			// string elements leave the state unchanged.
			if (parsingState == ParsingState.AddressArray && qName.equalsIgnoreCase("addressArray")) {
				parsingState = ParsingState.Idle;
			}
			else 
			if (parsingState == ParsingState.XSPAddressArray && qName.equalsIgnoreCase("xspAddressArray")) {
				parsingState = ParsingState.Idle;
			}
		}
		
		/**
		 * Warnings and recoverable errors are discarded; fatal ones are only printed here.
		 */
		public void warning(SAXParseException e) throws SAXException {
		}

		public void error(SAXParseException e) throws SAXException {
		}

		public void fatalError(SAXParseException e) throws SAXException
		{
			e.printStackTrace();
		}
	}
	
	private SAXDecoder getDecoder() {
		return new SAXDecoder();
	}
}

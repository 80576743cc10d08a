/*
 * Turns a located user's XML reply into a hosting cluster name, a primary address, secondary
 * addresses, the first of these seen and a list of XSP addresses, plus an error flag and message.
 * decode creates an empty instance and runs a SAX parse whose inner handler fills those fields
 * from element attributes as each start tag arrives. End tags and text only feed the XMLBuilder
 * that toString echoes. Because fields are overwritten in document order, the order of elements in
 * the reply decides the result.
 */
package com.belrito.xsp.locapi;

import com.belrito.xsp.xml.XMLBuilder;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserLocationResponse {

	private boolean error = false;

	private String errorMessage = "";
	
	private String clusterName = null;

	private InetAddress primary = null;
	
	private List<InetAddress> secondary = new ArrayList<InetAddress>();

	/**
	 * Records whichever application server, primary or secondary, appeared first; getSecondNodes
	 * compares against it by reference.
	 */
	private InetAddress first = null;
	
	private List<InetAddress> xsp = new ArrayList<InetAddress>();
	
	private XMLBuilder xml = new XMLBuilder(false);

	
	public boolean isError() {
		return error;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * @return NS cluster name taken from the hostingNe attribute, or null
	 * if none was received.
	 */
	public String getClusterName() {
		return clusterName;
	}
	
	public InetAddress getPrimary() {
		return primary;
	}
	
	public InetAddress[] getSecondary() {
		return secondary.toArray(new InetAddress[secondary.size()]);
	}

	public InetAddress getFirstNode() {
		return first;
	}
	
	public InetAddress[] getSecondNodes() {
		// Yields the other side of the first node: if the first server seen was the primary (the
		// same object), the secondaries; otherwise the primary alone. For example, primary A then
		// secondaries B and C give first A and [B, C], while secondary B then primary A give first
		// B and [A]. With no servers, both fields are null, so the empty secondary list is
		// returned.
		return (first == primary ? getSecondary() : new InetAddress[] {primary});
	}
	
	public List<InetAddress> getValidXSPs() {
		return xsp;
	}
	
	public static UserLocationResponse decode(InputStream raw) {
		
		UserLocationResponse obj = null;
		
		SAXParser parser = null;
		
		obj = new UserLocationResponse();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newSAXParser();
			parser.parse(raw, obj.getDecoder());
		} catch (Exception e) {
			obj = null;
			e.printStackTrace();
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
			
			if (qName.equalsIgnoreCase("com.belrito.protocols.nsportal.HostingNEInfoRequest")) {
				clusterName = attributes.getValue("hostingNe");
				// A hosting-info element starts the server fields over and clears the error flag,
				// so an earlier error is forgotten; the XSP list and the error message are kept.
				primary = null;
				secondary = new ArrayList<InetAddress>();
				first = null;
				error = false;
			}
			else if (qName.equals("com.belrito.protocols.nsportal.ApplicationServerData")) {
				String address = attributes.getValue("address");
				String type = attributes.getValue("type");
				try {
					if (address != null && type != null) {
						// Type matching ignores case; any other type, or a missing address or
						// type, is skipped without error.
						if (type.equalsIgnoreCase("primary")) {
							primary = InetAddress.getByName(address);
							if (first == null) {
								first = primary;
							}
						}
						else if (type.equalsIgnoreCase("secondary")) {
							InetAddress secondaryAddr = InetAddress.getByName(address);
							secondary.add(secondaryAddr);
							if (first == null) {
								first = secondaryAddr;
							}
						}
					}
				} catch (UnknownHostException e) {
					// A name that does not resolve sets the error flag, but parsing goes on, and
					// later failures overwrite the message.
					error = true;
					errorMessage = "NS returned unknown AS node \"" + e.getMessage() + "\", verify DNS configuration or /etc/hosts";					
				}
			}
			else if (qName.equals("com.belrito.protocols.nsportal.XSPServerData")) {
				String address = attributes.getValue("address");
				try {
					xsp.add(InetAddress.getByName(address));
				} catch (UnknownHostException e) {
					error = true;
					errorMessage = "NS returned unknown XSP node \"" + e.getMessage() + "\", verify DNS configuration or /etc/hosts";					
				}
			}
			else if (qName.equals("com.belrito.protocols.nsportal.Error")) {
				error = true;
				errorMessage = attributes.getValue("detail");
				if (errorMessage == null || errorMessage.length() == 0) {
					errorMessage = "Request rejected, verify NS Access Control List";
				}
			}
			
		}

		public void characters(char ch[], int start, int length) throws SAXException {
			xml.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {
			xml.endTag(qName);
		}
	}
	
	private SAXDecoder getDecoder() {
		return new SAXDecoder();
	}
}

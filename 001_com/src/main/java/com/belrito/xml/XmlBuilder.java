package com.belrito.xml;

import java.util.Map;

/**
 * Generate text XML by appending.
 */
@Deprecated
public class XmlBuilder implements Appendable {
	public static final String DEFAULT_ENCODING = "UTF-8";

	private static final String XMLDECL_FORMAT = "<?xml version=\"1.0\" encoding=\"%1$s\"?>";

	private static final int INITIAL_CAPACITY = 256;

	/**
	 * Pretty mode only adds a newline after each tag; no indentation is written.
	 */
	private boolean multiline = false;
	private boolean autoXmlDecl = false;
	private String encoding = DEFAULT_ENCODING;
	private StringBuilder buffer = new StringBuilder(INITIAL_CAPACITY);
	private Map<String, String> bindings = new java.util.HashMap<String, String>();

	public XmlBuilder(boolean bePretty) {
		multiline = bePretty;
	}

	/**
	 * Empty XML instance with an option to include an XML declaration.
	 * 
	 * @param charSet
	 *            Default character encoding.
	 * @param autoXmlDecl
	 *            Add and retain an XML Declaration.
	 * @param bePretty
	 *            Place each tagged element on a new line.
	 */
	public XmlBuilder(String charSet, boolean autoXmlDecl, boolean bePretty) {
		this.encoding = charSet;
		this.autoXmlDecl = autoXmlDecl;
		this.multiline = bePretty;

		if (autoXmlDecl)
			this.xmlDecl();
	}

	/**
	 * Sets the current character encoding and resets the buffer.
	 * <p>
	 * A null value selects the default encoding.
	 * </p>
	 * 
	 * @param charSet
	 *            Current encoding for buffer.
	 * @see #encode()
	 * @see #xmlDecl()
	 * @see #xmlDecl(String)
	 */
	public void setEncoding(String charSet) {
		if (charSet != null)
			this.encoding = charSet;
		else
			this.encoding = DEFAULT_ENCODING;

		// Resetting discards built content, so an automatic declaration is rewritten with the new
		// encoding.
		this.reset();
	}

	public void setAutoXmlDecl(boolean automatic) {
		this.autoXmlDecl = automatic;
		// Takes effect by clearing the buffer, and existing content is lost.
		this.reset();
	}

	/**
	 * Return buffer contents as Bytes with current encoding.
	 * <p>
	 * Replaces any malformed or unmappable character input with the default
	 * replacement.
	 * </p>
	 * 
	 * @return Bytes with current encoding.
	 */
	public java.nio.ByteBuffer encode() {
		java.nio.ByteBuffer bytes = null;
		java.nio.charset.CharsetEncoder encoder = null;

		// May throw if the encoding is not supported.
		encoder = java.nio.charset.Charset.forName(this.encoding).newEncoder();
		// Charset.forName throws for unknown or illegal names. With REPLACE set for both error
		// kinds, encoding rarely fails; if it does, null is returned.
		encoder.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);

		// Perform requested encoding operation;
		try {
			bytes = encoder.encode(java.nio.CharBuffer.wrap(this.buffer));
		} catch (java.nio.charset.CharacterCodingException cce) {
			// Returns null on failure.
		}

		return bytes;
	}

	public StringBuilder getStringBuilder() {
		// Live buffer. Direct edits are kept and are not escaped.
		return this.buffer;
	}

	/**
	 * Contents as a String.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return buffer.toString();
	}

	/**
	 * Get buffer contents as bytes in the current encoding.
	 * 
	 * @return buffer as Bytes with current encoding.
	 */
	public java.nio.ByteBuffer toBytes() throws java.io.UnsupportedEncodingException {
		// Unlike encode(), unmappable characters follow String.getBytes handling. An unknown
		// encoding raises UnsupportedEncodingException.
		return java.nio.ByteBuffer.wrap(this.buffer.toString().getBytes(this.encoding));
	}

	public void reset() {
		this.buffer.setLength(0);

		if (this.autoXmlDecl)
			this.xmlDecl();
	}

	public XmlBuilder xmlDecl() {
		this.buffer.append(XMLDECL_FORMAT.replace("%1$s", this.encoding));

		if (this.multiline)
			buffer.append('\n');

		return this;
	}

	public XmlBuilder xmlDecl(String encoding) {
		// Changes the encoding without a reset, so content already in the buffer stays.
		this.encoding = encoding;

		return this.xmlDecl();
	}

	/**
	 * Registers a namespace binding emitted on the next started element.
	 */
	public XmlBuilder startPrefixMapping(String prefix, String uri) {
		// Queued until the next startTag or element. A null or empty prefix declares the default
		// namespace.
		this.bindings.put(prefix, uri);

		return this;
	}

	public XmlBuilder startTag(String name, String... attributeNameValues) {
		boolean isName = true;

		buffer.append('<').append(name);

		addNamespaceBindings();

		if (attributeNameValues != null) {
			// Arguments alternate name, value. An odd count leaves the last name without a value.
			// Values are written verbatim inside double quotes.
			for (String item : attributeNameValues) {
				/* Alternate between attribute name and attribute value */
				if (isName)
					buffer.append(" " + item);
				else
					buffer.append("=\"" + item + "\"");

				isName = !isName;
			}
		}

		buffer.append(this.multiline ? ">\n" : ">");

		return this;
	}

	public XmlBuilder startTag(String name, final org.xml.sax.Attributes attributes) {
		String attribName = null;

		buffer.append('<').append(name);

		addNamespaceBindings();

		if (attributes != null) {
			for (int index = 0; index < attributes.getLength(); ++index) {
				attribName = attributes.getQName(index);
				if ((attribName == null) || (attribName.length() == 0))
					attribName = attributes.getLocalName(index);

				buffer.append(" " + attribName);
				buffer.append("=\"" + attributes.getValue(index) + "\"");
			}
		}

		buffer.append(this.multiline ? ">\n" : ">");

		return this;
	}

	/**
	 * Writes pending namespace bindings as xmlns attributes and clears them.
	 */
	protected void addNamespaceBindings() {
		if (!this.bindings.isEmpty()) {
			// HashMap order, so several xmlns attributes come out in no fixed order. They precede
			// the element's own attributes.
			for (Map.Entry<String, String> binding : this.bindings.entrySet()) {
				this.buffer.append(' ').append("xmlns");

				if ((binding.getKey() != null) && (binding.getKey().length() != 0))
					this.buffer.append(':').append(binding.getKey());

				this.buffer.append("=\"").append(binding.getValue()).append('"');
			}

			// Cleared so each binding applies to one element only.
			this.bindings.clear();
		}
	}

	public XmlBuilder endTag(String name) {
		buffer.append("</").append(name).append(this.multiline ? ">\n" : ">");

		return this;
	}

	/*****************************************************************************
	 * Support methods
	 *****************************************************************************/

	public XmlBuilder element(String name, String content) {
		// A call with exactly one string after the name resolves to this overload, so that string
		// is content, not an attribute name. Null content gives <name/>. Content is appended
		// without escaping.
		buffer.append('<').append(name);

		addNamespaceBindings();

		if (content != null) {
			buffer.append('>');
			if (content != null)
				append(content);
			endTag(name);
		} else {
			buffer.append(this.multiline ? "/>\n" : "/>");
		}

		return this;
	}

	public XmlBuilder element(String name, String... attributeNameValues) {
		boolean isName = true;

		buffer.append('<').append(name);

		addNamespaceBindings();

		if (attributeNameValues != null) {
			for (String item : attributeNameValues) {
				/* Alternate between attribute name and attribute value */
				if (isName)
					buffer.append(" " + item);
				else
					buffer.append("=\"" + item + "\"");

				isName = !isName;
			}
		}

		buffer.append(this.multiline ? "/>\n" : "/>");

		return this;
	}

	/*****************************************************************************
	 * Appendable and supporting methods
	 *****************************************************************************/
	public static String escape(String content) {
		// Null passes through as null.
		if (content == null)
			return null;

		char[] chars = content.toCharArray();

		StringBuilder escaped = new StringBuilder();

		for (int index = 0; index < chars.length; ++index) {
			char char2Escape = chars[index];

			switch (char2Escape) {
			case '"':
				escaped.append("&quot;");
				break;
			case '&':
				escaped.append("&amp;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			// U+2019, the right single quotation mark, is written as &apos; and reads back as a
			// plain apostrophe.
			case 0x2019:
				escaped.append("&apos;");
				break;
			default:
				escaped.append(char2Escape);
				break;
			}
		}

		return escaped.toString();
	}

	/**
	 * Not part of Appendable. Like the other append methods it writes text without escaping.
	 */
	public XmlBuilder append(char[] ch, int offset, int len) {
		buffer.append(ch, offset, len);

		return this;
	}

	@Override
	public XmlBuilder append(char c) {
		buffer.append(c);

		return this;
	}

	@Override
	public XmlBuilder append(CharSequence csq) {
		buffer.append(csq);

		return this;
	}

	@Override
	public XmlBuilder append(CharSequence csq, int start, int end) {
		buffer.append(csq, start, end);

		return this;
	}
}

package com.belrito.xsp.xml;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Builds an XML document or fragment.
 */

public class XMLBuilder implements Appendable
{

  public static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * In xmlDecl, %1$s is replaced with String.replace, not String.format.
   */
  private static final String XMLDECL_FORMAT = "<?xml version=\"1.0\" encoding=\"%1$s\"?>";

  private static final int INITIAL_CAPACITY = 256;

  private boolean multiline = false;

  private boolean autoXmlDecl = false;

  private String encoding = DEFAULT_ENCODING;

  private StringBuilder buffer = new StringBuilder(INITIAL_CAPACITY);

  private Map<String, String> bindings = new HashMap<String, String>();

  /**
   * Creates a new XMLBuilder with the default character set encoding
   * (UTF-8), no automatic XML declaration and optionally multi-lined.
   * 
   * @param multiline
   *          set this to true to format the final XML document in
   *          multiple lines.
   */
  public XMLBuilder(boolean multiline)
  {
    this.multiline = multiline;
  }

  /**
   * Creates a new XMLBuilder with a specific character set encoding, and
   * optionally with automatic XML declarations and optionally
   * multi-lined.
   * 
   * @param charSet
   *          the desired character set encoding for the XML body.
   * @param autoXmlDecl
   *          set this to true to automatically generate XML
   *          declarations upon intialization and when the reset method
   *          is called.
   * @param multiline
   *          set this to true to format the final XML document in
   *          multiple lines.
   */
  public XMLBuilder(String charSet, boolean autoXmlDecl, boolean multiline)
  {
    // charSet is not null-checked here. setEncoding, by contrast, maps null to UTF-8.
    this.encoding = charSet;
    this.autoXmlDecl = autoXmlDecl;
    this.multiline = multiline;
    if (autoXmlDecl)
    {
      // The declaration is written first, so it starts the buffer.
      xmlDecl();
    }
  }

  /**
   * Changes the character set encoding for this XML message. Calling
   * this method also has the effect of calling its
   * <code>reset()</code> method.
   * 
   * @param charSet
   *          the preferred character set encoding.
   */
  public void setEncoding(String charSet)
  {
    if (charSet != null)
    {
      this.encoding = charSet;
    }
    else
    {
      this.encoding = DEFAULT_ENCODING;
    }
    // Changing the encoding discards everything built so far.
    reset();
  }

  /**
   * Changes the auto-generate-XML-declaration flag of the
   * <code>XMLBuilder</code>. Calling this method also has the effect
   * of calling its <code>reset()</code> method.
   * 
   * @param autoXmlDecl
   *          set this to true to automatically generate XML
   *          declarations upon intialization and when the reset method
   *          is called.
   */
  public void setAutoXmlDecl(boolean autoXmlDecl)
  {
    this.autoXmlDecl = autoXmlDecl;
    reset();
  }

  /**
   * Translates the string buffer into a byte array using the character
   * set encoding set in this <code>XMLBuilder</code>.
   * 
   * @return buffer translated into a byte array.
   */
  public ByteBuffer encode()
  {
    ByteBuffer bytes = null;
    CharsetEncoder encoder =
        null;

    // Charset.forName throws for an unknown or illegal name.
    encoder = Charset.forName(encoding).newEncoder();
    // With REPLACE, characters that cannot be encoded become replacement bytes instead of
    // throwing. If the catch is reached anyway, null is returned.
    encoder.onMalformedInput(CodingErrorAction.REPLACE);
    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

    try
    {
      bytes = encoder.encode(CharBuffer.wrap(this.buffer));
    }
    catch (CharacterCodingException e)
    {
      // ignore
    }
    return bytes;
  }

  /**
   * Direct access to the underlying {@link StringBuilder} used for
   * buffering the XML message. This has the following advantages:
   *
   *  - avoids duplicating content if the caller wants to manipulate the string buffer
   *  - prevent unwanted memory allocations if the caller needs to modify the XML buffer
   *
   * Note: modifications to this string buffer will only be reflected if the caller
   * actually serializes it to a byte buffer by calling the {@link #toBytes()} or the {@link #encode()}
   * method.
   *
   * @return the string buffer.
   */
  public StringBuilder getStringBuilder()
  {
    return this.buffer;
  }
  
  /**
   * Reads the <code>XMLBuilder</code> contents as a <code>String</code>
   * 
   * @return the <code>XMLBuilder</code> content.
   */
  @Override
  public String toString()
  {
    return this.buffer.toString();
  }

  /**
   * Reads the <code>XMLBuilder</code> contents as a byte array encoded
   * using the character set specified in the constructor or the
   * {@link #setEncoding(String) setEncoding} method, or the default
   * character set encoding (UTF-8).
   * 
   * @return the <code>XMLBuilder</code> content.
   * @throws UnsupportedEncodingException
   */
  public ByteBuffer toBytes() throws UnsupportedEncodingException
  {
    // Unlike encode(), an unsupported encoding name here throws UnsupportedEncodingException.
    return ByteBuffer.wrap(this.buffer.toString().getBytes(this.encoding));
  }

  /**
   * Resets the <code>XMLBuilder</code> to an empty state.
   */
  public void reset()
  {
    // setLength(0) empties the buffer but keeps its capacity.
    buffer.setLength(0);
    if (autoXmlDecl)
    {
      xmlDecl();
    }
  }

  /**
   * Appends the standard XML declaration with the currently configured
   * encoding.
   */
  public XMLBuilder xmlDecl()
  {
    // The encoding name is inserted as-is, without escaping.
    buffer.append(XMLDECL_FORMAT.replace("%1$s", encoding));
    if (multiline)
    {
      buffer.append('\n');
    }
    return this;
  }

  /**
   * Appends the standard XML declaration with the specified encoding.
   *
   * @param encoding
   *          the encoding to use.
   */
  public XMLBuilder xmlDecl(String encoding)
  {
    // This also changes the encoding used by later encode() and toBytes() calls, not only this
    // declaration.
    this.encoding = encoding;
    return this.xmlDecl();
  }

  /**
   * The binding is written on the next tag or element and then cleared. The same prefix twice
   * keeps the last URI. A null or empty prefix gives a default xmlns. HashMap order decides the
   * attribute order.
   */
  public XMLBuilder startPrefixMapping(String prefix, String uri)
  {
    bindings.put(prefix, uri);
    return this;
  }

  /**
   * The varargs alternate name and value: ("a","1","b","2") gives a="1" b="2". Values are not
   * escaped.
   */
  public XMLBuilder startTag(String name, String... attributeNameValues)
  {

    boolean isName = true;
    buffer.append('<').append(name);

    addNamespaceBindings();

    if (attributeNameValues != null)
    {
      for (String nameValue : attributeNameValues)
      {
        if (isName)
        {
          buffer.append(" " + nameValue);
        }
        else
        {
          buffer.append("=\"" + nameValue + "\"");
        }
        isName = !isName;
      }
    }
    buffer.append(multiline ? ">\n" : ">");
    return this;
  }

  public XMLBuilder startTag(String name, Attributes attributes)
  {

    String attribName = null;
    buffer.append('<').append(name);

    addNamespaceBindings();

    if (attributes != null)
    {
      for (int i = 0; i < attributes.getLength(); i++)
      {
        // The qualified name is preferred, with the local name used if it is null.
        attribName = attributes.getQName(i);
        if (attribName == null)
        {
          attribName = attributes.getLocalName(i);
        }
        buffer.append(" " + attribName);
        // SAX hands the values unescaped: they are escaped again as they are written.
        buffer.append("=\"" + escape(attributes.getValue(i)) + "\"");
      }
    }
    buffer.append(multiline ? ">\n" : ">");
    return this;
  }

  protected void addNamespaceBindings()
  {
    if (!bindings.isEmpty())
    {

      for (Map.Entry<String, String> binding : bindings.entrySet())
      {
        buffer.append(' ').append("xmlns");
        if (binding.getKey() != null && binding.getKey().length() != 0)
        {
          buffer.append(':').append(binding.getKey());
        }
        buffer.append("=\"").append(binding.getValue()).append('"');
      }

      bindings.clear();
    }
  }

  public XMLBuilder endTag(String name)
  {
    buffer.append("</").append(name).append(multiline ? ">\n" : ">");
    return this;
  }

  /**
   * Null content gives a self-closing tag, <x/>. Empty content gives <x></x>. Content is appended
   * without escaping.
   */
  public XMLBuilder element(String name, String content)
  {
    buffer.append('<').append(name);
    addNamespaceBindings();

    if (content != null)
    {
      buffer.append('>');
      if (content != null)
      {
        append(content);
      }
      endTag(name);
    }
    else
    {
      buffer.append(multiline ? "/>\n" : "/>");
    }
    return this;
  }

  /**
   * A call with exactly one string after the name binds to element(String, String), so that string
   * becomes content, not an attribute name.
   */
  public XMLBuilder element(String name, String... attributeNameValues)
  {
    boolean isName = true;
    buffer.append('<').append(name);

    addNamespaceBindings();

    if (attributeNameValues != null)
    {
      for (String nameValue : attributeNameValues)
      {
        if (isName)
        {
          buffer.append(" " + nameValue);
        }
        else
        {
          buffer.append("=\"" + nameValue + "\"");
        }
        isName = !isName;
      }
    }
    buffer.append(multiline ? "/>\n" : "/>");
    return this;
  }

  /**
   * Replaces the XML special characters with entities and returns null for null. U+2019 is also
   * turned into &apos;, so after parsing it comes back as a straight apostrophe.
   */
  public static String escape(String content)
  {
    if (content == null)
    {
      return null;
    }
    StringBuilder escaped = new StringBuilder();
    for (int i = 0; i < content.length(); i++)
    {
      char c = content.charAt(i);
      switch (c)
      {
      case '<':
        escaped.append("&lt;");
        break;
      case '>':
        escaped.append("&gt;");
        break;
      case '&':
        escaped.append("&amp;");
        break;
      case '\'':
        escaped.append("&apos;");
        break;
      case '\u2019':
        escaped.append("&apos;");
        break;
      case '"':
        escaped.append("&quot;");
        break;
      default:
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public XMLBuilder append(char[] chars, int start, int length)
  {
    buffer.append(chars, start, length);
    return this;
  }
  
  @Override
  public XMLBuilder append(char content)
  {
    buffer.append(content);
    return this;
  }

  @Override
  public XMLBuilder append(CharSequence csq)
  {
    buffer.append(csq);
    return this;
  }

  @Override
  public XMLBuilder append(CharSequence csq, int start, int end)
  {
    buffer.append(csq, start, end);
    return this;
  }
}

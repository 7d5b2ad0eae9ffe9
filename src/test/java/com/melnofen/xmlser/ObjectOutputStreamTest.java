/*
 * Tests that the XML ObjectOutputStream writes an object graph as indented elements named after
 * classes. Objects and arrays carry ref-id attributes, an object met again becomes a ref element,
 * and an object-fields block lists subclass fields before inherited ones, which carry a declaring
 * attribute. The xml helpers reset a shared byte buffer before each write so one stream can serve
 * several assertions, and read the bytes as US-ASCII, since the expected output writes non-ASCII
 * text as character references. Other tests cover custom writeObject, Externalizable,
 * writeReplace, replaceObject and direct primitive writes.
 */
package com.melnofen.xmlser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class ObjectOutputStreamTest {

  static class Base implements Serializable {
    private static final long serialVersionUID = 1L;
    String name = "b";
  }

  static class Node extends Base {
    private static final long serialVersionUID = 2L;
    int[][] grid = {{1}};
    char[] chars = {'h', 'i'};
    byte[] bytes = {65, -1};
    Object[] items = {new Integer(7), null};
    Node next = this;
    Object held = new Replaced();
  }

  static class Custom implements Serializable {
    private static final long serialVersionUID = 3L;
    int x = 5;
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
      out.writeObject("w");
      out.defaultWriteObject();
      out.writeInt(9);
    }
  }

  public static class Ext implements Externalizable {
    public Ext() { }
    public void writeExternal(ObjectOutput out) throws IOException { out.writeUTF("e"); }
    public void readExternal(ObjectInput in) { }
  }

  static class Replaced implements Serializable {
    private static final long serialVersionUID = 4L;
    public Object writeReplace() { return "r"; }
  }

  static class Outer implements Serializable {
    private static final long serialVersionUID = 5L;
    Inner inner = new Inner();
    class Inner implements Serializable {
      private static final long serialVersionUID = 6L;
    }
  }

  /**
   * Prefix of the XML names of classes nested in this test, where the '$' of a binary class name
   * is written as -inner-.
   */
  static final String NESTED = "com.melnofen.xmlser.ObjectOutputStreamTest-inner-";

  /**
   * Appends CRLF after every line, including the last, to match the line ending the stream writes.
   */
  static String lines(String... lines) {
    StringBuilder sb = new StringBuilder();
    for (String line : lines) sb.append(line).append("\r\n");
    return sb.toString();
  }

  /**
   * Resets the buffer first so the returned text holds only this object's output; the tests rely
   * on writeObject reaching the buffer without a flush.
   */
  static String xml(ObjectOutputStream out, ByteArrayOutputStream bos, Object o) throws IOException {
    bos.reset();
    out.writeObject(o);
    return bos.toString("US-ASCII");
  }

  /**
   * A fresh stream per call, so ref-ids start again at 0.
   */
  static String xml(Object o) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    return xml(new ObjectOutputStream(bos), bos, o);
  }

  @Test
  public void writesGraphWithFieldsArraysAndReferences() throws IOException {
    // Node's next field points to the node itself, so it is written as ref ref-id 0. The three
    // arrays get ids 1 to 3 in the order they are met, while char and byte arrays are written as
    // text with no id. Byte -1 appears as &#255;, its unsigned value, and held shows the
    // writeReplace result instead of the Replaced object.
    String node = NESTED + "Node";
    assertEquals(lines(
        "<" + node + " ref-id=\"0\">",
        "  <object-fields>",
        "    <grid>",
        "      <int-array-array length=\"1\" ref-id=\"1\">",
        "        <int-array length=\"1\" ref-id=\"2\">",
        "          <int val=\"1\"/>",
        "        </int-array>",
        "      </int-array-array>",
        "    </grid>",
        "    <chars>",
        "      <char-array>hi</char-array>",
        "    </chars>",
        "    <bytes>",
        "      <byte-array>A&#255;</byte-array>",
        "    </bytes>",
        "    <items>",
        "      <java.lang.Object-array length=\"2\" ref-id=\"3\">",
        "        <int val=\"7\"/>",
        "        <null/>",
        "      </java.lang.Object-array>",
        "    </items>",
        "    <next>",
        "      <ref ref-id=\"0\"/>",
        "    </next>",
        "    <held>",
        "      <string>r</string>",
        "    </held>",
        "    <name declaring=\"" + NESTED + "Base\">",
        "      <string>b</string>",
        "    </name>",
        "    <serialVersionUID>",
        "      <long val=\"2\"/>",
        "    </serialVersionUID>",
        "  </object-fields>",
        "</" + node + ">"), xml(new Node()));
    // A class that does not implement Serializable fails with NotSerializableException.
    assertThrows(NotSerializableException.class, () -> xml(new Object()));
  }

  @Test
  public void nestedClassNamesAreXmlNames() throws Exception {
    String out = xml(new Outer());
    // Parsing with a DOM parser proves the generated names are well-formed XML; Inner's synthetic
    // outer-instance field this$0 shows up as this-inner-0.
    org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(out.getBytes("US-ASCII"))).getDocumentElement();
    assertEquals(NESTED + "Outer", root.getTagName());
    assertEquals(1, root.getElementsByTagName("this-inner-0").getLength());
  }

  @Test
  public void distinctObjectsWithEqualIdentityHashAreBothWritten() throws IOException {
    // Keeps creating empty arrays until two distinct ones share an identity hash code, which put
    // reveals by returning the earlier array.
    Map<Integer, Object> seen = new HashMap<Integer, Object>();
    Object a, b;
    do {
      b = new Object[0];
      a = seen.put(System.identityHashCode(b), b);
    } while (a == null);
    // a and b must get separate ids 1 and 2, so the reference table has to compare identity and
    // not only the hash; the third element, a again, becomes ref 1.
    assertEquals(lines(
        "<java.lang.Object-array length=\"3\" ref-id=\"0\">",
        "  <java.lang.Object-array length=\"0\" ref-id=\"1\">",
        "  </java.lang.Object-array>",
        "  <java.lang.Object-array length=\"0\" ref-id=\"2\">",
        "  </java.lang.Object-array>",
        "  <ref ref-id=\"1\"/>",
        "</java.lang.Object-array>"), xml(new Object[] {a, b, a}));
  }

  @Test
  public void classesControlTheirOwnForm() throws IOException {
    // Custom's writeObject output keeps its call order: the string comes first, defaultWriteObject
    // produces object-fields, and writeInt's value comes last.
    assertEquals(lines(
        "<" + NESTED + "Custom ref-id=\"0\">",
        "  <string>w</string>",
        "  <object-fields>",
        "    <x>",
        "      <int val=\"5\"/>",
        "    </x>",
        "    <serialVersionUID>",
        "      <long val=\"3\"/>",
        "    </serialVersionUID>",
        "  </object-fields>",
        "  <int val=\"9\"/>",
        "</" + NESTED + "Custom>"), xml(new Custom()));
    // An Externalizable class contributes only what writeExternal emits, with no object-fields
    // block.
    assertEquals(lines(
        "<" + NESTED + "Ext ref-id=\"0\">",
        "  <string>e</string>",
        "</" + NESTED + "Ext>"), xml(new Ext()));
    // The writeReplace result stands in for the whole object, so no Replaced element or ref-id
    // appears.
    assertEquals(lines("<string>r</string>"), xml(new Replaced()));

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bos) {
      public Object replaceObject(Object o) { return o instanceof Integer ? "i" : o; }
    };
    // This stream applies replaceObject without first calling enableReplaceObject(true); after the
    // call with false, the Integer is written as itself.
    assertEquals(lines("<string>i</string>"), xml(out, bos, new Integer(1)));
    out.enableReplaceObject(false);
    assertEquals(lines("<int val=\"1\"/>"), xml(out, bos, new Integer(1)));
  }

  @Test
  public void directWritesEscapeAndSplitText() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bos);
    StringBuilder long120 = new StringBuilder();
    for (int i = 0; i < 120; i++) long120.append((char) ('a' + i % 26));
    String s = long120.toString();
    // &, < and > become entities, a space becomes &#32; and é becomes &#233;.
    out.writeUTF("a&b<c>d e\u00e9");
    // The 120-character string is split into line elements of 51, 51 and 18 characters.
    out.writeUTF(s);
    // The newline is written as &#10; and ends its line element, so cd starts a new one.
    out.writeUTF("ab\ncd");
    out.writeUTF("");
    out.writeInt(3);
    // A double quote inside the val attribute is written as &quot;.
    out.writeChar('"');
    out.writeDouble(1234.5);
    out.flush();
    assertEquals(lines(
        "<string>a&amp;b&lt;c&gt;d&#32;e&#233;</string>",
        "<string><line>" + s.substring(0, 51) + "</line>",
        "<line>" + s.substring(51, 102) + "</line>",
        "<line>" + s.substring(102) + "</line>",
        "</string>",
        "<string><line>ab&#10;</line>",
        "<line>cd</line>",
        "</string>",
        "<string></string>",
        "<int val=\"3\"/>",
        "<char val=\"&quot;\"/>",
        "<double val=\"1234.5\"/>"), bos.toString("US-ASCII"));
  }
}

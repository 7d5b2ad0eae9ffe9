/*
 * Writes an object graph as indented XML text rather than the binary Java serialization format,
 * reusing the java.io.ObjectOutputStream API. writeObjectOverride sets up an identity table of
 * written objects. _writeObject then applies writeReplace and replaceObject and writes primitives,
 * wrappers, strings and char or byte arrays inline. A repeated object becomes a ref element; any
 * other object gets an element named after its class, filled by writeExternal, a private
 * writeObject, its array elements or defaultWriteObject. Tags take attributes queued by attribute,
 * and a stack of open tag names with an indent counter keeps opening and closing tags paired.
 */
package com.melnofen.xmlser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class ObjectOutputStream extends java.io.ObjectOutputStream {

  // One formatter per stream, since NumberFormat is not thread-safe; no grouping, '.' as decimal.
  private NumberFormat flt = NumberFormat.getInstance(Locale.ROOT);
  { flt.setMaximumFractionDigits(10000); flt.setMinimumFractionDigits(0); flt.setGroupingUsed(false); }
  /**
   * Attributes queued for the next tag; the order they appear in follows Hashtable enumeration,
   * not the order of attribute calls.
   */
  private Hashtable attrs = new Hashtable();
  /**
   * Names of open tags; writeClose pops the name for its end tag, so every writeOpen needs exactly
   * one writeClose.
   */
  private Stack stack = new Stack();
  private OutputStream out;
  /**
   * Number of spaces written before each line; writeOpen adds 2 and writeClose takes 2 away.
   */
  private int indent = 0;
  /**
   * Maps each written object, by identity, to its ref-id; null between top-level writes, and
   * _writeObject needs it non-null.
   */
  private Map refs = null;
  /**
   * Starts true, so replaceObject runs on every non-null object unless turned off.
   */
  boolean enableReplaceObject = true;
  
  
  private Object oCurrent; // current object
  private Class cCurrent; // current class being serialized/deserialized
  /**
   * Set as a side effect of hasWriteObjectMethod and invoked right after it in _writeObject, so
   * the two calls must stay together.
   */
  private Method writeObjectMethod;
  /**
   * Reused argument array whose single slot holds this stream when a custom writeObject is
   * invoked.
   */
  private Object[] writeObjectArgs = new Object[1];

  /**
   * Parameter lists tried in turn when looking up writeObject: the standard stream type, then this
   * class.
   */
  private static final Class[] OOS_PARAM_TYPES = new Class[]{java.io.ObjectOutputStream.class};
  private static final Class[] XML_OOS_PARAM_TYPES = new Class[]{ObjectOutputStream.class};
  static final Field[] NO_FIELDS = new Field[0];
  /**
   * Set as a side effect of hasWriteReplaceMethod and read right after it.
   */
  Method writeReplaceMethod;
  
  
  /**
   * The implicit super() is the protected no-arg constructor, so the inherited writeObject
   * delegates to writeObjectOverride; no stream header is written.
   */
  public ObjectOutputStream(OutputStream out) throws IOException {
    this.out = out;
  }

  // -------------- write primitives here
  public void writeBoolean(boolean b) throws IOException { 
    // Booleans carry no val attribute: the element name is the value, <true/> or <false/>.
    if(b) writeOpenClose("true");
    else writeOpenClose("false");
  }
  public void writeByte(int value) throws IOException {
    // For example writeByte(-3) writes <byte val="-3"/> at the current indent, followed by CRLF.
    attribute("val", ""+value);
    writeOpenClose("byte");
  }
  public void writeShort(int value) throws IOException {
    attribute("val", ""+value);
    writeOpenClose("short");
  }
  public void writeChar(int arg) throws IOException {
    // The char is escaped by writeOneChar, so 'a' gives <char val="a"/> and a space gives <char
    // val="&#32;"/>.
    space();
    write("<char val=\"");
    writeOneChar((char)arg);
    write("\"/>");
    nl();
  }
  public void writeInt(int value) throws IOException {
    attribute("val", ""+value);
    writeOpenClose("int");
  }
  public void writeLong(long value) throws IOException {
    attribute("val", ""+value);
    writeOpenClose("long");
  }
  public void writeFloat(float value) throws IOException {
    // The float is widened to double, then formatted with no grouping and '.' as decimal, so 1.5f
    // becomes "1.5".
    attribute("val", flt.format(value));
    writeOpenClose("float");
  }
  public void writeDouble(double value) throws IOException {
    attribute("val", flt.format(value));
    writeOpenClose("double");
  }
  public void writeBytes(String s) throws IOException {
    space();
    write("<byte-array>");
    // writeLines splits long or multi-line text into line elements; short text goes inline.
    writeLines(s);
    write("</byte-array>");
    nl();
  }
  public void writeChars(String s) throws IOException {
    space();
    write("<char-array>");
    writeLines(s);
    write("</char-array>");
    nl();
  }
  public void writeUTF(String s) throws IOException {
    space();
    write("<string>");
    writeLines(s);
    write("</string>");
    nl();
  }
  // ----------------------------------------
  public void writeObjectOverride(Object o) throws IOException {
    // Only the outermost call creates the reference table and clears it afterwards. Nested calls
    // from custom writeObject methods therefore share ids, and each top-level object starts again
    // at id 0. A nested call restores the current object, so a later defaultWriteObject writes it.
    boolean refsCreated = false;
    // Saved so that defaultWriteObject, called after a nested write returns, still sees the outer
    // object.
    Object oPrev = oCurrent; Class cPrev = cCurrent;
    try {
      // A null table marks the outermost call, which alone owns the table.
      if(refs == null) { 
	refs = new IdentityHashMap(); 
	refsCreated = true; 
      }
      _writeObject(o);
    } finally {
      oCurrent = oPrev; cCurrent = cPrev;
      if(refsCreated) { 
	refs = null;
      }
    }
  }
  public boolean enableReplaceObject(boolean enable) {
    boolean prev = enableReplaceObject;
    enableReplaceObject = enable;
    return prev;
  }
  public Object replaceObject(Object arg) {
    return arg;
  }
  /**
   * Only valid while _writeObject is writing an object, since cCurrent and oCurrent say what to
   * write.
   */
  public void defaultWriteObject() throws IOException {
    Class c = cCurrent;
    Object o = oCurrent;
    writeOpen("object-fields");
    try {
      // Includes superclass fields, even of non-Serializable superclasses, subclass fields first.
      Field[] fa = getAllFields(c);
      for(int i=0;i<fa.length;i++) {
        int mods = fa[i].getModifiers();
        if((Modifier.isStatic(mods)) || (Modifier.isTransient(mods))) continue;
        fa[i].setAccessible(true); 
        Object value = fa[i].get(o);
        // An inherited field gets a declaring attribute: in B extends A, A's field x becomes <x
        // declaring="A">.
        if(c != fa[i].getDeclaringClass()) {
          attribute("declaring", getName(fa[i].getDeclaringClass()));
        }
        writeOpen(noDollar(fa[i].getName()));
        // Reference fields go through the one-argument overload, like Object elements of arrays.
        if(fa[i].getType().isPrimitive()) _writeObject(fa[i].getType(), value);
        else _writeObject(value);
        writeClose();
      }
      // The serialVersionUID is written after all fields, as a long inside its own element.
      ObjectStreamClass osc = ObjectStreamClass.lookup(c);
      writeOpen("serialVersionUID");
      writeLong(osc.getSerialVersionUID());
      writeClose();
    } catch(NotSerializableException nse) {
      throw nse;
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    writeClose();
  }
  
  // NOT ON API
  private void _writeObject(Object o) throws IOException {
    // Null is written as <null/> and never enters the reference table.
    if(o == null) { writeOpenClose("null"); return; }    
    Class c = o.getClass();
    // writeReplace runs before replaceObject. If writeReplace throws, the write fails; a null
    // replacement is written as null.
    if(hasWriteReplaceMethod(c)) {
      writeReplaceMethod.setAccessible(true);
      try {
        o = writeReplaceMethod.invoke(o, (Object[])null);
        if(o != null) c = o.getClass();
        cCurrent = c;
      } catch(Exception e) { throw new IOException(e.getMessage()); }
    }
    if(enableReplaceObject) {
      o = replaceObject(o);
      if(o != null) c = o.getClass();
      cCurrent = c;
    }
    // The class passed on is the runtime class of the final replacement.
    _writeObject(c, o);
  }
  /**
   * The class chooses the form: a primitive class or its wrapper writes the value inline, which is
   * why primitive fields pass their declared type. Inline values get no ref-id, so a repeated
   * string is written in full each time.
   */
  private void _writeObject(Class c, Object o) throws IOException {
    oCurrent = o; 
    int i;
    boolean ret = true;
    if(o==null) writeOpenClose("null");
    else if((c==Boolean.TYPE)||(c==Boolean.class)) writeBoolean((Boolean)o);
    else if((c==Long.TYPE)||(c==Long.class)) writeLong(((Long)o).longValue());
    else if((c==Short.TYPE)||(c==Short.class)) writeShort(((Short)o).intValue());
    else if((c==Float.TYPE)||(c==Float.class)) writeFloat(((Float)o).floatValue());
    else if((c==Double.TYPE)||(c==Double.class)) writeDouble(((Double)o).doubleValue());
    else if((c==Integer.TYPE)||(c==Integer.class)) writeInt(((Integer)o).intValue());
    else if((c==Byte.TYPE)||(c==Byte.class)) writeByte(((Byte)o).intValue());
    else if((c==Character.TYPE)||(c==Character.class)) writeChar(((Character)o).charValue());
    else if(c==String.class) writeUTF((String)o);
    else if(c.isArray() && c.getComponentType()==Character.TYPE) writeChars(makeString((char[])o));
    else if(c.isArray() && c.getComponentType()==Byte.TYPE) writeBytes(makeString((byte[])o));
    else if((i=find(refs,o))>=0) { attribute("ref-id", ""+i); writeOpenClose("ref"); }
    else ret = false;
    if(ret) return;
    // NOT Serializable
    if(!(o instanceof Serializable)) throw new NotSerializableException(o.getClass().getName());
    // Ids count objects already in the table, so they run 0, 1, 2 in first-write order. The object
    // is registered before its body, so a cycle back to it writes a ref.
    Integer I = new Integer(refs.size());
    attribute("ref-id", ""+I);
    refs.put(o, I);
    if(c.isArray()) {
      // For example an int[3][] opens <int-array-array length="3" ref-id="0">.
      attribute("length", ""+Array.getLength(o));
      writeOpen(getName(c));
    } else {
      c = o.getClass();
      writeOpen(getName(c));
    }
    // Set before delegating, so a defaultWriteObject call inside a custom writeObject writes this
    // object.
    this.oCurrent = o; this.cCurrent = c;
    // Externalizable is checked first and wins over a private writeObject.
    if(o instanceof Externalizable) ((Externalizable)o).writeExternal(this);
    else if (hasWriteObjectMethod(c)) {
      try { writeObjectArgs[0] = this; writeObjectMethod.invoke(o, writeObjectArgs); }
      catch(Exception e) { throw new IOException(e.getMessage()); }
    } else if(c.isArray()) {
      int len = Array.getLength(o);
      Class comptype = c.getComponentType();
      // Object elements go through replacement and reference tracking; primitive elements use the
      // typed overload, so an int element writes <int val=".."/>.
      if(!comptype.isPrimitive()) {
        for(i=0;i<len;i++) {
          _writeObject(Array.get(o, i));
        }
      } else {
        for(i=0;i<len;i++) {
          _writeObject(comptype, Array.get(o, i));
        }
      }
    }
    else { // default for Serializable
      defaultWriteObject();
    }
    writeClose();
  }
// --------------------------
  public void write(int arg) throws IOException { 
    // A single byte is written as a byte element, not as raw data.
    writeByte(arg); 
  }
  public void write(byte[] b) throws IOException { write(b, 0, b.length); }
  public void write(byte[] b, int offset, int length)  throws IOException { 
    space();
    write("<byte-array>");
    StringBuffer sb = new StringBuffer();
    for(int i=offset;i<offset+length;i++) {
      // Each byte is cast straight to char, so byte -1 becomes char 65535 and is written as
      // &#65535;.
      sb.append((char)b[i]);
    }
    writeLines(sb.toString());
    write("</byte-array>");
    nl();
  }
  // -------------------------
  /**
    Flush the underlying stream.
  */
  public void flush() throws IOException { out.flush(); }
  /** Close
   */
  public void close() throws IOException { out.close(); }
  // NOT API
  private String getName(Class c) {
    // For example String[] gives "java.lang.String-array" and a class a$B gives "a-inner-B".
    if(c.isArray()) return getName(c.getComponentType())+"-array";
    return noDollar(c.getName());
  }
  private void writeAttrs() throws IOException {
    indent+=2;
    Enumeration e = attrs.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String val = (String)attrs.get(key);
      write(" ");
      writeString(key);
      write("=\"");
      writeString(val);
      write("\"");
    }
    indent-=2;
    // A new table, so queued attributes apply to one tag only.
    attrs = new Hashtable();
  }
  private void writeOpen(String tag) throws IOException {
    space();
    write("<");
    write(tag);
    writeAttrs();
    write(">");
    indent += 2;
    stack.push(tag);
    nl();
  }
  private void writeClose() throws IOException {
    indent -= 2;
    space();
    write("</");
    write((String)stack.pop());
    write(">");
    nl();
  }
  private void writeOpenClose(String tag) throws IOException {
    space();
    write("<");
    write(tag);
    writeAttrs();
    write("/>");
    nl();
  }
  /**
   * Uses the platform default charset; text passed through writeOneChar is pure ASCII.
   */
  private void write(String s) throws IOException { out.write(s.getBytes()); }
  private void space() throws IOException { for(int i=0;i<indent;i++) out.write(' '); }
  private void writeLines(String s) throws IOException {
    // Text of 50 or more chars, or with a newline, becomes line elements that end after 51 chars
    // or after a newline. A 120-char string without newlines gives chunks of 51, 51 and 18;
    // "ab\ncd" gives "ab&#10;" and "cd".
    if((s.length() >= 50 || s.indexOf('\n')>=0)) {
      int start = 0;
      int i;
      for(i=0;i<s.length();i++) {
        if(((i-start) > 50) || (i>0 && s.charAt(i-1)=='\n')) {
          space();
          write("<line>");
          for(int v=start;v<i; v++)
            writeOneChar(s.charAt(v));
          write("</line>");
          nl();
          start = i;
        }
      }
      if(i>start) {
        space();
        write("<line>");
        for(int v=start;v<i; v++)
          writeOneChar(s.charAt(v));
        write("</line>");
        nl();
      }
    } else writeString(s);
  }
  private void writeString(String s) throws IOException {
    for(int i=0;i<s.length();i++) writeOneChar(s.charAt(i));
  }
  private void writeOneChar(char c) throws IOException {
    // XML specials become entities; whitespace, chars below '!' and chars above 127 become decimal
    // references, so 'é' gives &#233;, while 127 itself is written as is.
    if(c=='&') write("&amp;");
    else if(c=='<') write("&lt;");
    else if(c=='>') write("&gt;");
    else if(c=='"') write("&quot;");
    else if((Character.isWhitespace(c)) || (c<'!') || (c>127)) {
      write("&#"+((int)c)+";");
    } 
    else write(""+c);
  }
  /**
   * Every line ends with CRLF, whatever the platform.
   */
  private void nl() throws IOException { write("\r\n"); }
  private String makeString(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length);
    // Masking keeps each byte in 0..255, so byte -1 becomes char 255.
    for(int i=0;i<b.length;i++) sb.append((char)(b[i]&255));
    return sb.toString();
  }
  private String makeString(char[] c) {
    StringBuffer sb = new StringBuffer(c.length);
    for(int i=0;i<c.length;i++) sb.append(c[i]);
    return sb.toString();
  }
  /**
   * Public so a custom writeObject can attach attributes to the next element it writes.
   */
  public void attribute(String key, String val) {
    attrs.put(key, val); 
  }
  public int find(Map refs, Object value) {
    Integer I;
    // Looks up by identity and returns -1 when the object has not been written yet.
    if((I = (Integer)refs.get(value))!=null) return I.intValue();
    return -1;
  }
  /**
   * Walks from the class up its superclasses, trying the standard signature before this class's at
   * each level, and stops at the first match. It then returns true only if that method is private
   * and non-static. So a private writeObject in a superclass also serves subclasses that have
   * none.
   */
  private boolean hasWriteObjectMethod(Class c) {
    if(c.isArray()) return false;
    // look for "private writeObject(ObjectOutputStream)" 
    // in the given class or its superclasses
    writeObjectMethod = null; // need to clear in while
    while(c != null) {
      try { writeObjectMethod = c.getDeclaredMethod("writeObject", OOS_PARAM_TYPES); break; } 
      catch (NoSuchMethodException ex) {}
      try { writeObjectMethod = c.getDeclaredMethod("writeObject", XML_OOS_PARAM_TYPES); break; }
      catch(NoSuchMethodException ex) {}
      c = c.getSuperclass();
    }
    if(writeObjectMethod == null) return false;
    writeObjectMethod.setAccessible(true);
    int mods = writeObjectMethod.getModifiers();
    return ((Modifier.isPrivate(mods)) && !(Modifier.isStatic(mods)));
  }
  /**
   * Collects declared fields of the class first, then of each superclass up to Object.
   */
  private static Field[] getAllFields(Class c) {
    List l = new Vector();
    while(c!=null) {
      Field[] f = c.getDeclaredFields();
      for(int i=0;i<f.length;i++) {
        l.add(f[i]);
      }
      c = c.getSuperclass();
    }
    return (Field[])l.toArray(NO_FIELDS);
  }
  // NOT API
  private String noDollar(String name) {
    // Replaces every "$" with "-inner-", so "a$B" becomes "a-inner-B", a legal XML name.
    while(true) {
      int i = name.indexOf("$");
      if(i < 0) return name;
      name = name.substring(0, i) + "-inner-" + name.substring(i+1);
    }
  }
  private boolean hasWriteReplaceMethod(Class c) {
      writeReplaceMethod = null;
      // getMethod sees only public methods, inherited ones included; the walk stops before Object,
      // and the return type must be exactly Object.
      while(c != Object.class) {
          try { writeReplaceMethod = c.getMethod("writeReplace", null); break; }
          catch(NoSuchMethodException ex) {}
          c = c.getSuperclass();
      }
      if(writeReplaceMethod == null) return false;
      return ((!Modifier.isStatic(writeReplaceMethod.getModifiers())) &&
          (writeReplaceMethod.getReturnType()==Object.class));
  }
    
}

/*
 * Creates objects of a given class and writes values into their fields, final ones included,
 * through reflection. newInstance first tries the class's own no-argument constructor. If that
 * fails, it walks up to the nearest superclass that declares one and passes the class and that
 * superclass to ObjectInputStream's private allocateNewObject. That method handle is looked up
 * once into allocMethod when the class loads. set then makes the field accessible and assigns the
 * value. main runs both on the nested Foo and prints each declared field afterwards.
 */
package com.melnofen.xmlser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Implementation of Setter that constructs objects without calling
 their own constructors.

 Create an instance and then set final values in the instance.
 */
public class Setter12 extends Setter {

                  // Find ObjectInputStream.allocateNewObject(Class,Class)
  private static Method allocMethod = getAlloc();
  /**
   * Looks the private method up by name and opens it. Any failure leaves allocMethod null, so
   * newInstance's fallback then fails inside invoke and is rethrown as a RuntimeException.
   */
  private static Method getAlloc() {
    Class c = ObjectInputStream.class;
    try {
      Class[] args = new Class[] { 
        Class.class,
        Class.class
      };

      Method m = c.getDeclaredMethod("allocateNewObject", args);
      m.setAccessible(true);

      return m;
    } catch ( Throwable t ) {
      return null;
    }
  }
  public Object newInstance(Class c) {
    try {                   // Try a default constructor.
      // A null parameter-type array means no parameters, so only a constructor declared with none
      // is found; setAccessible lets a private one be used.
      Constructor cons = c.getDeclaredConstructor(null);
      cons.setAccessible(true);

      return cons.newInstance(null);
    } catch (Throwable t) {
    }

    Class curr = c;
    try {

                  // Find the nearest superclass with a no-arg constructor.
      while ( true ) {
        // Starts from the superclass, since c's own no-arg constructor already failed. Object has
        // one, so the loop stops there at the latest. A type with no superclass yields null here,
        // and the resulting exception becomes the RuntimeException below.
        curr = curr.getSuperclass();
        try{
          curr.getDeclaredConstructor(null);
          break;
        } catch ( Throwable t ) {
        }
      }

      return allocMethod.invoke(ObjectInputStream.class,
                             c, curr);
    } catch (Throwable e2) {
      // Only the message is kept; the cause and its stack trace are dropped.
      throw new RuntimeException(e2.getMessage());
    }
  }

  /**
   * Plain Field.set after setAccessible is what lets Foo's final fields change here. Any
   * reflective failure, such as a value of the wrong type, is rethrown as a RuntimeException
   * holding only its text.
   */
  public void set(Object o, Field field, Object parsedValue) {
    try {
      field.setAccessible(true);
      field.set(o, parsedValue);
    } catch ( Exception e ) {
      throw new RuntimeException(e.toString());
    }
  }

    /**
     * Its only constructor takes two Strings, so newInstance cannot use a default constructor and
     * must take the superclass path. Each field is final: one of each primitive type plus two
     * Strings.
     */
    static public class Foo implements Serializable{
      final int i;
      final byte b;
      final float f;
      final double d;
      final boolean z;
      final char c;
      final short s;
      final long l;
      final String bar, baz;

      Foo(String bar, String baz) {
        this.bar = bar;
        this.baz = baz;
        this.c = 'b';
        this.z = false;
        this.d = 2.72;
        this.i = 4;
        this.f = 2.69f;
        this.b = (byte) 120;
        this.s = (short) 2;
        this.l = 3;
      }
    }

    public static void main(String[] args) throws Exception {
      Setter12 s12 = new Setter12();
      // Each fooClass expression loads Foo by name on first use and reuses the cached Class
      // afterwards.
      Foo foo = (Foo) s12.newInstance(fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass);
      s12.set(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("bar"), "c");
      s12.set(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("baz"), "d");

      s12.setChar(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("c"), 'z');
      s12.setInt(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("i"), 12);
      s12.setShort(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("s"), (short) 12 );
      s12.setLong(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("l"), 12 );
      s12.setFloat(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("f"), 6.66f);
      s12.setDouble(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("d"), 6.66 );
      s12.setByte(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("b"), (byte) 'y' );
      s12.setBoolean(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter12$Foo")) : fooClass).getDeclaredField("z"), true);

      Field[] fooFields = foo.getClass().getDeclaredFields();
      for (int i=0; i<fooFields.length; i++)
        System.out.println("foo."+fooFields[i].getName() + " = " + fooFields[i].get(foo));
    }

    /**
     * Encodes a boxed primitive as DataOutputStream big-endian bytes; any other value, null
     * included, gives an empty array, and an IOException gives null.
     */
    public byte[] toBytes(Object parsedValue){
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            if (parsedValue instanceof Integer )
                out.writeInt( ((Integer)parsedValue) .intValue());
            else if (parsedValue instanceof Short )
                out.writeShort( ((Short)parsedValue) .shortValue());
            else if (parsedValue instanceof Long )
                out.writeLong( ((Long)parsedValue) .longValue());
            else if (parsedValue instanceof Byte )
                out.writeByte( ((Byte)parsedValue) .byteValue());
            else if (parsedValue instanceof Character )
                out.writeChar( ((Character)parsedValue) .charValue());
            else if (parsedValue instanceof Float )
                out.writeFloat( ((Float)parsedValue) .floatValue());
            else if (parsedValue instanceof Double )
                out.writeDouble( ((Double)parsedValue) .doubleValue());
            else if (parsedValue instanceof Boolean )
                out.writeBoolean( ((Boolean)parsedValue) .booleanValue());
            out.close();
            return bos.toByteArray();
        } catch (IOException e){
        }
        return null;
    }

    /**
     * Null until the first lookup in main fills it.
     */
    static Class fooClass;
    /**
     * Unchecked wrapper, so the lazy fooClass cache can be filled inside main's expressions.
     */
    static Class classForName(String in){
        try { return Class.forName(in); }
        catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

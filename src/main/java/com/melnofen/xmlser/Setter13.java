/*
 * Creates objects like Setter12 but writes field values through private serialization helpers
 * instead of Field.set. set wraps the Field in an ObjectStreamField through a private constructor
 * and asks ObjectStreamClass.getFieldIDs for the field's id. It passes that id to
 * ObjectInputStream's setPrimitiveFieldValues, with the value encoded by toBytes, or to
 * setObjectFieldValue for references. The method handles are looked up once and shared. The
 * one-element holder arrays are instance state reused by every set call, so calls on one instance
 * must not overlap.
 */
package com.melnofen.xmlser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Implementation of Setter that constructs objects without calling
 their own constructors, and sets field values through the internal
 helpers of ObjectInputStream and ObjectStreamClass.

 Create an instance and then set final values in the instance.
 */
public class Setter13 extends Setter {
    /**
     * Built per instance, unlike the static handles. It is null if the private
     * ObjectStreamField(Field) constructor cannot be found, and set then fails with a
     * RuntimeException.
     */
    Constructor consField = getConsField();
    /**
     * Each is null when its lookup fails, which surfaces only when set invokes it.
     */
    static Method fieldIds = getFieldIds(), setObjectFieldValue = getSetObjectFieldValue();
    static Method setPrimFieldValue = getSetPrimFieldValue();
    /**
     * Single-slot arrays handed to getFieldIDs and setPrimitiveFieldValues, which read or fill
     * slot 0; set overwrites them on every call.
     */
    char[] typeCodeHolder = new char[1];
    /**
     * noLongs is the empty array passed for whichever id category set is not asking for.
     */
    long[] fieldIdHolder = new long[1], noLongs = new long[0];
    ObjectStreamField[] fieldHolder = new ObjectStreamField[1];
    Constructor getConsField(){
        try {
            Class c1 = ObjectStreamField.class;
            Constructor p1 = c1.getDeclaredConstructor
                (new Class[] {Field.class});
            p1.setAccessible(true);
            return p1;
        } catch (Exception e){
        }
        return null;
    }
    /**
     * Signature is (ObjectStreamField[], long[], long[]); set passes its id holder in the second
     * position for primitives and the third for references.
     */
    private static Method getFieldIds(){
        try {
            Class longArray = new long[0].getClass();
            Class fieldArray = new ObjectStreamField[0].getClass();

            Class[] args = new Class[] { fieldArray, longArray, longArray };

            Class c = ObjectStreamClass.class;
            Method getFieldIds = c.getDeclaredMethod
                ("getFieldIDs", args);

            getFieldIds.setAccessible(true);
            return getFieldIds;
        } catch ( Exception e ) {
        }
        return null;
    }
    private static Method getSetObjectFieldValue(){
        try {
            Class[] args = new Class[] { Object.class,
                                         long.class, Class.class, Object.class };
            Class c = ObjectInputStream.class;
            Method soFv = c.getDeclaredMethod
                ("setObjectFieldValue", args);
            soFv.setAccessible(true);
            return soFv;
        } catch ( Exception e ) {
        }
        return null;
    }
    /**
     * Unlike the other lookups this one throws, and because it runs in a static initializer, a
     * failure makes loading Setter13 itself fail.
     */
    private static Method getSetPrimFieldValue(){
        try {
            Class[] args = new Class[] { Object.class,
                                         new long[0].getClass(), new char[0].getClass(), new byte[0].getClass()
            };

            Class c = ObjectInputStream.class;
            Method soFv = c.getDeclaredMethod
                ("setPrimitiveFieldValues", args);
            soFv.setAccessible(true);
            return soFv;
        } catch ( Exception e ) {
            throw new RuntimeException(e.getMessage());
        }
    }

                  // Find ObjectInputStream.allocateNewObject(Class,Class)
  private static Method allocMethod = getAlloc();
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

  /**
   * Same two-step strategy as Setter12: own no-arg constructor first, then allocateNewObject with
   * the nearest superclass that declares one.
   */
  public Object newInstance(Class c) {
    try {                   // Try a default constructor.
      Constructor cons = c.getDeclaredConstructor(null);
      cons.setAccessible(true);

      return cons.newInstance(null);
    } catch (Throwable t) {
    }

    Class curr = c;
    try {

                  // Find the nearest superclass with a no-arg constructor.
      while ( true ) {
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
      throw new RuntimeException(e2.getMessage());
    }
  }

  public void set(Object o, Field field, Object parsedValue) {
    try {
      Class type = field.getType();
      Object[] params;
      // A fresh ObjectStreamField is built from the Field on each call and stored in the shared
      // holder.
      fieldHolder[0] = (ObjectStreamField)consField.newInstance(new Object[]{field});
      if ( type.isPrimitive() ){
          // For a primitive field the id array sits second and the empty array third, so the id
          // lands in fieldIdHolder[0].
          params = new Object[] {
              fieldHolder, fieldIdHolder, noLongs
          };
          fieldIds.invoke( ObjectStreamClass.class,
                           params);
          // The field's one-character type code goes in alongside the bytes from toBytes. The
          // boxed value should match the field's type: an int field given Integer 12 gets four
          // bytes, while a Short would supply only two.
          typeCodeHolder[0] = fieldHolder[0].getTypeCode();
          params = new Object[] { o, fieldIdHolder, typeCodeHolder, toBytes(parsedValue) };
          setPrimFieldValue.invoke( ObjectInputStream.class, 
                                    params
          );
      } else {
          // For a reference field the positions are swapped, so fieldIdHolder receives the
          // object-field id instead.
          params = new Object[] {
              fieldHolder, noLongs, fieldIdHolder
          };
          fieldIds.invoke( ObjectStreamClass.class,
                           params);
          System.out.println();
          // The id is boxed as a Long because invoke takes Objects, and the field's declared type
          // is passed along with the value.
          params = new Object[] { o, new Long( fieldIdHolder[0]), field.getType(), parsedValue };
          setObjectFieldValue.invoke( ObjectInputStream.class, params );
      }
    } catch ( Exception e ) {
      // Any failure in the lookup or invoke steps, including a null handle, is rethrown with only
      // its toString text.
      throw new RuntimeException(e.toString());
    }
  }

    /**
     * Needs a constructor with arguments and all-final fields so main exercises the superclass
     * allocation path and writing to final fields.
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
      Setter13 s12 = new Setter13();
      // fooClass is filled on the first call and reused by each later expression; the primitive
      // setters called below come from Setter.
      Foo foo = (Foo) s12.newInstance(fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass);
      s12.set(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("bar"), "c");
      s12.set(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("baz"), "d");

      s12.setChar(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("c"), 'z');
      s12.setInt(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("i"), 12);
      s12.setShort(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("s"), (short) 12 );
      s12.setLong(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("l"), 12 );
      s12.setFloat(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("f"), 6.66f);
      s12.setDouble(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("d"), 6.66 );
      s12.setByte(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("b"), (byte) 'y' );
      s12.setBoolean(foo, (fooClass==null? (fooClass=classForName("com.melnofen.xmlser.Setter13$Foo")) : fooClass).getDeclaredField("z"), true);

      Field[] fooFields = foo.getClass().getDeclaredFields();
      for (int i=0; i<fooFields.length; i++)
        System.out.println("foo."+fooFields[i].getName() + " = " + fooFields[i].get(foo));
    }

    /**
     * Encodes a boxed primitive with DataOutputStream in big-endian order, which set feeds to
     * setPrimitiveFieldValues. For example, Integer 12 gives 00 00 00 0C, Short 12 gives 00 0C,
     * and Boolean true gives 01. Any other type, null included, writes nothing and returns an
     * empty array. An IOException returns null.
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
     * Lazily filled by main so Foo's Class is loaded once.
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

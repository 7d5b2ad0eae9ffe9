/*
 * Writes object fields and creates objects without running their constructors, using the VM's
 * internal Unsafe and ReflectionFactory objects reached purely through reflection, so final fields
 * can be set too. Static initialization first fetches the Unsafe instance, then looks up its put
 * methods and fieldOffset on it, and separately fetches the factory and its
 * newConstructorForSerialization method; any lookup that fails leaves its field null. set turns a
 * Field into an offset and dispatches on the field's type to the matching put method. newInstance
 * builds objects the way deserialization does. main creates a Foo and overwrites its final fields
 * as a demonstration.
 */
package com.melnofen.xmlser;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Setter for the 1.4 VM.  It writes fields through Unsafe, so it
 * also works on final fields.
 */
public class Setter14 extends Setter {

    /**
     * Must stay first, because the initializers below call unsafe.getClass(); if unsafe is null
     * that throws a NullPointerException, which their catch turns into null.
     */
    static Object unsafe = getUnsafe();
    static Method putObject = getPutObject();
    static Method putChar = getPutChar();
    static Method putByte = getPutByte();
    static Method putInt = getPutInt();
    static Method putShort = getPutShort();
    static Method putLong = getPutLong();
    static Method putFloat = getPutFloat();
    static Method putDouble = getPutDouble();
    static Method putBoolean = getPutBoolean();
    static Method fieldOffset = getFieldOffset();

    /**
     * Each lookup asks for the (Object, int, value) signature, so the offset is passed as an int;
     * any failure, including a null unsafe, returns null instead of failing class loading.
     */
    private static Method getPutObject() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putObject",
		new Class[] {Object.class
		    ,Integer.TYPE
		    ,Object.class});
	} catch(Exception e) { return null; }
    }
    private static Method getPutChar() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putChar",
		new Class[] {Object.class
		    ,Integer.TYPE, Character.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutByte() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putByte",
		new Class[] {Object.class
		    ,Integer.TYPE, Byte.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutInt() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putInt",
		new Class[] {Object.class
		    ,Integer.TYPE, Integer.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutShort() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putShort",
		new Class[] {Object.class
		    ,Integer.TYPE, Short.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutLong() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putLong",
		new Class[] {Object.class
		    ,Integer.TYPE, Long.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutFloat() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putFloat",
		new Class[] {Object.class
		    ,Integer.TYPE, Float.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutDouble() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putDouble",
		new Class[] {Object.class
		    ,Integer.TYPE, Double.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getPutBoolean() {
	try {
	    return unsafe.getClass().getDeclaredMethod("putBoolean",
		new Class[] {Object.class
		    ,Integer.TYPE, Boolean.TYPE});
	} catch(Exception e) { return null; }
    }
    private static Method getFieldOffset() {
	try {
	    return unsafe.getClass().getDeclaredMethod("fieldOffset",
		new Class[] {Field.class});
	} catch(Exception e) { return null; }
    }
    /**
     * Cached Class of Foo, filled on first use by the conditional expressions in main.
     */
    static Class fooClass;

    public Setter14() {
	// Only unsafe is checked here; a null put or fieldOffset method shows up later in set, where
	// invoking it throws and is rethrown as a RuntimeException.
	if(unsafe==null) {
	    throw new RuntimeException();
	}
    }

    /**
     * val must be the wrapper of the field's type, for example an Integer for an int field,
     * because Method.invoke unboxes it for the primitive parameter; any failure becomes a
     * RuntimeException carrying only the original exception's toString.
     */
    public void set(Object v, Field f, Object val) {
       try {
	Class c = f.getType();
	// fieldOffset yields the field's offset boxed as an Integer, which is passed straight on as
	// the int argument.
	Object offset = fieldOffset.invoke(unsafe, new Object[] {f});
	if(c.isPrimitive()) {
	    if(c==Character.TYPE) { putChar.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Integer.TYPE) { putInt.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Byte.TYPE) { putByte.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Boolean.TYPE) { putBoolean.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Short.TYPE) { putShort.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Long.TYPE) { putLong.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Float.TYPE) { putFloat.invoke(unsafe, new Object[] {v, offset, val}); }
	    else if(c==Double.TYPE) { putDouble.invoke(unsafe, new Object[] {v, offset, val}); }
	} else {
	    // Every reference type, arrays included, goes through putObject.
	    putObject.invoke(unsafe, new Object[] {v, offset, val});
	}
       } catch(Exception e) { throw new RuntimeException(e.toString()); }
    }

    private static Object getUnsafe() {
	try {
	    // Reads the static field named unsafe from this JDK class; for a static field the argument
	    // to get is ignored.
	    Class omfo = Class.forName("java.io.ObjectStreamClass$FieldReflector");
	    Field f= omfo.getDeclaredField("unsafe");
	    f.setAccessible(true);
	    return f.get(omfo);
	} catch(Exception e) { return null; }
    }
    /**
     * Must be initialized before newInstMethod, since getNewInstMethod receives this value and
     * returns null when it is null.
     */
    private static final Object reflectionFactory = getFactory();
    private static final Method newInstMethod = getNewInstMethod(reflectionFactory);

    private static Object getFactory() {
	try {
	    Class c = Class.forName("sun.reflect.ReflectionFactory");
	    return c.getDeclaredMethod("getReflectionFactory", new Class[] {}).invoke(c, new Object[] {});
	} catch(Throwable t) { return null; }
    }
    private static Method getNewInstMethod(Object o) {
	if(o==null) { return null; }
	try {
	    Method m = o.getClass().getDeclaredMethod("newConstructorForSerialization",
		new Class[] {
		    Class.class
		    ,Constructor.class
		});
	    m.setAccessible(true);
	    return m;
	} catch(Throwable t) {
	    return null;
	}
    }
    // Creates an instance the way deserialization does: runs the no-arg
    // constructor of the first non-serializable superclass only.
    public Object newInstance(Class c) {
	try {	
	    // Walks up from c to the first class that is not Serializable; Object is never
	    // Serializable, so for an ordinary class the walk ends at Object at the latest. For Foo
	    // that is Object, so Foo's own constructor never runs and its fields start at zero, false
	    // or null.
	    for(Class c2=c; c2!=null; c2=c2.getSuperclass()) {
		if(!Serializable.class.isAssignableFrom(c2)) {
		    Constructor obc;
		    try {
			// A superclass without a declared no-arg constructor gives null here, and that null is
			// still handed to the factory.
			obc = c2.getDeclaredConstructor(new Class[] {});
		    } catch(Exception e) { obc=null; }

		    // The returned constructor builds an instance of c but runs only the body of obc.
		    Constructor cons = (Constructor)newInstMethod.invoke(reflectionFactory, new Object[] {c, obc});
		    cons.setAccessible(true);
		    return cons.newInstance(new Object [] {});
		}
	    }
	    return null;
	} catch(Exception e) {
	    throw new RuntimeException(e.toString());
	}
    }

    /**
     * Demo type whose fields are all final, used by main to show that set reaches final fields.
     */
    public static class Foo implements Serializable {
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
	    c = 'b';
	    z = false;
	    d = 2.72;
	    i = 4;
	    f = (float)2.69;
	    b = 120;
	    s = 2;
	    l = 3;
	}
    }
    public static void main(String[] args) throws Exception {
	Setter s = new Setter14();
	// Each of these calls reuses fooClass and loads it through classForName only while it is still
	// null.
	Foo f = (Foo)s.newInstance(fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass);
	s.set(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("bar"), "c");
	s.set(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("baz"), "d");
	s.setChar(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("c"), 'z');
	s.setInt(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("i"), 12);
	s.setShort(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("s"), (short)12);
	s.setLong(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("l"), 12);
	s.setFloat(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("f"), (float)6.66);
	s.setDouble(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("d"), 6.66);
	s.setByte(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("b"), (byte)121);
	s.setBoolean(f, (fooClass==null?(fooClass=classForName("com.melnofen.xmlser.Setter14$Foo")):fooClass).getDeclaredField("z"), true);
	// Prints each declared field, so the overwritten values can be compared with those that Foo's
	// constructor would have assigned.
	Field[] fs = f.getClass().getDeclaredFields();
	for(int i=0; i<fs.length; i++) {
	    System.out.println("foo."+fs[i].getName()+" = "+fs[i].get(f));
	}
    }
    /**
     * A missing class becomes an Error instead of a checked exception, so main's fooClass lookups
     * need no catch for it.
     */
    static Class classForName(String className) {
       try {
         return Class.forName(className);
       }	catch (ClassNotFoundException e) {
         // Only the message is kept; the ClassNotFoundException is not attached as a cause.
         throw new NoClassDefFoundError(e.getMessage());
       }	
     }

}

/*
 * Creates instances and assigns field values through an implementation chosen at runtime.
 * getInstance tries Setter14, then Setter13, then falls back to Setter12, and typed setters box
 * primitives before calling the abstract set.
 */
package com.melnofen.xmlser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

public abstract class Setter {
  List fieldInitList = new Vector();
  /**
   * Static, so once an implementation fails to construct, later getInstance calls skip it.
   */
  static boolean is14 = true, is13 = true; // cleared once the matching implementation fails to load
  public static Setter getInstance() {
    // Catching Throwable also catches class loading errors when the implementation cannot be
    // loaded.
    if(is14)
      try { return new Setter14(); } catch(Throwable t) { is14 = false; }
    if(is13) 
      try { return new Setter13(); } catch (Throwable t) { is13 = false; }
    return new Setter12();
  }
  public abstract Object newInstance(Class c) throws Exception;
  public abstract void set(Object o, Field f, Object val);

  /**
   * Holds a field together with the value to assign to it.
   */
  static class FieldValPair { 
    FieldValPair(Field f, Object v) { this.f =f; this.v = v; }
    
    Field f;
    Object v;
  
  }

  public void setChar(Object o, Field f, char c) { set(o, f, new Character(c)); }
  public void setDouble(Object o, Field f, double d) { set(o, f, new Double(d));}
  public void setFloat(Object o, Field f, float flt) { set(o, f, new Float(flt)); }
  public void setByte(Object o, Field f, byte b) { set(o,f,new Byte(b)); }
  public void setShort(Object o, Field f, short s) { set(o, f, new Short(s)); }
  public void setLong(Object o, Field f, long l) { set(o, f, new Long(l)); }
  public void setInt(Object o, Field f, int i) { set(o, f, new Integer(i)); }
  /**
   * Uses the shared Boolean constants rather than new objects.
   */
  public void setBoolean(Object o, Field f, boolean b) { set(o, f, b ? Boolean.TRUE : Boolean.FALSE); }
  /**
   * Packs one to four arguments into a new Object array.
   */
  public Object[] o(Object a1) { 
    return new Object[] {a1};
  }
  public Object[] o(Object a1, Object a2) { 
    return new Object[] {a1, a2};
  }
  public Object[] o(Object a1, Object a2, Object a3) {
    return new Object[] {a1, a2, a3};
  }
  public Object[] o(Object a1, Object a2, Object a3, Object a4) {
    return new Object[] {a1, a2, a3, a4};
  }
}

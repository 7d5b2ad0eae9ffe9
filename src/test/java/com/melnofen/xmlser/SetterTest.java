/*
 * Tests the Setter picked for the running VM. A Fields instance is built through newInstance, and
 * each kind of final field is overwritten through the matching typed set method. A further test
 * checks that toBytes gives big-endian bytes for Integer and Short and an empty array for other
 * types.
 */
package com.melnofen.xmlser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;

import org.junit.Test;

public class SetterTest {

  static class Fields {
    final int i;
    final boolean z;
    final char c;
    final double d;
    final String s;
    Fields() { i = 1; z = false; c = 'a'; d = 1.5; s = "a"; }
  }

  static Field field(String name) throws NoSuchFieldException {
    return Fields.class.getDeclaredField(name);
  }

  @Test
  public void instanceOnThisVmCreatesAndSetsFinalFields() throws Exception {
    Setter setter = Setter.getInstance();
    // The test expects this VM to select Setter12.
    assertEquals(Setter12.class, setter.getClass());
    Fields f = (Fields) setter.newInstance(Fields.class);
    setter.setInt(f, field("i"), 7);
    setter.setBoolean(f, field("z"), true);
    setter.setChar(f, field("c"), 'q');
    setter.setDouble(f, field("d"), 2.25);
    setter.set(f, field("s"), "set");
    assertEquals(7, f.i);
    assertEquals(true, f.z);
    assertEquals('q', f.c);
    assertEquals(2.25, f.d, 0);
    assertEquals("set", f.s);
    // Storing a String in the int field i must fail with a RuntimeException.
    assertThrows(RuntimeException.class, () -> setter.set(f, field("i"), "x"));
  }

  @Test
  public void toBytesIsBigEndianAndEmptyForOtherTypes() {
    Setter12 setter = new Setter12();
    // 12 as an int gives four bytes, most significant first; as a short, two bytes; a String gives
    // none.
    assertArrayEquals(new byte[] {0, 0, 0, 12}, setter.toBytes(new Integer(12)));
    assertArrayEquals(new byte[] {0, 12}, setter.toBytes(new Short((short) 12)));
    assertArrayEquals(new byte[0], setter.toBytes("12"));
  }
}

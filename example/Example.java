import java.io.Serializable;
import java.lang.reflect.Field;

import com.melnofen.xmlser.ObjectOutputStream;
import com.melnofen.xmlser.Setter;

/**
 * Writes a small object graph as XML, then sets a final field through the Setter this VM gets.
 * Run on the built classes: java -cp target/classes example/Example.java
 */
public class Example {

  /**
   * name is declared here, so Person's output gives it a declaring attribute naming this class.
   */
  static class Named implements Serializable {
    private static final long serialVersionUID = 1L;
    String name;
  }

  static class Person extends Named {
    private static final long serialVersionUID = 2L;
    int age;
    Person friend;
  }

  static class Counter {
    final int count;
    Counter() { count = 1; }
  }

  public static void main(String[] args) throws Exception {
    Person ann = new Person();
    ann.name = "Ann";
    ann.age = 30;
    Person bob = new Person();
    bob.name = "Bob";
    bob.age = 25;
    bob.friend = ann;
    // ann is reached twice: written in full once, then as a reference.
    ObjectOutputStream out = new ObjectOutputStream(System.out);
    out.writeObject(new Person[] {ann, bob});
    out.flush();

    // The Setter's class depends on the running VM; the last line prints which one was chosen.
    Setter setter = Setter.getInstance();
    Counter counter = (Counter) setter.newInstance(Counter.class);
    Field count = Counter.class.getDeclaredField("count");
    // count is final, so plain assignment outside the constructor would not compile.
    setter.setInt(counter, count, 42);
    System.out.println(setter.getClass().getName() + " set the final field count to " + counter.count);
  }
}

/*
 * Checks that CompilerUtils.compileClass turns source text into a class that can be loaded and
 * run. Failing source must give null, with the compiler's messages on System.err.
 */
package quadenor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CompilerUtilsTest {

  @Test
  public void compiledClassRuns() throws Exception {
    // The anonymous Runnable makes the compiler emit a second class, Twice$1, which must load too.
    Class compiled = CompilerUtils.compileClass("demo.Twice", "package demo;\n"
        + "public class Twice {\n"
        + "  public static int of(int x) { Runnable nested = new Runnable() { public void run() {} }; nested.run(); return 2 * x; }\n"
        + "}\n");
    // A null target works because of is static: 21 doubled is 42.
    assertEquals(42, compiled.getMethod("of", int.class).invoke(null, 21));
  }

  @Test
  public void sourceThatDoesNotCompileGivesNullAndTheCompilerMessages() {
    PrintStream err = System.err;
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
    // Autoflush makes the messages reach the buffer before it is read.
    System.setErr(new PrintStream(messages, true));
    try {
      assertNull(CompilerUtils.compileClass("Bad", "public class Bad { int f() { return \"x\"; } }"));
    } finally {
      // Restoring in finally keeps System.err correct for later tests even when the assertion
      // fails.
      System.setErr(err);
    }
    assertTrue(messages.toString().contains("incompatible types"));
  }
}

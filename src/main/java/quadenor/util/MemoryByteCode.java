package quadenor.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Class file written by the compiler into memory, for {@link SpecialClassLoader}.
 */
class MemoryByteCode extends SimpleJavaFileObject {

  private ByteArrayOutputStream m_Bytes = new ByteArrayOutputStream();

  /**
   * @param className the binary name of the compiled class
   */
  MemoryByteCode(String className) {
    super(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
  }

  /**
   * Returns the stream the compiler writes the class file to.
   */
  @Override
  public OutputStream openOutputStream() {
    return m_Bytes;
  }

  /**
   * Returns the class file written so far.
   */
  byte[] getBytes() {
    return m_Bytes.toByteArray();
  }
}

package quadenor.util;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Java source held in a string, given to the compiler by {@link CompilerUtils}.
 */
class MemorySource extends SimpleJavaFileObject {

  private String m_Source;

  /**
   * @param className the fully qualified name of the class the source declares
   * @param source the Java source
   */
  MemorySource(String className, String source) {
    super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
    m_Source = source;
  }

  /**
   * Returns the source.
   */
  @Override
  public CharSequence getCharContent(boolean ignoreEncodingErrors) {
    return m_Source;
  }
}

package quadenor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads classes compiled in memory by {@link CompilerUtils}.  Other classes come from the loader
 * of this toolkit, so compiled code can use them.
 */
class SpecialClassLoader extends ClassLoader {

  private Map<String, MemoryByteCode> m_ByteCodes = new HashMap<String, MemoryByteCode>();

  SpecialClassLoader() {
    super(SpecialClassLoader.class.getClassLoader());
  }

  /**
   * Registers the class file of the given class.
   *
   * @param className the binary name of the class
   * @param byteCode its class file
   */
  void addClass(String className, MemoryByteCode byteCode) {
    m_ByteCodes.put(className, byteCode);
  }

  /**
   * Defines the class from its registered class file.
   */
  @Override
  protected Class<?> findClass(String className) throws ClassNotFoundException {
    MemoryByteCode byteCode = m_ByteCodes.remove(className);
    if (byteCode == null) {
      return super.findClass(className);
    }
    byte[] bytes = byteCode.getBytes();
    return defineClass(className, bytes, 0, bytes.length);
  }
}

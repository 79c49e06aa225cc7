package quadenor.util;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.StandardJavaFileManager;

/**
 * File manager that keeps every class file the compiler writes in memory and hands it to a
 * {@link SpecialClassLoader}.
 */
class SpecialJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

  private SpecialClassLoader m_ClassLoader;

  /**
   * @param fileManager the compiler's own file manager, used for everything but output
   * @param classLoader the loader that receives the compiled classes
   */
  SpecialJavaFileManager(StandardJavaFileManager fileManager, SpecialClassLoader classLoader) {
    super(fileManager);
    m_ClassLoader = classLoader;
  }

  /**
   * Returns an in-memory class file, registered with the class loader under the given name.
   */
  @Override
  public JavaFileObject getJavaFileForOutput(Location location, String className, Kind kind, FileObject sibling) {
    MemoryByteCode byteCode = new MemoryByteCode(className);
    m_ClassLoader.addClass(className, byteCode);
    return byteCode;
  }
}

/*
 * Compiles one Java source string in memory with the platform's system compiler and loads the
 * resulting class. The source is wrapped in a MemorySource and compiled through a special file
 * manager. The same special class loader then finds the compiled class by name. If compiling
 * fails, each diagnostic's fields are logged through Status.error and null is returned. Any
 * exception is printed and also gives null.
 */
package quadenor.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import quadenor.io.app.log.Status;

public class CompilerUtils
{
	public static Class compileClass(String className, String sourceCode)
	{
		try
		{
			// ToolProvider returns null when the runtime has no compiler. The next call then
			// throws, and the catch below turns that into a null result.
			JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
	        StandardJavaFileManager sjfm = javac.getStandardFileManager(null, null, null);
	        try
	        {
	        SpecialClassLoader cl = new SpecialClassLoader();
	        // Both the compiler output and the class lookup go through cl, so the loader must be
	        // the one wrapped by this file manager.
	        SpecialJavaFileManager fileManager = new SpecialJavaFileManager(sjfm, cl);
	        List options = Collections.emptyList();
	        List compilationUnits = Arrays.asList(new MemorySource(className,sourceCode));
	        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
	        Iterable classes = null;
	        Writer out = new PrintWriter(System.err);
	        // No options and no annotation-processing classes; the compiler's own text output goes
	        // to standard error.
	        JavaCompiler.CompilationTask compile = javac.getTask(out, fileManager, diagnostics, options, classes, compilationUnits);
	        boolean res = compile.call();
	        if (res) 
	        {
	            return cl.findClass(className);
	        }
	        else 
	        {
	            for (Diagnostic diagnostic : diagnostics.getDiagnostics()) 
	            {
	            	// Each diagnostic is logged field by field: code, kind, positions, source and
	            	// the message in the default locale.
	            	Status.error(diagnostic.getCode());
	                Status.error(diagnostic.getKind().toString());
	                Status.error(diagnostic.getPosition() + "");
	                Status.error(diagnostic.getStartPosition() + "");
	                Status.error(diagnostic.getEndPosition() + "");
	                Status.error(diagnostic.getSource() + "");
	                Status.error(diagnostic.getMessage(null) + "");
	            }
	            return null;
	        }
	        }
	        finally
	        {
	            // Closes the standard file manager on both success and failure, before any return
	            // value leaves.
	            sjfm.close();
	        }
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}

/**
 * Declares a static method named after the class, not main, that only throws an Error.
 */
public class SuperLatticeMain {
	
	public static void SuperLatticeMain (String[] args) {
		throw new Error("Unresolved compilation problems: \n\tUnhandled exception type FileNotFoundException\n\tUnhandled exception type FileNotFoundException\n");
	}
}

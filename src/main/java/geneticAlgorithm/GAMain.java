/*
 * Reads a cluster name, population size and optional method from the command line, then configures
 * and runs the genetic algorithm engine.
 */
package geneticAlgorithm;

import java.io.IOException;

public class GAMain {
	private static EngineClass m_Engine;

	public static void main(String[] Args) throws IOException,
	InterruptedException {
		try {
			String clusname = Args[0];
			int npopulation = Integer.parseInt(Args[1]);
			String chosenMethod = null;
			if (Args.length > 2) {
				chosenMethod = Args[2];
				// The short form "i" becomes "incremental"; other values pass through unchanged.
				if (chosenMethod.equals("i")) {
					chosenMethod = "incremental";
				}
			}
			m_Engine = new EngineClass(chosenMethod);
			m_Engine.setCluster(clusname, npopulation);
			m_Engine.runGA();
			m_Engine.catchException();
		} catch (Exception e) {
			e.printStackTrace();
			// The engine may not exist yet if the arguments were invalid
			if (m_Engine != null) {
				m_Engine.catchException();
			}
		}
	}

}

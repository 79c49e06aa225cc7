// Stand-in for ga.jar, the external genetic-algorithm program that Benchmark runs (java -jar ga.jar in
// <trial>/<size>/1/; further arguments are ignored). It reads INGA (ATOMNUMBER, DIRECTORY, and CANDIDATES,
// default 4) and the element from POTCAR's first line. For k = 1..CANDIDATES it writes a random cluster
// (geneticAlgorithm.StructureGenerator) to DIRECTORY/all_candidates/<k>/POSCAR with this folder's INCAR,
// KPOINTS and POTCAR, runs this folder's "run" script there (mpirun and the VASP stand-in), and finally
// writes DIRECTORY/pool.dat: the relaxed clusters (CONTCAR), lowest energy (OSZICAR) first, in the pool
// format Benchmark reads. Built into ga.jar against the project's classes as README says.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import geneticAlgorithm.StructureGenerator;
import quadenor.io.vasp.POSCAR;

public class GaJar {
  public static void main(String[] args) throws Exception {
    Map<String, String> inga = new HashMap<>();
    for (String line : Files.readAllLines(Path.of("INGA")))
      if (line.contains("="))
        inga.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
    int size = Integer.parseInt(inga.get("ATOMNUMBER"));
    int candidates = Integer.parseInt(inga.getOrDefault("CANDIDATES", "4"));
    String directory = inga.get("DIRECTORY") + "/", here = System.getProperty("user.dir") + "/";
    String element = Files.readAllLines(Path.of("POTCAR")).get(0).trim().split("\\s+")[1].split("_")[0];

    List<Double> energies = new ArrayList<>();
    List<String> blocks = new ArrayList<>();
    for (int k = 1; k <= candidates; k++) {
      String candidate = directory + "all_candidates/" + k + "/";
      new File(candidate).mkdirs();
      POSCAR poscar = new POSCAR(new StructureGenerator(element, size).generateStructure());
      poscar.useDirectBasis(false);
      poscar.writeFile(candidate + "POSCAR");
      for (String file : new String[] {"INCAR", "KPOINTS", "POTCAR"})
        Files.copy(Path.of(here + file), Path.of(candidate + file), StandardCopyOption.REPLACE_EXISTING);
      new ProcessBuilder("bash", here + "run").directory(new File(candidate)).inheritIO().start().waitFor();
      List<String> oszicar = Files.readAllLines(Path.of(candidate + "OSZICAR"));
      double energy = Double.parseDouble(oszicar.get(oszicar.size() - 1).split("E0=")[1].trim().split("\\s+")[0]);
      POSCAR relaxed = new POSCAR(candidate + "CONTCAR");
      StringBuilder block = new StringBuilder(size + "\nEnergy = " + energy + " Dir = " + candidate + "\n");
      for (int site = 0; site < relaxed.numDefiningSites(); site++) {
        double[] xyz = relaxed.getSiteCoords(site).getCartesianArray();
        block.append(relaxed.getSiteSpecies(site) + " " + xyz[0] + " " + xyz[1] + " " + xyz[2] + "\n");
      }
      int index = 0;
      while (index < energies.size() && energies.get(index) <= energy)
        index++;
      energies.add(index, energy);
      blocks.add(index, block.toString());
      System.out.println("Candidate " + k + ": Energy = " + energy);
    }
    Files.writeString(Path.of(directory + "pool.dat"), String.join("", blocks));
  }
}

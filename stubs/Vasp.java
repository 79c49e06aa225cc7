// Stand-in for VASP, run by stubs/vasp in the calculation folder. It reads POSCAR (VASP 5 with the species
// line, or VASP 4 with the species from POTCAR's first line; Direct or Cartesian; selective dynamics
// honoured) and INCAR's NSW, EDIFF and EDIFFG, then relaxes the cluster with the Sutton-Chen potential of
// EAM.java (gold's n, m, c and epsilon), no periodic images, whose length a = 2*sqrt(2)*r makes the fcc
// nearest-neighbour distance twice quadenor.Element's atomic radius r of the (first) species. Conjugate
// gradients, one line search per ionic step, stops as VASP does: EDIFFG > 0 on the energy change,
// EDIFFG < 0 on the largest force, or after NSW steps. Writes CONTCAR (Direct), OSZICAR (one ionic line per
// step) and OUTCAR (energies per step and the timing footer), all from the computed energies and clock.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadenor.Element;

public class Vasp {
  static final double EPSILON = 0.012793, C = 34.408, N = 10, M = 8;

  public static void main(String[] args) throws Exception {
    List<String> p = Files.readAllLines(Path.of("POSCAR"));
    double scale = Double.parseDouble(p.get(1).trim().split("\\s+")[0]);
    double[][] cell = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int k = 0; k < 3; k++)
        cell[i][k] = scale * Double.parseDouble(p.get(2 + i).trim().split("\\s+")[k]);
    int line = 5;
    String species = p.get(5).trim();
    if (Character.isDigit(species.charAt(0)))
      species = Files.readAllLines(Path.of("POTCAR")).get(0).trim().split("\\s+")[1].split("_")[0];
    else
      line = 6;
    String counts = p.get(line++).trim();
    int n = 0;
    for (String c : counts.split("\\s+"))
      n += Integer.parseInt(c);
    boolean selective = Character.toLowerCase(p.get(line).trim().charAt(0)) == 's';
    if (selective)
      line++;
    boolean cartesian = "CcKk".indexOf(p.get(line++).trim().charAt(0)) >= 0;
    double[][] x = new double[n][3];
    boolean[][] free = new boolean[n][3];
    for (int i = 0; i < n; i++) {
      String[] t = p.get(line + i).trim().split("\\s+");
      for (int k = 0; k < 3; k++) {
        free[i][k] = !selective || t[3 + k].startsWith("T");
        for (int j = 0; j < 3; j++)
          x[i][j] += cartesian ? (j == k ? scale * Double.parseDouble(t[k]) : 0)
              : Double.parseDouble(t[k]) * cell[k][j];
      }
    }
    Map<String, String> incar = new HashMap<>();
    if (Files.exists(Path.of("INCAR")))
      for (String l : Files.readAllLines(Path.of("INCAR")))
        if (l.contains("="))
          incar.put(l.split("=")[0].trim().toUpperCase(), l.split("=")[1].split("[#!]")[0].trim());
    int nsw = Integer.parseInt(incar.getOrDefault("NSW", "0"));
    double ediff = Double.parseDouble(incar.getOrDefault("EDIFF", "1E-4"));
    double ediffg = Double.parseDouble(incar.getOrDefault("EDIFFG", Double.toString(10 * ediff)));
    double a = 2 * Math.sqrt(2) * Element.getElement(species.split("\\s+")[0]).getAtomicRadius();

    StringBuilder oszicar = new StringBuilder(), outcar = new StringBuilder();
    outcar.append(" vasp stand-in (Sutton-Chen, a = ").append(a).append(")\n POSCAR = ").append(p.get(0)).append('\n');
    double[][] f = new double[n][3], g = new double[n][3], d = new double[n][3];
    double e = energy(x, f, a), previous = 0, gg = 0;
    for (int ionic = 1;; ionic++) {
      double maxForce = 0, ff = 0, fg = 0, fd = 0, dMax = 0;
      for (int i = 0; i < n; i++)
        for (int k = 0; k < 3; k++)
          if (free[i][k]) {
            maxForce = Math.max(maxForce, Math.abs(f[i][k]));
            ff += f[i][k] * f[i][k];
            fg += f[i][k] * g[i][k];
          }
      oszicar.append(String.format("%4d F= %s E0= %s  d E =%s%n", ionic, fortran(e, 8), fortran(e, 8), fortran(e - previous, 6)));
      outcar.append(String.format("  free  energy   TOTEN  = %17.8f eV%n%n  energy  without entropy= %17.8f  energy(sigma->0) = %17.8f%n", e, e, e));
      boolean converged = ediffg > 0 ? ionic > 1 && Math.abs(e - previous) < ediffg : maxForce < -ediffg;
      if (converged || ionic >= nsw)
        break;
      previous = e;
      // conjugate gradients (Polak-Ribiere), back to steepest descent when not downhill
      double beta = gg > 0 ? Math.max(0, (ff - fg) / gg) : 0;
      for (int pass = 0; pass < 2 && fd <= 0; pass++, beta = 0) {
        fd = 0;
        for (int i = 0; i < n; i++)
          for (int k = 0; k < 3; k++) {
            d[i][k] = free[i][k] ? f[i][k] + beta * d[i][k] : 0;
            fd += f[i][k] * d[i][k];
            dMax = Math.max(dMax, Math.abs(d[i][k]));
          }
      }
      g = f;
      gg = ff;
      // line search: the first step (0.1 A at most) halved until it lowers the energy, then doubled
      // while that lowers it further
      double t = 0.1 / dMax;
      double[][] y = shift(x, d, t), fy = new double[n][3];
      double ey = energy(y, fy, a);
      for (int tries = 0; !(ey < e) && tries < 40; tries++) {
        t /= 2;
        ey = energy(y = shift(x, d, t), fy = new double[n][3], a);
      }
      if (!(ey < e))
        break;
      for (int tries = 0; tries < 10; tries++) {
        double[][] z = shift(x, d, 2 * t), fz = new double[n][3];
        double ez = energy(z, fz, a);
        if (!(ez < ey))
          break;
        t *= 2;
        y = z;
        fy = fz;
        ey = ez;
      }
      x = y;
      f = fy;
      e = ey;
    }

    StringBuilder contcar = new StringBuilder(p.get(0) + "\n   1.00000000000000\n");
    for (double[] v : cell)
      contcar.append(String.format("    %20.16f  %20.16f  %20.16f%n", v[0], v[1], v[2]));
    contcar.append("   ").append(species).append("\n     ").append(counts).append('\n');
    contcar.append(selective ? "Selective dynamics\nDirect\n" : "Direct\n");
    double[][] inverse = invert(cell);
    for (int i = 0; i < n; i++) {
      for (int k = 0; k < 3; k++)
        contcar.append(String.format("  %18.16f", x[i][0] * inverse[0][k] + x[i][1] * inverse[1][k] + x[i][2] * inverse[2][k]));
      if (selective)
        for (int k = 0; k < 3; k++)
          contcar.append(free[i][k] ? "   T" : "   F");
      contcar.append('\n');
    }
    Files.writeString(Path.of("CONTCAR"), contcar);
    Files.writeString(Path.of("OSZICAR"), oszicar);

    String[] stat = Files.readString(Path.of("/proc/self/stat")).split("\\) ")[1].split(" ");
    Map<String, String> status = new HashMap<>();
    for (String l : Files.readAllLines(Path.of("/proc/self/status")))
      status.put(l.split(":")[0], l.split(":")[1].trim().split(" ")[0]);
    double user = Long.parseLong(stat[11]) / 100.0, system = Long.parseLong(stat[12]) / 100.0;
    outcar.append(" General timing and accounting informations for this job:\n");
    outcar.append(" ========================================================\n \n");
    outcar.append(String.format("%44s%13.3f%n", "Total CPU time used (sec):", user + system));
    outcar.append(String.format("%44s%13.3f%n", "User time (sec):", user));
    outcar.append(String.format("%44s%13.3f%n", "System time (sec):", system));
    outcar.append(String.format("%44s%13.3f%n \n", "Elapsed time (sec):", java.time.Duration.between(ProcessHandle.current().info().startInstant().get(), java.time.Instant.now()).toMillis() / 1e3));
    outcar.append(String.format("%44s%12d.%n", "Maximum memory used (kb):", Long.parseLong(status.get("VmHWM"))));
    outcar.append(String.format("%44s%12d.%n \n", "Average memory used (kb):", 0));
    outcar.append(String.format("%44s%13s%n", "Minor page faults:", stat[7]));
    outcar.append(String.format("%44s%13s%n", "Major page faults:", stat[9]));
    outcar.append(String.format("%44s%13s%n", "Voluntary context switches:", status.get("voluntary_ctxt_switches")));
    Files.writeString(Path.of("OUTCAR"), outcar);
    System.out.println(String.format(" reached required accuracy - stopping structural energy minimisation%n E0= %s", fortran(e, 8)));
  }

  /** Sutton-Chen energy of the cluster x; stores the forces in f. */
  static double energy(double[][] x, double[][] f, double a) {
    int n = x.length;
    double[] rho = new double[n];
    double e = 0;
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        if (i != j) {
          double r = Math.sqrt(Math.pow(x[i][0] - x[j][0], 2) + Math.pow(x[i][1] - x[j][1], 2) + Math.pow(x[i][2] - x[j][2], 2));
          rho[i] += Math.pow(a / r, M);
          e += 0.5 * EPSILON * Math.pow(a / r, N);
        }
    for (int i = 0; i < n; i++) {
      e -= EPSILON * C * Math.sqrt(rho[i]);
      f[i] = new double[3];
    }
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        if (i != j) {
          double[] d = {x[i][0] - x[j][0], x[i][1] - x[j][1], x[i][2] - x[j][2]};
          double r = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
          // dE/dr of the pair (i,j): the repulsion and both atoms' embedding terms
          double dEdr = -EPSILON / r * (N * Math.pow(a / r, N) - C * M / 2 * (1 / Math.sqrt(rho[i]) + 1 / Math.sqrt(rho[j])) * Math.pow(a / r, M));
          for (int k = 0; k < 3; k++)
            f[i][k] -= dEdr * d[k] / r;
        }
    return e;
  }

  static double[][] shift(double[][] x, double[][] d, double t) {
    double[][] y = new double[x.length][3];
    for (int i = 0; i < x.length; i++)
      for (int k = 0; k < 3; k++)
        y[i][k] = x[i][k] + t * d[i][k];
    return y;
  }

  /** Fortran E format without the leading zero, as VASP writes OSZICAR: -.10806827E+03. */
  static String fortran(double v, int digits) {
    String s = String.format("%." + (digits - 1) + "E", Math.abs(v));
    int exponent = v == 0 ? 0 : Integer.parseInt(s.substring(digits + 2)) + 1;
    return (v < 0 ? "-" : " ") + "." + s.charAt(0) + s.substring(2, digits + 1) + String.format("E%s%02d", exponent < 0 ? "-" : "+", Math.abs(exponent));
  }

  static double[][] invert(double[][] m) {
    double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
        + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    double[][] inv = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        inv[j][i] = (m[(i + 1) % 3][(j + 1) % 3] * m[(i + 2) % 3][(j + 2) % 3] - m[(i + 1) % 3][(j + 2) % 3] * m[(i + 2) % 3][(j + 1) % 3]) / det;
    return inv;
  }
}

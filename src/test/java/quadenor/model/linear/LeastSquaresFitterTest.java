/*
 * Checks a weighted linear least-squares fitter against answers known in advance. Inputs are
 * seeded random rows with a constant column and two columns in [-1, 1), and outputs are a chosen
 * linear combination plus optional Gaussian noise, so every run sees the same data. The fitter's
 * coefficients, RMS error and leave-k-out scores are compared either with the exact coefficients
 * or with fits redone by hand after removing samples. Each test builds its own fitters because
 * removing or adding samples and variables changes a fitter in place.
 */
package quadenor.model.linear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class LeastSquaresFitterTest {

  /** n samples of a constant column and two random columns */
  private static double[][] inputs(int n, long seed) {
    // A fixed seed makes the same n and seed give identical rows, so the tolerances below are met
    // on every run.
    Random random = new Random(seed);
    double[][] result = new double[n][];
    for (int i = 0; i < n; i++) {
      // nextDouble is in [0, 1), so doubling and subtracting 1 spreads the two variable columns
      // over [-1, 1).
      result[i] = new double[] {1, random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1};
    }
    return result;
  }

  /**
   * Each output is the dot product of its row with b, plus noise times one standard Gaussian draw;
   * with noise 0 the draw is multiplied away and the outputs are exact.
   */
  private static double[] outputs(double[][] x, double[] b, double noise, long seed) {
    Random random = new Random(seed);
    double[] y = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      for (int j = 0; j < b.length; j++) {
        // y[i] starts at 0 from array creation, so this sum is the whole linear prediction.
        y[i] += x[i][j] * b[j];
      }
      y[i] += noise * random.nextGaussian();
    }
    return y;
  }

  private static double[] weights(int n) {
    double[] w = new double[n];
    for (int i = 0; i < n; i++) {
      // Weights cycle 1, 2, 3; for n = 9 they sum to 18, the denominator used in the leave-out
      // test.
      w[i] = 1 + i % 3;
    }
    return w;
  }

  @Test
  public void exactDataIsFitExactlyAndSingularDataGivesNull() {
    double[][] x = inputs(8, 1);
    double[] b = {-0.5, 0.25, 0.125};
    LeastSquaresFitter fitter = new LeastSquaresFitter(x, outputs(x, b, 0, 0), weights(8));
    // With noise-free outputs every leave-one-out refit still recovers b, so the score as well as
    // the RMS error is expected to be 0.
    fitter.useLOOCVScore();
    assertArrayEquals(b, fitter.getCoefficients(), 1E-12);
    assertEquals(0, fitter.getRMSError(), 1E-12);
    assertEquals(0, fitter.scoreFit(), 1E-12);

    // a column repeated: no unique solution
    for (int i = 0; i < 8; i++) {
      // The fourth column copies the second, so the weighted normal matrix has rank 3 of 4 and the
      // fit is expected to give null coefficients and a NaN score.
      x[i] = new double[] {x[i][0], x[i][1], x[i][2], x[i][1]};
    }
    // All-zero coefficients make every output 0; the singular case comes from the columns alone.
    LeastSquaresFitter singular = new LeastSquaresFitter(x, outputs(x, new double[4], 0, 0), weights(8));
    assertNull(singular.getCoefficients());
    assertTrue(Double.isNaN(singular.scoreFit()));

    // no samples (every structure of a fit has an unknown value), a column added and removed
    LeastSquaresFitter empty = new LeastSquaresFitter(new double[0][], new double[0], new double[0]);
    // A column of zero samples keeps the fit at zero rows while its variable count changes.
    empty.addVariables(new double[0][]);
    empty.removeVariables(new int[] {0});
    assertNull(empty.getCoefficients());
    assertTrue(Double.isNaN(empty.scoreFit()));
  }

  @Test
  public void aWeightActsAsRepeatedSamples() {
    double[][] x = inputs(5, 2);
    double[] y = outputs(x, new double[] {1, 2, 3}, 0.1, 3);
    double[] w = {1, 2, 1, 3, 1};
    LeastSquaresFitter weighted = new LeastSquaresFitter(x, y, w);
    double[][] repeatedX = new double[8][];
    double[] repeatedY = new double[8];
    int row = 0;
    for (int i = 0; i < 5; i++) {
      // Weights are whole numbers, so comparing copy with w[i] makes exactly w[i] copies: 1 + 2 +
      // 1 + 3 + 1 = 8 rows.
      for (int copy = 0; copy < w[i]; copy++) {
        repeatedX[row] = x[i];
        repeatedY[row++] = y[i];
      }
    }
    LeastSquaresFitter repeated = new LeastSquaresFitter(new double[0][], new double[0], new double[0]);
    repeated.addSamples(repeatedX, repeatedY);
    assertArrayEquals(repeated.getCoefficients(), weighted.getCoefficients(), 1E-12);
    assertEquals(repeated.getRMSError(), weighted.getRMSError(), 1E-12);
    // The 0.1 noise makes the residuals nonzero, so matching RMS errors is not just 0 equal to 0.
    assertTrue(weighted.getRMSError() > 0);
  }

  @Test
  public void leaveOutScoresMatchRefittingWithoutTheSamples() {
    int n = 9;
    double[][] x = inputs(n, 4);
    double[] y = outputs(x, new double[] {0.3, -1, 2}, 0.05, 5);
    double[] w = weights(n);
    LeastSquaresFitter fitter = new LeastSquaresFitter(x, y, w);
    // For n = 9, k = 4 makes blocks {0..3}, {4..7} and {8}; Math.min trims the last block to the
    // one remaining sample.
    for (int k : new int[] {1, 2, 4}) {
      double weightedSum = 0;
      double unweightedSum = 0;
      double[] errors = new double[n];
      for (int start = 0; start < n; start += k) {
        int[] block = new int[Math.min(k, n - start)];
        for (int i = 0; i < block.length; i++) {
          block[i] = start + i;
        }
        // A fresh fitter for each block, since removeSamples changes the fitter it is called on.
        LeastSquaresFitter refit = new LeastSquaresFitter(x, y, w);
        refit.removeSamples(block);
        double[] c = refit.getCoefficients();
        for (int i : block) {
          // Error of a held-out sample, predicted by coefficients fit without its block.
          errors[i] = y[i] - (x[i][0] * c[0] + x[i][1] * c[1] + x[i][2] * c[2]);
          weightedSum += w[i] * errors[i] * errors[i];
          unweightedSum += errors[i] * errors[i];
        }
      }
      // Weighted mean squared error over the total weight 18, then its square root.
      double weightedScore = Math.sqrt(weightedSum / (1 + 2 + 3 + 1 + 2 + 3 + 1 + 2 + 3));
      assertEquals(weightedScore, fitter.getLKOCVScore(k), 1E-10);
      if (k == 1) {
        // With k = 1 the blocks are single samples, so these are the leave-one-out errors in
        // sample order.
        assertArrayEquals(errors, fitter.getCVErrors(false), 1E-10);
        assertEquals(weightedScore, fitter.getLOOCVScore(), 1E-10);
        assertEquals(Math.sqrt(unweightedSum / n), fitter.getUnweightedLOOCVScore(), 1E-10);
      }
    }
  }

  @Test
  public void variablesCanBeRemovedAndAddedBack() {
    double[][] x = inputs(6, 6);
    double[] y = outputs(x, new double[] {1, -1, 0.5}, 0.1, 7);
    LeastSquaresFitter fitter = new LeastSquaresFitter(x, y, weights(6));
    double[] full = fitter.getCoefficients();
    fitter.removeVariables(new int[] {0, 2});
    assertEquals(1, fitter.numVariables());
    double[][] removed = new double[6][];
    for (int i = 0; i < 6; i++) {
      removed[i] = new double[] {x[i][0], x[i][2]};
    }
    // Columns added back go after the remaining one, so the order becomes original columns 1, 0,
    // 2; the same column space gives the same coefficients, permuted to match.
    fitter.addVariables(removed);
    double[] reordered = fitter.getCoefficients();
    assertArrayEquals(new double[] {full[1], full[0], full[2]}, reordered, 1E-12);
    fitter.clearVariables();
    // With no variables the coefficients are an empty array, not null as in the no-sample case.
    assertEquals(0, fitter.getCoefficients().length);
  }
}

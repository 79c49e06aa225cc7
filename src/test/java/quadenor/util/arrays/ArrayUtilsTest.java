/*
 * Checks that ArrayUtils results keep the argument's runtime array class, Integer[] rather than
 * Object[]. copyArray must also copy nested rows so the two matrices do not share storage.
 */
package quadenor.util.arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ArrayUtilsTest {

  @Test
  public void resultsKeepTheRuntimeArrayType() {
    Object[] ints = new Integer[] {1, 2};
    // Appending null still grows the array to length 3, with null in the new slot.
    Object[] appended = ArrayUtils.appendElement(ints, null);
    assertSame(Integer[].class, appended.getClass());
    assertNull(appended[2]);
    Integer[] copy = (Integer[]) ArrayUtils.copyArray(ints);
    assertArrayEquals(ints, copy);
    assertSame(Integer[].class, ArrayUtils.appendArray(ints, new Integer[] {3}).getClass());
    assertSame(Integer[].class, ArrayUtils.removeElement(ints, 0).getClass());
  }

  @Test
  public void copyArrayCopiesNestedArrays() {
    double[][] matrix = {{1, 2}, {3, 4}};
    double[][] copy = ArrayUtils.copyArray(matrix);
    // The rows are new arrays, so writing copy[0][0] = 9 leaves matrix[0][0] at 1.
    assertNotSame(matrix[0], copy[0]);
    copy[0][0] = 9;
    assertEquals(1, matrix[0][0], 0);
    assertArrayEquals(matrix[1], copy[1], 0);
  }
}

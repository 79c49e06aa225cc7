package quadenor.util.arrays;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Static array helpers. Every method returns a new array and leaves its arguments unchanged.
 * Results of the generic methods have the runtime component type of the input array, so a
 * {@code Site[]} in gives a {@code Site[]} out.
 */
public class ArrayUtils {

  private ArrayUtils() {}

  /**
   * @param array an array, possibly nested (such as {@code double[][]})
   * @return a deep copy: nested arrays are copied too, other elements are shared
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] copyArray(T[] array) {
    return (T[]) deepCopy(array);
  }

  private static Object deepCopy(Object array) {
    if (array instanceof Object[]) {
      Object[] result = ((Object[]) array).clone();
      for (int i = 0; i < result.length; i++) {
        result[i] = deepCopy(result[i]);
      }
      return result;
    }
    if (array == null || !array.getClass().isArray()) {
      return array;
    }
    int length = Array.getLength(array);
    Object result = Array.newInstance(array.getClass().getComponentType(), length);
    System.arraycopy(array, 0, result, 0, length);
    return result;
  }

  /** @return a copy of the array */
  public static int[] copyArray(int[] array) {
    return array.clone();
  }

  /** @return a copy of the array */
  public static double[] copyArray(double[] array) {
    return array.clone();
  }

  /** @return a copy of the array */
  public static boolean[] copyArray(boolean[] array) {
    return array.clone();
  }

  /**
   * @param array an array
   * @param element the element to add (may be null)
   * @return a new array one longer, with element at the end
   */
  public static <T> T[] appendElement(T[] array, T element) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /** @return a new array one longer, with element at the end */
  public static int[] appendElement(int[] array, int element) {
    int[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /** @return a new array one longer, with element at the end */
  public static double[] appendElement(double[] array, double element) {
    double[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /** @return a new array one longer, with element at the end */
  public static short[] appendElement(short[] array, short element) {
    short[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /**
   * @return a new array holding the elements of first, then those of second; its component type
   *         is that of first
   */
  public static <T> T[] appendArray(T[] first, T[] second) {
    T[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /** @return a new array holding the elements of first, then those of second */
  public static int[] appendArray(int[] first, int[] second) {
    int[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /** @return a new array holding the elements of first, then those of second */
  public static double[] appendArray(double[] first, double[] second) {
    double[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /**
   * @param array an array
   * @param index where the new element goes; later elements move up by one
   * @param element the element to insert
   * @return a new array one longer
   */
  public static <T> T[] insertElement(T[] array, int index, T element) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    System.arraycopy(array, index, result, index + 1, array.length - index);
    result[index] = element;
    return result;
  }

  /** @return a new array one longer, with element at index and later elements moved up */
  public static int[] insertElement(int[] array, int index, int element) {
    int[] result = Arrays.copyOf(array, array.length + 1);
    System.arraycopy(array, index, result, index + 1, array.length - index);
    result[index] = element;
    return result;
  }

  /**
   * @param array an array
   * @param index the index of the element to drop
   * @return a new array one shorter
   */
  public static <T> T[] removeElement(T[] array, int index) {
    T[] result = Arrays.copyOf(array, array.length - 1);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }

  /** @return a new array one shorter, without the element at index */
  public static int[] removeElement(int[] array, int index) {
    int[] result = Arrays.copyOf(array, array.length - 1);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }

  /** @return a new array one shorter, without the element at index */
  public static double[] removeElement(double[] array, int index) {
    double[] result = Arrays.copyOf(array, array.length - 1);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }

  /**
   * @param array an array
   * @param newLength the number of leading elements to keep
   * @return a new array with the first newLength elements
   */
  public static <T> T[] truncateArray(T[] array, int newLength) {
    return Arrays.copyOf(array, newLength);
  }

  /** @return a new array with the first newLength elements */
  public static double[] truncateArray(double[] array, int newLength) {
    return Arrays.copyOf(array, newLength);
  }

  /**
   * @param array an array
   * @param extra how many slots to add (grow by, not grow to)
   * @return a new array extra longer; the new slots are null
   */
  public static <T> T[] growArray(T[] array, int extra) {
    return Arrays.copyOf(array, array.length + extra);
  }

  /** @return a new array extra longer; the new slots are 0 */
  public static int[] growArray(int[] array, int extra) {
    return Arrays.copyOf(array, array.length + extra);
  }

  /**
   * @return whether the array holds an element equal to element
   */
  public static <T> boolean arrayContains(T[] array, T element) {
    return findIndex(array, element) >= 0;
  }

  /** @return whether the array holds element */
  public static boolean arrayContains(int[] array, int element) {
    for (int value : array) {
      if (value == element) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the first index of an element equal to element, or -1 if there is none
   */
  public static <T> int findIndex(T[] array, T element) {
    for (int i = 0; i < array.length; i++) {
      if (Objects.equals(array[i], element)) {
        return i;
      }
    }
    return -1;
  }

  /** @return the first index of element, or -1 if there is none */
  public static int findIndex(short[] array, short element) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == element) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Ascending, stable argsort: for {0.2, 0.9, 0.5} it returns {0, 2, 1}.
   *
   * @param values the values to sort
   * @return map where map[k] is the index of the k-th smallest value
   */
  public static int[] getSortPermutation(double[] values) {
    return sortPermutation(values.length, (i, j) -> Double.compare(values[i], values[j]));
  }

  /**
   * Ascending (lexicographic), stable argsort.
   *
   * @param values the values to sort
   * @return map where map[k] is the index of the k-th smallest value
   */
  public static int[] getSortPermutation(String[] values) {
    return sortPermutation(values.length, (i, j) -> values[i].compareTo(values[j]));
  }

  private static int[] sortPermutation(int length, Comparator<Integer> order) {
    Integer[] map = new Integer[length];
    for (int i = 0; i < length; i++) {
      map[i] = i;
    }
    Arrays.sort(map, order);
    int[] result = new int[length];
    for (int i = 0; i < length; i++) {
      result[i] = map[i];
    }
    return result;
  }

  /** @return a reversed copy of the array */
  public static int[] reverseArray(int[] array) {
    int[] result = new int[array.length];
    for (int i = 0; i < array.length; i++) {
      result[i] = array[array.length - 1 - i];
    }
    return result;
  }

  /** @return the largest value */
  public static double maxElement(double[] array) {
    return array[maxElementIndex(array)];
  }

  /** @return the smallest value */
  public static double minElement(double[] array) {
    double min = array[0];
    for (double value : array) {
      min = Math.min(min, value);
    }
    return min;
  }

  /** @return the index of the first largest value */
  public static int maxElementIndex(double[] array) {
    int index = 0;
    for (int i = 1; i < array.length; i++) {
      if (array[i] > array[index]) {
        index = i;
      }
    }
    return index;
  }

  /** @return the index of the first smallest value */
  public static int minElementIndex(double[] array) {
    int index = -1;
    for (int i = 0; i < array.length; i++) {
      if (array[i] >= Double.NEGATIVE_INFINITY && (index < 0 || array[i] < array[index])) {
        index = i;
      }
    }
    return index;
  }

  /**
   * @param array the values
   * @param floor the bound
   * @return the index of the first smallest value strictly above the floor, or -1 if there is none
   */
  public static int minElementIndex(double[] array, double floor) {
    int index = -1;
    for (int i = 0; i < array.length; i++) {
      if (array[i] > floor && (index < 0 || array[i] < array[index])) {
        index = i;
      }
    }
    return index;
  }

  /**
   * @param size the number of rows and columns
   * @return the size x size identity matrix
   */
  public static int[][] identityMatrix(int size) {
    int[][] result = new int[size][size];
    for (int i = 0; i < size; i++) {
      result[i][i] = 1;
    }
    return result;
  }
}

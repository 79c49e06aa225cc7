package quadenor.util;

/**
 * Helpers for fixed-width text columns.
 */
public class StringUtils {

  /**
   * Pads the given integer on the left with spaces to the given width.
   *
   * @param value the number to write
   * @param width the width of the column
   * @return the padded text, or the number itself if it is already as wide as the column
   */
  public static String rightAlign(int value, int width) {
    return padLeft(Integer.toString(value), width);
  }

  /**
   * Pads the given text on the left with spaces to the given width.
   *
   * @param value the text to write
   * @param width the width of the column
   * @return the padded text, or the text itself if it is already as wide as the column
   */
  public static String rightAlign(String value, int width) {
    return padLeft(value, width);
  }

  /**
   * Adds spaces before the given text until it fills the given width.  Longer text comes back
   * unchanged.
   *
   * @param s the text
   * @param width the width of the column
   * @return the padded text
   */
  public static String padLeft(String s, int width) {
    StringBuilder builder = new StringBuilder();
    for (int i = s.length(); i < width; i++) {
      builder.append(' ');
    }
    return builder.append(s).toString();
  }

  /**
   * Adds spaces after the given text until it fills the given width.  Longer text comes back
   * unchanged.
   *
   * @param s the text
   * @param width the width of the column
   * @return the padded text
   */
  public static String padRight(String s, int width) {
    StringBuilder builder = new StringBuilder(s);
    while (builder.length() < width) {
      builder.append(' ');
    }
    return builder.toString();
  }
}

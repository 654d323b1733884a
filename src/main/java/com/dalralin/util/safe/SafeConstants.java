/*
 * Holds eighteen string constants, each unmasked during static initialization, and two arrays that
 * gather them: allConstants in declaration order, and subsetConstants with constants eleven and
 * sixteen.
 */
package com.dalralin.util.safe;

public class SafeConstants
{
  public static final String constant01 = unmask("");
  public static final String constant02 = unmask("");
  public static final String constant03 = unmask("");
  public static final String constant04 = unmask("");
  public static final String constant05 = unmask("");
  public static final String constant06 = unmask("");
  public static final String constant07 = unmask("");
  public static final String constant08 = unmask("");
  public static final String constant09 = unmask("");
  public static final String constant10 = unmask("");
  public static final String constant11 = unmask("");
  public static final String constant12 = unmask("");
  public static final String constant13 = unmask("");
  public static final String constant14 = unmask("");
  public static final String constant15 = unmask("");
  public static final String constant16 = unmask("");
  public static final String constant17 = unmask("");
  public static final String constant18 = unmask("");

  /**
   * Both arrays must stay below the eighteen fields. Static initializers run in textual order, and
   * naming those fields earlier by simple name is an illegal forward reference.
   */
  public static final String[] allConstants = { constant01, constant02, constant03, constant04, constant05, constant06, constant07, constant08, constant09, constant10, constant11, constant12, constant13, constant14, constant15, constant16, constant17, constant18 };
  public static final String[] subsetConstants = { constant11, constant16 };
  public static boolean flag;

  // Reverses the XOR masking of the string constants.
  private static String unmask(String masked)
  {
    // The XOR key cycles through 3, 62, 126, 25 and 41 by position modulo 5, so index 5 wraps back
    // to key 3.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 3;
          break;
        case 1:
          key = 62;
          break;
        case 2:
          key = 126;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 41;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

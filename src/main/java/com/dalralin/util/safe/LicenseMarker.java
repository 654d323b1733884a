/*
 * Manages a marker file under the configuration directory: markerFileExists reports on it, and
 * createMarkerFile creates it at most once with a single byte. A lazily created singleton holds an
 * ActivationManager reference that refreshLicense replaces with the current instance.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseMarker
{
  /**
   * No separator is inserted between GlobalUtil.configDir and the unmasked name; the two strings
   * are simply joined.
   */
  public static final String markerFilePath = GlobalUtil.configDir + unmask("a\003vnM \034z#E/\035thZ");


  ActivationManager license = null;
  public static int status = 0;

  // Reverses the XOR masking of the string constants.
  private static String unmask(String masked)
  {
    // Uses the same position-based XOR as the other unmask methods but with its own five keys; for
    // example, index 4 falls to the default key 40.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 78;
          break;
        case 1:
          key = 111;
          break;
        case 2:
          key = 31;
          break;
        case 3:
          key = 13;
          break;
        default:
          key = 40;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  // Returns true when the marker file is absent.
  public static boolean markerFileExists()
  {
    File file = new File(markerFilePath);
    if (file.exists())
    {
      return false;
    }
    return true;
  }

  public static void createMarkerFile() {
    // Returns at once if the file already exists, so an existing marker is never overwritten.
    if ((new File(markerFilePath)).exists()) return;
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(markerFilePath);
      // 999 is 0x3E7, so the single byte written is its low eight bits, 0xE7 (-25 as a signed
      // byte).
      fos.write(new Integer(999).byteValue());
    } catch (FileNotFoundException e) {
      // Errors are printed and otherwise dropped, so a caller cannot tell whether the file was
      // created.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void refreshLicense() {
    this.license = ActivationManager.getInstance();
  }

  /**
   * The holder class defers creating the singleton until getInstance is first called, and class
   * initialization makes that creation happen once.
   */
  private static class InstanceHolder {
    private static final LicenseMarker instance = new LicenseMarker();
  }

  public static LicenseMarker getInstance() {
    return InstanceHolder.instance;
  }
}

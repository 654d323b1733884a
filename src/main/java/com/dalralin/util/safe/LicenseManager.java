/*
 * Loads a license key file from a configured directory into one lazily created shared instance and
 * answers licensing questions from it. Callers first give the directory to getInstance, which
 * stores it before the holder class is touched, so the constructor's load sees it. Loading reads
 * the whole file under a static lock and parses it with SafeArchiveReader. It indexes status
 * records and features by code, then checks two optional records against the local hardware id and
 * the local RSA public key before marking the license valid and activated. When the key lacks the
 * enabled feature, expiry and activity questions go to ActivationManager.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Holds the state read from the license key file in the configuration directory.
 */

public final class LicenseManager implements Activatable, ProtectionState {
  private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
  /**
   * loadLicenseFile holds this lock only while opening and reading the key file, and releases it
   * in a finally block, so early returns inside that block still unlock it.
   */
  public static Lock lock = new ReentrantLock();
  
  /**
   * Each message field below is final but gets its value in the static initializer at the end of
   * the class, from decode, not from its annotation text.
   */
  @I18NMessage("Starting CDP Server {0}")
  public static final String startingMessage;

  @I18NMessage("Configuration dir is null.")
  public static final String configDirNullMessage;

  @I18NMessage("License Key file ({0}) found but is not a regular file.")
  public static final String licenseFileNotRegularMessage;

  @I18NMessage("Failed to open file {0}.")
  public static final String openFailedMessage;

  @I18NMessage("Error reading key from file {0}.")
  public static final String readKeyErrorMessage;

  @I18NMessage("Error reading key from file {0}.")
  public static final String readKeyFileErrorMessage;

  @I18NMessage("Failed to close output stream.")
  public static final String closeFailedMessage;

  @I18NMessage("Error reading license key from byte array.")
  public static final String byteArrayReadErrorMessage;

  @I18NMessage("Your hardware/system configuration has changed (0x {0}).  License key re-activation required.")
  public static final String hardwareChangedMessage;

  @I18NMessage("Your hardware/system configuration appeared to have changed (0x {0}).  License key re-activation required.")
  public static final String hardwareAppearedChangedMessage;

  @I18NMessage("Uncaught exception while reading key.")
  public static final String uncaughtReadMessage;

  @I18NMessage("Error getting license attribute from local system")
  public static final String attributeErrorMessage;

  @I18NMessage("License key file not found {0}")
  public static final String keyFileNotFoundMessage;

  @I18NMessage("Server startup failed: access denied  {0}")
  public static final String accessDeniedMessage;

  /**
   * The JVM creates the instance only when InstanceHolder is first referenced, so the constructor,
   * and with it the first load, runs once. Later getInstance calls with another directory update
   * configDir but return the same instance; reload must be called to read the new location.
   */
  private static class InstanceHolder {
    private static final LicenseManager instance = new LicenseManager();
  }

  private static LicenseManager instance = null;

  /**
   * A null directory returns null and leaves configDir unchanged.
   */
  public static synchronized LicenseManager getInstance(String directory) {
    if (directory == null)
      return null;

    configDir = directory;
    return InstanceHolder.instance;
  }

  /**
   * Returns null until some getInstance call has set configDir; otherwise it may be the call that
   * constructs the instance.
   */
  public static synchronized LicenseManager getExistingInstance() {
    if (configDir == null)
      return null;

    return InstanceHolder.instance;
  }

  private boolean valid = false;

  /**
   * Each load sets this to true; only a parse failure whose cause chain contains strings[0] sets
   * it to false.
   */
  public static boolean initialized = true;

  @Override
  public boolean isActive() {
    // With the enabled feature, the key decides: expiry or the expired flag win over valid.
    // Without it, the result is ActivationManager's validity and the local flags are ignored.
    if (isEnabled()) {
      if (isPastExpiry() || isExpired())
        return false;
      return valid;
    }
    return ActivationManager.getInstance().isValid();
  }

  private boolean activated = false;

  public boolean isActivated() {
    return activated;
  }

  public void setActivated(boolean activated) {
    this.activated = activated;
  }

  private boolean revoked = false;
  private boolean licenseFilePresent = false;
  private SafeArchiveReader keyFile = null;
  private Hashtable<Long, StatusMessage> recordsById = null;
  private Hashtable<Long, CDP3Feature> featuresById = null;
  private long sequenceNumber = -1L;
  private boolean evaluation = false;
  private boolean expired = false;

  public boolean isExpired() {
    return expired;
  }

  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public boolean isEvaluation() {
    return evaluation;
  }

  /**
   * Passing false does not restore valid; only a successful load sets it again.
   */
  public void setEvaluation(boolean evaluation) {
    this.evaluation = evaluation;

    // Setting this flag invalidates the license.
    if (evaluation) {
      valid = false;
    }
  }

  private boolean restricted = false;

  public boolean isRestricted() {
    return restricted;
  }

  public void setRestricted(boolean restricted) {
    this.restricted = restricted;

    // Setting this flag invalidates the license.
    if (restricted) {
      valid = false;
    }
  }

  private UUID hostUuid = null;
  private long expiry = 0l;
  private String pendingError = null;
  private List<String> licensedHosts;
  public static String configDir = null;

  /**
   * Catching Throwable means a failed first load still leaves an instance, with empty maps and
   * valid false.
   */
  private LicenseManager() {
    recordsById = new Hashtable<>();
    featuresById = new Hashtable<>();

    try {
      loadLicenseFile();
    } catch (Throwable t) {
      log.error(uncaughtReadMessage, t);
    }
  }

  /**
   * Clears state without reading the file again; call reload to repopulate.
   */
  public void reset() {
    this.valid = false;
    this.activated = false;
    this.revoked = false;
    this.licenseFilePresent = false;
    this.keyFile = null;

    this.sequenceNumber = -1L;

    this.evaluation = false;
    this.expired = false;
    this.restricted = false;

    this.hostUuid = null;
    this.expiry = 0l;

    this.pendingError = null;

    if (recordsById != null) {
      this.recordsById.clear();
    }

    if (this.featuresById != null) {
      this.featuresById.clear();
    }

    if (licensedHosts != null) {
      licensedHosts.clear();
    }
  }

  public boolean isLicenseFilePresent() {
    return licenseFilePresent;
  }

  public boolean isRevoked() {
    return revoked;
  }

  /**
   * Expiry is stored in hours since the epoch, e.g. 24 hours gives 86,400,000 ms, one day after
   * the epoch.
   */
  public static Date fromHours(long hours) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(new Date(hours * 60 * 60 * 1000L));
    return calendar.getTime();
  }

  public Date getExpiryDate() {
    // Without the enabled feature, an active activation manager supplies the expiry date.
    if (!isEnabled()) {
      ActivationManager activationManager = ActivationManager.getInstance();
      if (activationManager.isActive()) {
        return ActivationManager.getInstance().getExpiryDate();
      }
    }
    return fromHours(expiry);
  }

  public boolean isPastExpiry() {
    // Without the enabled feature, an active activation manager decides the expiry.
    if (!isEnabled()) {
      if (ActivationManager.getInstance().isActive()) {
        return ActivationManager.getInstance().isExpired();
      }
    }

    // An expiry of 0 means the key set no expiry, so it never counts as past.
    if (expiry != 0L) {
      int result = getExpiryDate().compareTo(new Date());
      if (result < 0)
        return true;
      else
        return false;
    }

    return false;
  }

  public void reload() {
    loadLicenseFile();
  }

  private void loadLicenseFile() {
    initialized = true;

    FileInputStream fis;
    byte[] arr;
    File directory = null;
    File file;

    // Flags are cleared first so any early return below leaves the license inactive. Fields such
    // as hostUuid and the maps keep values from the previous load until they are overwritten.
    clearPendingError();
    activated = false;
    valid = false;
    revoked = false;
    licenseFilePresent = false;

    try {
      // File(String) throws NullPointerException for a null path, which is how a missing configDir
      // is detected here.
      directory = new File(configDir);
    } catch (NullPointerException npe) {
      log.error(npe, configDirNullMessage);
      return;
    }

    // The key file name is the second decoded string, resolved inside the configuration directory.
    file = new File(directory, strings[1]);

    try {
      if (file.exists()) {
        licenseFilePresent = true;
      } else {
        log.warn(keyFileNotFoundMessage, file.getAbsolutePath());
        return;
      }

      if (!file.isFile()) {
        log.error(licenseFileNotRegularMessage, file.getAbsolutePath());
        return;
      }

      fis = null;

      lock.lock();

      try {
        try {
          fis = new FileInputStream(file);
        } catch (FileNotFoundException fnfe) {
          log.error(fnfe, openFailedMessage, file.getAbsolutePath());
          return;
        } catch (SecurityException se) {
          log.error(se, openFailedMessage, file.getAbsolutePath());
          return;
        }

        try {
          // The buffer is sized from available() and filled by a single read call.
          arr = new byte[fis.available()];
          fis.read(arr);
        } catch (IOException ioe) {
          log.error(ioe, readKeyFileErrorMessage);
          return;
        }

      } finally {
        if (fis != null) {
          try {
            fis.close();
            fis = null;
          } catch (IOException ioe) {
            log.error(ioe, closeFailedMessage);
          }
        }

        lock.unlock();
      }

      try {
        keyFile = new SafeArchiveReader(arr, 0, arr.length);
      } catch (Exception e) {
        // A parse failure whose cause chain mentions strings[0] is not logged; it only marks the
        // manager as not initialized.
        if (causeChainContains(e, strings[0])) {
          initialized = false;
          return;
        }

        log.error(e, byteArrayReadErrorMessage);
        return;
      }

      // Reader values map onto fields: warnings become the licensed hosts, creation time the
      // expiry in hours, and type the sequence number used by the policy checks.
      licensedHosts = keyFile.getWarnings();
      hostUuid = keyFile.getUuid();
      expiry = keyFile.getCreationTime();
      sequenceNumber = keyFile.getType();

      recordsById.clear();

      for (StatusMessage status : keyFile.getEntries()) {
        // A duplicate status code replaces the earlier record; features below follow the same
        // rule.
        Long lid = new Long(status.getStatusCode());
        recordsById.put(lid, status);
      }

      featuresById.clear();

      for (CDP3Feature feature : keyFile.getFeatures()) {
        Long lid = new Long(feature.getFeature());
        featuresById.put(lid, feature);
      }

      // This record is optional. When present, its message must match the local hardware id,
      // otherwise the license is marked revoked and stays invalid. The log shows the code in
      // upper-case hex.
      StatusMessage message = recordsById.get(new Long(3974881762L));

      if (message != null) {
        try {
          if (!HardwareId.matches(message.getMessage())) {
            revoked = true;
            log.error(hardwareAppearedChangedMessage, Long.toHexString(3974881762L).toUpperCase());
            return;
          }
        } catch (Exception e) {
          log.error(e, attributeErrorMessage);
          return;
        }
      }

      // This optional record must equal, byte for byte, the X.509 encoding of the locally loaded
      // public key. A mismatch leaves the license invalid but does not set revoked.
      message = recordsById.get(new Long(3974881763L));

      if (message != null) {
        byte[] publicKeyBytes;

        try {
          publicKeyBytes = RsaKeys.getX509Encoding(RsaKeys.loadKeyPair().getPublic());
        } catch (Exception e) {
          log.error(e, attributeErrorMessage);
          return;
        }

        if (!Arrays.equals(publicKeyBytes, message.getMessageBytes())) {
          log.error(hardwareAppearedChangedMessage, Long.toHexString(3974881763L).toUpperCase());
          return;
        }
      }

      // Reached only when both optional checks passed or their records were absent.
      valid = true;
      activated = true;
    } catch (SecurityException se) {
      log.error(accessDeniedMessage, file.getAbsolutePath());
    }
  }

  /**
   * Walks the exception and its causes, comparing each message with the trimmed substring. For
   * example, a wrapper whose cause's message contains it returns true on the second pass. A null
   * throwable or a blank substring returns false.
   */
  public static boolean causeChainContains(Throwable t, String substr) {
    if (t == null)
      return false;

    if (substr == null || substr.trim().length() == 0)
      return false;

    String sub = substr.trim();

    Throwable tCause = t;

    do {
      if (tCause.getMessage() != null && tCause.getMessage().contains(sub))
        return true;
      tCause = tCause.getCause();
    } while (tCause != null);

    return false;
  }

  /**
   * Get a specified feature object from the key.
   */
  @Override
  public CDP3Feature getFeature(long featureCode) {
    return featuresById.get(new Long(featureCode));
  }

  @Override
  public long getSequenceNumber() {
    return sequenceNumber;
  }

  @Override
  public UUID getUuid() {
    return hostUuid;
  }

  @Override
  public long getSize() {
    return expiry;
  }

  @Override
  public boolean isReady() {
    // True only when the key carried a positive expiry value.
    return expiry > 0L;
  }

  @Override
  public boolean isLocked() {
    return CDP3Feature.booleanValue(getFeature(3974883048L));
  }

  @Override
  public boolean isDirty() {
    return CDP3Feature.booleanValue(getFeature(3974883056L));
  }

  /**
   * These policy checks classify the sequence number, which is -1 until a key has been parsed.
   */
  public boolean hasPolicyOne() {
    return SafeKeyTool.isTypeOneId(getSequenceNumber());
  }

  public boolean hasPolicyTwo() {
    return SafeKeyTool.isTypeTwoId(getSequenceNumber());
  }

  public boolean hasPolicyThree() {
    return SafeKeyTool.isTypeThreeId(getSequenceNumber());
  }

  public boolean hasPolicyFour() {
    return SafeKeyTool.isTypeFourId(getSequenceNumber());
  }

  /**
   * A missing feature counts as disabled, which sends isActive and expiry questions to
   * ActivationManager.
   */
  public boolean isEnabled() {
    CDP3Feature feature = getFeature(3974883058L);
    if (feature == null)
      return false;
    return feature.getValueAsBoolean();
  }

  /**
   * A missing feature yields 0. The feature value is narrowed to int by the cast, and getMaxAgents
   * does the same.
   */
  public int getMaxNodes() {
    CDP3Feature feature = getFeature(3974883057L);
    if (feature == null)
      return 0;
    return (int) feature.getValue();
  }

  public int getMaxAgents() {
    CDP3Feature feature = getFeature(3974883059L);
    if (feature == null)
      return 0;
    return (int) feature.getValue();
  }

  public List<String> getLicensedHosts() {
    return licensedHosts;
  }

  /**
   * Synchronized on the instance, so it waits for any other synchronized instance method.
   */
  private synchronized void clearPendingError() {
    pendingError = null;
  }

  public static boolean testMode;
  private static final String[] strings;
  static {
    byteArrayReadErrorMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\Xg5>_[l3:\013\027l$:\026\027{3)\035H");
    uncaughtReadMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\Op\":\007]v5v\000_\177%");
    readKeyFileErrorMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\H{ ?_Q{8v\024Sr$v\027Hl.)");
    attributeErrorMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\[j5)\033Xk5>__l34\000");
    closeFailedMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\Yr.(\027\027x 2\036_z");
    startingMessage = decode("\026\027Im <\027I0\0152\021_p2>?[p <\027H02/\023Hj(5\025");
    hardwareAppearedChangedMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\R\1773?\005[l$v\023Jn$:\000_zl8\032[p&>\026");
    openFailedMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\Un$5_\\\177(7\027^");
    configDirNullMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\Yq/=\033]3%2\000\027p47\036");
    hardwareChangedMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\R\1773?\005[l$v\021R\177/<\027^");
    licenseFileNotRegularMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\Vw\">\034I{l=\033V{l5\035N33>\025Or )");
    readKeyErrorMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\H{ ?_Q{8v\027Hl.)");
    keyFileNotFoundMessage = decode("\026\027Im <\027I0\0152\021_p2>?[p <\027H0*>\013\027x(7\027\027p./_\\q45\026");
    accessDeniedMessage = decode("\036\000Hq3(\\vw\">\034I{\014:\034[y$)\\[}\">\001I3%>\034S{%");

    // strs[0] is the substring matched by causeChainContains during parsing; strs[1] is the key
    // file name.
    String[] strs = new String[2];
    strs[0] = decode("\0211\177>\":\034Tq5{\023Oj)>\034Nw\":\006_>53\027\032n34\004Sz$)");
    strs[1] = decode("7\033Y{/(\027\024u$\"");
    strings = strs;
  }

  /**
   * XORs each character with a five-character key, cycling by index: index 7 uses key position 2.
   * Applying it twice returns the input. The result is interned, so equal decoded strings share
   * one instance.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    for (int ai = 0; len > ai; ai++) {
      chars[ai] = (char) (chars[ai] ^ "[r:\u001eA".charAt(ai % 5));
    }
    return new String(chars).intern();
  }
}

package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The state of this server's activation, read from the activation file that LicenseActivator
 * (online) and ActivationRequest2.applyActivation (manual) write to the configuration directory.
 * The file is an archive of the licence server, read and checked like the licence key file.
 */
public class ActivationManager {
    private static final Logger log = LoggerFactory.getLogger(ActivationManager.class);

    @I18NMessage("Activation file not found {0}")
    public static final String activationFileNotFoundMessage = "Messages.ActivationManager.activation-file-not-found";

    @I18NMessage("Activation file {0} could not be read or is not valid for this server.")
    public static final String activationFileInvalidMessage = "Errors.ActivationManager.activation-file-invalid";

    /** The activation file's name, as LicenseActivator writes it. */
    public static final String activationFileName = "activation.dat";

    private static class InstanceHolder {
        private static final ActivationManager instance = new ActivationManager();
    }

    public static ActivationManager getInstance() {
        return InstanceHolder.instance;
    }

    private boolean active = false;
    private long expiry = 0L;

    private ActivationManager() {
        reloadActivation();
    }

    /** An activation was read and checked. */
    public synchronized boolean isActive() {
        return active;
    }

    /** An activation was read and checked, and it has not expired. */
    public synchronized boolean isValid() {
        return active && !isExpired();
    }

    public synchronized boolean isExpired() {
        return expiry != 0L && getExpiryDate().compareTo(new Date()) < 0;
    }

    public synchronized Date getExpiryDate() {
        return LicenseManager.fromHours(expiry);
    }

    /** 1 when an activation was read and checked, else 0. */
    public synchronized int getActivationCount() {
        return active ? 1 : 0;
    }

    public void refresh() {
        reloadActivation();
    }

    public synchronized void reloadActivation() {
        active = false;
        expiry = 0L;

        File file = new File(GlobalUtil.configDir, activationFileName);
        if (!file.isFile()) {
            log.info(activationFileNotFoundMessage, file.getAbsolutePath());
            return;
        }

        byte[] data;
        LicenseManager.lock.lock();
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            log.error(e, activationFileInvalidMessage, file.getAbsolutePath());
            return;
        } finally {
            LicenseManager.lock.unlock();
        }

        try {
            SafeArchiveReader reader = new SafeArchiveReader(data, 0, data.length);
            StatusMessage hardware = null;
            for (StatusMessage m : reader.getEntries()) {
                if (m.getStatusCode() == 3974881762L) {
                    hardware = m;
                }
            }
            if (hardware == null || !HardwareId.matches(hardware.getMessage())) {
                log.error(activationFileInvalidMessage, file.getAbsolutePath());
                return;
            }
            expiry = reader.getCreationTime();
            active = true;
        } catch (Exception e) {
            log.error(e, activationFileInvalidMessage, file.getAbsolutePath());
        }
    }
}

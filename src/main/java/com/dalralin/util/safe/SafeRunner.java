package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Sets up the licence services when the general service starts (ServiceWrapper).
 */
public class SafeRunner {
    private static final Logger log = LoggerFactory.getLogger(SafeRunner.class);

    @I18NMessage("The license services could not read the configuration directory.")
    public static final String configDirUnreadableMessage = "Errors.SafeRunner.config-dir-unreadable";

    @I18NMessage("The license key file in {0} could not be read.")
    public static final String licenseFileUnreadableMessage = "Errors.SafeRunner.license-file-unreadable";

    @I18NMessage("License services ready: licensed {0}, activated {1}")
    public static final String servicesReadyMessage = "Messages.SafeRunner.services-ready";

    /**
     * Loads the licence key file and the activation file of the configuration directory.
     */
    public static void prepareServices() {
        LicenseManager.getInstance(GlobalUtil.configDir);
        ActivationManager.getInstance();
    }

    /**
     * Refuses what the licence services could not read; a missing licence is no error here,
     * the per-feature checks decide what an unlicensed server may do.
     */
    public static void validateServices() throws ServerException {
        LicenseManager manager = LicenseManager.getExistingInstance();
        if (manager == null) {
            throw new ServerException(configDirUnreadableMessage);
        }
        if (manager.isLicenseFilePresent() && !manager.isActivated() && !manager.isRevoked()) {
            throw new ServerException(licenseFileUnreadableMessage, LicenseManager.configDir);
        }
    }

    public static void finishSetup() {
        GeneralServiceHolder.initialized = true;
        log.info(servicesReadyMessage, Boolean.valueOf(LicenseManager.getExistingInstance().isActive()),
                Boolean.valueOf(ActivationManager.getInstance().isActive()));
    }
}

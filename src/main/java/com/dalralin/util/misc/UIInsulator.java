package com.dalralin.util.misc;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.safe.ActivationManager;
import com.dalralin.util.safe.ActivationRequest2;
import com.dalralin.util.safe.LicenseActivator;
import com.dalralin.util.safe.LicenseManager;

import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * What the UI, the facades and the tasks read of the licence (LicenseManager) and of this
 * server's activation (ActivationManager). Without a licence the server is unlicensed: not
 * valid, no edition, no counts.
 */
public class UIInsulator {
    private static final Logger logger = LoggerFactory.getLogger(UIInsulator.class);

    @I18NMessage("Activation failed: {0}")
    public static final String ACTIVATION_FAILED = "Errors.UIInsulator.activation-failed";

    @I18NMessage("The activation data was not accepted: it is not a valid activation of this server.")
    public static final String ACTIVATION_NOT_ACCEPTED = "Errors.UIInsulator.activation-not-accepted";

    @I18NMessage("The activation data could not be applied.")
    public static final String ACTIVATION_NOT_APPLIED = "Errors.UIInsulator.activation-not-applied";

    /** The product id activations are requested for when there is no licence to take it from. */
    public static final long DEFAULT_PRODUCT_CODE = 3974885627L;

    private static final UIInsulator instance = new UIInsulator();

    private String activationErrorMessage = null;

    private UIInsulator() {
    }

    public static UIInsulator getInstance() {
        return instance;
    }

    private LicenseManager getLicense() {
        return LicenseManager.getExistingInstance();
    }

    /** A licence was read and is active. */
    public boolean isValid() {
        LicenseManager license = getLicense();
        return license != null && license.isActive();
    }

    /** The licence is a free trial. */
    public boolean isTrial() {
        LicenseManager license = getLicense();
        return license != null && license.isEnabled();
    }

    /** The licence carries its own expiry date. */
    public boolean isTimeLimited() {
        LicenseManager license = getLicense();
        return isValid() && license.isEnabled() && license.isReady();
    }

    public Date getTimeLimit() {
        LicenseManager license = getLicense();
        return license == null ? null : license.getExpiryDate();
    }

    /** The activation supplies an expiry date to report. */
    public boolean isTimeLimitReportEnabled() {
        return ActivationManager.getInstance().isActive();
    }

    public Date getExpiry() {
        return ActivationManager.getInstance().getExpiryDate();
    }

    public boolean isPooledLicense() {
        LicenseManager license = getLicense();
        return isValid() && license.isDirty();
    }

    public boolean isStandardEdition() {
        return isValid() && getLicense().hasPolicyOne();
    }

    public boolean isAdvancedEdition() {
        return isValid() && getLicense().hasPolicyTwo();
    }

    public boolean isEnterpriseEdition() {
        return isValid() && getLicense().hasPolicyThree();
    }

    public String getLicenseKey() {
        LicenseManager license = getLicense();
        if (license == null || license.getUuid() == null) {
            return null;
        }
        return license.getUuid().toString();
    }

    public Integer getLicenseAgentCount() {
        return isValid() ? getLicense().getMaxNodes() : 0;
    }

    public Integer getLicenseMySqlBackupCount() {
        return isValid() ? getLicense().getMaxAgents() : 0;
    }

    /** The product id of the licence, or the default product without one. */
    public long getServerProductCode() {
        LicenseManager license = getLicense();
        if (license == null || license.getSequenceNumber() < 0) {
            return DEFAULT_PRODUCT_CODE;
        }
        return license.getSequenceNumber();
    }

    private String getServerUuid() {
        String key = getLicenseKey();
        return key != null ? key : UUID.randomUUID().toString();
    }

    /**
     * Activates the product key online with the licence server. On failure the root cause's
     * message is kept for getActivationErrorMessage.
     */
    public void runActivation(String productKey, String licenseName, long productId) throws ServerException {
        activationErrorMessage = null;
        try {
            new LicenseActivator().activate(getServerUuid(), productKey, productId);
        } catch (ServerException e) {
            activationErrorMessage = LicenseActivator.getRootCauseMessage(e);
            logger.error(e, ACTIVATION_FAILED, activationErrorMessage);
            throw e;
        }
        LicenseManager license = getLicense();
        if (license != null) {
            license.reload();
        }
    }

    public String getActivationErrorMessage() {
        return activationErrorMessage;
    }

    /**
     * Applies activation data obtained offline (for the request of getEncodedString); it must
     * make this server's activation valid.
     */
    public void manualActivation(byte[] activationData) throws UIInsulatorException {
        try {
            ActivationRequest2.applyActivation(activationData);
        } catch (Exception e) {
            throw new UIInsulatorException(e, ACTIVATION_NOT_APPLIED);
        }
        if (!ActivationManager.getInstance().isValid()) {
            throw new UIInsulatorException(ACTIVATION_NOT_ACCEPTED);
        }
    }

    /** The encrypted activation request for offline activation of the product key. */
    public String getEncodedString(String productKey, String licenseName) throws Exception {
        return ActivationRequest2.generateActivation(getServerUuid(), productKey);
    }

    public static class UIInsulatorException extends LocalizedException {
        private static final long serialVersionUID = 1L;

        public UIInsulatorException(String msgKey) {
            super(msgKey);
        }

        public UIInsulatorException(Throwable cause, String msgKey) {
            super(cause, msgKey);
        }
    }
}

/*
 * Runs a license-expiry check as a ReportRunner step. report reads the hardware id, loads the
 * public key and asks the activation service for the key's Expiration, then caches the expired
 * flag and expiry date. onSuccess logs the outcome, isReportable limits checks to active keys, and
 * checkExpired combines the cached flag with the retry state. Before report succeeds, expired is
 * false and the expiry date is null.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Expiration;
import com.dalralin.util.key.KeyException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

import mazz.i18n.annotation.I18NMessage;

public class LicenseExpirationCheck extends ReportRunner {

    @I18NMessage("isExpired = {0}; expireDate = {1}")
    public static final String expirationDebugMessage = "";

    @I18NMessage("Time limit check successful. License key is expired.")
    public static final String expiredInfoMessage = "";

    @I18NMessage("Time limit check successful. License key is not expired.")
    public static final String notExpiredInfoMessage = "";

    @I18NMessage("Error retrieving hardware configuration.")
    public static final String hardwareErrorMessage = "";

    @I18NMessage("Error heartbeat pinging DalraLin.")
    public static final String heartbeatErrorMessage = "";

    private boolean expired;

    private Date expireDate;

    public static boolean licenseChecked = false;

    public LicenseExpirationCheck(final ProtectionState protection, final long initialCount,
            final long limit, final String code) {
        super(protection, initialCount, limit, code);
    }

    @Override
    protected void report() throws LicenseException, ServerException, ActivationException {
        final Object bindName = null;

        final String hardwareId;
        // An IOException is rethrown as a ServerException carrying the hardware message key, so
        // callers handle one exception type.
        try {
            hardwareId = HardwareId.readHardwareId();
        } catch (final IOException e) {
            throw new ServerException(hardwareErrorMessage, e);
        }

        final Object bindInterface = null;

        final PublicKey publicKey = RsaKeys.loadKeyPair().getPublic();
        final Expiration expiration;
        // The key's value goes to the service as a string, with the hardware id and public key; a
        // KeyException is rethrown as a ServerException with the heartbeat message.
        try {
            expiration = ActivationClient.getInstance().activate()
                                                       .getExpiration(getKey().getKeyValue()
                                                                                                               .toString(),
                                                                      hardwareId,
                                                                      publicKey);
        } catch (final KeyException e) {
            throw new ServerException(heartbeatErrorMessage, e);
        }

        // These fields are set only here, after both remote steps have succeeded.
        this.expired = expiration.isExpired();
        this.expireDate = expiration.getExpireDate();

        if (RsaKeys.isDebug || logger.isDebugEnabled())
            logger.debug(expirationDebugMessage, this.expired, this.expireDate);
    }

    @Override
    protected void onSuccess() {
        // When RsaKeys.isDebug is set, the not-expired message is logged whatever the cached flag
        // holds.
        if (RsaKeys.isDebug || (!expired))
            logger.info(notExpiredInfoMessage);
        else
            logger.info(expiredInfoMessage);
    }

    @Override
    public boolean isReportable() {
        return getKey().isActive();
    }

    public boolean checkExpired() {
        // If the manager is enabled, a pending retry also counts as expired, and an inactive key
        // always gives false; for example, expired false, manager enabled, isRetrying true and an
        // active key give true.
        boolean result = expired;
        final LicenseManager magazine = LicenseManager.getExistingInstance();
        if (magazine.isEnabled())
            result = result || isRetrying();
        return getKey().isActive() && result;
    }

    public Date getExpireDate() {
        return this.expireDate;
    }

}

/*
 * Holds an expired flag and an expiry date, both set once in the constructor, in a serializable
 * form.
 */
package com.dalralin.util.key;

import java.io.Serializable;
import java.util.Date;

/**
 * The licence server's answer to an expiration query.
 */
public class Expiration implements Serializable {

    /**
     * A fixed value of 1, so serialized copies stay readable as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private boolean expired;

    private Date expireDate;

    public Expiration(boolean expired, Date expireDate) {
        this.expired = expired;
        this.expireDate = expireDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public Date getExpireDate() {
        return expireDate;
    }
}

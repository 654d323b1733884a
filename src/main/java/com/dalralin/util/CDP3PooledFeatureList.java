/*
 * Collects CDP3Feature values in a list, which getFeatureList returns directly rather than as a
 * copy, together with an error message. The status counts as OK while that message is null, empty
 * or whitespace.
 */
package com.dalralin.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class CDP3PooledFeatureList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The collection to contain the features
     */
    private final Collection<CDP3Feature> featureList = new ArrayList<CDP3Feature>();

    private String errMsg = null;

    public void addFeature(CDP3Feature feature) {
        featureList.add(feature);
    }

    public Collection<CDP3Feature> getFeatureList() {
        return featureList;
    }

    /**
     * A null errMsg, which is the starting state, counts as OK, and so does a blank one.
     */
    public boolean isStatusOk() {
        return StringUtils.isBlank(errMsg);
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

}

package com.dalralin.util;

import com.dalralin.util.safe.Activatable;

import java.io.Serializable;

/**
 * Represents a CDP3 feature identifier together with its value.
 * <p>
 * For features that only have an enabled/disabled state, any value
 * greater than 0 means the feature is enabled.
 */
public class CDP3Feature implements Activatable, Serializable {

	private static final long serialVersionUID = 1L;

	/** The ids of the CDP3 features */
	public static final long[] validFeatures = { 3974883046L, 3974883047L, 3974883048L, 3974883049L,
			3974883050L, 3974883051L, 3974883052L, 3974883053L, 3974883054L, 3974883055L, 3974883056L,
			3974883057L, 3974883058L, 3974883059L };

	/** The feature value 0xFFFFFFFF used to express an unlimited value */
	public static final long UNLIMITED = 0x00000000FFFFFFFFL;

	/** The 8 byte feature ID */
	protected long feature;

	/** The 4 byte feature value as an unsigned value */
	protected long value;

	/**
	 * Constructs a new feature
	 * @param feature The feature ID
	 * @param value The 4 byte feature value as an unsigned value
	 */
	public CDP3Feature(long feature, long value) {
		this.feature = feature;
		this.value = value;
	}

	/**
	 * Gets the feature identifier for this feature
	 * @return The 8 byte feature ID
	 */
    public long getFeature() {
        return feature;
    }

	/**
	 * Sets the feature identifier for this feature
	 * @param feature The 8 byte feature ID
	 */
    public void setFeature(long feature) {
        this.feature = feature;
    }

	/**
	 * Gets the feature value for the feature
	 * @return The 4 byte feature value as an unsigned long type
	 */
    public long getValue() {
        return value;
    }

	/**
	 * Sets the feature value for the feature
	 * @param value The 4 byte feature value as an unsigned long type
	 */
    public void setValue(long value) {
        this.value = value;
    }

	/**
	 * The feature value as a boolean type. This allows to know whether
	 * a feature is enabled or not.
	 * @return {@code true} if the feature is enabled otherwise
	 *        {@code false}
	 */
    public boolean getValueAsBoolean() {
        return booleanValue(this);
    }

	/**
	 * The feature value as a string type. This checks the feature
	 * for the expected type, boolean or numeric, and formats the
	 * value for display based on the type of feature.
	 * @return The feature value as a formatted string  
	 */
    public String getValueAsString() {
        return valueToString(feature, value);
    }

	/**
	 * Returns the feature and feature value formatted as a string.
	 * @return The feature and feature value
	 */
	@Override
	public String toString() {
		StringBuffer b;
		b = new StringBuffer();
		b.append(featureToString(feature));
		b.append(": ");
		b.append(valueToString(feature, value));
		return b.toString();
	}

	/**
	 * Returns the feature formatted as a string.
	 * @return The feature as a formatted string
	 */
    public String getFeatureAsString() {
        return featureToString(feature);
    }

	/**
	 * Checks to see if the feature is unlimited
	 * @return {@code true} if the feature value is unlimited otherwise
	 *        {@code false}
	 */
	public boolean isUnlimited() {
		return value == UNLIMITED;
	}

    public boolean isBooleanFeature() {
        return isBooleanFeature(feature);
    }

	/**
	 * Checks to see if the feature is a metered billing compatible feature
	 * @return {@code true} if the feature value is metered billing compatible
	 *        otherwise {@code false}
	 */
    public boolean isMeteredBillingCompatible() {
        return isMeteredBillingCompatible(feature);
    }

    /**
     * Converts the feature name into a feature identifier
     * @param feature The feature name
     * @return The feature identifier, or -1 if the name is unknown
     */
    public static long featureToLong(String feature) {
        // Names must match exactly, case included; any other string gives -1, which is never a
        // valid id.
        if (feature.equals("Linux Agents"))
            return 3974883046L;
        else if (feature.equals("Linux Control Panel Agents"))
            return 3974883047L;
        else if (feature.equals("CDP3 Generic Agents"))
        	return 3974883057L;
        else if (feature.equals("Metered Billing"))
        	return 3974883048L;
        else if (feature.equals("CDP for Control Panels Add-on"))
            return 3974883049L;
        else if (feature.equals("CDP for MySQL Add-ons"))
            return 3974883050L;
        else if (feature.equals("FTP"))
            return 3974883051L;
        else if (feature.equals("Disk Usage Limit"))
            return 3974883052L;
        else if (feature.equals("Windows Agents"))
            return 3974883053L;
        else if (feature.equals("Service Provider API Add-on"))
            return 3974883054L;
        else if (feature.equals("Archiving Add-ons"))
            return 3974883055L;
        else if (feature.equals("Pooled License"))
            return 3974883056L;
        else if (feature.equals("Free Trial"))
            return 3974883058L;
        else if (feature.equals("MySql Backups(CDP3)"))
            return 3974883059L;
        return -1;
    }

    /**
     * Converts the feature identifier into a string value
     * @param feature the feature identifier as a long value
     * @return the feature name, or "unknown" if the identifier is unknown
     */
    public static String featureToString(long feature) {
        // Every id in validFeatures has a name here; an id not matched by any branch is reported
        // as "unknown".
        if (feature == 3974883046L)
            return "Linux Agents";
        else if (feature == 3974883047L)
            return "Linux Control Panel Agents";
        else if (feature == 3974883057L)
        	return "CDP3 Generic Agents";
        else if (feature == 3974883048L)
        	return "Metered Billing";
        else if (feature == 3974883049L)
            return "CDP for Control Panels Add-on";
        else if (feature == 3974883050L)
        	return "CDP for MySQL Add-ons";
        else if (feature == 3974883051L)
            return "FTP";
        else if (feature == 3974883052L)
            return "Disk Usage Limit";
        else if (feature == 3974883053L)
            return "Windows Agents";
        else if (feature == 3974883054L)
            return "Service Provider API Add-on";
        else if (feature == 3974883055L)
            return "Archiving Add-ons";
        else if (feature == 3974883056L)
            return "Pooled License";
        else if (feature == 3974883057L)
        	return "CDP3 Generic Agents";
        else if (feature == 3974883058L)
            return "Free Trial";
        else if (feature == 3974883059L)
        	return "MySql Backups(CDP3)";
        return "unknown";
    }

    /**
     * Checks the the specified feature is one of the valid CDP3 features
     *
     * @param feature a valid CDP3 feature as a long value.
     * @return {@code true} the feature is one of the valid CDP3 features;
     *        otherwise {@code false} indicates the feature is unknown
     */
    public static boolean isValidFeature(long feature) {
    	// Linear scan over the fixed id list, so adding an id to the array is enough for it to be
    	// accepted here.
    	for (int i = 0; i < validFeatures.length; ++i) {
    		if (feature == validFeatures[i]) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Only these two ids count; both are also boolean features.
     */
    public static boolean isMeteredBillingCompatible(long feature) {
    	return (feature == 3974883049L || feature == 3974883051L);
    }

	/**
	 * Checks to see if the feature is a boolean feature. A boolean feature is
	 * any feature that can only be enabled or disabled.
	 * @return {@code true} if the the feature can only be enabled or disabled
	 *        otherwise {@code false}
	 */
    public static boolean isBooleanFeature(long feature) {
		// Ids not listed here, including unknown ones, are treated as numeric and formatted as a
		// number or "unlimited".
		return (feature == 3974883058L
				|| feature == 3974883048L
				|| feature == 3974883049L
				|| feature == 3974883051L
				|| feature == 3974883054L
				|| feature == 3974883056L);
	}

	/**
	 * Checks to see if the feature is enabled. This is the same as converting
	 * the value to a boolean value.
	 * @return {@code true} if the the feature is not null and enabled otherwise
	 *        {@code false}
	 */
	public static boolean booleanValue(CDP3Feature feature) {
		// A null feature counts as disabled.
		return (feature != null && booleanValue(feature.getValue()));
	}

    /** A value greater than 0 means enabled. */
    public static boolean booleanValue(long value) {
        // Zero and negative values mean disabled; any positive value, UNLIMITED included, means
        // enabled.
        return value > 0;
    }

    /** Converts an enabled state into a feature value of 1 or 0. */
    public static long valueOf(boolean value) {
        return (value) ? 1L : 0L;
    }

    /**
     * Formats a feature value as a boolean for boolean features, as
     * "unlimited" for the unlimited value, otherwise as a number.
     */
    public static String valueToString(long feature, long value) {
    	// The boolean check runs first, so a boolean feature holding UNLIMITED prints "true", not
    	// "unlimited".
    	if (isBooleanFeature(feature)) {
    		return Boolean.toString(booleanValue(value));
    	}
        return (value == UNLIMITED) ? "unlimited" : Long.toString(value);
    }

}

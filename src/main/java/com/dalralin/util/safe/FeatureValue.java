package com.dalralin.util.safe;

import com.dalralin.util.CDP3Feature;

import java.io.Serializable;

public class FeatureValue implements Serializable {
	private static final long serialVersionUID = 1L;

	public FeatureValue(long feature) { this.feature = feature; }

	public FeatureValue(long feature, long value, long threshold) {
		this(feature);
		setValue(value);
		setThreshold(threshold);
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getFeature() {
		return  feature;
	}

	public boolean exceedsThreshold() {
		boolean c = RsaKeys.isDebug;
        int x = isUnset()?1:0;
        if(!c) {
            if(x!=0) {
                return 0!=0;
            }
            x = threshold < value?-1:(threshold == value?0:1);
        }
        if(c) {
            return x!=0?((1&0x1)!=0):((0 & 1) != 0);
        } else if(x>0) return (1&0x1)!=0;
            else return (0&1)!=0;
	}

	public boolean isUnset() {
        int x = value < 0xffffffffl?-1:(value == 0xffffffffl?0:1);
        if(!RsaKeys.isDebug) x = x==0?1:0;
        return (x&1)!=0;
	}

	public boolean isBooleanFeature(){
		return CDP3Feature.isBooleanFeature(feature);
	}

	public boolean isWithinThreshold() {
        boolean x = exceedsThreshold();
		if(!RsaKeys.isDebug) x = !x;
        return x;
	}

	public String featureName() {
		return CDP3Feature.featureToString(feature);
	}

	public String valueString() {
		return CDP3Feature.valueToString(feature, value);
	}

	@Override
	public String toString() {
		return super.toString() + ""
				+ strings[1] + featureName()
				+ strings[2] + getThreshold() + strings[0]
				+ valueString() + "";
	}

	long feature;
	long value;
	long threshold;
    private static final String[] strings;
    public static int defaultFlags = 0;	

	private static String decodeString(char[] data) {
		char[] c = data;
		int s = c.length;
		for(int l = 0; s > l; l++) {
			c[l] = (char)(c[l] ^ (l % 5 != 0?(l % 5 != 1?(l % 5 != 2?(l % 5 != 3?26:67):122):37):6));
		}
		return new String(c).intern();
	}

	// decodes the string table used by toString
	static {
        String[] tmp = new String[3];
		for(int i = 0; i < tmp.length; i++) {
			tmp[i] = decodeString("".toCharArray());
		}
		strings = tmp;
	}
}

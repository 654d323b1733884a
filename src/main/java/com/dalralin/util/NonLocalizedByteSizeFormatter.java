package com.dalralin.util;

import java.util.Formatter;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Units are binary multiples, so 1 KB is 1024 bytes.
 */
public class NonLocalizedByteSizeFormatter {
	/**
	 * Enum of the units.  
	 * Only contains the locale-independent ones.
	 */
	public enum NonLocalizedByteUnit {
		BYTES(0, "bytes", "b/s"),
		KB(10, "KB", "KB/s"),
		MB(20, "MB", "MB/s"),
		GB(30, "GB", "GB/s"),
		TB(40, "TB", "TB/s"),
		PB(50, "PB", "PB/s"),
		EB(60, "EB", "EB/s"),
		ZB(70, "ZB", "ZB/s"),
		YB(80, "YB", "YB/s");
		
		private double numberOfBytes;
		private String label;
		private String perSecondLabel;
		
		NonLocalizedByteUnit(int base, String label, String perSecondLabel){
			// Stored as a double because YB, 2^80, exceeds the long range. KB is 1024.0 and MB is
			// 1048576.0.
			this.numberOfBytes = Math.pow(2, base);
			this.label = label;
			this.perSecondLabel = perSecondLabel;
		}
		
		public Double getNumberOfBytes(){
			return numberOfBytes;
		}
		
		public String getLabel(){
			return label;
		}
		
		public String getPerSecondLabel() {
			return perSecondLabel;
		}
		
		public static NonLocalizedByteUnit fromLabel(String label){
			// Associate the labels with the units.
			HashMap<String, NonLocalizedByteUnit> labels = new HashMap<String, NonLocalizedByteUnit>();
			for(NonLocalizedByteUnit unit: values()){
				labels.put(unit.getLabel(), unit);
				// Both labels map to the same unit, so "2.0 MB/s" parses like "2.0 MB".
				labels.put(unit.getPerSecondLabel(), unit);
			}
			return labels.get(label);
		}
	}
	/**
	 * Formatter() uses the default locale, so the decimal separator can vary.
	 */
	protected static String displayFormat = "%.1f %s";
	/**
	 * Accepts an unsigned decimal number, whitespace, then a unit label, such as "1.5 KB".
	 */
	protected static Pattern parsePattern = Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s+(\\S+)$");
	
	/**
	 * Returns the correct units to use for display.
	 * Will return the smallest units that have a size of at least 1.
	 */
	public static NonLocalizedByteUnit getDisplayUnit(Double numberOfBytes){
		NonLocalizedByteUnit result = NonLocalizedByteUnit.BYTES;
		
		for( 
				NonLocalizedByteUnit unit: NonLocalizedByteUnit.values()){
			// Relies on units being declared in ascending size. Negative values pick a unit by
			// magnitude; values below 1 stay BYTES. For example, 1536 gives KB, shown as "1.5 KB".
			if (Math.abs(numberOfBytes) >= unit.getNumberOfBytes()){
				result = unit;
			} else {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns a translation friendly string format of the Integer that is 
	 * still considered a number of bytes. 
	 */
	public static String getFriendlyString(Integer numberOfBytes){
		return getFriendlyString(new Double(numberOfBytes));
	}
	
	/**
	 * Returns a translation friendly string format of the Long that is 
	 * still considered a number of bytes. 
	 */
	public static String getFriendlyString(Long numberOfBytes){
		return getFriendlyString(new Double(numberOfBytes));
	}
	
	/**
	 * Returns a translation friendly string format of the Double that is 
	 * still considered a number of bytes. 
	 */
	public static String getFriendlyString(Double numberOfBytes){
		NonLocalizedByteUnit displayUnit = getDisplayUnit(numberOfBytes);
		Double convertedSize = numberOfBytes/displayUnit.getNumberOfBytes();
		return new Formatter() .format( 
						NonLocalizedByteSizeFormatter.displayFormat, 
						convertedSize,
						displayUnit.getLabel()
				).toString();
	}
	
	/**
	 * Returns a translation friendly string format of the Long that is 
	 * still considered a number of bytes. 
	 */
	public static String getFriendlyPerSecondString(Long numberOfBytes){
		return getFriendlyPerSecondString(new Double(numberOfBytes));
	}
	
	/**
	 * Returns a translation friendly string format of the Double that is 
	 * still considered a number of bytes. 
	 */
	public static String getFriendlyPerSecondString(Double numberOfBytes){
		NonLocalizedByteUnit displayUnit = getDisplayUnit(numberOfBytes);
		Double convertedSize = numberOfBytes/displayUnit.getNumberOfBytes();
		return new Formatter().format( 
						NonLocalizedByteSizeFormatter.displayFormat, 
						convertedSize,
						displayUnit.getPerSecondLabel()
				).toString();
	}
	
	/**
	 * Parses a friendly byte string back into a number of bytes. 
	 */
	public static Double getBytes(String friendlyString){
		Matcher matcher = NonLocalizedByteSizeFormatter.parsePattern.matcher(friendlyString);
		if (matcher.matches()) {
			Double size = Double.valueOf(matcher.group(1));
			NonLocalizedByteUnit units = NonLocalizedByteUnit.fromLabel(matcher.group(2)); 
			if (units == null) {
				throw new IllegalArgumentException("Invalid units specified");
			} else {
				// "1.5 KB" gives 1536.0.
				return size * units.getNumberOfBytes();
			}
		} else {
			throw new IllegalArgumentException("Invalid friendly byte string specified");
		}
	}
}

/*
 * String helpers for SQL placeholder lists, blank-to-null cleanup, fixed-width byte padding and
 * lenient int parsing. padString and toBytes count lengths in bytes of the platform default
 * charset, not in characters.
 */
package com.lanravex.android.arc.util;

public class StringUtils {
	public static String placeholders(int count) {
		if(count < 1) {
			throw new RuntimeException("No placeholders");
		}else{
			// A count of 3 gives capacity 5 and "?,?,?", ready for an IN (...) clause; a count
			// below 1 throws instead.
			StringBuilder sb = new StringBuilder((count * 2) - 1);
			sb.append("?");
			for(int i = 1; i < count; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}
	
	public static String nullIfBlank(String value) {
		if(value != null) {
			value = value.trim();
			// Trimmed empty text and the word "null" in any case become null; other text comes
			// back trimmed. For example, "  Null " gives null and " a " gives "a".
			if(value.length() == 0 || value.equals("") || value.equalsIgnoreCase("null"))
				value = null;
			else
				value = value.trim();
		}
		
		return value;
		
	}
	
	public static String padString(String value, int length, String padder) {
		return padString(value, length, padder, true);
	}
	
	public static String padString(String value, int length, String padder, boolean maintainHeadingSpaces) {
		String result = value == null ? "" : value;

		// One padder is prepended per missing byte. For example, "ab" with length 5 and padder "0"
		// gives "ab000", or "000ab" when maintainHeadingSpaces is false. A multi-character padder
		// adds all its characters each time.
		int len = result.getBytes().length;
		if(len > length) {
			// Longer input is cut at a byte offset and decoded again with the default charset.
			result = new String(result.getBytes(), 0, length);
		}else{
			String appender = "";
			for(int i = len; i < length; i++) {
				appender = padder + appender;
			}
			if(maintainHeadingSpaces)
				result = result + appender;
			else
				result = appender + result;
		}
		
		return result;
	}
	
	public static byte[] toBytes(String value, int length) {
		return toBytes(value, length, true);
	}
	
	public static byte[] toBytes(String value, int length, boolean rightAppend) {
		byte[] result = null;
		if(value == null) {
			// A null value yields length zero bytes.
			result = new byte[length];
		}else{
			result = value.getBytes();
			int len = result.length;
			
			if(len == length)
				return result;
			
			// Shorter input is zero-filled on the right, or on the left when rightAppend is false.
			// For example, "ab" to length 4 gives a,b,0,0 or 0,0,a,b. Longer input keeps its first
			// length bytes.
			byte[] tmp = new byte[length];
			if(len > length) {
				System.arraycopy(result, 0, tmp, 0, length);
			}else{
				if(rightAppend)
					System.arraycopy(result, 0, tmp, 0, result.length);
				else
					System.arraycopy(result, 0, tmp, length - len, result.length);
			}
			
			result = tmp;
		}
		
		return result; 
	}
	
	/**
	 * 주어진 문자열을 Integer 로 변환한다. 문자열이 숫자가 아닐 경우 Exception 
	 * 을 삼킨다. 예상된 Exception 인 경우만 삼킨다. 
	 */
	public static int parseIntOrZero(String value) {
		int result = 0;
		
		// Null becomes "", which nullIfBlank turns into null, so the result stays 0. Non-numeric
		// text such as "12a" prints the trace and also gives 0.
		value = value == null ? "" : value;
		if((value = nullIfBlank(value)) != null) {
			try {     
				result = Integer.parseInt(value);     
			} catch(NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
	}
}

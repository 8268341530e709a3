/*
 * Static helpers that replace a null wrapper or list with a default: the given primitive value, or
 * an immutable empty list. Non-null inputs are returned unchanged.
 */
package jp.co.velralio.ssdk.function.common;

import java.util.Collections;
import java.util.List;

public final class Conversions {

	public static int getIntValue(Integer value, int aDefault) {
		return value == null ? aDefault : value;
	}

	public static boolean getBooleanValue(Boolean value, boolean aDefault) {
		return value == null ? aDefault : value;
	}

	public static <E> List<E> getList(List<E> aList) {
		return aList == null ? Collections.<E> emptyList() : aList;
	}

	private Conversions() {
		// Prevent instantiation
	}
}

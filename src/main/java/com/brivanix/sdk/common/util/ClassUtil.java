/*
 * Returns a class's simple name, without its package.
 */
package com.brivanix.sdk.common.util;

public class ClassUtil {

	public static String getClassName(Class<?> cls) {
		return cls.getSimpleName();
	}
}

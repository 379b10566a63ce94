package com.valbevan.fusionreactor.plugin.odl.internal.impl;

/**
 * This class ensures that you can always get hold of the hex of a hashcode.
 */
public class HashCodeUtils {

	/**
	 * Returns the hexadecimal string of the hashCode for the given object.
	 * 
	 * @throws NullPointerException
	 *             if o is null
	 */
	public static String toHexStringForObject(Object o) {
		if (o == null) {
			throw new NullPointerException("o is null"); //$NON-NLS-1$
		} else {
			return HashCodeUtils.toHexString(o.hashCode());
		}
	}

	/**
	 * Negative values print in two's complement: -1 gives "0xffffffff", while 255 gives "0xff".
	 */
	public static String toHexString(int i) {
		return "0x" + Integer.toHexString(i); //$NON-NLS-1$
	}

}

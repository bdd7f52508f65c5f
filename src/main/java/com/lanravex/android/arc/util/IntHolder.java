/*
 * Holds one mutable int that anyone sharing the reference can read or replace; toString gives the
 * bare decimal number.
 */
package com.lanravex.android.arc.util;

public class IntHolder {
	int value;

	public IntHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}
}

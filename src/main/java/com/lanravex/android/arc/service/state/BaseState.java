/*
 * Holds one integer state value, readable directly or through the accessors.
 */
package com.lanravex.android.arc.service.state;

/**
 * 상태 관리 객체들의 base
 *
 */
public class BaseState {
	public int	value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}

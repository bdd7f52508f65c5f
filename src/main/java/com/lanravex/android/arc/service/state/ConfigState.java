/*
 * Adds a label and a priority to the integer state. Both can only be set here, because no getters
 * are defined.
 */
package com.lanravex.android.arc.service.state;

/**
 * 우선순위와 라벨을 갖는 상태 객체
 *
 */
public class ConfigState extends BaseState {

	private String label;
	private int	priority;

	public void setPriority(int priority) {
		this.priority	= priority;
	}
	
	public void setLabel(String label) {
		this.label	= label;
	}
	
}

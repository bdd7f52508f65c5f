package com.lanravex.android.arc.service.state;

/**
 * 기본 상태 객체
 *
 */
public class DefaultState extends BaseState {

}

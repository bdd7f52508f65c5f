/*
 * Adds nothing to ControlVdBean; it only gives the same fields a distinct type.
 */
package com.lanravex.android.arc.core.global;

/** A waiting session's parameters as the screens build them from the web server's reply. */
public class ControlBean extends ControlVdBean {

    private static final long serialVersionUID = 1L;
}

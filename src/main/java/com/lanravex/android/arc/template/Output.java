/*
 * Defines one accessor through which an output sink hands back the result it has built.
 */
package com.lanravex.android.arc.template;

public interface Output {
  public Object getResult();
}

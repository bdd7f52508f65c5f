/*
 * A serializable holder of five byte arrays, one getter and setter each.
 * RemoteControlApplication.loadLazyArgs reads it back, and its class filter accepts only this
 * class and byte[].
 */
package com.lanravex.android.arc;

import java.io.Serializable;

/** The five resource images (PNG bytes) handed to the main package through a file. */
public class ExtensionIntentLazyArgs implements Serializable {

    /**
     * Changing this value makes previously written files fail with InvalidClassException, which
     * loadLazyArgs turns into false.
     */
    private static final long serialVersionUID = 1L;

    private byte[] extIconLauncher;
    private byte[] extIconConnected;
    private byte[] extIconDisconnected;
    private byte[] extBgPortrait;
    private byte[] extBgLandscape;

    public byte[] getExtIconLauncher() { return extIconLauncher; }

    public void setExtIconLauncher(byte[] value) { extIconLauncher = value; }

    public byte[] getExtIconConnected() { return extIconConnected; }

    public void setExtIconConnected(byte[] value) { extIconConnected = value; }

    public byte[] getExtIconDisconnected() { return extIconDisconnected; }

    public void setExtIconDisconnected(byte[] value) { extIconDisconnected = value; }

    public byte[] getExtBgPortrait() { return extBgPortrait; }

    public void setExtBgPortrait(byte[] value) { extBgPortrait = value; }

    public byte[] getExtBgLandscape() { return extBgLandscape; }

    public void setExtBgLandscape(byte[] value) { extBgLandscape = value; }
}

// Stand-in for the RxPaparazzo library (not served here): crop screen settings (kept; no crop screen here).
package com.miguelbcr.ui.rx_paparazzo2.entities;

public class Options {
    private int toolbarColor;
    private int statusBarColor;
    private float aspectRatioX;
    private float aspectRatioY;

    public void setToolbarColor(int color) {
        toolbarColor = color;
    }

    public void setStatusBarColor(int color) {
        statusBarColor = color;
    }

    public void setAspectRatio(float x, float y) {
        aspectRatioX = x;
        aspectRatioY = y;
    }
}

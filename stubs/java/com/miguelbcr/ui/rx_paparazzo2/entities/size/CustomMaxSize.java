// Stand-in for the RxPaparazzo library (not served here): the largest side wanted for a picked image (kept; not applied).
package com.miguelbcr.ui.rx_paparazzo2.entities.size;

public class CustomMaxSize {
    private final int maxImageSize;

    public CustomMaxSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }
}

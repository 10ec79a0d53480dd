// Stand-in for the RxPaparazzo library (not served here): the result of one pick.
package com.miguelbcr.ui.rx_paparazzo2.entities;

/** data() is null unless resultCode() is Activity.RESULT_OK. */
public class Response<T, D> {
    private final T targetUI;
    private final int resultCode;
    private final D data;

    public Response(T targetUI, int resultCode, D data) {
        this.targetUI = targetUI;
        this.resultCode = resultCode;
        this.data = data;
    }

    public T targetUI() {
        return targetUI;
    }

    public int resultCode() {
        return resultCode;
    }

    public D data() {
        return data;
    }
}

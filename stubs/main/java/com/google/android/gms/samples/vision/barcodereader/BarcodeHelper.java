/*
 * Stand-in for com.google.android.gms.samples.vision.barcodereader.BarcodeHelper (Google Mobile
 * Vision sample code, never a library). The builder's options go to BarcodeCaptureActivity, which
 * the fragment starts for a result; handleResult claims that request code and unwraps the code
 * read. There is no camera decoder here: the capture screen takes the code as text.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class BarcodeHelper {

    public static final int RC_BARCODE_CAPTURE = 9001;
    static final String EXTRA_AUTO_FOCUS = "AutoFocus";
    static final String EXTRA_QR_ONLY = "QrOnly";
    static final String EXTRA_INFO = "Info";
    static final String EXTRA_BARCODE = "Barcode";

    private final Fragment fragment;
    private final boolean autoFocus;
    private final boolean qrOnly;
    private final String info;

    private BarcodeHelper(Builder builder) {
        fragment = builder.fragment;
        autoFocus = builder.autoFocus;
        qrOnly = builder.qrOnly;
        info = builder.info;
    }

    public void startBarCodeForResult() {
        Intent intent = new Intent(fragment.getActivity(), BarcodeCaptureActivity.class);
        intent.putExtra(EXTRA_AUTO_FOCUS, autoFocus);
        intent.putExtra(EXTRA_QR_ONLY, qrOnly);
        intent.putExtra(EXTRA_INFO, info);
        fragment.startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    /** Not handled for other request codes; handled without a barcode when the scan was cancelled. */
    public static BarcodeWrapper handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_BARCODE_CAPTURE) {
            return new BarcodeWrapper(false, null);
        }
        String value = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(EXTRA_BARCODE) : null;
        return new BarcodeWrapper(true, value == null ? null : new Barcode(value));
    }

    public static class Builder {
        private final Fragment fragment;
        private boolean autoFocus;
        private boolean qrOnly;
        private String info;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder withAutoFocus(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public Builder withQROnly(boolean qrOnly) {
            this.qrOnly = qrOnly;
            return this;
        }

        public Builder withInfo(String info) {
            this.info = info;
            return this;
        }

        public BarcodeHelper build() {
            return new BarcodeHelper(this);
        }
    }

    public static class BarcodeWrapper {
        private final boolean handled;
        private final Barcode barcode;

        BarcodeWrapper(boolean handled, Barcode barcode) {
            this.handled = handled;
            this.barcode = barcode;
        }

        public boolean isHandled() {
            return handled;
        }

        public boolean hasBarcode() {
            return barcode != null;
        }

        public Barcode getBarcode() {
            return barcode;
        }
    }

    /** A code read. */
    public static class Barcode {
        public final String displayValue;

        Barcode(String displayValue) {
            this.displayValue = displayValue;
        }
    }
}

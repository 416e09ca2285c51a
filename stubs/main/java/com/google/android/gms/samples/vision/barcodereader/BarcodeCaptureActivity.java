/*
 * Part of the stand-in for the Google Mobile Vision barcode reader sample (BarcodeHelper): its
 * capture screen. With no camera decoder here it shows the caller's info text (HTML) and takes the
 * code as text; OK answers RESULT_OK with the code, Cancel or Back RESULT_CANCELED.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BarcodeCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        TextView info = new TextView(this);
        String text = getIntent().getStringExtra(BarcodeHelper.EXTRA_INFO);
        info.setText(text == null ? "" : Html.fromHtml(text));

        final EditText code = new EditText(this);
        code.setSingleLine();

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = code.getText().toString().trim();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(BarcodeHelper.EXTRA_BARCODE, value));
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(info);
        root.addView(code);
        root.addView(ok);
        root.addView(cancel);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }
}

/*
 * Shows a web-portal connect screen with a scan button that opens a barcode scanner set to QR
 * codes only, with autofocus and a hint that bolds the portal name. onViewCreated looks up the
 * views, fills the HTML info text and registers this fragment as the click listener, in that
 * order. The scan result comes back through onActivityResult, and the decoded QR text goes to a
 * QrLoginConnector, which posts it on its own thread.
 */
package unique.packagename.features.qrCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;

import unique.packagename.R;
import unique.packagename.VippieFragment;

public class LoginViaQrCodeFragment extends VippieFragment implements View.OnClickListener
{
    private static final boolean QR_CODE_ONLY = true;
    private static final boolean USE_FOCUS = true;
    
    private View mLogOut;
    private View mScanCode;
    private TextView mConnectText;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        
        return inflater.inflate(R.layout.login_via_qr_code_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must run first, because setupWidgets and setupOnClicks use the fields assigned here.
        initWidgets(view);
        setupWidgets();
        setupOnClicks();
    }

    private void setupOnClicks()
    {
        mScanCode .setOnClickListener(this);
        mLogOut .setOnClickListener(this);
        
    }

    private void initWidgets(View view)
    {
        mScanCode = view.findViewById(R.id.web_scan_qr);
        mLogOut = view.findViewById(R.id.web_log_out);
        mConnectText = (TextView) view.findViewById(R.id.web_connect_text);

    }

    private void setupWidgets()
    {
        // Html.fromHtml turns the <b> tags from buildInfoMsg into bold text around the portal
        // name.
        mConnectText.setText(Html.fromHtml(buildInfoMsg()));
    }

    @NonNull
    private String buildInfoMsg()
    {
        return getString(R.string.web_connect) + " <b>" + getString(R.string.web_portal)+" </b>";
    }
    
    
    @NonNull
    private String buildQRInfoMsg()
    {
        return getString(R.string.web_qr_msg_start) + " <b>" + getString(R.string.web_portal)+" </b> " + getString(R.string.web_qr_msg_end);
    }
    

    @Override
    public String getName(Context context)
    {
        return context.getString(R.string.web_title);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks on any other view id fall through without action.
        switch (v.getId()){
        case R.id.web_scan_qr:
            doQrScan();
            break;
        case R.id.web_log_out:
            doLogOut();
            break;         
        }
    }

    private void doQrScan()
    {
        // Scanner options come from the class constants, autofocus on and QR codes only, with
        // buildQRInfoMsg as the info text.
        BarcodeHelper.Builder builder = new BarcodeHelper.Builder(LoginViaQrCodeFragment.this);
        builder.withAutoFocus(USE_FOCUS)
                .withQROnly(QR_CODE_ONLY)
                .withInfo(buildQRInfoMsg());
        BarcodeHelper helper = builder.build();
        helper.startBarCodeForResult();
    }

    private void doLogOut()
    {
        
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handleResult decides whether this result belongs to the scanner. Only unhandled results
        // go to the superclass, and a handled result without a barcode sends nothing.
        BarcodeHelper.BarcodeWrapper bw  = BarcodeHelper.handleResult(requestCode, resultCode, data);
        if(bw.isHandled()){
            if(bw.hasBarcode()){
                // displayValue is the decoded text of the code. A new connector is made for each
                // scan and does its network work off this thread.
                String qrCode = bw.getBarcode().displayValue;
                    new QrLoginConnector().sendQRCode(qrCode);
                }
            }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }  
}

/*
 * Shows the user's selectable caller identities as a radio group and returns the one picked when
 * the screen closes. Each onResume empties or creates the group, asks DidOfferProvider for the
 * user's numbers and installs a highlight listener. The provider's onNumbersList callback posts
 * setDidsToRadioGroup to the UI thread. That method adds the registration number, the profile
 * username and each DID, then checks the entry matching the current display name. finish()
 * compares the checked button with the one checked at start and sets the activity result before
 * closing.
 */
package unique.packagename.features.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.CountryOffer;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.features.did.IDidOfferProvider;
import unique.packagename.widget.MainTextView;

public class UserDidNumberActivity extends VippieActionBarActivity {
  
  /**
   * Created with the activity on the UI thread, so runnables posted from provider callbacks run
   * there and may touch views.
   */
  private Handler mHandler = new Handler();

  private ListView lvDids;

  private RadioGroup radioGroup;
  /**
   * Buttons in the order they were added to the group; startDidIndex indexes into this list.
   */
  private ArrayList<CustomRadioButton> rb;
  private Context mContext;

  /**
   * Position in rb of the button checked when the list was built; handlePickedDisplayname compares
   * against it to tell whether the choice changed.
   */
  private int startDidIndex;

  // Did provider
  private DidOfferProvider mProvider;

  // Progress
  private ProgressDialog mProgressDialog;
  private String mVippieIdStr;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dids_details);
    mContext = this;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Order matters: the group must exist before numbers arrive. setDidsToRadioGroup is posted and
    // runs only after onResume returns, so the listener installed two lines down is already in
    // place when the initial entry is checked, and that entry gets highlighted too.
    setupRadioGroup();
    setupDids();
    setupRadioGroupListener();
  }

  private void setupDids() {
    createDidOfferProvider();
    mProvider.getNumbers();

    // Set after the request starts, but still before the posted setDidsToRadioGroup can run,
    // because the UI thread is busy in onResume until then.
    mVippieIdStr = MyProfileProvider.getProfile().getUserName();
  }

  private void setupRadioGroupListener() {
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      // Lives in this listener instance; a new listener is made on every onResume, so highlighting
      // starts fresh with each rebuilt list.
      private RadioButton lastCheckedRb;

      @Override
      public void onCheckedChanged(RadioGroup group, final int checkedId) {
        final RadioButton checkedRb = (RadioButton) group.findViewById(checkedId);
        // The new choice turns red and the previous one returns to the non-editable color, so at
        // most one entry is highlighted.
        checkedRb.setTextColor(getResources().getColor(R.color.vippie_red));

        if (lastCheckedRb != null) {
          lastCheckedRb.setTextColor(getResources().getColor(R.color.text_noneditable));
        }

        lastCheckedRb = checkedRb;
      }
    });
  }

  private View.OnClickListener prepareBuyNumberOnClickListener() {
    return new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // start didactivity
        startBuyNumberActivity();
      }
    };
  }

  private void startBuyNumberActivity() {
    Intent i = new Intent(mContext, DidActivity.class);
    startActivity(i);
  }

  private void setupRadioGroup() {
    if (radioGroup != null) {
      // On later resumes the same group is reused and emptied, so the list is rebuilt rather than
      // appended to.
      radioGroup.removeAllViews();
    } else {
      LinearLayout holder = (LinearLayout) findViewById(R.id.radiogroup_holder);
      radioGroup = new RadioGroup(mContext);

      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      holder.addView(radioGroup, p);
    }
  }

  private void setDidsToRadioGroup(ArrayList<DidNumber> dids) {
    // The extra two slots are for the registration number and username entries.
    rb = new ArrayList<CustomRadioButton>(dids.size() + 2);

    Settings settings = VippieApplication.getSettings();

    // +NR
    String registerNumber = settings.getRegistrationNumber();
    if (!TextUtils.isEmpty(registerNumber)) {
      CustomRadioButton tmp = new CustomRadioButton(mContext);
      initRadioButtonStyle(tmp);
      tmp.setText(registerNumber);
      radioGroup.addView(tmp);
      rb.add(tmp);
    }

    // VIPPIE-ID
    if (!TextUtils.isEmpty(mVippieIdStr)) {
      CustomRadioButton tmp = new CustomRadioButton(mContext);
      initRadioButtonStyle(tmp);
      tmp.setText(mVippieIdStr);
      radioGroup.addView(tmp);
      rb.add(tmp);
    }

    for (int i = 0; i < dids.size(); i++) {
      CustomRadioButton tmp = new CustomRadioButton(mContext);
      initRadioButtonStyle(tmp);
      radioGroup.addView(tmp);
      // Passing true adds a "+": DID 4812345 shows as "  +4812345", while getText gives back
      // 4812345 for comparisons.
      tmp.setText(dids.get(i).number, true);
      rb.add(tmp);
    }
    // set actual did
    if (!rb.isEmpty()) {
      setActualDid(settings.getDisplayName(), settings.getRegistrationNumber());
    }
  }

  private void initRadioButtonStyle(RadioButton tmp) {
    tmp.setTextColor(getResources().getColor(R.color.text_noneditable));
    MainTextView.setCustomFont(tmp);
  }

  /**
   * Tries the current display name first, then the registration number, and falls back to the
   * first entry.
   */
  private void setActualDid(String actDisplayname, String registrationNumber) {
    boolean set = false;
    if (!setKnown(actDisplayname, set)) {
      setDefault(registrationNumber);
    }
  }


  protected void setDefault(String registrationNumber) {
    boolean set = false;
    // There is no break, so if several entries match, the last one ends up checked and recorded.
    // Texts come from CustomRadioButton.getText, so padding and a leading "+" are ignored.
    for (int i = 0; i < rb.size(); i++) {
      if ((rb.get(i) != null) && (rb.get(i).getText().toString().trim().equals(registrationNumber))) {
        startDidIndex = i;
        rb.get(i).setChecked(true);
        set = true;
      }
    }

    if (!set) {
      setFirst();
    }
  }

  protected void setFirst() {
    // Reached only when rb is non-empty, so index 0 exists.
    rb.get(0).setChecked(true);
    startDidIndex = 0;
  }

  protected boolean setKnown(String actDisplayname, boolean set) {
    for (int i = 0; i < rb.size(); i++) {
      if ((rb.get(i) != null) && (rb.get(i).getText().toString().trim().equals(actDisplayname))) {
        startDidIndex = i;
        rb.get(i).setChecked(true);
        set = true;
      }
    }
    return set;
  }

  @Override
  public void finish() {
    handlePickedDisplayname();
    super.finish();
  }

  private void handlePickedDisplayname() {
    // -1 means no button is checked, and then no result is set here.
    int checkedId = radioGroup.getCheckedRadioButtonId();
    if (checkedId != -1) {
      RadioButton checkedRb = (RadioButton) radioGroup.findViewById(checkedId);
      if (checkedRb != null) {

        // check if the selection differs from the initial one
        if ((rb != null) && (rb.get(startDidIndex) != checkedRb)) {
          String number = checkedRb.getText().toString().trim();
          setResult(RESULT_OK, new Intent(number));
        } else {
          setResult(RESULT_CANCELED);
        }
      }
    }
  }

  private void createDidOfferProvider() {
    mProvider = new DidOfferProvider(mContext, new IDidOfferProvider() {

      @Override
      public void onCommunicationError() {
        // nothing to do here
      }

      @Override
      public void onRequestStart() {
        showProgressDialog();
      }

      @Override
      public void onRequestEnd() {
        dismissProgressDialog();
      }

      @Override
      public void onBuyErrorUnknown() {
        // nothing to do here
      }

      @Override
      public void onBuyErrorNoFounds() {
        // nothing to do here
      }

      @Override
      public void onBuyResponse(DidNumber number) {
        // nothing to do here
      }

      @Override
      public void onAreaList(ArrayList<AreaOffer> list) {
        // nothing to do here
      }

      @Override
      public void onCountryList(TreeMap<String, CountryOffer[]> map) {
        // nothing to do here
      }

      @Override
      public void onNumbersList(final ArrayList<DidNumber> list) {
        // Posting moves the view update onto the handler's UI thread, whichever thread delivers
        // the callback.
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            setDidsToRadioGroup(list);
          }
        });
      }

      @Override
      public void onRemoveResponse(String removeCode) {
        // nothing to do here
      }

    });
  }

  private void showProgressDialog() {
    // A new dialog is only made when none is showing; creation is posted so it happens on the UI
    // thread.
    if ((mProgressDialog == null) || (mProgressDialog.isShowing() == false)) {
      this.mHandler.post(new Runnable() {
        @Override
        public void run() {
          mProgressDialog = ProgressDialog.show(mContext, "", UserDidNumberActivity.this.getString(R.string.please_wait));
          // The user can cancel by back or an outside touch; the dismiss listener clears the field
          // either way, so a later request can show a fresh dialog.
          mProgressDialog.setCancelable(true);
          mProgressDialog.setCanceledOnTouchOutside(true);
          mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              mProgressDialog = null;
            }
          });
        }
      });
    }
  }

  private void dismissProgressDialog() {
    this.mHandler.post(new Runnable() {
      @Override
      public void run() {
        // The field is already null if the user cancelled the dialog first.
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
      }
    });
  }

  private static final String SPACER = "  ";

  /**
   * Radio button whose label carries padding and, for DIDs, a "+"; getText hands back the bare
   * value, and every number comparison in the activity goes through it.
   */
  private class CustomRadioButton extends RadioButton {

    public CustomRadioButton(Context context) {
      super(context);
    }

    public void setText(String text, boolean isBuyDid) {
      super.setText(SPACER + (isBuyDid ? "+" + text : text));
    }

    public void setText(String text) {
      setText(text, false);
    }

    @Override
    public CharSequence getText() {
      CharSequence result;
      String text = super.getText().toString().trim();
      // Strips one leading "+": "  +4812345" trims to "+4812345" and returns "4812345".
      if (text.startsWith("+")) {
        result = text.substring(1);
      } else {
        result = text;
      }

      return result;
    }

  }

  @Override
  public String getName() {
    return getString(R.string.settings_screen_display_name);
  }

}

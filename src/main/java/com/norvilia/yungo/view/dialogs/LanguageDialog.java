/*
 * Lists the call languages in a list dialog, each name written in its own language. Picking one
 * sends the call-back request in that language for the pending challenge. The request takes the
 * validation token from the stored user and runs on the io scheduler. Its result is observed on
 * the main thread, where a failure shows a toast and a success shows nothing.
 */
package com.norvilia.yungo.view.dialogs;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.ChallengeCallBackRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Asks in which language the verification call-back should read the code, then asks the server for
 * that call (challenge/callback with the validation token of the pending challenge).
 */
public class LanguageDialog {

    /** Languages of the call, as ISO 639-1 codes; each is listed under its own name. */
    private static final String[] LANGUAGES = {"en", "ar", "fr", "es", "ru"};

    /**
     * The application context, kept for the error toast, which can fire after the dialog and its
     * activity are gone.
     */
    private Context appContext;

    public LanguageDialog() {
    }

    public void showDialog(Context context) {
        appContext = context.getApplicationContext();
        String[] names = new String[LANGUAGES.length];
        for (int i = 0; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            String name = locale.getDisplayLanguage(locale);
            // Upper-cases the first letter with the language's own rules, so "français" becomes
            // "Français". names keeps the order of LANGUAGES, so the tapped index which maps
            // straight back to its code.
            names[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.choose_call_lang))
                .setItems(names, (dialog, which) -> requestCallBack(LANGUAGES[which]))
                .setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void requestCallBack(String lang) {
        ChallengeCallBackRequest request = new ChallengeCallBackRequest();
        // The token is the one stored with the user, so the server knows which pending challenge
        // to call back for.
        request.setValidationToken(UserPreference.getUser().getValidationToken());
        request.setLang(lang);
        YungoApi.Provider.getApi().challengeCallBack(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                }, throwable -> {
                    throwable.printStackTrace();
                    // getLocalizedMessage can be null; toString then gives at least the
                    // exception's class name.
                    String message = throwable.getLocalizedMessage();
                    Toast.makeText(appContext, message != null ? message : throwable.toString(), Toast.LENGTH_LONG).show();
                });
    }
}

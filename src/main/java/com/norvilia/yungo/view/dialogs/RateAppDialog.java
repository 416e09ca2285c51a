/*
 * Builds the rating dialog from a layout with five star views and a submit button, which stays
 * disabled until a star is tapped. Each star tap stores its count in rating and redraws all five
 * stars, filled up to that count. Submit then sends the user on according to rating. The store
 * page is tried first through the store app's market URI, and through the web address when no app
 * handles that.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norvilia.yungo.R;

/**
 * Asks for a rating of one to five stars. Four or five stars open the app's store page to post
 * it there; fewer open an email to the help desk, to tell what went wrong.
 */
public class RateAppDialog {

    /**
     * Star views in order: index i is the choice of i + 1 stars.
     */
    private static final int[] STAR_IDS = {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5};

    private AlertDialog dialog;
    /**
     * 0 until a star is tapped; submit is enabled only after a tap, so on submit it holds 1 to 5.
     */
    private int rating = 0;

    public RateAppDialog() {
    }

    public void showRateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_rate_app, null);
        builder.setView(view);
        dialog = builder.create();

        View submit = view.findViewById(R.id.submit_rate_button);
        submit.setEnabled(false);
        for (int i = 0; i < STAR_IDS.length; i++) {
            // A final copy per pass, so each listener keeps its own count rather than the loop
            // variable.
            final int stars = i + 1;
            view.findViewById(STAR_IDS[i]).setOnClickListener(v -> {
                rating = stars;
                for (int j = 0; j < STAR_IDS.length; j++) {
                    ImageView star = view.findViewById(STAR_IDS[j]);
                    // After a tap on the third star, rating is 3, so j = 0, 1 and 2 get the filled
                    // image and j = 3 and 4 the outline.
                    star.setImageResource(j < rating ? R.drawable.star_filled : R.drawable.star_outline);
                }
                submit.setEnabled(true);
            });
        }
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            // 4 or 5 stars go to the store. 1 to 3 open the help-desk email with the rate text
            // followed by, for example, ": 2/5".
            if (rating >= 4) {
                openStorePage(context);
            } else {
                ContactSupportDialog.emailHelpDesk(context, context.getResources().getString(R.string.rate_our_app) + ": " + rating + "/5");
            }
        });
        dialog.show();
    }

    private void openStorePage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}

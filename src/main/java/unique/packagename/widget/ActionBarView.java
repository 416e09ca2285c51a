/*
 * A LinearLayout whose header views are looked up once in init() and kept in protected fields for
 * subclasses to bind. The constructors inflate nothing, so every bind method and hideBackBtn need
 * init() to have run first, or their fields are still null. bindAvatar reads the title's text, so
 * calling bindTittle first gives the image loader the current name.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Toolbar header of a conversation: back arrow, avatar, title, and a subtitle that gives way to
 * the typing indicator. Subclasses call init() from their constructors; it inflates
 * action_bar_view into this layout.
 */
public class ActionBarView extends LinearLayout {

    protected View backBtn;
    protected ImageView avatar;
    protected TextView title;
    protected TextView subTittle;
    /**
     * The typing views are found in init(), but no method in this class changes them; subclasses
     * drive them.
     */
    protected View typingContainer;
    protected TextView typingText;
    protected SendingIndicator typing;

    public ActionBarView(Context context) {
        super(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void init() {
        // Inflating with this view as the root attaches the layout's views as children of this
        // LinearLayout, which is why the findViewById calls below find them.
        inflate(getContext(), R.layout.action_bar_view, this);
        backBtn = findViewById(R.id.action_bar_back);
        avatar = (ImageView) findViewById(R.id.avatar);
        title = (TextView) findViewById(R.id.title);
        subTittle = (TextView) findViewById(R.id.subtitle);
        typingContainer = findViewById(R.id.typing_container);
        typingText = (TextView) findViewById(R.id.typing_text);
        typing = (SendingIndicator) findViewById(R.id.typing);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back works only when the view was built with an Activity context; a wrapping
                // context such as a ContextThemeWrapper is not an Activity, and the tap then does
                // nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
    }

    public void bindTittle(String text) {
        title.setText(text);
    }

    public void bindSubtitle(String text) {
        subTittle.setText(text);
    }

    public void bindAvatar(String uri, boolean isGroupChat) {
        // The title's current text goes to the loader along with the uri; before bindTittle has
        // run, it is whatever text the layout gave the title.
        AppImageLoader.getInstance().displayPhoto(uri, avatar, title.getText().toString(), isGroupChat);
    }

    public void hideBackBtn() {
        // GONE rather than INVISIBLE, so the back arrow takes no space in the layout and the views
        // after it move into its place.
        backBtn.setVisibility(GONE);
    }
}

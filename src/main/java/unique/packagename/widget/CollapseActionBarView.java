/*
 * A title bar view that inflates collapsing_action_bar_view into itself and offers setters for a
 * name, subtitle, status text and presence icon. Every constructor calls init, so the four child
 * views are found before any bind method runs. bindStatus and bindPresenceIcon also make their
 * views visible, and nothing here hides them again. setTextSize changes only the title. The title
 * and subtitle views are handed out so callers can change them directly.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

public class CollapseActionBarView extends LinearLayout {

    protected TextView subTittle;
    protected TextView tittle;
    private TextView contactStatus;
    private ImageView presenceIcon;


    public CollapseActionBarView(Context context) {
        super(context);
        init();
    }

    public CollapseActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public CollapseActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument superclass constructor exists only from API 21, so callers must check the
     * platform version before using it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CollapseActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * An override runs inside the superclass constructor, before the subclass's own field
     * initialisers.
     */
    protected void init() {
        inflate(getContext(), R.layout.collapsing_action_bar_view, this);
        subTittle = (TextView) findViewById(R.id.subtitle);
        tittle = (TextView) findViewById(R.id.name);
        contactStatus = (TextView)findViewById(R.id.contact_status);
        presenceIcon = (ImageView)findViewById(R.id.presence_icon);
    }


    public void bindTitle(String name){
        tittle.setText(name);
    }

    public void bindSubtitle(String lastSeen){
        subTittle.setText(lastSeen);
    }

    public void bindStatus(String status) {
        contactStatus.setText(status);
        contactStatus.setVisibility(VISIBLE);
    }

    public void bindPresenceIcon(int icon) {
        // Sets the background rather than the image source, so the drawable is stretched to the
        // view's bounds.
        presenceIcon.setBackgroundResource(icon);
        presenceIcon.setVisibility(VISIBLE);
    }


    public void setTextSize(float size){
        // COMPLEX_UNIT_PX takes raw pixels, not sp: a size of 42 gives 42 screen pixels at any
        // density.
        tittle.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
    }

    public TextView getTittleView(){
        return tittle;
    }

    public TextView getSubTittleView(){
        return subTittle;
    }

}

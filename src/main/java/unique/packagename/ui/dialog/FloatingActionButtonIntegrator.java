/*
 * Drives a speed-dial floating action button, where a main fab toggles a set of item rows that
 * slide out from its vertical center and back while fading. The constructor finds the layout and
 * container, setMainFab wires the toggle, addSpeeddialItem registers rows and hides them at once,
 * and registerPredraw measures each row's offset before the first draw. The expanded flag is
 * shared by the click toggle and the end-of-animation listeners, which read it to decide whether
 * rows become GONE. Items should be added before the pre-draw pass runs, since offsets are
 * measured only for items present then.
 */
package unique.packagename.ui.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;

public class FloatingActionButtonIntegrator{
    /**
     * Property name given to ObjectAnimator, which resolves it to setTranslationY on each animated
     * view.
     */
    private final static String TRANSLATION_Y = "translationY";

    private View view;
    private FloatingActionButton mainFab;

    private ViewGroup fabContainer;

    private LinearLayout mainFabLayout;
    private List<FabItem> speeddialItems = new ArrayList<>();

    /**
     * True while the speed dial is open; flipped on each main fab click before the matching
     * animation starts.
     */
    private boolean mainFabExpanded = false;
    /**
     * Short fade to 80% opacity played on the main fab as click feedback.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);

    private View.OnClickListener callbackListener;

    /**
     * These hold resource ids, not colors; they are resolved through getResources().getColor on
     * every toggle.
     */
    private int collapsedColorRes = R.color.yungo_purple;
    private int expandedColorRes = R.color.yungo_purple;

    private int collapsedIconRes = R.drawable.ic_list_add;
    private int expandedIconRes = R.drawable.icon_x;

    /**
     * The listener is set on every item row, so one callback serves all speed dial choices and
     * must tell them apart by the clicked view.
     */
    public FloatingActionButtonIntegrator(View view, View.OnClickListener onClickListener){
        this.callbackListener = onClickListener;
        this.view = view;
        mainFabLayout = (LinearLayout) view.findViewById(R.id.messages_new_fab_layout);
        fabContainer = (ViewGroup) view.findViewById(R.id.fab_container);

        // Fails fast because setVisibility and the pre-draw pass both rely on this container.
        if (fabContainer == null){
            throw new RuntimeException("Fabs must be placed inside Relativelayout fab_container");
        }
    }

    public void registerPredraw(){
        fabContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so offsets are measured once, on the first draw after
                // registration; later layout changes do not update them.
                fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                // move every speed dial item onto the main fab's vertical center
                for(FabItem item: speeddialItems){
                    // Distance from the row's center to the main fab layout's center, e.g. fab
                    // layout at y=800 with height 100 and row at y=500 with height 60 gives 850 -
                    // 530 = 320, pushing the item down onto the fab. Heights use integer division,
                    // so odd heights lose half a pixel.
                    float offset = mainFabLayout.getY() + mainFabLayout.getHeight() / 2 - (item.row.getY() + item.row.getHeight() / 2);
                    item.offset = offset;

                    item.view.setTranslationY(offset);
                    item.companionView.setTranslationY(offset);
                }
                return true;
            }
        });
    }


    /**
     * Must run before any toggle, since collapseFab, expandFab and animateFab all dereference
     * mainFab.
     */
    public void setMainFab(int mainFabId) {
        this.mainFab = (FloatingActionButton) this.view.findViewById(mainFabId);
        setMainFabOnClickListener();
    }

    private void setMainFabOnClickListener(){

        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);
                // The flag flips before animating, so end listeners started by this click already
                // see the new state.
                mainFabExpanded = !mainFabExpanded;
                if(mainFabExpanded){
                    expandFab();
                } else {
                    collapseFab();
                }
            }
        });
    }

    private void collapseFab() {
        mainFab.setImageResource(getCollapsedIconRes());
        mainFab.setBackgroundTintList(ColorStateList.valueOf(view.getResources().getColor(getCollapsedColorRes())));
        // Each item and its companion slide from 0 back to the stored offset while fading out, all
        // in one set whose end fires after the longest animator.
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        for(FabItem item: speeddialItems){
            animators.add(createCollapseAnimator(item.view, item.offset));
            animators.add(createCollapseAnimator(item.companionView, item.offset));

            animators.add(hideButtonsofEndAnimation(item.view));
            animators.add(hideButtonsofEndAnimation(item.companionView));

        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Rows become GONE only after the fade, so collapsed items take no clicks and no
                // space. Skipped if the fab was expanded again before the fade ended.
                if (mainFabExpanded) {
                    return;
                }
                for (FabItem item: speeddialItems){
                    item.row.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.playTogether(animators);
        animatorSet.start();
        // Plays the icon drawable's own animation, if it has one, alongside the rows.
        animateFab();
    }

    public void setCollapsedColorRes(int collapsedColorRes) {
        this.collapsedColorRes = collapsedColorRes;
    }

    private int getCollapsedColorRes() {
        return collapsedColorRes;
    }

    public void setCollapsedIconRes(int collapsedIconRes){
        this.collapsedIconRes = collapsedIconRes;
    }

    private int getCollapsedIconRes(){
        return collapsedIconRes;
    }

    /**
     * Swaps to the expanded icon and tint, then runs the reverse of collapseFab.
     */
    private void expandFab() {
        mainFab.setImageResource(getExpandedIconRes());
        mainFab.setBackgroundTintList(ColorStateList.valueOf(view.getResources().getColor(getExpandedColorRes())));
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        for(FabItem item: speeddialItems){
            // Rows become VISIBLE before animating so they can be seen during the slide from the
            // offset back to 0 and the fade in; a pending collapse end then leaves them visible
            // because the flag is already true.
            item.row.setVisibility(View.VISIBLE);
            animators.add(createExpandAnimator(item.view, item.offset));
            animators.add(createExpandAnimator(item.companionView, item.offset));

            animators.add(showButtonsofStartAnimation(item.view));
            animators.add(showButtonsofStartAnimation(item.companionView));

        }
        animatorSet.playTogether(animators);

        animatorSet.start();
        animateFab();
    }

    private int getExpandedColorRes(){
        return expandedColorRes;
    }

    public void setExpandedColorRes(int expandedColorRes) {
        this.expandedColorRes = expandedColorRes;
    }

    private int getExpandedIconRes() {
        return expandedIconRes;
    }

    public void setExpandedIconRes(int expandedIconRes) {
        this.expandedIconRes = expandedIconRes;
    }

    /**
     * row is the View that receives clicks and visibility changes.
     * companionView is null when no companion id was given; offset is filled in by the pre-draw
     * pass.
     */
    private class FabItem{
        /**
         * The button that slides and fades; row is its clickable container and companionView moves
         * with it.
         */
        View view;
        View row;
        View companionView;
        float offset;
    }

    /**
     * Starts at the resting position and ends on the main fab; every animator here uses the
     * platform medium animation time so slides and fades stay in step.
     */
    private Animator createCollapseAnimator(View view, float offset){
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0, offset)
                .setDuration(this.view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Mirror of the collapse animator: from the stored offset back to the resting position.
     */
    private Animator createExpandAnimator(View view, float offset){
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, offset, 0F)
                .setDuration(this.view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }


    /**
     * Fades a view out; used both when collapsing and when an item is first added.
     */
    private Animator hideButtonsofEndAnimation(View view){
        return  ObjectAnimator
                .ofFloat(view,"alpha",1F, -0.1F)
                .setDuration(this.view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

    }

    /**
     * Fades a view back in while expandFab slides it out.
     */
    private Animator showButtonsofStartAnimation(View view){
        return  ObjectAnimator
                .ofFloat(view,"alpha",-0.1F, 1F)
                .setDuration(this.view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

    }

    /**
     * Only a drawable implementing Animatable, such as an animated vector, is started; a plain
     * icon is left unchanged.
     */
    private void animateFab(){
        Drawable drawable = mainFab.getDrawable();
        if (drawable instanceof Animatable){
            ((Animatable) drawable).start();
        }
    }

    /**
     * A companionViewId of zero or less means no companion. The new item is hidden straight away
     * and its row gets the shared click callback.
     */
    public void addSpeeddialItem(int speedDialItemId, int companionViewId, int layoutId){

        View item = view.findViewById(speedDialItemId);

        FabItem fItem = new FabItem();
        fItem.view = item;
        fItem.row = view.findViewById(layoutId);

        if (companionViewId > 0) {
            View companionView = view.findViewById(companionViewId);
            fItem.companionView = companionView;
        }

        hidefItemWhenCreated(fItem);

        speeddialItems.add(fItem);

        // Clicks go to the row, not to the item button, so the whole row is the touch target.
        fItem.row.setOnClickListener(callbackListener);



    }

    /**
     * Runs only the fade, with no slide, so a newly added item starts invisible and, unless the
     * fab was opened meanwhile, ends GONE.
     */
    private void hidefItemWhenCreated(final FabItem fItem) {

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();

        animators.add(hideButtonsofEndAnimation(fItem.view));
        animators.add(hideButtonsofEndAnimation(fItem.companionView));

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Skipped if the fab was expanded before this first hide ended.
                if (!mainFabExpanded) {
                    fItem.row.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.playTogether(animators);
        animatorSet.start();
        animateFab();
    }

    /**
     * Shows or hides the whole container, main fab and items together, without touching the
     * expanded state.
     */
    public void setVisibility(int visibility){
        fabContainer.setVisibility(visibility);
    }

    public FloatingActionButton getMainFab(){
        return this.mainFab;
    }

    /**
     * Reports whether the speed dial is currently open, as set by the last main fab click.
     */
    public boolean getFabExpanden(){
        return this.mainFabExpanded;
    }

}

package unique.packagename.features.recharge;

import unique.packagename.R;
import unique.packagename.features.balance.bonus.BonusGetActivity;

/**
 * The web top-up page in the same pop-up as the bonus page (BonusGetActivity): the page opens
 * with the top-up address and title instead, and leaving it refreshes the balance the same way.
 */
public class TopUpPopUp extends BonusGetActivity {

    @Override
    protected int getPageUrlRes() {
        return R.string.top_up_url;
    }

    @Override
    protected int getTitleRes() {
        return R.string.top_up_title;
    }
}

/*
 * Mutable holder for the data behind one row of the rates lists. A screen creates one card per row
 * and wraps it, together with a row type code, in a RatesPlanModel. The fields are grouped by
 * prefix, and each row fills only the group for its kind. In RatesSeeAllActivity, product rows
 * fill the ratesPlanDetails fields, country rows fill the countrySearch fields, and header and
 * section rows set only ratesSectionTitle. Nothing is validated or derived here: each setter
 * stores its argument as given and each getter returns it. Unset fields keep the Java defaults of
 * null, 0 or false, so a reader should only use the group its row type fills.
 */
package com.norvilia.yungo.view.rates;

import android.graphics.drawable.Drawable;

public class RatesPlanCard {

    /**
     * RatesSeeAllActivity sets none of the plan-prefixed fields, so on its rows these stay null
     * and planId stays 0. All prices and counts in this group are kept as display text, not
     * numbers.
     */
    private String planIcon;
    private String planTitle;
    private String planSaveMoney;
    private String planBuyButton;
    private String planCountryCode;
    private String planAirTime;
    private String planMinutePrice;
    private String planTotalPrice;
    /**
     * No sentinel is defined, so an id of 0 cannot be told apart from an id that was never set.
     */
    private int planId;
    /**
     * The bestRate fields hold the text and id for a best-rate card. Like the plan fields, they
     * are strings apart from the int id.
     */
    private String bestRatesTitle;
    private String bestRatePrice;
    private String bestRateMinutes;
    private int bestRateId;
    private String topUpBalancePrice;
    /**
     * This is the only field that is not text or a number. The setter keeps the reference it is
     * given, so the card holds that same Drawable object for as long as the card lives.
     */
    private Drawable topUpBalanceBackground;
    /**
     * This is a plain int with a default of 0, and it has no range check.
     */
    private int topUpBalanceIndex;
    /**
     * RatesSeeAllActivity fills this whole group for each product row. The title is the product
     * name, the country code is the product's first country, and description, saveMoney and
     * buyButton hold finished sentences built from string resources. Because of that, the adapter
     * can show them without any more formatting.
     */
    private String ratesPlanDetailsTitle;
    private String ratesPlanDetailsDescription;
    private String ratesPlanDetailsSaveMoney;
    private String ratesPlanDetailsBuyButton;
    private String ratesPlanDetailsCountryCode;
    /**
     * This holds air time already divided by 60 and turned into text, so it counts minutes and not
     * the raw air-time value.
     */
    private String ratesPlanDetailsAirTime;
    /**
     * This is the per-minute price formatted with "%.3f" in the device's default locale. Some
     * locales use a comma as the decimal mark, so parsing it back as a number can fail.
     */
    private String ratesPlanDetailsMinutePrice;
    /**
     * This holds the product price as String.valueOf gives it, and the same text is built into the
     * description and buy button strings.
     */
    private String ratesPlanDetailsTotalPrice;
    /**
     * This holds the product id taken from the server item, so a later purchase or detail step can
     * identify the product from the row.
     */
    private int ratesPlanDetailsId;
    private String currentPlansTitle;
    private String currentPlansDescription;
    private String currentPlansRemaining;
    private String currentPlansExpiry;
    /**
     * This defaults to false. Its getter uses the "is" prefix usual for boolean properties instead
     * of "get".
     */
    private boolean currentPlansStatus;
    /**
     * This is an int product id for an active plan, and it is kept apart from ratesPlanDetailsId.
     */
    private int currentPlanProductId;
    private String currentPlanCountry;
    /**
     * The history fields are all display strings. Price and expiration are not parsed here, so
     * their format is whatever the writer chose.
     */
    private String historyPlanTitle;
    private String historyPlanPrice;
    private String historyPlanExpiration;
    /**
     * Country rows fill this group. The item holds the country's display name and isoCode holds
     * its two-letter code from getIso2Code.
     */
    private String countrySearchItem;
    private String countrySearchIsoCode;
    /**
     * This copies the "seeAllType" intent extra of the screen that built the row, so a country row
     * carries the mode it was listed under.
     */
    private int countrySearchType;
    /**
     * Header and section-divider rows set only this field, for example the "recent searches" and
     * "all countries" labels.
     */
    private String ratesSectionTitle;

    public String getPlanIcon() {
        return planIcon;
    }

    public void setPlanIcon(String planIcon) {
        this.planIcon = planIcon;
    }

    public String getPlanTitle() {
        return planTitle;
    }

    public void setPlanTitle(String planTitle) {
        this.planTitle = planTitle;
    }

    public String getPlanSaveMoney() {
        return planSaveMoney;
    }

    public void setPlanSaveMoney(String planSaveMoney) {
        this.planSaveMoney = planSaveMoney;
    }

    public String getPlanBuyButton() {
        return planBuyButton;
    }

    public void setPlanBuyButton(String planBuyButton) {
        this.planBuyButton = planBuyButton;
    }

    public String getPlanCountryCode() {
        return planCountryCode;
    }

    public void setPlanCountryCode(String planCountryCode) {
        this.planCountryCode = planCountryCode;
    }

    public String getPlanAirTime() {
        return planAirTime;
    }

    public void setPlanAirTime(String planAirTime) {
        this.planAirTime = planAirTime;
    }

    public String getPlanMinutePrice() {
        return planMinutePrice;
    }

    public void setPlanMinutePrice(String planMinutePrice) {
        this.planMinutePrice = planMinutePrice;
    }

    public String getPlanTotalPrice() {
        return planTotalPrice;
    }

    public void setPlanTotalPrice(String planTotalPrice) {
        this.planTotalPrice = planTotalPrice;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public String getBestRatesTitle() {
        return bestRatesTitle;
    }

    public void setBestRatesTitle(String bestRatesTitle) {
        this.bestRatesTitle = bestRatesTitle;
    }

    public String getBestRatePrice() {
        return bestRatePrice;
    }

    public void setBestRatePrice(String bestRatePrice) {
        this.bestRatePrice = bestRatePrice;
    }

    public String getBestRateMinutes() {
        return bestRateMinutes;
    }

    public void setBestRateMinutes(String bestRateMinutes) {
        this.bestRateMinutes = bestRateMinutes;
    }

    public int getBestRateId() {
        return bestRateId;
    }

    public void setBestRateId(int bestRateId) {
        this.bestRateId = bestRateId;
    }

    public String getTopUpBalancePrice() {
        return topUpBalancePrice;
    }

    public void setTopUpBalancePrice(String topUpBalancePrice) {
        this.topUpBalancePrice = topUpBalancePrice;
    }

    /**
     * This returns the same Drawable instance that was passed to the setter, or null if none was
     * set.
     */
    public Drawable getTopUpBalanceBackground() {
        return topUpBalanceBackground;
    }

    public void setTopUpBalanceBackground(Drawable topUpBalanceBackground) {
        this.topUpBalanceBackground = topUpBalanceBackground;
    }

    public int getTopUpBalanceIndex() {
        return topUpBalanceIndex;
    }

    public void setTopUpBalanceIndex(int topUpBalanceIndex) {
        this.topUpBalanceIndex = topUpBalanceIndex;
    }

    public String getRatesPlanDetailsTitle() {
        return ratesPlanDetailsTitle;
    }

    public void setRatesPlanDetailsTitle(String ratesPlanDetailsTitle) {
        this.ratesPlanDetailsTitle = ratesPlanDetailsTitle;
    }

    public String getRatesPlanDetailsDescription() {
        return ratesPlanDetailsDescription;
    }

    public void setRatesPlanDetailsDescription(String ratesPlanDetailsDescription) {
        this.ratesPlanDetailsDescription = ratesPlanDetailsDescription;
    }

    public String getRatesPlanDetailsSaveMoney() {
        return ratesPlanDetailsSaveMoney;
    }

    public void setRatesPlanDetailsSaveMoney(String ratesPlanDetailsSaveMoney) {
        this.ratesPlanDetailsSaveMoney = ratesPlanDetailsSaveMoney;
    }

    public String getRatesPlanDetailsBuyButton() {
        return ratesPlanDetailsBuyButton;
    }

    public void setRatesPlanDetailsBuyButton(String ratesPlanDetailsBuyButton) {
        this.ratesPlanDetailsBuyButton = ratesPlanDetailsBuyButton;
    }

    public String getRatesPlanDetailsCountryCode() {
        return ratesPlanDetailsCountryCode;
    }

    public void setRatesPlanDetailsCountryCode(String ratesPlanDetailsCountryCode) {
        this.ratesPlanDetailsCountryCode = ratesPlanDetailsCountryCode;
    }

    public String getRatesPlanDetailsAirTime() {
        return ratesPlanDetailsAirTime;
    }

    public void setRatesPlanDetailsAirTime(String ratesPlanDetailsAirTime) {
        this.ratesPlanDetailsAirTime = ratesPlanDetailsAirTime;
    }

    public String getRatesPlanDetailsMinutePrice() {
        return ratesPlanDetailsMinutePrice;
    }

    public void setRatesPlanDetailsMinutePrice(String ratesPlanDetailsMinutePrice) {
        this.ratesPlanDetailsMinutePrice = ratesPlanDetailsMinutePrice;
    }

    public String getRatesPlanDetailsTotalPrice() {
        return ratesPlanDetailsTotalPrice;
    }

    public void setRatesPlanDetailsTotalPrice(String ratesPlanDetailsTotalPrice) {
        this.ratesPlanDetailsTotalPrice = ratesPlanDetailsTotalPrice;
    }

    public int getRatesPlanDetailsId() {
        return ratesPlanDetailsId;
    }

    public void setRatesPlanDetailsId(int ratesPlanDetailsId) {
        this.ratesPlanDetailsId = ratesPlanDetailsId;
    }

    public String getCurrentPlansTitle() {
        return currentPlansTitle;
    }

    public void setCurrentPlansTitle(String currentPlansTitle) {
        this.currentPlansTitle = currentPlansTitle;
    }

    public String getCurrentPlansDescription() {
        return currentPlansDescription;
    }

    public void setCurrentPlansDescription(String currentPlansDescription) {
        this.currentPlansDescription = currentPlansDescription;
    }

    public String getCurrentPlansRemaining() {
        return currentPlansRemaining;
    }

    public void setCurrentPlansRemaining(String currentPlansRemaining) {
        this.currentPlansRemaining = currentPlansRemaining;
    }

    public String getCurrentPlansExpiry() {
        return currentPlansExpiry;
    }

    public void setCurrentPlansExpiry(String currentPlansExpiry) {
        this.currentPlansExpiry = currentPlansExpiry;
    }

    /**
     * This reads false until setCurrentPlansStatus(true) is called.
     */
    public boolean isCurrentPlansStatus() {
        return currentPlansStatus;
    }

    public void setCurrentPlansStatus(boolean currentPlansStatus) {
        this.currentPlansStatus = currentPlansStatus;
    }

    public int getCurrentPlanProductId() {
        return currentPlanProductId;
    }

    public void setCurrentPlanProductId(int currentPlanProductId) {
        this.currentPlanProductId = currentPlanProductId;
    }

    public String getCurrentPlanCountry() {
        return currentPlanCountry;
    }

    public void setCurrentPlanCountry(String currentPlanCountry) {
        this.currentPlanCountry = currentPlanCountry;
    }

    public String getHistoryPlanTitle() {
        return historyPlanTitle;
    }

    public void setHistoryPlanTitle(String historyPlanTitle) {
        this.historyPlanTitle = historyPlanTitle;
    }

    public String getHistoryPlanPrice() {
        return historyPlanPrice;
    }

    public void setHistoryPlanPrice(String historyPlanPrice) {
        this.historyPlanPrice = historyPlanPrice;
    }

    public String getHistoryPlanExpiration() {
        return historyPlanExpiration;
    }

    public void setHistoryPlanExpiration(String historyPlanExpiration) {
        this.historyPlanExpiration = historyPlanExpiration;
    }

    public String getCountrySearchItem() {
        return countrySearchItem;
    }

    public void setCountrySearchItem(String countrySearchItem) {
        this.countrySearchItem = countrySearchItem;
    }

    public String getCountrySearchIsoCode() {
        return countrySearchIsoCode;
    }

    public void setCountrySearchIsoCode(String countrySearchIsoCode) {
        this.countrySearchIsoCode = countrySearchIsoCode;
    }

    public int getCountrySearchType() {
        return countrySearchType;
    }

    public void setCountrySearchType(int countrySearchType) {
        this.countrySearchType = countrySearchType;
    }

    public String getRatesSectionTitle() {
        return ratesSectionTitle;
    }

    public void setRatesSectionTitle(String ratesSectionTitle) {
        this.ratesSectionTitle = ratesSectionTitle;
    }
}

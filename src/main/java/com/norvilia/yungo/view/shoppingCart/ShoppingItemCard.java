/*
 * Plain data holder for one cart item, stored as JSON in the cart preferences and read back with
 * Gson, which fills the private fields by name. The cart screen uses the id, title and total
 * price, and its adapter adds minutes, minute price and country. Prices and counts are kept as
 * strings and parsed only where a number is needed.
 */
package com.norvilia.yungo.view.shoppingCart;

import com.norvilia.yungo.model.remote_responses.PricesItem;

/**
 * Field names double as JSON keys, so renaming one means stored entries no longer fill it.
 */
public class ShoppingItemCard {
    /**
     * Product id sent in the balance checkout request; it is 0 if the JSON lacks it.
     */
    private int shoppingCardId;
    /**
     * Shown as the row title and joined into the payment success message.
     */
    private String shoppingCardTitle;
    /**
     * Minutes and minute price must both be non-null for the adapter to show the details line.
     */
    private String shoppingCardMinutes;
    private String shoppingCardMinutePrice;
    /**
     * Must parse as a double, because the cart sums it with Double.valueOf; a null or non-numeric
     * value breaks loading.
     */
    private String shoppingCardTotalPrice;
    /**
     * Used as the image file name, so "fr" becomes fr.png.
     */
    private String shoppingCardCountry;
    private String shoppingPriceTotal;
    private String shoppingPriceBalance;
    private String shoppingSwitchTitle;
    private String shoppingSwitchDescription;
    private String shoppingPriceCard;
    /**
     * A missing key reads as false.
     */
    private boolean shoppingSwitchView;
    private String shoppingCardRentId;
    private String shoppingCardRentTitle;
    private String shoppingCardRentNumber;
    private String shoppingCardRentCountry;
    /**
     * Gson builds this nested PricesItem from a JSON object under this key, or leaves it null when
     * the key is absent.
     */
    private PricesItem shoppingCardRentPriceItem;

    public String getShoppingCardRentId() {
        return shoppingCardRentId;
    }

    public void setShoppingCardRentId(String shoppingCardRentId) {
        this.shoppingCardRentId = shoppingCardRentId;
    }

    public String getShoppingCardRentTitle() {
        return shoppingCardRentTitle;
    }

    public void setShoppingCardRentTitle(String shoppingCardRentTitle) {
        this.shoppingCardRentTitle = shoppingCardRentTitle;
    }

    public String getShoppingCardRentNumber() {
        return shoppingCardRentNumber;
    }

    public void setShoppingCardRentNumber(String shoppingCardRentNumber) {
        this.shoppingCardRentNumber = shoppingCardRentNumber;
    }

    public String getShoppingCardRentCountry() {
        return shoppingCardRentCountry;
    }

    public void setShoppingCardRentCountry(String shoppingCardRentCountry) {
        this.shoppingCardRentCountry = shoppingCardRentCountry;
    }

    public PricesItem getShoppingCardRentPriceItem() {
        return shoppingCardRentPriceItem;
    }

    public void setShoppingCardRentPriceItem(PricesItem shoppingCardRentPriceItem) {
        this.shoppingCardRentPriceItem = shoppingCardRentPriceItem;
    }

    /**
     * A no-argument constructor Gson can call, so missing keys keep Java defaults: 0, false or
     * null.
     */
    public ShoppingItemCard() {
    }

    public int getShoppingCardId() {
        return shoppingCardId;
    }

    public void setShoppingCardId(int shoppingCardId) {
        this.shoppingCardId = shoppingCardId;
    }

    public String getShoppingCardTitle() {
        return shoppingCardTitle;
    }

    public void setShoppingCardTitle(String shoppingCardTitle) {
        this.shoppingCardTitle = shoppingCardTitle;
    }

    public String getShoppingCardMinutes() {
        return shoppingCardMinutes;
    }

    public void setShoppingCardMinutes(String shoppingCardMinutes) {
        this.shoppingCardMinutes = shoppingCardMinutes;
    }

    public String getShoppingCardMinutePrice() {
        return shoppingCardMinutePrice;
    }

    public void setShoppingCardMinutePrice(String shoppingCardMinutePrice) {
        this.shoppingCardMinutePrice = shoppingCardMinutePrice;
    }

    public String getShoppingCardTotalPrice() {
        return shoppingCardTotalPrice;
    }

    public void setShoppingCardTotalPrice(String shoppingCardTotalPrice) {
        this.shoppingCardTotalPrice = shoppingCardTotalPrice;
    }

    public String getShoppingCardCountry() {
        return shoppingCardCountry;
    }

    public void setShoppingCardCountry(String shoppingCardCountry) {
        this.shoppingCardCountry = shoppingCardCountry;
    }

    public String getShoppingPriceTotal() {
        return shoppingPriceTotal;
    }

    public void setShoppingPriceTotal(String shoppingPriceTotal) {
        this.shoppingPriceTotal = shoppingPriceTotal;
    }

    public String getShoppingPriceBalance() {
        return shoppingPriceBalance;
    }

    public void setShoppingPriceBalance(String shoppingPriceBalance) {
        this.shoppingPriceBalance = shoppingPriceBalance;
    }

    public String getShoppingPriceCard() {
        return shoppingPriceCard;
    }

    public void setShoppingPriceCard(String shoppingPriceCard) {
        this.shoppingPriceCard = shoppingPriceCard;
    }

    public String getShoppingSwitchTitle() {
        return shoppingSwitchTitle;
    }

    public void setShoppingSwitchTitle(String shoppingSwitchTitle) {
        this.shoppingSwitchTitle = shoppingSwitchTitle;
    }

    public String getShoppingSwitchDescription() {
        return shoppingSwitchDescription;
    }

    public void setShoppingSwitchDescription(String shoppingSwitchDescription) {
        this.shoppingSwitchDescription = shoppingSwitchDescription;
    }

    public boolean isShoppingSwitchView() {
        return shoppingSwitchView;
    }

    public void setShoppingSwitchView(boolean shoppingSwitchView) {
        this.shoppingSwitchView = shoppingSwitchView;
    }
}

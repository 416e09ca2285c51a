/*
 * A mutable holder for the data behind one local-number list card, with fields in three groups:
 * best-number country data, country-list location data and owned-number data. It has only plain
 * getters and setters, and nothing ties a card to one group, so the caller decides which fields to
 * fill and read. Fields that are never set keep their Java defaults: null for strings, 0 for ints,
 * false for booleans. LocalNumberSeeAllActivity fills only the location name, ISO code and
 * location id.
 */
package com.norvilia.yungo.view.localNumbers;

public class LocalNumberCard {
//  { BEGIN Best Numbers
    private String bestDidCountryCode ;
    private String bestDidCountryName;
    private String bestDidCountryId;
    /**
     * The starting price is kept as display text, not as a number, so it is never parsed here.
     */
    private String bestDidPriceStartsAt;
// } END Best Numbers

// { BEGIN COUNTRY LIST
    private String locationName;
    /**
     * Filled from the country item's two-letter ISO code in LocalNumberSeeAllActivity.
     */
    private String countryIsoCode ;
    /**
     * This is an int, so an unset card reports 0 rather than null.
     */
    private int locationType ;
    /**
     * The location id is a String, while ownedNumberId below is an int.
     */
    private String locationId;
// } END COUNTRY LIST

// { Owned Number
    private String ownedNumberCountry;
    private String ownedNumberDigits ;
    /**
     * The expiration is stored as text, so any date formatting is left to whoever sets it.
     */
    private String ownedNumberExpiration;
    /**
     * Both owned-number flags default to false until set.
     */
    private boolean ownedSetAsNumber;
    private boolean ownedAutoRenew;
    /**
     * An owned number with no id set reads back as 0.
     */
    private int ownedNumberId;
// } END Owned Number

    public String getBestDidCountryCode() {
        return bestDidCountryCode;
    }

    public void setBestDidCountryCode(String bestDidCountryCode) {
        this.bestDidCountryCode = bestDidCountryCode;
    }

    public String getBestDidCountryName() {
        return bestDidCountryName;
    }

    public void setBestDidCountryName(String bestDidCountryName) {
        this.bestDidCountryName = bestDidCountryName;
    }

    public String getBestDidCountryId() {
        return bestDidCountryId;
    }

    public void setBestDidCountryId(String bestDidCountryId) {
        this.bestDidCountryId = bestDidCountryId;
    }

    public String getBestDidPriceStartsAt() {
        return bestDidPriceStartsAt;
    }

    public void setBestDidPriceStartsAt(String bestDidPriceStartsAt) {
        this.bestDidPriceStartsAt = bestDidPriceStartsAt;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getOwnedNumberCountry() {
        return ownedNumberCountry;
    }

    public void setOwnedNumberCountry(String ownedNumberCountry) {
        this.ownedNumberCountry = ownedNumberCountry;
    }

    public String getOwnedNumberDigits() {
        return ownedNumberDigits;
    }

    public void setOwnedNumberDigits(String ownedNumberDigits) {
        this.ownedNumberDigits = ownedNumberDigits;
    }

    public String getOwnedNumberExpiration() {
        return ownedNumberExpiration;
    }

    public void setOwnedNumberExpiration(String ownedNumberExpiration) {
        this.ownedNumberExpiration = ownedNumberExpiration;
    }

    public boolean isOwnedSetAsNumber() {
        return ownedSetAsNumber;
    }

    public void setOwnedSetAsNumber(boolean ownedSetAsNumber) {
        this.ownedSetAsNumber = ownedSetAsNumber;
    }

    public boolean isOwnedAutoRenew() {
        return ownedAutoRenew;
    }

    public void setOwnedAutoRenew(boolean ownedAutoRenew) {
        this.ownedAutoRenew = ownedAutoRenew;
    }

    public int getOwnedNumberId() {
        return ownedNumberId;
    }

    public void setOwnedNumberId(int ownedNumberId) {
        this.ownedNumberId = ownedNumberId;
    }
}

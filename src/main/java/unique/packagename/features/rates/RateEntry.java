package unique.packagename.features.rates;

/**
 * One row of a rates table: the country text and its rate, which RatesProvider has already
 * formatted as a currency string.
 */
public class RateEntry
{
    private String mCountry;
    private String mRate;
    
    public RateEntry(String country, String rate){
        mCountry = country;
        mRate = rate;
    }

    /**
     * @return the mCountry
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * @param mCountry the mCountry to set
     */
    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    /**
     * @return the mRate
     */
    public String getRate() {
        return mRate;
    }

    /**
     * @param mRate the mRate to set
     */
    public void setRate(String mRate) {
        this.mRate = mRate;
    }

}

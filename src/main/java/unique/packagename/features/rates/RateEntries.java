/*
 * Holds the call and SMS rate rows parsed from one rates reply, in arrival order.
 */
package unique.packagename.features.rates;

import java.util.ArrayList;

public class RateEntries
{
    ArrayList<RateEntry> mCallRates = new ArrayList<RateEntry>();
    ArrayList<RateEntry> mSmsRates = new ArrayList<RateEntry>();
    
    public void addCallRateEntry(RateEntry CallRateEntry){
        mCallRates.add(CallRateEntry);
    }
    public void addSmsRateEntry(RateEntry SmsRateEntry){
        mSmsRates.add(SmsRateEntry);
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<RateEntry> getCallRatesList(){
        return mCallRates;
    }
    
    public ArrayList<RateEntry> getSmsRatesList(){
        return mSmsRates;
    }

}

/*
 * Callback for rates results and for the set of available country ISO codes.
 */
package unique.packagename.features.rates;

import java.util.Set;

public interface IRatesProvider
{
    public void onRates(final RateEntries rates);
    public void onIsoListReady(Set<String> isoHashList);
}

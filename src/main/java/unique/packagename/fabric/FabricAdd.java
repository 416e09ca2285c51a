/*
 * Implements IFabricAdd by holding a Context and leaving init with no work to do.
 */
package unique.packagename.fabric;

import android.content.Context;

public class FabricAdd implements IFabricAdd {
	
	private final Context context;

	public FabricAdd(Context context) {
		this.context = context;
	}

	@Override
	public void init() {
	}
}

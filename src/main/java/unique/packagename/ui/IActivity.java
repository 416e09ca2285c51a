/*
 * Abstracts the Activity features that helpers need: a context, finish listeners and a finishing
 * check.
 */
package unique.packagename.ui;

import android.content.Context;

public interface IActivity {

	public interface IActivityListener {
		void onFinish(IActivity activity);
	}

	Context getContext();

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);

	boolean isFinishing();

}

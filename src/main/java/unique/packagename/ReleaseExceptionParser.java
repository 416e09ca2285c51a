package unique.packagename;

import com.google.android.gms.analytics.ExceptionParser;
import com.jalvatra.util.Log;

/**
 * Exception parser implementation for displaying gathered stacktraces in Google Analytics
 */

public class ReleaseExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String threadNameFromAnalyticsSDK, Throwable throwable) {
        return Log.formatStackTrace(threadNameFromAnalyticsSDK, throwable, "");
    }
}

/*
 * Static helpers that read the current resource configuration: the layout direction, and a phone
 * or tablet class taken from the screen size bucket.
 */
package com.norvilia.yungo.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.utils.challenge_types.ChallengeTypes;

public class ConfigurationUtils {
    public static boolean isRtl(Context context){
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static ChallengeTypes.Device_Type getDeviceType()
    {
        int screen_size = YungoApp.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The mask keeps only the size bits. Large and xlarge count as tablet, while small, normal
        // and undefined (0) count as phone.
        return  (screen_size > Configuration.SCREENLAYOUT_SIZE_NORMAL)  ? ChallengeTypes.Device_Type.TABLET : ChallengeTypes.Device_Type.PHONE;
    }

}

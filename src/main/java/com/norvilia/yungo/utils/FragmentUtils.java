/*
 * Looks up a fragment by tag. It returns null for a null or empty tag without querying the
 * FragmentManager, and also returns null when no fragment matches.
 */
package com.norvilia.yungo.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {
    @Nullable
    public static Fragment findFragmentByTag(FragmentManager fragmentManager, String tag){
        if (TextUtils.isEmpty(tag)){
            return null;
        }
        return fragmentManager.findFragmentByTag(tag);
    }
}

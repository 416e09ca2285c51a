/*
 * Handles the READ_CONTACTS runtime permission for ContactsFragment.
 * showContactsWithPermissionCheck calls showContacts when the permission is held and otherwise
 * requests it under request code 0. onRequestPermissionsResult, forwarded from the fragment,
 * routes the answer to showContacts, showNeverAskForContacts or showDeniedForContacts.
 */
package com.norvilia.yungo.view.contacts;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class ContactsFragmentPermissionsDispatcher {
  private static final int REQUEST_SHOWCONTACTS = 0;

  private static final String[] PERMISSION_SHOWCONTACTS = new String[] {"android.permission.READ_CONTACTS"};

  private ContactsFragmentPermissionsDispatcher() {
  }

  static void showContactsWithPermissionCheck(@NonNull ContactsFragment target) {
    FragmentActivity targetActivity = target.requireActivity();
    String[] permissions = PERMISSION_SHOWCONTACTS;
    if (PermissionUtils.hasSelfPermissions(targetActivity, permissions)) {
      target.showContacts();
    } else {
      target.requestPermissions(permissions, REQUEST_SHOWCONTACTS);
    }
  }

  static void onRequestPermissionsResult(@NonNull ContactsFragment target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWCONTACTS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showContacts();
        } else {
          // A refusal with no rationale left to show is treated as "never ask again".
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCONTACTS)) {
            target.showNeverAskForContacts();
          } else {
            target.showDeniedForContacts();
          }
        }
        break;
      default:
        break;
    }
  }
}

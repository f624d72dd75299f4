/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget), a sign-in service's client
 * that is not served (see com.facebook.FacebookSdk): it shows no dialog of its own and hands the link
 * to the installed Facebook app as a text share (ACTION_SEND: the link, the title as subject).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    static final String FACEBOOK_APP = "com.facebook.katana";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle())
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl())));
    }
}

/*
 * Shows the account-creation notice as HTML containing a pricing link and a support email link.
 */
package com.zenroren.device.security;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class SubscribePage extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.subscribepage);
        TextView textView = (TextView)this.findViewById(R.id.subscribetitle);
        String messageHTML = "To create a new account, Please goto website <A href='https://www.vendor.example/Account/Pricing'>www.vendor.example</a>. If you have questions, send us an email to <a href='mailto:support@vendor.example'>support@vendor.example</a>";
        textView.setText(Html.fromHtml(messageHTML));
        // LinkMovementMethod makes the links in the Spanned text respond to taps; without it they
        // render but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

package com.zenroren.device.antivirus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.widget.ActionButtonListener;

import com.zenroren.device.security.R;

public class ScanNotifyUI
  extends Activity
{
  public boolean isAppScan = false;
  public boolean isInfected = false;
  public String messageText = null;
  public String messageTitle = null;
  
  public final void onCreate(Bundle paramBundle)
  {
    Bundle localBundle = getIntent().getExtras();
    // Without extras, both flags stay false and the title and text stay null, so the clean layout
    // is shown with no text.
    if (localBundle != null)
    {
      this.isInfected = localBundle.getBoolean("infected");
      this.isAppScan = localBundle.getBoolean("appscan");
      this.messageTitle = localBundle.getString("mesgtitle");
      this.messageText = localBundle.getString("mesgtext");
    }
    // Both layouts must define NotifyTitle, NotifyText and NotifyActionButton, because the lookups
    // below are shared.
    setContentView(this.isInfected ? R.layout.scannotifyui_infected : R.layout.scannotifyui);
    TextView localTextView = (TextView)findViewById(R.id.NotifyTitle);
    EditText localEditText = (EditText)findViewById(R.id.NotifyText);
    localTextView.setText(this.messageTitle);
    localEditText.setText(this.messageText);
    Button localButton = (Button)findViewById(R.id.NotifyActionButton);
    if (this.isInfected) {
      localButton.setText("Delete");
    } else {
      localButton.setText("OK");
    }
    // The same listener serves both Delete and OK.
    localButton.setOnClickListener(new ActionButtonListener(this, 9));
    super.onCreate(paramBundle);
  }
}

package com.zenroren.device.security;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;

public class EulaPage extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState)
	  	{
	  		super.onCreate(savedInstanceState);
	  		final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
	  		// the EULA screen is only shown while it has not been accepted
	  		if(!prefs.getBoolean("eula_accepted", false)) 
	  			{
	  				// The layout is only set while the EULA is unaccepted; once accepted the
	  				// activity sets no content view here.
	  				setContentView(R.layout.eulapage);
	  				setTitle(R.string.AppTitleName);
	  				//LicenseText
	  				TextView tv=(TextView)findViewById(R.id.EulaText);
	  				// Lets long license text scroll inside the TextView.
	  				tv.setMovementMethod(new ScrollingMovementMethod());
	  				//load licensetext from res
	  				try(InputStream is=this.getResources().openRawResource(R.raw.eula))
	  					{
	  						byte[] buffer = new byte[is.available()];
	  						is.read(buffer);
	  						String eulaText=new String(buffer);
	  						tv.setText(eulaText);
	  					}
	  				catch(Exception ee)
	  					{
	  						// Any failure while reading shows this text instead, and both buttons
	  						// are still wired.
	  						tv.setText("Error: can't load EULA.");
	  					}

	  				//do-not-agree
	  				Button disagreeButton=(Button)findViewById(R.id.DisAgree);
	  				disagreeButton.setOnClickListener(new EulaDisagreeListener(this));	

	  				//agree
	  				Button agreeButton=(Button)findViewById(R.id.Agree);
	  				// The agree listener gets the same preferences instance read above.
	  				agreeButton.setOnClickListener(new EulaAgreeListener(this,prefs));	
	  			}
	  	}
}

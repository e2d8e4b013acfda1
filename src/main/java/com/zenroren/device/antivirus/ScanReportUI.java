package com.zenroren.device.antivirus;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenroren.device.security.R;

import antivirus.scanner.ScanReportAdapter;

public class ScanReportUI
  extends ListActivity
{
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.scanreport);
    // The list is the static ScannerUI.scanResults, so the report shows every result added in this
    // process.
    setListAdapter(new ScanReportAdapter(this, this, ScannerUI.scanResults));
  }
  
  /**
   * Clicking a row does nothing.
   */
  public final void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong) {}
}

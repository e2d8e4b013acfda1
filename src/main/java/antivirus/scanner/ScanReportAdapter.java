/*
 * Binds each ScanResultEntry in a list to a report row with file, package and status lines,
 * reusing recycled row views. The adapter keeps its own reference to the same list it gives
 * ArrayAdapter and reads rows from it by position.
 */
package antivirus.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenroren.device.antivirus.ScanReportUI;
import com.zenroren.device.security.R;

import java.util.ArrayList;

/**
 * List adapter for ScanReport list
 */
public final class ScanReportAdapter extends ArrayAdapter {
    public final ScanReportUI activity;
    public final ArrayList entries;

    /**
     * The first argument supplies the inflater service; the second is the context handed to
     * ArrayAdapter.
     */
    public ScanReportAdapter(ScanReportUI scanReportUI, ScanReportUI context, ArrayList objects) {
        super(context, R.layout.scanreportrow, objects);
        this.activity = scanReportUI;
        entries = objects;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflation happens only when no recycled view is offered; with a null root the row's own
        // layout parameters from the XML are not applied.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.scanreportrow, null);
        }
        // The cast expects every element to be a ScanResultEntry; a null element returns the view
        // unchanged, so a recycled row keeps its previous text.
        ScanResultEntry scanresultentry = (ScanResultEntry)entries.get(position);
        if (scanresultentry != null) {
			TextView filename = view.findViewById(R.id.filename);
			TextView packageName = view.findViewById(R.id.packagename);
			TextView action = view.findViewById(R.id.actiontaken);

			// Each view is checked for null, so the row layout may leave out any of the three text
			// fields.
			if (filename != null) {
				filename.setText("File: " + scanresultentry.fileName);
			}

			// Without a package name, the status goes into the package row and the action row is
			// left empty.
			if (scanresultentry.packageName == null) {
				if (packageName != null)
					packageName.setText("Status: " + scanresultentry.status);
				if (action != null)
					action.setText("");
			} else {
				if (packageName != null) {
					packageName.setText("Package: " + scanresultentry.packageName);
				}

				if (action != null) {
					action.setText("Status: " + scanresultentry.status);
				}
			}
        }
        return view;
    }
}

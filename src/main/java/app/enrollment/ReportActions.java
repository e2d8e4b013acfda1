/*
 * Exports the text shown in the device info screen. Mode 0 copies it to the clipboard as plain
 * text. Any other mode writes it to a file in the external storage root. Both paths report the
 * outcome in a message dialog.
 */
package app.enrollment;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.zenroren.device.security.DeviceInfo;
import com.zenroren.device.utils.UIUTils;

import java.io.BufferedWriter;
import java.io.FileWriter;

public final class ReportActions implements View.OnClickListener {
    public final int mode;
    public final DeviceInfo info;

    public ReportActions(DeviceInfo deviceInfo, int mode) {
        this.mode = mode;
        this.info = deviceInfo;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                String text = info.infoView.getText().toString();
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        info.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
                UIUTils.showMessageDialog(info,
                        "Report is copied to clipboard", "Okay");
                break;
            default:
                String text2 = info.infoView.getText().toString();
                // The file name is fixed, so each save replaces the previous report.
                String targetFile = Environment.getExternalStorageDirectory().getPath() + "/SentrixDeviceInfo.txt";
                // FileWriter opens without append, so an existing file is truncated.
                // Try-with-resources closes the writer on every path. Any exception, such as
                // unwritable storage, shows the failure dialog with the same path.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile))) {
                    writer.write(text2);
                    writer.flush();
                    writer.close();
                    UIUTils.showMessageDialog(info,
                            "Report is saved at: " + targetFile, "Okay");
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUTils.showMessageDialog(info,
                            "Report could not be saved at: " + targetFile, "Okay");
                }
                break;
        }
    }
}

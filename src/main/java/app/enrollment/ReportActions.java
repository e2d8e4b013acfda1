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
                DeviceInfo copyInfo = info;
                String text = copyInfo.infoView.getText().toString();
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        copyInfo.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
                UIUTils.showMessageDialog(copyInfo,
                        "Report is copied to clipboard", "Okay");
                break;
            default:
                DeviceInfo saveInfo = info;
                String text2 = saveInfo.infoView.getText().toString();
                String targetFile = Environment.getExternalStorageDirectory().getPath() + "/SentrixDeviceInfo.txt";
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile))) {
                    writer.write(text2);
                    writer.flush();
                    writer.close();
                    UIUTils.showMessageDialog(saveInfo,
                            "Report is saved at: " + targetFile, "Okay");
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUTils.showMessageDialog(saveInfo,
                            "Report could not be saved at: " + targetFile, "Okay");
                }
                break;
        }
    }
}

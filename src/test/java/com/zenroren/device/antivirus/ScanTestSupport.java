package com.zenroren.device.antivirus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import agent.task.AgentTask;
import agentservice.AgentServiceStandIn;

import androidx.appcompat.widget.HeartbeatManager;

import antivirus.scanner.SignatureScanner;

import app.agentutil.DeviceUtils2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowEnvironment;

/** The scanner tests' planted files and signatures. */
final class ScanTestSupport {
    /** Mounts external storage and forgets the signatures an earlier test loaded (they are static). */
    static void reset() {
        SignatureScanner.signatures.clear();
        SignatureScanner.signaturesLoaded = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Plants a file in external storage; with a virus id, the account lists its SHA-1 as that virus. */
    static File plant(AgentServiceStandIn.Account account, String path, String content, String virusId) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        if (virusId != null) {
            account.signatures.put(DeviceUtils2.sha1Hex(content), virusId);
        }
        return file;
    }

    /** Downloads data.dat as enrollment does (AgentTask mode 7 with HeartbeatManager.signatureContext the context). */
    static void downloadSignatures(Context context, String custId) throws Exception {
        HeartbeatManager.signatureContext = context;
        assertEquals(true, new AgentTask(new HeartbeatManager(26), 7).execute(custId).get(15, TimeUnit.SECONDS));
    }
}

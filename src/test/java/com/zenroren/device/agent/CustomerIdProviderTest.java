package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerIdProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void httpsAddressIsTakenFromTheServerUrlSetting() {
        assertEquals("", CustomerIdProvider.getServerHost(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverurl", "https://localhost/Agent/AgentService.svc").commit();
        assertEquals("localhost", CustomerIdProvider.getServerHost(context));
        assertEquals(443, CustomerIdProvider.getServerPort(context));
        assertEquals("/Agent/AgentService.svc", CustomerIdProvider.getServerPath(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverurl", "http://localhost:8080/AgentService.svc").commit();
        assertEquals(8080, CustomerIdProvider.getServerPort(context));
    }
}

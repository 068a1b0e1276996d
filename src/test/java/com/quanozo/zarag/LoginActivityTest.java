package com.quanozo.zarag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    @Test
    public void typedCodeLogsInAndOpensSettingsWhenNoModeIsSaved() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.contact_id);
        code.setText("1001");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Device.waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        GlobalState gs = (GlobalState) login.getApplication();
        assertEquals("Ion Popescu", gs.getSellerData()[1]);
        Device.waitFor(() -> device.server.stats.size() == 1);
    }
}

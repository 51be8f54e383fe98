package app.valronor.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersThePluginsAndThePageReachesThem() throws Exception {
        MainActivity activity = PageBridge.start();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("BluetoothPrinter"));
        assertNotNull(bridge.getPlugin("GoogleCredentialManager"));
        assertNotNull(bridge.getPlugin("WhatsAppShare"));

        JSObject answer = PageBridge.call(activity, "BluetoothPrinter", "listPaired", new JSObject());
        assertFalse(answer.getBoolean("success"));
        assertEquals("BLUETOOTH_PERMISSION_REQUIRED", answer.getJSObject("error").getString("message"));
    }
}

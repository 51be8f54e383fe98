package app.valronor.mi;

import static org.junit.Assert.assertEquals;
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
        assertEquals("BLUETOOTH_PERMISSION_REQUIRED", PageBridge.error(answer));
    }
}

package app.valronor.mi;

import android.os.Bundle;

import app.valronor.mi.plugins.BluetoothPrinterPlugin;
import app.valronor.mi.plugins.GoogleCredentialManagerPlugin;
import app.valronor.mi.plugins.WhatsAppSharePlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered before the bridge is created, so the page's calls
        // reach them.
        registerPlugin(BluetoothPrinterPlugin.class);
        registerPlugin(GoogleCredentialManagerPlugin.class);
        registerPlugin(WhatsAppSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}

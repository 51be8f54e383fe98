/*
 * Exposes a Bluetooth printer link to the JavaScript side. It lists bonded devices, opens one
 * RFCOMM connection, sends Base64-encoded bytes, and probes and closes that connection. The
 * socket, its output stream and the connected address are static, so every instance of the plugin
 * shares one connection and it outlives a single call. Every method except listPaired queues its
 * work on one background thread, so connects, writes, status probes and disconnects run one at a
 * time in the order they were called. Any failed connect or write tears the shared connection down
 * through closeConnection, which sets all three fields to null.
 */
package app.valronor.mi.plugins;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The alias "bluetooth" groups both runtime permissions, and needsPermission checks that same
 * alias, so a rename here must be made there too.
 */
@CapacitorPlugin(
    name = "BluetoothPrinter",
    permissions = @Permission(
        alias = "bluetooth",
        strings = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        }
    )
)
public class BluetoothPrinterPlugin extends Plugin {
    // The same service UUID is used for both the secure socket and the insecure fallback socket in
    // connect.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // A single worker thread serializes all socket work; nothing in this class shuts it down, so
    // it lasts as long as the process.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // The three fields are volatile so that whichever thread reads them next sees values set on
    // the worker thread. They are assigned together after a successful connect and cleared
    // together in closeConnection.
    private static volatile BluetoothSocket socket;
    private static volatile OutputStream output;
    private static volatile String connectedAddress;

    // Returns null when the system has no Bluetooth service, and callers treat that as Bluetooth
    // being unavailable.
    private BluetoothAdapter adapter() {
        BluetoothManager manager = getContext().getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    // Runtime Bluetooth permissions only exist from API level S upward; below that this returns
    // false and calls go ahead unchecked.
    private boolean needsPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && getPermissionState("bluetooth") != PermissionState.GRANTED;
    }

    @PluginMethod
    public void listPaired(PluginCall call) {
        if (needsPermission()) {
            call.reject("BLUETOOTH_PERMISSION_REQUIRED");
            return;
        }

        // Runs on the calling thread, unlike the other methods, and reads only bonded devices, so
        // no discovery scan is started.
        try {
            BluetoothAdapter btAdapter = adapter();
            if (btAdapter == null) {
                call.reject("Bluetooth no está disponible en este dispositivo.");
                return;
            }

            if (!btAdapter.isEnabled()) {
                call.reject("Bluetooth está desactivado.");
                return;
            }

            // Copied into a list because getBondedDevices returns a set, which cannot be sorted in
            // place.
            List<BluetoothDevice> devices = new ArrayList<>(btAdapter.getBondedDevices());
            // Sorts case-insensitively by name, with a null name treated as empty so it comes
            // first; for example "zebra", "Alpha", null sorts to null, "Alpha", "zebra".
            Collections.sort(devices, Comparator.comparing(
                device -> device.getName() == null ? "" : device.getName(),
                String.CASE_INSENSITIVE_ORDER
            ));

            JSArray result = new JSArray();
            for (BluetoothDevice device : devices) {
                JSObject item = new JSObject();
                // Null names get a generic label in the output, even though sorting treated them
                // as the empty string.
                item.put("name", device.getName() == null ? "Impresora Bluetooth" : device.getName());
                item.put("address", device.getAddress());
                item.put("bonded", true);
                result.put(item);
            }

            JSObject response = new JSObject();
            response.put("devices", result);
            call.resolve(response);
        } catch (SecurityException error) {
            // Bluetooth queries can throw SecurityException when the permission is missing at the
            // moment of the call, even after the check above.
            call.reject("No se concedió permiso para consultar Bluetooth.", error);
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (needsPermission()) {
            call.reject("BLUETOOTH_PERMISSION_REQUIRED");
            return;
        }

        String address = call.getString("address");
        // Validated before queuing, so a bad address is rejected at once instead of waiting behind
        // pending writes.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("Dirección Bluetooth inválida.");
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                BluetoothAdapter btAdapter = adapter();
                if (btAdapter == null || !btAdapter.isEnabled()) {
                    throw new IllegalStateException("Bluetooth no disponible o desactivado");
                }

                BluetoothDevice device = btAdapter.getRemoteDevice(address);
                // If the live connection already targets this address (compared
                // case-insensitively), it is reused and the call resolves without opening a new
                // socket.
                if (socket != null && socket.isConnected() && output != null && address.equalsIgnoreCase(connectedAddress)) {
                    resolveConnection(call, device);
                    return;
                }

                // Any other existing connection is closed first, so at most one printer is held at
                // a time.
                closeConnection();
                // Discovery is cancelled first because a running scan slows or disrupts RFCOMM
                // connects.
                btAdapter.cancelDiscovery();

                BluetoothSocket nextSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // The secure socket is tried first. On failure it is closed and an insecure socket
                // is tried once. On a second failure it is closed too, and the error goes to the
                // outer catch.
                try {
                    nextSocket.connect();
                } catch (Exception firstConnectError) {
                    try {
                        nextSocket.close();
                    } catch (Exception ignored) {}

                    nextSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    try {
                        nextSocket.connect();
                    } catch (Exception secondConnectError) {
                        try {
                            nextSocket.close();
                        } catch (Exception ignored) {}
                        throw secondConnectError;
                    }
                }

                // The shared fields are set only after a connect succeeds, so a failed attempt
                // never publishes a half-open socket.
                socket = nextSocket;
                output = nextSocket.getOutputStream();
                connectedAddress = address;
                resolveConnection(call, device);
            } catch (Exception error) {
                // If getOutputStream throws after socket was already assigned, this closes and
                // clears that published socket before rejecting.
                closeConnection();
                call.reject("No se pudo conectar con la impresora: " + error.getMessage(), error);
            }
        });
    }

    // Shared by the reuse path and the fresh-connect path; a null name falls back to the same
    // label that listPaired uses.
    private void resolveConnection(PluginCall call, BluetoothDevice device) {
        JSObject response = new JSObject();
        response.put("connected", true);
        response.put("address", device.getAddress());
        response.put("name", device.getName() == null ? "Impresora Bluetooth" : device.getName());
        call.resolve(response);
    }

    @PluginMethod
    public void write(PluginCall call) {
        // The data is Base64 text and is decoded on the worker thread, so a malformed string fails
        // there and, like an I/O error, closes the connection.
        String data = call.getString("data");
        if (data == null || data.isEmpty()) {
            call.reject("Los datos de impresión son obligatorios.");
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                // Reads the volatile field once, so the null check and the writes use the same
                // stream.
                OutputStream currentOutput = output;
                if (currentOutput == null) throw new IllegalStateException("Impresora no conectada");

                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                currentOutput.write(bytes);
                currentOutput.flush();

                JSObject response = new JSObject();
                response.put("bytesWritten", bytes.length);
                call.resolve(response);
            } catch (Exception error) {
                // Every failure here, decode errors included, closes the connection, so the caller
                // must connect again before writing.
                closeConnection();
                call.reject("Se perdió la conexión con la impresora.", error);
            }
        });
    }

    @PluginMethod
    public void writeBands(PluginCall call) {
        JSArray bands = call.getArray("bands");
        Integer requestedDelay = call.getInt("delayMs");
        // The delay defaults to 24 ms and is clamped to 0..100; for example 250 becomes 100 and -5
        // becomes 0.
        int delayMs = Math.max(0, Math.min(100, requestedDelay == null ? 24 : requestedDelay));

        if (bands == null || bands.length() == 0) {
            call.reject("Las bandas de impresión son obligatorias.");
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                OutputStream currentOutput = output;
                if (currentOutput == null) throw new IllegalStateException("Impresora no conectada");

                int totalBytes = 0;
                // Each band is decoded, written and flushed on its own, so a failure midway leaves
                // the earlier bands already sent while no totals are reported.
                for (int index = 0; index < bands.length(); index += 1) {
                    byte[] bytes = Base64.decode(bands.getString(index), Base64.DEFAULT);
                    currentOutput.write(bytes);
                    currentOutput.flush();
                    totalBytes += bytes.length;

                    // Sleeps only between bands, not after the last: three bands at 24 ms wait 48
                    // ms in total, and a delay of 0 skips sleeping.
                    if (delayMs > 0 && index + 1 < bands.length()) {
                        Thread.sleep(delayMs);
                    }
                }

                JSObject response = new JSObject();
                response.put("bytesWritten", totalBytes);
                response.put("bandsWritten", bands.length());
                call.resolve(response);
            } catch (Exception error) {
                closeConnection();
                call.reject("Se perdió la conexión con la impresora.", error);
            }
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Queued like writes, so it reports the state after any pending work has finished.
        EXECUTOR.execute(() -> {
            boolean connected = false;
            try {
                if (socket != null && socket.isConnected() && output != null) {
                    // ESC @ (printer initialize) used as a liveness probe
                    output.write(new byte[]{0x1B, 0x40});
                    output.flush();
                    connected = true;
                }
            } catch (Exception ignored) {
                // A failed probe means the link is gone, so the shared state is cleared and
                // connected stays false.
                closeConnection();
            }

            JSObject response = new JSObject();
            response.put("connected", connected);
            // The address is reported only when the probe succeeded; otherwise it is null.
            response.put("address", connected ? connectedAddress : null);
            call.resolve(response);
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Queued, so writes already submitted finish before the connection is closed.
        EXECUTOR.execute(() -> {
            closeConnection();
            JSObject response = new JSObject();
            response.put("connected", false);
            call.resolve(response);
        });
    }

    // Closes the stream before the socket and ignores close errors, then clears all three fields
    // even if closing failed; with nothing open it only resets them to null.
    private synchronized void closeConnection() {
        try {
            if (output != null) output.close();
        } catch (IOException ignored) {}
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        output = null;
        socket = null;
        connectedAddress = null;
    }
}

package app.valronor.mi;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

/** Calls a plugin as the page does, through the bridge's androidBridge interface, and reads the answer. */
public final class PageBridge {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static int nextCallbackId = 1;

    private PageBridge() {
    }

    /**
     * Starts the app as Android does, on a device whose system WebView is a current one and whose sign-in
     * goes through the manifest's credential provider, not the framework's credential service.
     */
    public static MainActivity start() {
        ShadowServiceManager.setServiceAvailability("credential", false);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The answer that the page gets: success, and data or error. */
    public static JSObject call(MainActivity activity, String pluginId, String methodName, JSObject options)
            throws Exception {
        return answer(activity, send(activity, pluginId, methodName, options));
    }

    /** Posts the page's message and returns its callbackId, without waiting for the answer. */
    public static String send(MainActivity activity, String pluginId, String methodName, JSObject options) {
        String callbackId = String.valueOf(nextCallbackId++);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The message of a rejected answer; a successful one fails the test. */
    public static String error(JSObject answer) throws Exception {
        if (answer.getBoolean("success")) throw new AssertionError("Not rejected: " + answer);
        return answer.getJSObject("error").getString("message");
    }

    /** Waits for the answer that the page gets through window.Capacitor.fromNative. */
    public static JSObject answer(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                JSObject answer = new JSObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("The page got no answer to call " + callbackId);
    }
}

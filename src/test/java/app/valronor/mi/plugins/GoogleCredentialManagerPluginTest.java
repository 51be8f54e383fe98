package app.valronor.mi.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;

import app.valronor.mi.MainActivity;
import app.valronor.mi.PageBridge;
import app.valronor.mi.R;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialManagerPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = PageBridge.start();
    }

    private JSObject signIn(JSObject options) throws Exception {
        return PageBridge.call(activity, "GoogleCredentialManager", "signIn", options);
    }

    private static String audience(String idToken) throws Exception {
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8"))
            .getString("aud");
    }

    @Test
    public void signInAnswersTheDevicesGoogleAccountForTheClientId() throws Exception {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ana@example.com", "com.google"));

        JSObject answer = signIn(new JSObject()).getJSObject("data");

        assertEquals("ana@example.com", answer.getString("email"));
        assertEquals(activity.getString(R.string.server_client_id), audience(answer.getString("idToken")));
        JSObject chosen = signIn(new JSObject().put("serverClientId", "web-client.apps.example")).getJSObject("data");
        assertEquals("web-client.apps.example", audience(chosen.getString("idToken")));
    }

    @Test
    public void signInWithNoGoogleAccountRejectsNoCredential() throws Exception {
        JSObject answer = signIn(new JSObject());

        assertFalse(answer.getBoolean("success"));
        assertEquals("NO_CREDENTIAL", answer.getJSObject("error").getString("code"));
    }

    @Test
    public void credentialErrorsRejectWithTheirCodes() throws Exception {
        assertRejects(new GetCredentialCancellationException("closed"), "CANCELED", "Inicio de sesión cancelado.");
        assertRejects(new GetCredentialUnsupportedException("old device"), "UNSUPPORTED", "old device");
        assertRejects(new GetCredentialProviderConfigurationException(" "), "PROVIDER_CONFIGURATION",
            "El proveedor de credenciales no está configurado o disponible.");
        assertRejects(new GetCredentialInterruptedException(), "CREDENTIAL_FAILED",
            "Credential Manager no pudo completar el acceso.");
    }

    private void assertRejects(GetCredentialException error, String code, String message) throws Exception {
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        String callbackId = "error-" + code + message.length();
        PluginCall call = new PluginCall(page, "GoogleCredentialManager", callbackId, "signIn", new JSObject());
        ReflectionHelpers.callInstanceMethod(activity.getBridge().getPlugin("GoogleCredentialManager").getInstance(),
            "rejectCredentialError", ClassParameter.from(PluginCall.class, call),
            ClassParameter.from(GetCredentialException.class, error));

        JSObject rejected = PageBridge.answer(activity, callbackId).getJSObject("error");
        assertEquals(code, rejected.getString("code"));
        assertEquals(message, rejected.getString("message"));
    }
}

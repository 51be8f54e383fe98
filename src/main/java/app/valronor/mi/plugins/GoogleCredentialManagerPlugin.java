/*
 * Runs Google sign-in through the Android Credential Manager and returns the resulting ID token
 * and profile fields to the JavaScript caller. signIn resolves the web client ID, builds a request
 * for a Google ID token and starts the system account picker asynchronously, and the call stays
 * pending until the callback fires. On success, resolveGoogleCredential checks the credential type
 * and parses it. On failure, rejectCredentialError maps each exception type to a stable error
 * code.
 */
package app.valronor.mi.plugins;

import android.os.CancellationSignal;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "GoogleCredentialManager")
public class GoogleCredentialManagerPlugin extends Plugin {

    @PluginMethod
    public void signIn(PluginCall call) {
        try {
            AppCompatActivity activity = getActivity();
            // A foreground activity is needed to show the account picker and to create the
            // Credential Manager.
            if (activity == null) {
                call.reject("No hay una actividad Android disponible.", "UNAVAILABLE");
                return;
            }

            String serverClientId = call.getString("serverClientId");
            // A missing or blank ID from the call falls back to the string resource named
            // server_client_id, looked up by name at runtime. getIdentifier returns 0 when no such
            // resource exists, which leaves the ID unset.
            if (serverClientId == null || serverClientId.trim().isEmpty()) {
                int resourceId = getContext().getResources().getIdentifier(
                    "server_client_id",
                    "string",
                    getContext().getPackageName()
                );
                if (resourceId != 0) serverClientId = getContext().getString(resourceId);
            }

            // Checked again because the resource itself may be missing or blank.
            if (serverClientId == null || serverClientId.trim().isEmpty()) {
                call.reject("Falta el Web Client ID de Google.", "CONFIGURATION");
                return;
            }

            // Not filtering by authorized accounts lists every Google account on the device, and
            // disabling auto-select makes the user choose an account each time.
            GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(serverClientId)
                .setAutoSelectEnabled(false)
                .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

            // The main executor delivers the callback on the UI thread. The cancellation signal is
            // never cancelled here, so the request runs until the user or the system ends it.
            CredentialManager credentialManager = CredentialManager.create(activity);
            CancellationSignal cancellationSignal = new CancellationSignal();

            credentialManager.getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        resolveGoogleCredential(call, response.getCredential());
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        rejectCredentialError(call, error);
                    }
                }
            );
        } catch (Throwable error) {
            // Catching Throwable turns errors as well as exceptions into a rejection; the cause is
            // wrapped because reject takes an Exception.
            call.reject("Error al inicializar selector de credenciales: " + error.getMessage(), "CREDENTIAL_EXCEPTION", new Exception(error));
        }
    }

    private void resolveGoogleCredential(PluginCall call, Credential credential) {
        try {
            // Only the Google ID token credential type is accepted; any other credential the
            // provider returns is rejected.
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                call.reject("Credential Manager devolvió un tipo de acceso no compatible.", "UNSUPPORTED_CREDENTIAL");
                return;
            }

            // createFrom parses the credential's data bundle and can throw, which the catch below
            // reports as PARSE_ERROR.
            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
            String idToken = googleCredential.getIdToken();
            if (idToken == null || idToken.trim().isEmpty()) {
                call.reject("Google no devolvió un ID Token.", "EMPTY_TOKEN");
                return;
            }

            JSObject response = new JSObject();
            response.put("idToken", idToken);
            // The credential ID is the account's email address. The display name may be null and
            // is passed on as null.
            response.put("email", googleCredential.getId());
            response.put("displayName", googleCredential.getDisplayName());
            response.put("profilePictureUri", googleCredential.getProfilePictureUri() == null
                ? null
                : googleCredential.getProfilePictureUri().toString());
            call.resolve(response);
        } catch (Exception error) {
            call.reject("No se pudo interpretar la cuenta seleccionada.", "PARSE_ERROR", error);
        }
    }

    private void rejectCredentialError(PluginCall call, GetCredentialException error) {
        // A null or blank library message becomes empty, so each branch below can fall back to its
        // own default text.
        String detail = error.getMessage() == null || error.getMessage().trim().isEmpty()
            ? ""
            : error.getMessage();

        // Cancellation always uses its fixed message, while the other types prefer the library's
        // message when it has one. Each branch sets its own code, so the caller can tell the cases
        // apart without parsing text.
        if (error instanceof GetCredentialCancellationException) {
            call.reject("Inicio de sesión cancelado.", "CANCELED", error);
        } else if (error instanceof NoCredentialException) {
            call.reject(detail.isEmpty() ? "No hay cuentas de Google disponibles." : detail, "NO_CREDENTIAL", error);
        } else if (error instanceof GetCredentialUnsupportedException) {
            call.reject(detail.isEmpty() ? "Credential Manager no es compatible con este dispositivo." : detail, "UNSUPPORTED", error);
        } else if (error instanceof GetCredentialProviderConfigurationException) {
            call.reject(detail.isEmpty() ? "El proveedor de credenciales no está configurado o disponible." : detail, "PROVIDER_CONFIGURATION", error);
        } else {
            call.reject(detail.isEmpty() ? "Credential Manager no pudo completar el acceso." : detail, "CREDENTIAL_FAILED", error);
        }
    }
}

/*
 * Shares a local PDF directly with one contact in the messaging app, choosing the business variant
 * when both are installed. shareToContact checks its inputs, maps the file URI to a File, wraps it
 * in a FileProvider content URI with read permission, and starts a send intent aimed at the chosen
 * package and phone.
 */
package app.valronor.mi.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "WhatsAppShare")
public class WhatsAppSharePlugin extends Plugin {
    private static final String WHATSAPP = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";

    @PluginMethod
    public void shareToContact(PluginCall call) {
        String fileUri = call.getString("fileUri");
        String phone = call.getString("phone");
        String text = call.getString("text", "");

        // The file URI and a non-empty phone are required; the text defaults to empty and is only
        // attached when non-empty.
        if (fileUri == null || phone == null || phone.isEmpty()) {
            call.reject("El archivo y el teléfono son obligatorios.");
            return;
        }

        try {
            File file = resolveFile(fileUri);
            if (file == null || !file.exists()) {
                call.reject("No se encontró el PDF generado.");
                return;
            }

            String targetPackage = resolveWhatsAppPackage();
            if (targetPackage == null) {
                call.reject("WhatsApp no está instalado.");
                return;
            }

            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for the app. getUriForFile throws for files outside the provider's
            // configured paths, and the catch turns that into a rejection.
            Uri shareUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(targetPackage);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            // The phone is used exactly as given, with no normalisation, to build the contact's
            // jid.
            intent.putExtra("jid", phone + "@s.whatsapp.net");
            if (!text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets the activity start from a non-Activity context; the read-grant flag
            // lets the target app open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            // Resolves as soon as the activity has been started, not when the share completes.
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("package", targetPackage);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("No se pudo compartir con WhatsApp: " + error.getMessage(), error);
        }
    }

    private File resolveFile(String fileUri) {
        // Only the URI's path is kept; the scheme and host are dropped.
        String path = Uri.parse(fileUri).getPath();
        return path == null ? null : new File(path);
    }

    private String resolveWhatsAppPackage() {
        PackageManager pm = getContext().getPackageManager();
        // WHATSAPP_BUSINESS is checked first, so it wins when both packages are installed.
        if (isInstalled(pm, WHATSAPP_BUSINESS)) return WHATSAPP_BUSINESS;
        if (isInstalled(pm, WHATSAPP)) return WHATSAPP;
        return null;
    }

    private boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            // Throws NameNotFoundException when the package is absent; from Android 11 on, a
            // package the app has not declared visibility for is also reported as absent.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }
}

package app.valronor.mi.plugins;

import static app.valronor.mi.PageBridge.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.valronor.mi.MainActivity;
import app.valronor.mi.PageBridge;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppSharePluginTest {
    private MainActivity activity;
    private File pdf;

    @Before
    public void startWithAGeneratedPdf() throws Exception {
        // FileProvider keeps its roots for the process; each test has a data folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = PageBridge.start();
        pdf = new File(activity.getCacheDir(), "ticket.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes("US-ASCII"));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private JSObject share(File file, String phone, String text) throws Exception {
        JSObject options = new JSObject().put("fileUri", Uri.fromFile(file).toString()).put("phone", phone);
        if (text != null) options.put("text", text);
        return PageBridge.call(activity, "WhatsAppShare", "shareToContact", options);
    }

    @Test
    public void sharesThePdfToWhatsAppBusinessForTheContact() throws Exception {
        install("com.whatsapp");
        install("com.whatsapp.w4b");

        JSObject answer = share(pdf, "5215512345678", "Su ticket").getJSObject("data");

        assertTrue(answer.getBoolean("success"));
        assertEquals("com.whatsapp.w4b", answer.getString("package"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp.w4b", sent.getPackage());
        assertEquals("application/pdf", sent.getType());
        assertEquals(Uri.parse("content://app.valronor.mi.fileprovider/cache/ticket.pdf"),
            sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotEquals(0, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("5215512345678@s.whatsapp.net", sent.getStringExtra("jid"));
        assertEquals("Su ticket", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Android 11 and later see only the packages that the manifest queries.
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        assertTrue(manifest.contains("<package android:name=\"com.whatsapp\" />"));
        assertTrue(manifest.contains("<package android:name=\"com.whatsapp.w4b\" />"));
    }

    @Test
    public void choosesWhatsAppAndRejectsWhatCannotBeShared() throws Exception {
        assertEquals("WhatsApp no está instalado.", error(share(pdf, "5215512345678", null)));
        install("com.whatsapp");

        assertEquals("com.whatsapp", share(pdf, "5215512345678", null).getJSObject("data").getString("package"));
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_TEXT));

        assertEquals("El archivo y el teléfono son obligatorios.", error(share(pdf, "", "Hola")));
        assertEquals("No se encontró el PDF generado.", error(share(new File(pdf.getParent(), "none.pdf"), "521", null)));
        File outside = File.createTempFile("ticket", ".pdf");
        outside.deleteOnExit();
        assertTrue(error(share(outside, "521", null)).startsWith("No se pudo compartir con WhatsApp: "));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Runs MainActivity once outside the test suite. main hands its arguments through a system
 * property to a JUnit run of run(), which splits them into settings and console lines, bonds one
 * printer, starts the activity and lets time pass. It then reports the toasts, the last dialog and
 * the WebView's last URL, while the printer class prints straight to standard output.
 */
package com.lorrivo.mbmovil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.*;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

// Arranque (./start): MainActivity bajo Robolectric como la inicia Android (create, start, resume).
// Argumentos: ajustes clave=valor (url, ip, bluetooth, orientacion, credomatic); los demas son lineas
// que la pagina escribe con console.log. Muestra lo que queda en pantalla y lo que imprime la impresora.
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so they travel joined by newlines; an
        // argument that itself contains a newline arrives as two.
        System.setProperty("mbmovil.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        // Failures only reach standard error; the exit code below reports success.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // el hilo principal de Robolectric no es daemon: hay que terminar la JVM
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        List<String> lines = new ArrayList<>();
        // With no arguments the property is empty and split yields one empty string, which the
        // isEmpty check drops.
        for (String arg : System.getProperty("mbmovil.args").split("\n")) {
            String[] kv = arg.split("=", 2);
            // parseBoolean gives true only for true, in any letter case; any other value stores
            // false.
            if (List.of("bluetooth", "credomatic").contains(kv[0])) editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else if (List.of("url", "ip", "orientacion").contains(kv[0])) editor.putString(kv[0], kv[1]);
            else if (!arg.isEmpty()) lines.add(arg);
        }
        // The synchronous commit makes the settings visible to onCreate.
        editor.commit();
        // la impresora Bixolon apareada con el equipo
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Exactly one bonded device, the case in which the tests expect MainActivity to connect.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));

        WebView wv = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.wv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // lo que tarda en encender el BlueTooth
        for (String line : lines) {
            shadowOf(wv).getWebChromeClient().onConsoleMessage(new ConsoleMessage(line, "", 0, ConsoleMessage.MessageLevel.LOG));
        }
        shadowOf(Looper.getMainLooper()).idle();

        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's private text field by reflection, in the
            // order the toasts were shown.
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        // Only the most recent dialog is reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialogo: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        // This may be a javascript: URL from a console command rather than the page itself.
        System.out.println("WebView: " + shadowOf(wv).getLastLoadedUrl());
    }
}

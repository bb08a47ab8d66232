/*
 * Robolectric tests that drive MainActivity from outside: start() writes settings to the default
 * shared preferences before building the activity, pair() fixes the bonded Bluetooth devices the
 * printer class reads, and console() and device() feed page console lines and printer Handler
 * messages into it. A recording WebView shadow keeps every URL loaded, and printer output on
 * System.out is captured into a buffer. Assertions then check toasts, dialogs, loaded URLs and
 * printed text. Each helper that posts work idles the main looper first. The last tests cover the
 * login, settings and message screens.
 */
package com.lorrivo.mbmovil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.media.ToneGenerator;
import android.os.*;
import android.preference.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.security.Permission;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowRecordingWebView.class)
public class MainActivityTest {

    // guarda todas las URL cargadas, tambien las javascript: que la pagina recibe una tras otra
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        /**
         * One list per WebView, since Robolectric gives each object its own shadow; a newly built
         * activity therefore starts with an empty list.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling the parent keeps ShadowWebView's own bookkeeping, such as getLastLoadedUrl,
            // which the settings test and Start read.
            super.loadUrl(url);
        }
    }

    /**
     * Captured when the test instance is built, before any test swaps System.out, so restore() can
     * put the real stream back.
     */
    private final PrintStream stdout = System.out;
    /**
     * Receives what the printer class writes to System.out once startPrinter redirects it;
     * anything printed before that point is not captured.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void bluetoothOn() {
        // Every test starts with the adapter on; bluetoothOffIsTurnedOn switches it off again
        // before starting the activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    /**
     * Settings come as key, value pairs: a value of exactly "true" is stored as a boolean and any
     * other value as a string. A string setting therefore cannot be given the text "true" here,
     * and an odd count throws ArrayIndexOutOfBoundsException. For example, start("url", "x",
     * "bluetooth", "true") stores url as a string and bluetooth as true.
     */
    private void start(String... settings) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1].equals("true")) editor.putBoolean(settings[i], true);
            else editor.putString(settings[i], settings[i + 1]);
        }
        // commit writes synchronously, so the values are in place before onCreate reads them;
        // values from an earlier start in the same test remain unless overwritten.
        editor.commit();
        // setup() runs create, start and resume and makes the window visible; a second start in
        // one test replaces controller and activity with new ones.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void pair(String... macs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>();
        // The set replaces the adapter's bonded devices, so calling pair() with no addresses
        // leaves none bonded.
        for (String mac : macs) devices.add(adapter.getRemoteDevice(mac));
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * One bonded device, Bluetooth on and a shop URL: the setup under which the tests expect
     * MainActivity to connect and then load the page.
     */
    private void startPrinter() {
        pair("00:11:22:33:44:55");
        start("bluetooth", "true", "url", "http://localhost/tienda");
        // Redirected after start, so only output caused by the test's own actions lands in
        // printed; autoflush keeps the buffer current.
        System.setOut(new PrintStream(printed, true));
    }

    private WebView wv() {
        return activity.findViewById(R.id.wv);
    }

    private List<String> urls() {
        // Shadow.extract returns the shadow class registered in @Config, which is why this cast
        // holds.
        return ((ShadowRecordingWebView) Shadow.extract(wv())).urls;
    }

    private void console(String text, ConsoleMessage.MessageLevel level) {
        shadowOf(wv()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(text, "", 0, level));
        // Advancing 200 ms of main-looper time runs whatever handling the line posted, including
        // work delayed by up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    // el dispositivo responde por el Handler que MainActivity le dio a la impresora
    private void device(int what, int arg1, int arg2, Bundle data) {
        // mHandler is read by reflection, so renaming that field in MainActivity breaks this
        // helper only at run time. The message carries what, arg1 and arg2 exactly as the printer
        // class sends them; for example, device(1, 0, 0, null) matches its disconnect message.
        Message msg = ((Handler) ReflectionHelpers.getField(activity, "mHandler")).obtainMessage(what, arg1, arg2);
        msg.setData(data);
        // sendToTarget only queues the message; the idle below delivers it before the caller
        // asserts.
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void assertExits(Runnable action) {
        // With this manager installed, System.exit throws SecurityException carrying its status
        // instead of ending the JVM. checkPermission is empty, so every other check still passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only when the action returns normally, that is, without calling System.exit.
            fail("no llamo System.exit");
        } catch (SecurityException e) {
            // Only status 0 passes; any other status fails the test on this comparison.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that later tests, and the JVM itself, can exit normally again.
            System.setSecurityManager(null);
        }
    }

    private static AlertDialog clickDialog(String title, int button) {
        // Takes the most recently shown dialog, so call this right after the action that should
        // have opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        // The button listener may post work; idling runs it before assertions such as isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startLoadsDefaultUrlFullScreen() {
        start();
        assertTrue(ShadowToast.showedToast("Cargando..."));
        // Only one URL: without the bluetooth setting nothing else is loaded besides the page.
        assertEquals(List.of("http://localhost/"), urls());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void startReadsSettingsAndOrientation() {
        start("url", "http://localhost/caja", "orientacion", "H");
        assertEquals(List.of("http://localhost/caja"), urls());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The url from the first start is still in preferences; only the orientation changes, and
        // V gives portrait.
        start("orientacion", "V");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void pageErrorShowsToast() {
        start();
        shadowOf(wv()).getWebViewClient().onReceivedError(wv(), -2, "host", "http://localhost/");
        assertEquals("Error al cargar la página!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onePairedPrinterConnectsThenLoads() {
        startPrinter();
        assertTrue(ShadowToast.showedToast("Conectando Impresora..."));
        assertTrue(ShadowToast.showedToast("CONECTADO a Impresora!"));
        assertTrue(activity.mIsConnected);
        // Together with the empty list in printerErrorPaths, this shows the page is loaded only
        // after the printer step has succeeded.
        assertEquals(List.of("http://localhost/tienda"), urls());
        // The first tone played is the connection beep; printerErrorPaths relies on it sitting at
        // index 0.
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void printerErrorPaths() {
        start("bluetooth", "true");
        // With no bonded devices the printer class answers the search with null, which the test
        // expects to end in this toast.
        assertTrue(ShadowToast.showedToast("No paired device"));
        pair("00:11:22:33:44:55", "00:11:22:33:44:66");
        start("bluetooth", "true");
        assertTrue(ShadowToast.showedToast("Hay mas de una impresora apareada!"));
        // urls() belongs to the second activity: with two candidates no printer is chosen and the
        // page is never loaded.
        assertTrue(urls().isEmpty());

        startPrinter();
        // This is the message the printer class sends on disconnect; the NACK checked below comes
        // after the connection beep at index 0.
        device(1, 0, 0, null);
        assertEquals("NO CONECTADO!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mIsConnected);
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(1).type());
    }

    @Test
    public void bluetoothOffIsTurnedOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startPrinter();
        assertTrue(ShadowToast.showedToast("Encendiendo BlueTooth!"));
        assertFalse(activity.mIsConnected); // la pantalla no se detiene mientras enciende
        // Five seconds of looper time covers the wait MainActivity posts after switching Bluetooth
        // on; once it has passed, the activity is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.mIsConnected);
    }

    @Test
    public void noAdapterAsksToGoOn() {
        // The flag is static in the shadow, so it also holds for the second start below.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start("bluetooth", "true");
        clickDialog("BlueTooth NO EXISTE !", AlertDialog.BUTTON_POSITIVE);
        // The positive button lets the app carry on without Bluetooth.
        assertFalse(activity.isFinishing());
        start("bluetooth", "true");
        // The negative button exits with status 0, and the next line checks that the activity was
        // finished as well.
        assertExits(() -> clickDialog("BlueTooth NO EXISTE !", AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleCommandsDriveThePrinter() {
        start(); // sin BlueTooth no hay impresora
        // Before any printer exists, print and card commands must not throw.
        console("Total: 1500", ConsoleMessage.MessageLevel.LOG);
        console("getTarjeta()", ConsoleMessage.MessageLevel.LOG);
        // This builds a new activity that has a printer; its output lands in printed from here on.
        startPrinter();
        console("getDummy()", ConsoleMessage.MessageLevel.LOG);
        assertEquals("javascript:var x = document.getElementById('ip_password').value = '127.0.0.1'",
                urls().get(1));
        // Comma-separated arguments follow the command: data 12345, width 2, height 80. The
        // expected output shows symbology 67, which the command line does not carry.
        console("printBarCode(),12345,2,80", ConsoleMessage.MessageLevel.LOG);
        console("Total: 1500", ConsoleMessage.MessageLevel.LOG);
        // A WARNING-level line: its text never reaches the printer, as the expected output shows.
        console("aviso", ConsoleMessage.MessageLevel.WARNING);
        // The expected string fixes the exact number of blank lines after each print, so changing
        // the line feeds requested breaks this assertion.
        assertEquals("[codigo de barras 12345, simbologia 67, ancho 2, alto 80]\n\nTotal: 1500\n\n\n\n",
                printed.toString());
    }

    @Test
    public void swipedCardFillsTrackAndSends() {
        startPrinter();
        // Asks for a card before the swipe message is delivered.
        console("getTarjeta()", ConsoleMessage.MessageLevel.LOG);
        Bundle tracks = new Bundle();
        tracks.putByteArray("msr_track1", "B4111^O'NEIL/ANA^2512".getBytes());
        tracks.putByteArray("msr_track2", "4111=2512".getBytes());
        device(2, 23, 0, tracks);
        // Worked trace: track 1 B4111^O'NEIL/ANA^2512 becomes %B4111&O\'NEIL/ANA&2512_ (% added in
        // front, ^ turned into &, the quote escaped, _ added at the end). Track 2 4111=2512
        // becomes ñ4111¿2512_ (ñ in front, = turned into ¿). Both go into the track field, and
        // then the enviar button is clicked.
        assertEquals(List.of("http://localhost/tienda",
                "javascript: var y = document.getElementById('track').value = '%B4111&O\\'NEIL/ANA&2512_ñ4111¿2512_'",
                "javascript: var z = document.getElementById('enviar').click()"), urls());
        // A swipe prints nothing.
        assertEquals("", printed.toString());
        // Without track 2 only its prefix and terminator remain, giving ñ_. The new fill URL is at
        // index 3, after the first swipe's fill and click.
        tracks.remove("msr_track2");
        device(2, 23, 0, tracks);
        assertEquals("javascript: var y = document.getElementById('track').value = '%B4111&O\\'NEIL/ANA&2512_ñ_'",
                urls().get(3));
    }

    @Test
    public void printerMessagesShowToasts() {
        startPrinter();
        Bundle toast = new Bundle();
        toast.putString("toast", "Impresora ocupada");
        // Each row holds what, arg2 and the expected toast, and every message goes out with arg1 2
        // and the same bundle. For what 5 the toast is the bundle's toast text; for what 2 the
        // text comes from arg2, where 0 gives No error and 0x64 gives two status lines.
        Object[][] messages = {{2, 0, "No error"}, {2, 0x64, "Tapa abierta.\nSensor de Papel: No hay papel.\n"},
                {5, 0, "Impresora ocupada"}, {8, 0, "Complete to print"}, {13, 0, "Invalid argument"}};
        for (Object[] m : messages) {
            device((Integer) m[0], 2, (Integer) m[1], toast);
            assertEquals(m[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pageAlertsOpenDialogs() {
        start();
        for (String[] alert : new String[][] {{"error!", "Error !"}, {"Venta guardada", "Alerta !"}}) {
            // The callback is empty; getResult() alone records whether the alert was confirmed.
            JsResult result = new JsResult(r -> { });
            // Returning true means MainActivity handles the alert itself. The dialog title follows
            // the text: error! gets Error ! and Venta guardada gets Alerta !.
            assertTrue(shadowOf(wv()).getWebChromeClient().onJsAlert(wv(), "", alert[0], result));
            assertEquals(alert[0], shadowOf(clickDialog(alert[1], AlertDialog.BUTTON_POSITIVE)).getMessage());
            // Pressing the positive button confirms the result that was passed to onJsAlert.
            assertTrue(result.getResult());
        }
    }

    @Test
    public void optionsMenuItems() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        // Reload loads the same URL again, so it appears twice.
        assertEquals(List.of("http://localhost/", "http://localhost/"), urls());
        shadowOf(wv()).setCanGoBack(true);
        shadowOf(activity).clickMenuItem(R.id.action_back);
        // Back goes through the WebView history once canGoBack is true.
        assertEquals(1, shadowOf(wv()).getGoBackInvocations());
        shadowOf(activity).clickMenuItem(R.id.action_message);
        assertEquals(MessageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Settings opens LoginActivity, finishes and exits. The intercepted exit throws out of the
        // click, so a fresh activity is started before each later item that exits.
        assertExits(() -> shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        start();
        assertExits(() -> shadowOf(activity).clickMenuItem(R.id.action_cache));
        // The cache is cleared before the exit.
        assertTrue(shadowOf(wv()).wasClearCacheCalled());
        start();
        assertExits(() -> shadowOf(activity).clickMenuItem(R.id.action_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        start();
        // The back key opens a confirmation with an empty title instead of closing at once; the
        // negative button keeps the screen open.
        activity.onBackPressed();
        AlertDialog dialog = clickDialog("", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("¿Desea salirse del programa?", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        clickDialog("", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingDisconnectsPrinter() {
        startPrinter();
        // Tearing the activity down must disconnect the printer; the idle delivers the disconnect
        // message the printer class queues.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.mIsConnected);
        assertEquals("NO CONECTADO!", ShadowToast.getTextOfLatestToast());
    }

    // las otras pantallas

    @Test
    public void loginOpensSettingsOnlyWithRightPassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        String[][] tries = {{"", "Ingrese la contraseña!"}, {"4321", "Contraseña incorrecta!"}};
        for (String[] t : tries) {
            ((EditText) login.findViewById(R.id.password)).setText(t[0]);
            login.findViewById(R.id.entrar).performClick();
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        }
        ((EditText) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.entrar).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsAreWhatMainActivityReadsNext() {
        // SettingsActivity writes to the same default preferences that MainActivity reads, so the
        // values set here drive the activity built below.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListPreference orientacion = (ListPreference) settings.findPreference("orientacion");
        // Entry index 1 is shown as Horizontal and stored as H, which the test expects to become
        // landscape.
        assertEquals("Horizontal", orientacion.getEntries()[1]);
        orientacion.setValue("H");
        ((EditTextPreference) settings.findPreference("url")).setText("http://localhost/caja2");
        assertEquals("127.0.0.1", ((EditTextPreference) settings.findPreference("ip")).getText());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // getLastLoadedUrl works because the recording shadow calls super.
        assertEquals("http://localhost/caja2", shadowOf((WebView) main.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void messageScreenShowsItsText() {
        MessageActivity message = Robolectric.setupActivity(MessageActivity.class);
        ViewGroup content = message.findViewById(android.R.id.content);
        // The cast requires the layout's root view to be a TextView.
        assertEquals("Bienvenido a MB Móvil.", ((TextView) content.getChildAt(0)).getText().toString());
    }
}

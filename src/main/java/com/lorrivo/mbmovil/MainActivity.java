/*
 * Hosts a full-screen WebView page that drives a Bluetooth receipt printer with a magnetic stripe
 * reader through BixolonPrinter. onCreate reads the stored preferences. onStart then either loads
 * the page at once or turns on Bluetooth and connects the single paired printer, loading the page
 * only after mHandler reports the connection. The page sends its commands as console.log lines,
 * which MyChromeClient turns into text prints, barcode prints or card-reader requests. Card data
 * comes back as printer events through mHandler, dispatchMessage and mReceiver, and changeCard
 * writes it into the page's form and submits it.
 */
package com.lorrivo.mbmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bixolon.printer.BixolonPrinter;

import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Application context used for every toast, assigned in onCreate, so it is null until then.
     */
    private Context context = null;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set to true only when mHandler sees the connected state and back to false on a disconnect;
     * setBluetooth does not build a new printer while this is true.
     */
    public Boolean mIsConnected = false;

    /**
     * Loaded from the default shared preferences in onCreate; these initial values only stand
     * until then.
     */
    public boolean bBluetooth = false;
    public boolean bCredomatic = false;
    public String sOrientacion = "N";
    public String sURL = "";
    public String sIP = "";
    
    /**
     * Raw track bytes from the last card read, kept in fields so the delayed runnable in mReceiver
     * can read them after onReceive returns.
     */
    private byte[] mTrack1Data;
    private byte[] mTrack2Data;

    private WebView mWebView;
    private String mTrack1,mTrack2;
    private ProgressBar progress ;
    private EditText mDataEdit;
    private BixolonPrinter mBixolonPrinter;
    /**
     * dispatchMessage builds its intent with this action and mReceiver only acts on intents whose
     * action equals it, so both must use the same constant.
     */
    static final String ACTION_GET_MSR_TRACK_DATA = "com.bixolon.anction.GET_MSR_TRACK_DATA";
	static final String EXTRA_NAME_MSR_TRACK_DATA = "MsrTrackData";
	
	/**
	 * Both values are accepted as no-ops in mHandler, so they return true instead of falling to
	 * the default branch.
	 */
	static final int MESSAGE_START_WORK = Integer.MAX_VALUE - 2;
	static final int MESSAGE_END_WORK = Integer.MAX_VALUE - 3;

 		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
       
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
         mWebView = findViewById(R.id.wv);
        
        mWebView.setWebViewClient(new myWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true); 
        mWebView.setWebChromeClient(new MyChromeClient());
        // The object is exposed to page scripts under the name MyHandler.
        mWebView.addJavascriptInterface(new JavaScriptInterface(MainActivity.this), "MyHandler");
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bBluetooth = prefs.getBoolean("bluetooth",false);
        bCredomatic = prefs.getBoolean("credomatic",false);
        sOrientacion = prefs.getString("orientacion","N");
        // When no value has been stored, the URL and IP come from string resources.
        sURL = prefs.getString("url",getString(R.string.pref_default_url)); 
        sIP = prefs.getString("ip",getString(R.string.pref_default_ip)); 
        
        // "H" locks landscape and "V" locks portrait; "N" or any other value leaves the
        // orientation to the system.
        if (!sOrientacion.equals("N") ) {
        	if(sOrientacion.equals("H")) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
        	else if(sOrientacion.equals("V")) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        }
       
        context = getApplicationContext();
		// getDefaultAdapter returns null on devices without Bluetooth, and setBluetooth checks for
		// that case.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
    }
    
    
    /**
     * Runs every time the activity becomes visible. Without Bluetooth this reloads the page each
     * time; with Bluetooth and an existing connection it does nothing, because setBluetooth skips
     * connecting and the page is loaded only from the connected event.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        
        if (bBluetooth) { // se debe encender el bluetooth
        	setBluetooth();
        } else {
        	setBrowser();
        }
    }
    
    
    /**
     * Reloads sURL from the start on every call; callers are onStart, the reload menu item, the
     * no-Bluetooth dialog and the connected event.
     */
    void setBrowser() {

        Toast.makeText(context, "Cargando...", Toast.LENGTH_SHORT).show();

        mWebView.loadUrl( this.sURL );
    }
    

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The printer object exists only if connectPrinter ran, which needs Bluetooth mode and an
        // enabled adapter.
        if(bBluetooth && mBixolonPrinter != null) {
			mBixolonPrinter.disconnect();
        }
    }

    
    @Override
    public void onBackPressed() {

    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
         
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick Si or
        // No.
        builder.setCancelable(false);
        builder.setMessage("¿Desea salirse del programa?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
             
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
             
            public void onClick(DialogInterface dialog, int id) {
                 
                dialog.cancel();
            }
        });
        
        AlertDialog alert = builder.create();
         
        alert.show();
    }
    
    void setBluetooth() {
    	
    	// A null adapter means there is no Bluetooth support; Yes continues with the page and no
    	// printer, and No ends the process.
    	if (mBluetoothAdapter == null) {
    		
    		new AlertDialog.Builder(this)
	        .setTitle( "BlueTooth NO EXISTE !" )
	        .setMessage("¿Desea Continuar?")
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int whichButton) {
	        		   setBrowser();
	        	   }
	        })
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 

	            	MainActivity.this.finish();
       			 	System.exit(0);

	            }
	        })
	        .show();

    	} else {
    	
    		if (!mBluetoothAdapter.isEnabled()) {

    			Toast.makeText(context, "Encendiendo BlueTooth!", Toast.LENGTH_LONG).show();
   				// enable() returns before the radio is on, so a single re-check runs 5000 ms later
   				// on mHandler without blocking the screen. If the adapter is on by then,
   				// setBluetooth runs again and goes on to connect; otherwise the toast is shown and
   				// nothing more is tried.
   				mBluetoothAdapter.enable();
   				
   				// se espera al BlueTooth sin detener la pantalla
   				mHandler.postDelayed(new Runnable() {
   					public void run() {
   						if (mBluetoothAdapter.isEnabled()) {
   							setBluetooth();
   						} else {
   							Toast.makeText(context, "BlueTooth Apagado!", Toast.LENGTH_LONG).show();
   						}
   					}
   				}, 5000);
   				return;
   			}
    		
    		if (mBluetoothAdapter.isEnabled()) {
    			// Keeps a repeated onStart from creating a second printer object once connected.
    			if (!mIsConnected) {
    				connectPrinter();
    			}
    		} else {
    			Toast.makeText(context, "BlueTooth Apagado!", Toast.LENGTH_LONG).show();
    		}
    	}
    	
    }
    
    void connectPrinter() {

        // Passing mHandler makes every printer event arrive in handleMessage below.
        mBixolonPrinter = new BixolonPrinter(this, mHandler, null);	
        // The paired-device list comes back as message what 7, which picks the device and calls
        // connect.
        mBixolonPrinter.findBluetoothPrinters();
        
    }

	/**
	 * Single entry point for printer events; msg.what selects the event kind and, for some kinds,
	 * arg1 or arg2 carry the detail.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
            // Stays true for every listed code; unlisted codes return false so the Handler falls
            // back to its own handleMessage.
            boolean ret = true; 

            switch(msg.what) {
            case 1: // cambio de estado de la conexion con la impresora
    			// arg1 2 completes the Bluetooth start-up by beeping, marking the connection and
    			// loading the page; arg1 0 beeps an error and clears the flag.
    			switch (msg.arg1) {
    			case 2:
    				beepReady();
    				Toast.makeText(context, "CONECTADO a Impresora!", Toast.LENGTH_SHORT).show();
    				
    				mIsConnected = true;
    				
    				setBrowser();
    				
    				break;
    			case 1:
    				Toast.makeText(context, "Conectando Impresora...", Toast.LENGTH_SHORT).show();
    				break;
    			case 0:
    				beepError();
    				Toast.makeText(context, "NO CONECTADO!", Toast.LENGTH_LONG).show();
    				mIsConnected = false;
    				// Rebuilds the options menu so it is recreated after the connection drops.
    				invalidateOptionsMenu();
    				break;
    			}
    			
                break;
            case 2:
    			// Results that need more work, such as status bits and card data, go to
    			// dispatchMessage using arg1.
    			dispatchMessage(msg);
                break;
            case 5:
            	// The toast text is read from the "toast" key of the message's data bundle.
            	Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_LONG).show();
				break;
            case 8:
            	Toast.makeText(getApplicationContext(), "Complete to print", Toast.LENGTH_LONG).show();
                break;
            case 3:
            	Toast.makeText(getApplicationContext(), "Mensaje inesperado!", Toast.LENGTH_LONG).show();
            	break;
            case 9:
            	Toast.makeText(getApplicationContext(), "Complete to process bitmap.", Toast.LENGTH_LONG).show();
            	break;
			case 4:
			case 10:
			case 11:
			case 12:
				break;
            case 13:
            	Toast.makeText(getApplicationContext(), "Invalid argument", Toast.LENGTH_LONG).show();
				break;
            case 14:
            	Toast.makeText(getApplicationContext(), "Out of memory", Toast.LENGTH_LONG).show();
				break;
            case 15:
            	Toast.makeText(getApplicationContext(), "NV memory capacity error", Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_START_WORK:
				break;
			case MESSAGE_END_WORK:
				break;
			case 7: // impresoras apareadas

				if (msg.obj == null) {
					Toast.makeText(getApplicationContext(), "No paired device", Toast.LENGTH_LONG).show();
				} else {
					// msg.obj is cast unchecked to the set of paired devices.
					Set<BluetoothDevice> pairedDevices = (Set<BluetoothDevice>) msg.obj;
					
					// Connects only when exactly one device is paired; the loop then yields that
					// device's address. Any other size, including an empty set, shows the toast
					// and does not connect.
					if (pairedDevices.size() == 1) {
						
						String mac = "";
						
						for (BluetoothDevice device : pairedDevices) { 

							mac = device.getAddress();
							
						}
						
						// The outcome arrives later as what 1 with arg1 1, 2 or 0.
						mBixolonPrinter.connect(mac);
						
					} else {
						Toast.makeText(getApplicationContext(), "Hay mas de una impresora apareada!", Toast.LENGTH_LONG).show();
					}
				}
				
				break;
            default:
                ret = false;
                break;

            }

            return ret;
		}
	});	
    
    /**
     * Handles the printer results that mHandler forwards, selecting on arg1.
     */
    private void dispatchMessage(Message msg) {

        switch(msg.arg1) {
        case 2:

            StringBuffer buffer = new StringBuffer();

            // arg2 is a bit set. For example 0x64 matches both tests below and shows both lines,
            // while 0x20 matches neither and shows an empty toast.
            if(msg.arg2 == 0 ) {
            	Toast.makeText(getApplicationContext(), "No error", Toast.LENGTH_LONG).show();
            }else{
                if((msg.arg2 & 0x04) == 0x04) 
                	buffer.append("Tapa abierta.\n");
                // Both bits of 0x60 must be set; 0x40 alone does not count as out of paper.
                if((msg.arg2 & 0x60) == 0x60)
                	buffer.append("Sensor de Papel: No hay papel.\n");
        	 	Toast.makeText(getApplicationContext(), buffer.toString(), Toast.LENGTH_LONG).show();
            }
            
            break;
        case 23: // datos leidos de la banda magnetica
        	// The data bundle is wrapped in an intent and handed straight to mReceiver.onReceive
        	// on this thread instead of being broadcast.
        	Intent i = new Intent();
			i.setAction(ACTION_GET_MSR_TRACK_DATA);
			i.putExtra(EXTRA_NAME_MSR_TRACK_DATA, msg.getData());
			i.setPackage(getPackageName());
			mReceiver.onReceive(getApplicationContext(), i);
        	break;
        case 30: // lector de banda magnetica listo

        	break;
     }
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    void logging() {
    	Intent abrirlogin = new Intent( this, LoginActivity.class);
       	startActivity(abrirlogin);
    }
    
    void message() {
        
    	Intent abrirMessage = new Intent( this, MessageActivity.class);
    	
       	startActivity(abrirMessage);
    }
    
    void settings() {
        
    	Intent abrirSettings = new Intent( this, SettingsActivity.class); 
 	   	startActivity(abrirSettings);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // Reload, back and message return true after acting; exit, settings and cache end the
        // process with System.exit, so the break after them is never reached.
        switch (item.getItemId()) {
      
        case R.id.action_reload:

        	setBrowser();
        	
        	break;
        case R.id.action_settings:
        	// Starts LoginActivity and then ends this process.
        	logging();
        	finish();
            System.exit(0);
        case R.id.action_cache:
        	// Passing true clears the disk cache files as well as the memory cache before the
        	// process ends.
        	mWebView.clearCache(true);
        	finish();
            System.exit(0);	
            	
        	break;
        case R.id.action_message:
        	message();
        	break;
        case R.id.action_back:
        	// Navigates back in the WebView history, not between activities.
        	mWebView.goBack();
        	break;
		case R.id.action_exit:
			finish();
	        System.exit(0);
	        break;
        default:
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    

    void beepError() {
    	// Each beep builds a new ToneGenerator on the notification stream at volume 100.
    	ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100); 
		toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK);
    }
    
    void beepReady() {
    	ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100); 
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }
    
    void beepSwap() {
    	ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100); 
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }
    
    
    /**
     * Field 0 is the command text itself. For example "printBarCode(),12345,2,100" prints code
     * "12345" with width 2 and height 100. Fewer than four fields throw
     * ArrayIndexOutOfBoundsException, and non-numeric sizes throw NumberFormatException.
     */
    void printBarCode(String mText) {// texto separado por comas: [1] codigo, [2] ancho, [3] alto
    	 
    	int _BARCODE_SYMBOLOGY = 67;
    	
    	String[] partesDeLaCadena = mText.split(",");
    	
    	String mBarCode = partesDeLaCadena[1];
    	int xBarCode = Integer.parseInt(partesDeLaCadena[2]);
    	int yBarCode = Integer.parseInt(partesDeLaCadena[3]);
    	
    	// Symbology, alignment and the remaining options are fixed here; only the code and the two
    	// sizes come from the page.
    	mBixolonPrinter.print1dBarcode(mBarCode, _BARCODE_SYMBOLOGY, 0, xBarCode, yBarCode, 2,true);
    	// One line feed separates the barcode from whatever prints next.
    	mBixolonPrinter.lineFeed(1, false);    
    }

    void readMode() {
        
    	mBixolonPrinter.getMsrMode();
     }
	     
    
    /**
     * Prints the text as given and then feeds three lines.
     */
    void print(String mText) {
        
    	mBixolonPrinter.printText(mText, 0, 1, 0, false);

		mBixolonPrinter.lineFeed(3, false);
     }
	 
	 /**
	  * Builds the track string the page expects. For example t1 "B123^ANA" and t2 "123=45" become
	  * "%B123&ANA_ñ123¿45_".
	  */
	 public void changeCard(String t1, String t2) {
	    	
        	String _track = "%" + t1;
        			_track += "_\u00f1" + t2 + "_"; 
        	
        	
            _track = _track.replace("^", "&");
            _track = _track.replace("=", "¿");

            // escapar para insertar en una cadena JavaScript
            String _jsTrack = _track.replace("\\", "\\\\").replace("'", "\\'");
            
        	// The value is set first and then 'enviar' is clicked, so the form submits with the
        	// new track; the order of the two calls matters.
        	mWebView.loadUrl("javascript: var y = document.getElementById('track').value = '" + _jsTrack + "'" ); 
        	mWebView.loadUrl("javascript: var z = document.getElementById('enviar').click()"); 
    }
    
        
    /**
     * Replaces the page's alert and console handling with native dialogs and printer commands.
     */
    class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
        	// Only the title differs: "error!" gets "Error !" and any other text gets "Alerta !".
        	if (message.equals("error!")) {
        		new AlertDialog.Builder(MainActivity.this)
                .setTitle("Error !")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog, int which) 
                            {                               
                                result.confirm();
                            }
                        })
                 .create()
                 .show();
        		
        	} else {
        	  
        		new AlertDialog.Builder(MainActivity.this)
                .setTitle("Alerta !")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog, int which) 
                            {                               
                                result.confirm();
                            }
                        })
                 .create()
                 .show();
        	}
            // Returning true tells the WebView this client shows the alert, and the page resumes
            // when result.confirm() runs on OK.
            return true;
        }
        
        // los mensajes de consola de la pagina sirven como comandos para la impresora
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            
        	// Only LOG-level messages are commands; warnings and errors are ignored.
        	if( consoleMessage.messageLevel().toString().equals("LOG") ) {
        		
        		// Checked before the printer test, so the page receives sIP in 'ip_password' even
        		// without a printer.
        		if( consoleMessage.message().equals("getDummy()") ) { 
        			mWebView.loadUrl("javascript:var x = document.getElementById('ip_password').value = '" + sIP + "'"); 
        		    	
        		}
        		
        		else if( mBixolonPrinter == null ) {
        			// sin impresora (BlueTooth apagado) no hay nada que imprimir ni leer
        		}
        		else if( consoleMessage.message().equals("getTarjeta()") ) {
        			
        			// Asks the printer for the stripe reader mode; card data comes back when
        			// mHandler forwards arg1 23 to dispatchMessage.
        			mBixolonPrinter.getMsrMode();
        			
        		    runOnUiThread(new Runnable() {
        		           public void run() {
        		           }
        		    });
        		}
       		 	else if( consoleMessage.message().contains("printBarCode()") ) {
        			
        			// The whole console line is passed on and split by commas there.
        			printBarCode( consoleMessage.message() );
        			
        		}
        		else {
	            	
	            	// Any other LOG message, including the page's ordinary logging, is printed as
	            	// receipt text.
	            	print( consoleMessage.message() );
    	
            	}

            }

            // Always true, which marks every console message as handled by this client.
            return true;

        }

    }

    
    public void setValue(int progress) {
        this.progress.setProgress(progress);
    }
    

    /**
     * Setting a WebViewClient keeps link navigation inside this WebView rather than an outside
     * browser.
     */
    public class myWebViewClient extends WebViewClient {
       

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            
        	// Shown for every load error, with no detail about the failing URL.
        	Toast.makeText(MainActivity.this.context, "Error al cargar la página!", Toast.LENGTH_SHORT).show();

        }
    }
    
    
    /**
     * Holds the context it is built with and is registered as MyHandler in onCreate.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

       
    }
    
    /**
     * Called directly from dispatchMessage with the card data bundle, not only through a
     * broadcast.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {					// listen to MSR broadcast 
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equals(ACTION_GET_MSR_TRACK_DATA)) {
				Bundle bundle = intent.getBundleExtra(EXTRA_NAME_MSR_TRACK_DATA);
				// Either array may be null; the bundle keys are the ones used by the printer's
				// card data.
				mTrack1Data = bundle.getByteArray("msr_track1");
				mTrack2Data = bundle.getByteArray("msr_track2");
				
				// Track 1 is required; without it nothing is sent to the page, while a missing
				// track 2 becomes an empty string.
				if(mTrack1Data!=null){
					// The Handler is bound to the calling thread's looper, and the 100 ms delay
					// lets onReceive return before changeCard updates the page.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {					
						@Override
						public void run() {
							mTrack1 = new String(mTrack1Data );
							mTrack2 = mTrack2Data == null ? "" : new String(mTrack2Data );
							changeCard(mTrack1, mTrack2);
							
						}
					}, 100);
				} 
			}
		}		
	};
	
}

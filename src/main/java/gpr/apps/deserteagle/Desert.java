/*
 * Main screen of a pistol simulator: pressing the trigger button or shaking the device fires,
 * playing a sound, optionally vibrating and stepping the pistol image through frames, and the
 * reload button shows a reload frame and resets after 1.5 s. onStart reloads the preferences each
 * time the screen becomes visible, and curB, the shot count for the current clip, is shared by
 * disparar, recargar, configurar and temporizador. A positive auto-shoot time runs a toast
 * countdown, then fires a burst and clears the stored time. When a network is connected, two
 * background tasks fetch a version number, which leads to an update notification on Back, and a
 * new-app flag with an icon, which can open a dialog once ten days have passed since the last
 * answer.
 */
package gpr.apps.deserteagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class Desert extends Activity {
    	
	// Valores propios de la app
	private Integer[] listaBlack = { R.drawable.db1,R.drawable.db2,R.drawable.db3,
			R.drawable.db4,R.drawable.db5,R.drawable.db6,R.drawable.db7,R.drawable.db8,R.drawable.db9,R.drawable.db10};
	private Integer[] listaGray = { R.drawable.d1,R.drawable.d2,R.drawable.d3,
			R.drawable.d4,R.drawable.d5,R.drawable.d6,R.drawable.d7,R.drawable.d8,R.drawable.d9,R.drawable.d10};
	/**
	 * 0 after configurar, 8 after an auto-shoot; above 8 the trigger only clicks.
	 */
	private int curB;
	
	// Sonido
	AudioManager audioManager;
	private SoundPool soundPool;
	private int shootSound;
	/**
	 * Last stream started by playSound; onStop stops it.
	 */
	private int streamID;
	private int reloadSound;
	private int clinkSound;
	
	// Preferencias

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private String prefSound;
	String prefStyle;
	/**
	 * Milliseconds read from "time"; 1 or more turns auto-shoot on, and the stored value is reset
	 * to 0 once used.
	 */
	private int prefAutoShoot;
	Boolean prefBullets;
	Boolean prefVibrar;
	private boolean prefShake;
	
	// Notificaciones y otros
	private CountDownTimer cuenta;	
	private Toast notificacion;
	private String packageName;
	Vibrator vibrador;
	Handler handler = new Handler();
	private SensorManager mSensorManager;
	private ShakeEventListener mSensorListener;
	private Button gatillo,reload;
	private Bitmap bitmap;
	private BitmapDrawable icon;
	private ImageView imagen;
	/**
	 * Written by CheckUpdate on its background thread and read when Back is pressed.
	 */
	private boolean showUpdate = false;
	private String appName = "Desert Eagle";
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // AppRater
        AppRater.appLaunched(this);
        
        // Cargo las preferencias por defecto
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = prefs.edit();
        
        // Inicializo el vibrador
        vibrador=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
               
        // Configuro el sonido, para que no se salte los bloqueo de volumen
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // A muted music stream is raised to 5 so shots are heard at all.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to 10 sounds can overlap, so rapid shots don't cut each other off.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        
 
                
        // Defino las imagenes y botones
        imagen=findViewById(R.id.Desert);
        gatillo=findViewById(R.id.Gatillo);
        reload=findViewById(R.id.Reload);
        
        
        // Ajusto el listener para el boton gatillo
        gatillo.setOnTouchListener(new View.OnTouchListener()
	     {
            public boolean onTouch(View v, MotionEvent event) {
            	// Fires on press only, so holding the button gives one shot; returning true
            	// consumes every touch event.
            	switch (event.getAction() & MotionEvent.ACTION_MASK) {
			        case MotionEvent.ACTION_DOWN:
			            disparar();
			            break;
			        default:
			        	break;
			        }
			        return true;
            }
	     });
        
        // Ajusto el listener para el boton reload
        reload.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {
				recargar();
			}
		   
		});
        
        // Cargo los sonidos y variables varias
        reloadSound = soundPool.load(this, R.raw.recarga, 1);
        clinkSound = soundPool.load(this, R.raw.sb, 1);
        mSensorListener = new ShakeEventListener();
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
        
			public void onShake() {
				// Shaking fires only while curB is 7 or less, so it can reach the eighth shot but
				// never the empty click.
				if (prefShake && curB <= 7) disparar();
			}
      	});
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);   
        
        packageName=this.getPackageName();
        
        // Both tasks run only when a network is connected; their results arrive after the screen
        // is built.
        if (internet()) {
        	new CheckUpdate().execute();
            new CheckNewApp().execute();
        }
        
    }    
    
    @Override
    protected void onStart() {
    	super.onStart();

    	// Cargo la configuracion desde las preferencias
    	prefStyle=prefs.getString("type", "Gray");
    	prefSound=prefs.getString("sound", "Default"); 
    	prefBullets=prefs.getBoolean("checkshow", false);
    	prefAutoShoot=prefs.getInt("time", 0);
    	prefVibrar = prefs.getBoolean("checkvibrar", true);
    	prefShake = prefs.getBoolean("checkshake", true);
    	
    	// Configuro sonidos
		if (prefSound.equals(getString(R.string.power)))
			shootSound = soundPool.load(this, R.raw.t2, 1);
		else 
			shootSound = soundPool.load(this, R.raw.t, 1);
			
		// Configuro las imagenes, botones y variables
    	configurar();

    	// Si el auto disparo esta activado, llamo al temporizador
    	if (prefAutoShoot>=1) 
			temporizador();
    	
    } 

    @Override
    protected void onResume() {
    	super.onResume();
    	// The accelerometer is listened to only while the screen is in the foreground.
    	mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI); 
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	mSensorManager.unregisterListener(mSensorListener);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	soundPool.stop(streamID);
    	// cuenta and notificacion were created by temporizador under the same condition in
    	// onStart; clearing "time" keeps the auto-shoot from restarting on return.
    	if (prefAutoShoot>=1) {
    		cuenta.cancel();
	    	notificacion.cancel();
	        editor.putInt("time", 0); 
	        editor.commit();
    	}
    } 
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A recreated screen makes a new SoundPool in onCreate, so this one's samples are freed.
    	soundPool.release();
    	System.gc(); 
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Posts the update notice if the check found a newer version, then ends the whole process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showUpdate)  displayNotification();
			android.os.Process.killProcess(android.os.Process.myPid());
	    }
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Resets the clip: no shots, trigger on, reload off, and the first frame or a plain image
     * depending on whether bullets are shown.
     */
    private void configurar () {   	
       	curB=0;
    	gatillo.setEnabled(true);
    	reload.setEnabled(false);
   	
	    if (prefBullets) {
	    	if (prefStyle.equals(getString(R.string.gray)))
	    		bitmap = BitmapFactory.decodeResource(getResources(), listaGray[0]);
	    	else 
	    		bitmap = BitmapFactory.decodeResource(getResources(), listaBlack[0]);
	    } else {
	    	if (prefStyle.equals(getString(R.string.gray)))
	    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.d);
	    	else 
	    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db);
	    }
	    imagen.setImageBitmap(bitmap);
    }

    public void playSound(int sound) {
    	// Example: volume 5 of a maximum 15 gives 0.33 for both channels, so shots follow the
    	// device volume.
    	float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final float volumen = currentVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	streamID = soundPool.play(sound, volumen, volumen, 1, 0, 1f);
    }
    
    /**
     * Presses 1 to 7 change the frame only when bullets are shown, press 8 always shows frame 8,
     * and later presses only click; reload becomes available after any press.
     */
    private void disparar () {
    	 curB++;
    	 reload.setEnabled(true);
    		    
    	 if (curB <= 7) {	    			   
	         playSound(shootSound);
	         if (prefVibrar) vibrador.vibrate(100);
	         if (prefBullets) {
		  	   	if (prefStyle.equals(getString(R.string.black))) 	    	
		  	   		bitmap = BitmapFactory.decodeResource(getResources(), listaBlack[curB]);
		  	   	else 
		  	   		bitmap = BitmapFactory.decodeResource(getResources(), listaGray[curB]);
		  	   	imagen.setImageBitmap(bitmap);
	         }
    	 } else if (curB == 8) {
    		 playSound(shootSound);
    		 if (prefVibrar) vibrador.vibrate(100);
    		 if (prefStyle.equals(getString(R.string.black))) 	    	
		  	   	bitmap = BitmapFactory.decodeResource(getResources(), listaBlack[curB]);
		  	 else 
		  	   	bitmap = BitmapFactory.decodeResource(getResources(), listaGray[curB]);
		  	 imagen.setImageBitmap(bitmap);
    	 } else {
    		 playSound(clinkSound);
    	 }
    }
    
    /**
     * The trigger stays disabled during the 1500 ms delay only when curB is 7 or less.
     */
    private void recargar() {
    	playSound(reloadSound);
    	reload.setEnabled(false);
    	if (curB <= 7) gatillo.setEnabled(false);
    	
    	// The old bitmap is released before the reload frame is decoded and put on screen.
    	bitmap.recycle();
    	System.gc();
        if (prefStyle.equals(getString(R.string.black))) 	    	
		  	   	bitmap = BitmapFactory.decodeResource(getResources(), listaBlack[9]);
		else 
		  	 	bitmap = BitmapFactory.decodeResource(getResources(), listaGray[9]);
		imagen.setImageBitmap(bitmap);
        
    	// The handler was created on the main thread, so configurar runs there after the delay.
    	handler.postDelayed(new Runnable() {
        	public void run () {
    			configurar();
        	}
    	}, 1500);
    }
    
    /**
     * Example: "time" 5000 gives a toast of 5 and a 4900 ms countdown ticking each second; on
     * finish, 300 ms later, seven shots play 250 ms apart on the main thread, then frame 8 is
     * shown and reload enabled.
     */
    private void temporizador()   {  	
    	// Segundos restantes (el tiempo se guarda en milisegundos)
    	int restante=prefAutoShoot/1000;
    	// Clearing the stored time makes each auto-shoot setting fire only once.
    	editor.putInt("time", 0); 
        editor.commit();
        gatillo.setEnabled(false);
        // Frame 8 is decoded now but only shown when the burst ends; the trigger stays off until a
        // reload resets it.
        curB=8;
    		
	  	if (prefStyle.equals(getString(R.string.black))) 	    	
	  	   	bitmap = BitmapFactory.decodeResource(getResources(), listaBlack[curB]);
	  	else 
	  	   	bitmap = BitmapFactory.decodeResource(getResources(), listaGray[curB]);
	
	    notificacion = Toast.makeText(Desert.this, getString(R.string.restante)+" "+restante, Toast.LENGTH_SHORT);
	    notificacion.show();
	    
	    for (int i=0; i == 8; i++) {
	    	playSound(shootSound);
	    	SystemClock.sleep(250);
	    }
    	// 100 ms shorter than the set time, with a tick every second updating the same toast.
    	cuenta = new CountDownTimer (prefAutoShoot-100, 1000) {	
			public void onTick(long millisUntilFinished) {
	    		notificacion.setText(getString(R.string.restante)+" "+millisUntilFinished / 1000);
		       	notificacion.show();	
	    	}
	    	public void onFinish() {
	    		notificacion.setText(R.string.fire);
	    		handler.postDelayed(new Runnable() {
		 		public void run() {
		 			playSound(shootSound);SystemClock.sleep(250);
		 			playSound(shootSound);SystemClock.sleep(250);
		 			playSound(shootSound);SystemClock.sleep(250);
		 			playSound(shootSound);SystemClock.sleep(250);
		 			playSound(shootSound);SystemClock.sleep(250);
		 			playSound(shootSound);SystemClock.sleep(250);
		 			playSound(shootSound);SystemClock.sleep(250);
		 			reload.setEnabled(true);
		 			imagen.setImageBitmap(bitmap);
		 		}
		 		}, 300);
	    	}
		}.start();
    }
        
    /**
     * Reads the whole reply, parses it as an integer and compares it with the installed version
     * code; any failure, including text that is not only digits, leaves showUpdate false.
     */
    private class CheckUpdate extends AsyncTask<Void, Void, Void>{
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			URL updateURL = new URL("http://www.publisher.example/apps/updates/desert.txt");
	    		URLConnection conn = updateURL.openConnection();
	    		InputStream is = conn.getInputStream();
	    		BufferedInputStream bis = new BufferedInputStream(is);
	    		ByteArrayBuffer baf = new ByteArrayBuffer(50);

	    		int current = 0;
	    		while((current = bis.read()) != -1){
	    			baf.append((byte)current);
	    		}
	    		bis.close();

	    		String numero = new String(baf.toByteArray());
	    		int curVersion = getPackageManager().getPackageInfo(packageName, 0 ).versionCode;
	    		int newVersion = Integer.valueOf(numero);
	    		if(newVersion > curVersion) {
	    			showUpdate = true;
	    		}	    		

    		} catch(Exception e){}
    		return null;
    	}
    	
    }
    
    /**
     * True only when an active network exists and is both available and connected.
     */
    private boolean internet(){
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
        	    return true;
        	} else {
        	    return false;
        }
    }
    
    /**
     * On any failure newApp stays 0 and no dialog appears; onPostExecute runs on the main thread
     * and may show it.
     */
    private class CheckNewApp extends AsyncTask<Void, Void, Void>{
    	int newApp;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			// Descargo el icono de la app
	    		URL urlLogo = new URL("http://www.publisher.example/apps/logo.png");
	    		InputStream logo = urlLogo.openConnection().getInputStream();
	    		Bitmap bitmap = BitmapFactory.decodeStream(logo);
	    		logo.close();
	    		// Kept for the dialog's icon.
	    		icon = new BitmapDrawable(bitmap);

    			URL newAppURL = new URL("http://www.publisher.example/apps/newapp.txt");
	    		URLConnection conn = newAppURL.openConnection();
	    		InputStream is = conn.getInputStream();
	    		BufferedInputStream bis = new BufferedInputStream(is);
	    		ByteArrayBuffer baf = new ByteArrayBuffer(50);

	    		int current = 0;
	    		while((current = bis.read()) != -1){
	    			baf.append((byte)current);
	    		}
	    		bis.close();

	    		String numero = new String(baf.toByteArray());
	    		newApp = Integer.valueOf(numero);
    			    		

    		} catch(Exception e){}
    		return null;
    	}
    	
		@Override
    	protected void onPostExecute(Void result) { 
    		long lastAppCheck = prefs.getLong("lastAppCheck",0);
    		// Ten days is 864,000,000 ms, within int range; with no answer yet lastAppCheck is 0,
    		// so the time test always passes.
    		if (lastAppCheck + (1000*60*60*24*10) < System.currentTimeMillis() && newApp == 1) 
    			showNewAppPopup();       
    	}	    
    }
    
    /**
     * Either button stores the current time, which starts the next ten-day pause.
     */
    private void showNewAppPopup(){   
    	final AlertDialog popup = new AlertDialog.Builder(Desert.this).create();
        			 	popup.setTitle("New free app!");
        			 	popup.setMessage("We have released a new app\n\nDo you want to check it now?");
        			 	popup.setIcon(icon);
        			 	popup.setButton("No, thanks!", new DialogInterface.OnClickListener() {
        			 	    public void onClick(DialogInterface dialog, int which) {
        			 	    	editor.putLong("lastAppCheck", System.currentTimeMillis());
        			 	    	editor.commit();
        			 	    	popup.dismiss();
        			 	      }
        			 	    });
        			 	popup.setButton2("Ok !", new DialogInterface.OnClickListener() {
        			 	    public void onClick(DialogInterface dialog, int which) {	
        			 	    	editor.putLong("lastAppCheck", System.currentTimeMillis());
        			 	    	editor.commit();
        			 	    	Intent more = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://search?q=pub:%22Sample%20Publisher%22" ) );
        					 	try {
        					 		startActivity(more);
        					 	} catch (ActivityNotFoundException e) {}
        					 	popup.dismiss(); 
        			 	    }
        			 	});
        			 	popup.show();
    }
    
    /**
     * Tapping opens this package's store page and the notice clears itself; id 0 replaces any
     * earlier one.
     */
    public void displayNotification() {
		  final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		  final Notification notification = new Notification(R.drawable.ic_launcher, appName+" update found!", System.currentTimeMillis());

		  //defaults to play the default notification sound vibrate
		  notification.defaults |= Notification.DEFAULT_SOUND;
		  notification.defaults |= Notification.DEFAULT_VIBRATE;
		  notification.flags = Notification.FLAG_AUTO_CANCEL;
		  
		  Intent update = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName));
		  PendingIntent openUpdate = PendingIntent.getActivity(getApplicationContext(), 0, update, 0);
		  notification.setLatestEventInfo(Desert.this, appName+" update found!", "Download from the Android Market",openUpdate);
          manager.notify(0, notification);
	}
    
    /**
     * A mailto address with no recipient limits the chooser to email apps; a toast is shown if
     * none is installed.
     */
    private void share() { 
    	  Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
    			    "mailto","", null));
    			  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out \"Desert Eagle\"");
    			  emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
    			    "<p>Check out <b>Desert Eagle</b>, you can download it for free from the Android Market: </p>" +
    			    "<a>https://market.android.com/details?id=gpr.apps.deserteagle</a>"));
    			  try {
    	                startActivity(Intent.createChooser(emailIntent, "Send email.."));

    	                } catch (ActivityNotFoundException ex) {
    	                        Toast.makeText(Desert.this, 
    	                        "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    	                }
    	    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item breaks out of the switch, and share is last, so all cases end in the
        // superclass call.
        switch (item.getItemId()) {
        
            case R.id.settings:
            	 Intent configura = new Intent();
    		   	 configura.setClass(this, Setup.class);
    		   	 startActivity(configura);
    		   	 break;
            case R.id.more:
                Intent more = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://search?q=pub:%22Sample%20Publisher%22" ) );
			 	try {
			 		startActivity(more);
			 	} catch (ActivityNotFoundException e) {}
			 	break;
            case R.id.remove:
            	// Opens the store page of a separate package rather than this one.
            	Intent ads = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=gpr.apps.desertgold"));
    		   	try {
    		   		startActivity(ads); 
    		   	} catch (ActivityNotFoundException e) {}
    		   	break;
            case R.id.share:
            	share();   
        }
        return super.onOptionsItemSelected(item);
    }

}

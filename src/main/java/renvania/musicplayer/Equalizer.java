/*
 * Shows and edits the audio effects held by MainService: per-band equalizer levels, presets, bass
 * boost, virtualizer and left/right balance, all over a themed background. onStart starts and
 * binds the service. Once it connects, onServiceConnected builds one vertical seek bar per band
 * and fills the preset spinner, and only then does the connected flag let listeners send changes
 * to the service. A timer fires every 100 ms and posts a sync pass to the main thread; the pass
 * reads each setting back from the service, updates only the views whose cached field differs, and
 * reloads album art when the current song changes. onStop unbinds, and onDestroy cancels the
 * timer.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

/**
 * Implements OnSeekBarChangeListener itself so that one listener serves every band seek bar; each
 * bar is told apart by its view tag.
 */
public class Equalizer extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
 
	MainService service;
	/**
	 * Receives the bound MainService. All band and preset setup depends on the band count and
	 * level range the service reports, so it happens here rather than in onCreate.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	     public void onServiceConnected(ComponentName className,IBinder binder) {
	   	        
	   	        // If the cast fails, service stays null. The next try block then throws on its
	   	        // first call and the exception is swallowed, yet connected is still set to true
	   	        // below.
	   	        try{MainService.LocalBinder localBinder=(MainService.LocalBinder)binder;
	   	           service= localBinder.getService();}catch(Exception ex) {}
	   		    
	   		    try{bandCount=service.getNumberOfBands();
	   		        levelRange=service.getBandLevelRange();
	   		        // Every per-band array is sized to bandCount and shares the same index, which
	   		        // is also the band number passed to the service.
	   		        bandFrequencies=new int[bandCount];
	   		        bandLevels=new short[bandCount];
	   		    
	   		        bandViews=new LinearLayout[bandCount];
	   		        bandSeekBars=new VerticalSeekBar[bandCount];
	   		        bandFreqLabels=new TextView[bandCount];
	   		        bandLevelLabels=new TextView[bandCount];
	   		    
	   		        // Clears the views from an earlier connection, so rebinding after onStop and
	   		        // onStart does not add a second set of bands.
	   		        bandsContainer.removeAllViews();
	   		        //Configure Bands
	   		        for(int i=0;i<bandCount;i++) {
	   			 	//Set band frequency and level
	   			 	bandFrequencies[i]=(service.getCenterFreq(i)/1000);
	   			 	bandLevels[i]=service.getBandLevel((short)i);
	   			 
	   			 	//Inflate a view for every band
	   			 	bandViews[i]=(LinearLayout) inflater.inflate(R.layout.eqseekbarlayout, null);
	   			 	// The inflated view has not been laid out yet, so getWidth returns 0; with
	   			 	// weight 1, each band then takes an equal share of the container width.
	   			 	bandViews[i].setLayoutParams(new LinearLayout.LayoutParams(bandViews[i].getWidth(),LinearLayout.LayoutParams.MATCH_PARENT,1));
	   			 	// Relies on the child order of eqseekbarlayout: index 0 is the level label, 1
	   			 	// is the seek bar and 2 is the frequency label.
	   			 	bandSeekBars[i]=(VerticalSeekBar)bandViews[i].getChildAt(1);
	   			 	bandFreqLabels[i]=(TextView)bandViews[i].getChildAt(2);
	   			 	bandLevelLabels[i]=(TextView)bandViews[i].getChildAt(0);
	   			 
	   			 	//Set one listener for every seekbar
	   			 	bandSeekBars[i].setTag(Integer.valueOf(i));
	   			 	// The tag holds the band index, which onProgressChanged reads back to know
	   			 	// which band moved.
	   			 	bandSeekBars[i].setOnSeekBarChangeListener(Equalizer.this);
	   			 
	   			 	//Set band freq label
	   			 	String freqStrVal="";
	   			 	// The value here has already been divided by 1000. At 1000 or more it is shown
	   			 	// in kHz with one decimal, truncated by integer division first: 14000 becomes
	   			 	// 140 and then 14.0 Khz, and 3600 becomes 36 and then 3.6 Khz. Below 1000 it
	   			 	// is shown in Hz as it is.
	   			 	if(bandFrequencies[i]>=1000) freqStrVal=Float.toString((float)(bandFrequencies[i]/100)/10)+" Khz";
	   			 	else freqStrVal=Integer.toString(bandFrequencies[i])+" Hz";
	   			 	bandFreqLabels[i].setText(freqStrVal);
	   			 
	   			 	//Set current band level
	   			 	int progressVal=10;
                    // Maps a level onto 20 seek-bar steps per full range, centred at progress 10.
                    // With a range of -1500 to 1500 the span is 3000, so a level of 300 gives
                    // 300*20/3000 = 2 and progress 12. The label shows the same offset, 2.
                    progressVal+=(bandLevels[i]*20/(levelRange[1]-levelRange[0]));
	   			 	bandSeekBars[i].setProgress(progressVal);
	   			 	bandLevelLabels[i].setText(Integer.toString((bandLevels[i]*20/(levelRange[1]-levelRange[0]))));
	   			 
	   			 	//Add View to frame
	   			 	bandsContainer.addView(bandViews[i]);
	   		    }
	   		    }catch(Exception ex){}
	   		   
	   		    try{//Populate the spinner
	   		        presetCount=service.getNumberOfPresets();
	   		        // One extra slot at the end holds the custom entry, so index presetCount
	   		        // always means custom.
	   		        presetNames=new String[presetCount+1];
	   		        for(short i=0;i<presetCount;i++)
	   			        presetNames[i]=service.getPresetName(i);
	   		        presetNames[presetCount]=getString(R.string.custom);
	   		        currentPreset=service.getCurrentPreset();
	   		        presetAdapter=new ArrayAdapter<String>(getBaseContext(),R.layout.spinner_item, presetNames);
	   		        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   		        presetSpinner.setAdapter(presetAdapter);
	   		        // A current preset outside 0..presetCount-1, such as -1, selects the custom
	   		        // entry.
	   		        if(currentPreset>=0 && currentPreset<presetCount) 
	   		        presetSpinner.setSelection(currentPreset);
	   		        else presetSpinner.setSelection(presetCount);			   					   		   
	   		                 presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	   				          public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
	   					
	   					         // Choosing custom re-applies the levels cached in bandLevels, so
	   					         // the bands return to their last known values instead of the
	   					         // preset's.
	   					         try{if(position==presetCount) {
	   							    currentPreset=-1;
	   							    for(int i=0;i<bandCount;i++) service.setBandLevel((short)i, bandLevels[i]);
	   						      } else {
	   							    currentPreset=position;
	   							    service.usePreset((short)currentPreset);
	   						         }
	   						        presetSpinner.setSelection(position);	
	   						    }catch(Exception ex) {}		
	   				         }
	   				
	   					     public void onNothingSelected(AdapterView<?> parent) {}
	   				});	   
	   		}catch(Exception ex){}		   
			   
			   // This runs after both try blocks, so listeners and the sync task start calling the
			   // service even if the setup above threw part way through.
			   connected=true;
	     }
	   
	     // Called only when the connection is lost unexpectedly. The normal exit is through
	     // onStop, which clears connected itself.
	     public void onServiceDisconnected(ComponentName className) {
	   	  connected=false;
	      }
	};
	Intent serviceIntent;
	/**
	 * connected gates every call into service, while bound records that a bind is held so that
	 * onStop unbinds only once.
	 */
	boolean connected=false;
	boolean bound=false;
	
	int presetCount=0;    
    /**
     * Index of the active preset, or -1 (or any other out-of-range value) for custom.
     */
    int currentPreset;
    /**
     * As used here, [0] is the lowest band level and [1] the highest. Every level conversion
     * divides by their difference, so a span of 0 throws, and the exception is caught and ignored.
     */
    short[] levelRange;
    int bandCount;
    /**
     * Last level known for each band. The sync task compares it against the service so that only
     * bands that changed are redrawn.
     */
    short[] bandLevels;
    int[] bandFrequencies;
    
    boolean eqEnabled=false;
    
    boolean bassBoostEnabled=false;
    /**
     * Stored in service units; the seek bar and its label show this value divided by 100.
     */
    short bassBoostStrength=0;
    boolean virtualizerEnabled=false;
    short virtualizerStrength=0;
 
    /**
     * Ranges from -100 to 100 as used here; the balance seek bar holds it shifted up by 100.
     */
    int balanceLevel=0;
    
    int userType=0;
    int appStartCount=0;
    
    String[] presetNames;
    
    //Views
    android.widget.Switch equalizerSwitch,bassBoostSwitch,virtualizerSwitch;
    Spinner presetSpinner;
    
    ArrayAdapter<String> presetAdapter;
    
    LinearLayout bandsContainer;
    
    LayoutInflater inflater;
    LinearLayout[] bandViews;
    VerticalSeekBar[] bandSeekBars;
    TextView[] bandFreqLabels,bandLevelLabels;
    
    SeekBar bassBoostSeekBar,virtualizerSeekBar,balanceSeekBar;
    TextView bassBoostValue,virtualizerValue,balanceValue;
    
    TextView bassBoostTitle,virtualizerTitle,balanceTitle;
    TextView headerText;
    ImageView balanceResetButton;
    
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    
    int themeIndex=0;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    ImageView backImage;
    /**
     * Built-in backgrounds, chosen by a stored theme index of 0, 1 or 2.
     */
    int[] themeBackgrounds={R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
    
    /**
     * Together with currentTrackId (-1 at start), this identifies the song whose art is held in
     * albumArt. The sync task reloads the art when either value differs from the service.
     */
    Uri currentArtUri;
    Bitmap albumArt;
    boolean hasCustomArt=false;
    long currentTrackId=-1;
    boolean artNeedsReload=false;
    
    boolean keepScreenOn=false;
    
    int reserved=0;
    
    SharedPreferences themePrefs,settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    
    public void backClicked(View view) {
    	finish();
    }
    
    /**
     * Runs from onResume, so a theme changed elsewhere is applied whenever the activity comes back
     * to the front.
     */
    public void updateBackground() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if(themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                backImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if(themeIndex == -1) {
                // Index -1 means a custom wallpaper image file on external storage. If the file is
                // missing, the previous background image stays, but the header colour is still
                // set.
                File checkfile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if(checkfile.exists()){
                    Bitmap bmp = BitmapFactory.decodeFile(checkfile.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bmp));
                }
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {
                // Any other index falls back to the first built-in background.
                backImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        } catch (Exception e) {}
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        
        // A marker URI that the sync task treats as the case for loading art by album id. It also
        // keeps currentArtUri non-null for the first comparison.
        try{currentArtUri=Uri.parse("one://one");}catch(Exception ex){}
        
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        
        try{
		    themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
	    }catch(Exception ex){}
	    
		try{
		    settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
		    settingsEditor = settingsPrefs.edit();
		    // Defaults to false when the preference is absent. The flag below is only ever added,
		    // never cleared, in this activity.
		    keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
		    userType=settingsPrefs.getInt("usertype",0);
		    appStartCount=settingsPrefs.getInt("appstartcount",0);
		}catch(Exception ex){}
		
		try{
			if(keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception ex){}
        
        bandsContainer=(LinearLayout)findViewById(R.id.eqframe);
        inflater=LayoutInflater.from(this);
        
        equalizerSwitch=(android.widget.Switch) findViewById(R.id.eq_switch);
        presetSpinner=(Spinner) findViewById(R.id.eqpresetspinner);
       
        // Each effect switch sends the new state and then sets itself to what the service reports,
        // so a change the service rejects flips the switch back. Calling setChecked with the
        // switch's current state does not fire the listener again.
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      	
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {              
            	try{                    
            		if(connected) {
            			service.setEqualizerEnabled(isChecked);
                    	eqEnabled=service.isEqualizerEnabled();
                    	equalizerSwitch.setChecked(eqEnabled);
                	}
                 }catch(Exception ex){}
        }});
        
        bassBoostSwitch=(android.widget.Switch)findViewById(R.id.bb_switch);
        bassBoostSeekBar=(SeekBar)findViewById(R.id.bbsb);
        bassBoostValue=(TextView)findViewById(R.id.bbvalue);
        
        try{
          	// The fields still hold their initial 0 here, so the bars start at 0 until the sync
          	// task reads the real values.
          	bassBoostSeekBar.setProgress(bassBoostStrength/100);
            bassBoostValue.setText(Integer.toString(bassBoostStrength/100));
        }catch(Exception ex){}
        
        bassBoostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      	
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {              
            	try{                    
            		if(connected) {
            			service.setBassBoostEnabled(isChecked);
                    	bassBoostEnabled=service.isBassBoostEnabled();
                    	bassBoostSwitch.setChecked(bassBoostEnabled);
                	}
                 }catch(Exception ex){}
        }});
        
         // This fires for more than user drags: a programmatic setProgress from the sync task also
         // lands here and sends the value it just read back to the service. Progress 5 becomes
         // strength 500.
         bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	 public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {    
        		 try{
	        	    	if(connected) {
	        		    	bassBoostStrength=(short) (progress*100);
	        				service.setBassBoostStrength(bassBoostStrength);
	        				bassBoostValue.setText(Integer.toString(bassBoostStrength/100));
	        		   }
        	        }catch(Exception ex){}
        	 }
        	 public void onStartTrackingTouch(SeekBar seekBar) {}  
        	 public void onStopTrackingTouch(SeekBar seekBar) {}
        }); 
        
        virtualizerSwitch=(android.widget.Switch)findViewById(R.id.vr_switch);
        virtualizerSeekBar=(SeekBar)findViewById(R.id.vrsb);
        virtualizerValue=(TextView)findViewById(R.id.vrvalue);
        
        try{
         	virtualizerSeekBar.setProgress(virtualizerStrength/100);
            virtualizerValue.setText(Integer.toString(virtualizerStrength/100));
        }catch(Exception ex){}
        
        virtualizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      	
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {              
            	try{                    
            		if(connected) {
            			service.setVirtualizerEnabled(isChecked);
                    	virtualizerEnabled=service.isVirtualizerEnabled();
                    	virtualizerSwitch.setChecked(virtualizerEnabled);
                	}
                 }catch(Exception ex){}
        }});
        
        // Uses the same scaling as bass boost: progress times 100 is the strength.
        virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
       	 public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {    
       		 try{
       	    	if(connected) {
       				virtualizerStrength=(short) (progress*100);
       				service.setVirtualizerStrength(virtualizerStrength);
       				virtualizerValue.setText(Integer.toString(virtualizerStrength/100));     				
       		   }
       	        }catch(Exception ex){}
       	 }
       	 public void onStartTrackingTouch(SeekBar seekBar) {}  
       	 public void onStopTrackingTouch(SeekBar seekBar) {}
       }); 
        
        balanceResetButton=(ImageView)findViewById(R.id.cbreset);
        balanceSeekBar=(SeekBar)findViewById(R.id.cbsb);
        balanceValue=(TextView)findViewById(R.id.cbvalue);
        
        try{
         	// The bar holds balance plus 100, so progress 100 is the centre, where balance is 0.
         	balanceSeekBar.setProgress(balanceLevel+100);
            balanceValue.setText(Integer.toString(balanceLevel));
        }catch(Exception ex){}
        
        // Returns balance to the centre both in the service and on screen, and only while
        // connected.
        balanceResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(connected) {
                     balanceLevel=0;
                     service.setBalance(balanceLevel);
                     balanceSeekBar.setProgress(balanceLevel+100);
                     balanceValue.setText(Integer.toString(balanceLevel));
                }
            }
        });
        
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          	 public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {    
          		 try{
          	    	if(connected) {
          	    		 // Progress 150 gives a balance of 50; progress 40 gives -60.
          	    		 balanceLevel=progress-100;
          	    		 service.setBalance(balanceLevel);
          				 balanceValue.setText(Integer.toString(balanceLevel));				
          		   }
           	    }catch(Exception ex){}
          }
          	 public void onStartTrackingTouch(SeekBar seekBar) {}  
          	 public void onStopTrackingTouch(SeekBar seekBar) {}
        }); 
        
        bassBoostTitle=(TextView)findViewById(R.id.bbtitle);
        virtualizerTitle=(TextView)findViewById(R.id.vrtitle);
        balanceTitle=(TextView)findViewById(R.id.cbtitle);
        headerText=(TextView)findViewById(R.id.headertxt);        
        
        // Timer runs its task on a background thread. The Handler, created on the main thread in
        // onCreate, moves each pass onto the UI thread, where views can be touched.
        timer = new Timer();
    	handler = new Handler();
    	updateTask= new TimerTask() {
              public void run() {
                   	handler.post(new Runnable() {
                   		public void run() {
                   			if(connected) {
                   				// Art reloads only when the song id or URI differs from the cached
                   				// pair. The cache is updated before loading, so a failed load is
                   				// not retried for the same song.
                   				try{
			                   		//Update Art
			                    	if((currentTrackId!=service.getCurrentSongId()) || (!currentArtUri.toString().equals(service.getCurrentSongUri().toString()))) {
			                    		artNeedsReload=false;
			                    		currentTrackId=service.getCurrentSongId();
			                    		currentArtUri=service.getCurrentSongUri();
			                    		hasCustomArt=service.hasCustomArt();
			                    		// The marker URI means no song URI is known, so the else
			                    		// branch looks up art by the service's album id. Content
			                    		// URIs use the album id for that URI, and file URIs read
			                    		// the picture embedded in the file.
			                    		if(!currentArtUri.toString().equals("one://one")) {
			                    			if(currentArtUri.getScheme().equals("content")) {
			                    				Uri artworkUri = Uri.parse("content://media/external/audio/albumart");     	        		 
			             	        	        ContentResolver res = getContentResolver();
			             	        	   	    BitmapFactory.Options bfoOptions = new BitmapFactory.Options();     	   	    					
			             	        	   	    // A sample size of 2 decodes at half width and half
			             	        	   	    // height, which is a quarter of the pixels.
			             	        	   	    bfoOptions.inSampleSize = 2;
			             	        	   	    
			             	        		    Uri uri = ContentUris.withAppendedId(artworkUri, service.getUriAlbumId());
			             	        		    InputStream in;
			             	        		    try {
			             	        		    	in = res.openInputStream(uri);
			             	        		    	albumArt= BitmapFactory.decodeStream(in, null, bfoOptions);
			             	        		    	in.close();
			             	        		    } catch (Exception e) {
			             	        		    	albumArt=null;
			             	        		    }
			             	        		    
			                    			}else if(currentArtUri.getScheme().equals("file")) {
			                    				BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
			                    				bfoOptions.inSampleSize = 2;
			             	        	   	    MediaMetadataRetriever mmrRetriever=new MediaMetadataRetriever();
			             	        	   	    try{mmrRetriever.setDataSource(currentArtUri.getPath());}catch(Exception ex){}
			             	        		    byte[] data;
			             	        		    // The retriever is released even when
			             	        		    // getEmbeddedPicture throws. In that case the
			             	        		    // exception leaves this pass through the outer
			             	        		    // catch, and albumArt keeps its old value.
			             	        		    try{data=mmrRetriever.getEmbeddedPicture();}finally{try{mmrRetriever.release();}catch(Exception ex){}}
			             	        		    try {
			             	        		    	// A file with no embedded picture gives null data;
			             	        		    	// data.length then throws, and albumArt is set to
			             	        		    	// null.
			             	        		    	albumArt= BitmapFactory.decodeByteArray(data, 0, data.length, bfoOptions);
			             	        	        } catch (Exception e) {
			             	        	        	albumArt=null;
			             	        	        }            	        
			                    			}
			                                                   					
			                    		} else {
			                    			Uri artworkUri = Uri.parse("content://media/external/audio/albumart");     	        		 
			         	        	        ContentResolver res = getContentResolver();
			         	        	   	    BitmapFactory.Options bfoOptions = new BitmapFactory.Options();     	   	    					
			         	        	   	    bfoOptions.inSampleSize = 2;
			         	        	   	    
			         	        		    Uri uri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
			         	        		    InputStream in;
			         	        		    try {
			         	        		    	in = res.openInputStream(uri);
			         	        		    	albumArt= BitmapFactory.decodeStream(in, null, bfoOptions);
			         	        		    	in.close();
			         	        		    } catch (Exception e) {
			         	        		    	albumArt=null;
			         	        		    }
			         	        		    
			                    		}
			                   	}
                   				}catch(Exception ex){}
               	    		
                   				// Each setting is synced in its own try block, so a failure in one
                   				// does not skip the others.
                   				try {
	                   				if(eqEnabled!=service.isEqualizerEnabled()) {
	                   					eqEnabled=service.isEqualizerEnabled();
		                    			equalizerSwitch.setChecked(eqEnabled);
		                    		}
                   			    }catch(Exception ex){}
                   			    
                   			    // A preset change made elsewhere moves the spinner. Out-of-range
                   			    // values select the custom entry, as in onServiceConnected.
                   			    try {	                   				
	                   				if(currentPreset!=service.getCurrentPreset()) {
	                    				currentPreset=service.getCurrentPreset();	                    				
	                    				if(currentPreset>=0 && currentPreset<presetCount) presetSpinner.setSelection(currentPreset);
			                    		else presetSpinner.setSelection(presetCount);
	                    			}
                   			   }catch(Exception ex){}
                   			    
                   			    // These setProgress calls arrive with fromUser false, so
                   			    // onProgressChanged does not send the synced levels back to the
                   			    // service.
                   			    try {                    		    	
                   		    		for(int i=0;i<bandCount;i++) {
                   		    			if(bandLevels[i]!=service.getBandLevel((short)i)) {
	                   						bandLevels[i]=service.getBandLevel((short)i);
	                   						int progressVal=10;
                               			 	progressVal+=(bandLevels[i]*20/(levelRange[1]-levelRange[0]));
	                   						bandSeekBars[i].setProgress(progressVal);       			 	
                               			 	bandLevelLabels[i].setText(Integer.toString((bandLevels[i]*20/(levelRange[1]-levelRange[0]))));
                   		    			}
                   		    		}
                   			    }catch(Exception ex){}
                   			    
                   			    try {
	                   			    if(bassBoostEnabled!=service.isBassBoostEnabled()) {
	                   			    	bassBoostEnabled=service.isBassBoostEnabled();
		                    			bassBoostSwitch.setChecked(bassBoostEnabled);
		                    		}
                   			    }catch(Exception ex){}
                   			    
                   			    // Compares the raw service value, so a strength that is not a
                   			    // multiple of 100 is shown truncated: 550 appears as 5.
                   			    try {
	                   			    if(bassBoostStrength!=service.getBassBoostStrength()) {
	                   			    	bassBoostStrength=service.getBassBoostStrength();
	                   			    	bassBoostSeekBar.setProgress(bassBoostStrength/100);
		                    			bassBoostValue.setText(Integer.toString(bassBoostStrength/100));
		                    		}
                   			    }catch(Exception ex){}
                   			    
                   			    try {
	                   			    if(virtualizerEnabled!=service.isVirtualizerEnabled()) {
	                   			    	virtualizerEnabled=service.isVirtualizerEnabled();
		                    			virtualizerSwitch.setChecked(virtualizerEnabled);
		                    		}
                   			    }catch(Exception ex){}
                   			    
                   			    try {
	                   			    if(virtualizerStrength!=service.getVirtualizerStrength()) {
	                   			    	virtualizerStrength=service.getVirtualizerStrength();
	                   			    	virtualizerSeekBar.setProgress(virtualizerStrength/100);
		                    			virtualizerValue.setText(Integer.toString(virtualizerStrength/100));
		                    		}
                   			    }catch(Exception ex){}
                   			    
                   			    try {
	                   			    if(balanceLevel!=service.getBalance()) {
	                   			    	balanceLevel=service.getBalance();
	                   			    	balanceSeekBar.setProgress(balanceLevel+100);
		                    			balanceValue.setText(Integer.toString(balanceLevel));
		                    		}
                   			    }catch(Exception ex){}
               	    		}
                		}
                });
            }
        };
        
        // The first pass runs at once, then every 100 ms. Passes before the service connects do
        // nothing, because connected is still false.
        timer.schedule(updateTask, 0, 100);
    }
	
	@Override
 	public void onStop() {
	 	try{
 		    // Clearing connected stops the listeners and sync passes while unbound; the timer
 		    // itself keeps running until onDestroy.
 		    if(bound) {
 		    	bound=false;
 		    	unbindService(serviceConnection);
 		    	connected=false;
 		    }
	 	}catch(Exception ex){}
		super.onStop();
 	} 
	
	@Override
 	public void onStart() {
 		super.onStart();
 		 
 		try{
				serviceIntent=new Intent(this,MainService.class);
			    // On Android O and later the service is started with startForegroundService, which
			    // expects the service to call startForeground soon after.
			    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(serviceIntent);
			    else startService(serviceIntent);
				// bound is set when the bind is requested, so a bind still pending is not
				// requested a second time.
				if(!bound) bound=bindService(serviceIntent, serviceConnection,BIND_AUTO_CREATE);
 		 }catch(Exception ex){}
 	}

	@Override
    public void onResume() {
	    updateBackground();
		super.onResume();
    }

	@Override
    public void onPause() {
        super.onPause();
        
        // Passing 0 for both animations turns off the transition animation as the activity leaves.
        try{overridePendingTransition(0,0);}catch(Exception ex){}
    }
	
	@Override
	public void onDestroy() {
		try{
			// Cancelling stops future passes, but a pass already posted to the handler may still
			// run.
			timer.cancel();
		}catch(Exception ex){}
		super.onDestroy();
	}

	/**
	 * Handles every band seek bar but sends only user drags, so programmatic updates from
	 * onServiceConnected and the sync task do not loop back to the service.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		try{
			// The tag is the Integer stored when the band was built. A seek bar without a tag
			// throws here, and the change is ignored.
			int currentBand=Integer.parseInt(seekBar.getTag().toString());
		    if(connected && fromUser) {
			     // The inverse of the level-to-progress mapping: with a range of -1500 to 1500,
			     // progress 12 gives 3000*12/20 - 1500 = 300.
			     short newLevel=(short) (((levelRange[1]-levelRange[0])*progress/20) + levelRange[0]);
			     service.setBandLevel((short)currentBand,newLevel);
			     // The label is progress plus min*20/span: 12 + (-1500*20/3000) = 2, matching the
			     // label set from levels. bandLevels is not updated here; the sync task notices
			     // the new level on its next pass and redraws the bar without sending it back.
			     bandLevelLabels[currentBand].setText(Integer.toString((progress+((levelRange[0]*20/(levelRange[1]-levelRange[0]))))));
		    }
		}catch(Exception ex){}   
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {} 
}

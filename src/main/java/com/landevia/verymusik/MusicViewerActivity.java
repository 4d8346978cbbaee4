/*
 * Shows a score as a series of HTML pages and plays its notes through a MIDI driver. onCreate
 * loads the pages on a background thread and shows one page at a time in two WebViews, which a
 * horizontal fling slides past each other. The play menu item starts a player thread that walks
 * VmusManager.sequence. At each step it sends note-offs and note-ons, records each staff's newest
 * note position in cursorNotes, and posts displayCursors to the UI thread, which moves SVG cursors
 * and turns or scrolls the page. The player thread reads _midi_play_status, curTempo and tracks,
 * which the UI thread changes through the menu, the dialogs and onPause.
 */
package com.landevia.verymusik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;

public class MusicViewerActivity extends Activity {
	private final static String TAG = "MusicViewerActivity";
	
    /**
     * webView always names the view on screen and webView2 the hidden one; the page moves swap the
     * two references.
     */
    private WebView webView;
    private WebView webView2;
    /**
     * One HTML page per entry, indexed by currentPageIndex; it stays null until loading finishes
     * or a retained copy is handed back.
     */
    private String[] htmls = null;
    private int currentPageIndex = 0;
    
	private GestureDetector detector;
	/**
	 * Minimum horizontal travel, in pixels, between the down and up events of a fling for it to
	 * turn a page.
	 */
	private static final int FLING_MIN_DISTANCE = 60;
	
    /**
     * Width and height are in density-independent units (pixels divided by density), set by
     * getScreenSize before the pages are laid out.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int densitydpi = 0;
    
    //存储每个音轨的当前演奏位置，当切换页面后将根据它刷新指针位置
	private ConcurrentHashMap<Integer,Integer[]> cursorNotes;
    
	float secPerTick;
	float curTempo = 120;
	float ticksPerTempo = 480; 			//1/4拍速度
	float start_tempo_type = 1f/4f; 	//1/4为音符的基本单位
	/**
	 * Indexed by note_staff minus one, so entry 0 is staff 1; the track dialog offers only the
	 * first two.
	 */
	boolean[] tracks = new boolean[]{true,true,true,true,true,true,true,true,true,true}; //播放音轨
	
	final int MS_STOPPED = 0;
	final int MS_PLAYING = 1;
	final int MS_PAUSED  = 2;
	/**
	 * Volatile because the UI thread writes it while the player thread polls it between steps.
	 */
	volatile int _midi_play_status = MS_STOPPED;
	private Handler mHandler = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_viewer);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        getScreenSize();
        
        // Created here so that onResume, which runs after onCreate, can start it.
        midi = new MidiDriver();
        
        webView  = (WebView) findViewById(R.id.webView);
        webView2 = (WebView) findViewById(R.id.webView2);
        webView.getSettings().setJavaScriptEnabled(true);
        webView2.getSettings().setJavaScriptEnabled(true);
        // Set before the loader thread starts, since that thread and the player thread post their
        // UI work through it.
        activity = this;
        // Pages loaded before a configuration change are handed on, not loaded again.
        htmls = (String[]) getLastNonConfigurationInstance();
        
        Intent intent = getIntent();
        final String folder = intent.getStringExtra("folder");
        final String file   = intent.getStringExtra("file");
        setTitle(file);
        
        // Loading runs off the UI thread; only the result is handed back to the UI thread, which
        // shows the current page or reports the failure.
        new Thread(){
        	public void run(){
        		if(htmls == null){
        			// The layout height is reduced by 90 units before the pages are laid out.
        			htmls = VmusManager.loadMusic(activity,folder,file,screenWidth,screenHeight-90,densitydpi);
        		}
        		activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    	if(htmls != null && htmls.length>0){
                    		webView.loadData(htmls[currentPageIndex],"text/html", "utf-8");
                    	}else{
                            Toast.makeText(activity,"无法打开"+file,Toast.LENGTH_LONG).show();
                    	}            	
                    }
                });
        
        	}
        }.start();
        
        
        detector = new GestureDetector(this, new GestureDetector.OnGestureListener(){
			@Override
			public boolean onDown(MotionEvent motionEvent) { return false; }
			@Override
			public void onShowPress(MotionEvent motionEvent) {}
			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {	return false; }
			@Override
			public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) { return false; }
			@Override
			public void onLongPress(MotionEvent motionEvent) {}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				boolean ret = false;
				 // A positive difference means the finger moved left. For example, down at x=300
				 // and up at x=200 gives 100 > 60, so the next page is shown.
				 if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE){
					 moveLeft();
					ret = true;
				}else if ((e1.getX() - e2.getX()) < -FLING_MIN_DISTANCE){
					 moveRight();
					ret = true;
				}
				 return ret;
			}
        });    
    }
    
    //向左滑动，显示下一页；两个WebView,一个显示，一个渲染
    private void moveLeft(){
        // On the last page, or before the pages have loaded, a left fling does nothing.
        if(htmls != null && currentPageIndex<htmls.length-1){
        	currentPageIndex++;   	
        	// The shown view slides off to the left, by the screen width in pixels, while the hidden
        	// one slides into place. The references are swapped afterwards, so webView always names
        	// the one on screen.
        	createRelayoutAnimator(webView, -getResources().getDisplayMetrics().widthPixels,webView.getTop(),webView.getWidth(),webView.getHeight());
        	// The hidden view is moved to x=0, using the shown view's top and size, so both views
        	// end up with the same frame.
        	createRelayoutAnimator(webView2,0,webView.getTop(),webView.getWidth(),webView.getHeight());
        	webView2.loadData(htmls[currentPageIndex],"text/html", "utf-8");
        	
        	WebView tmp = webView;
        	webView = webView2;
        	webView2 = tmp;
        }
    }
    
    //向右滑动，显示上一页
    private void moveRight(){
        if(currentPageIndex>0){
        	currentPageIndex--;
        	// The shown view slides off to the right by the screen width, and the hidden one
        	// slides in from the left.
        	createRelayoutAnimator(webView, getResources().getDisplayMetrics().widthPixels,webView.getTop(),webView.getWidth(),webView.getHeight());
        	createRelayoutAnimator(webView2,0,webView.getTop(),webView.getWidth(),webView.getHeight());
        	webView2.loadData(htmls[currentPageIndex],"text/html", "utf-8");
        	
        	WebView tmp = webView;
        	webView = webView2;
        	webView2 = tmp;
        }
    }

    private void createRelayoutAnimator(final View v,final int left, final int top,final int width, final int height) {   
    	// The deltas are measured from the view's current layout position. A view at left 0 sent
    	// to -1080 moves by xDelta -1080.
    	int xDelta = left - v.getLeft();
        int yDelta = top - v.getTop();  
        TranslateAnimation tran = new TranslateAnimation(0, xDelta, 0, yDelta);
        tran.setDuration(300);
        // fillAfter keeps the view at its end position until the listener gives it a real layout
        // there.
        tran.setFillAfter(true);
        
        tran.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {   
            	 // The animation is cleared before the relayout. Otherwise its translation would
            	 // stay applied on top of the new position and move the view twice as far.
            	 v.clearAnimation();   
                 v.layout(left, top, left + width, top + height);  
            } 
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}          	
        });
        		
        v.startAnimation(tran);
    } 
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
    	// Every touch goes to the fling detector and to the shown WebView, and then to normal
    	// dispatch.
    	detector.onTouchEvent(ev);
    	webView.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
    }


	@Override
	protected void onResume() {
		super.onResume();
		if(midi != null)
			midi.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Setting the status to stopped makes the player thread leave its loop at its next step,
		// before the driver is stopped.
		_midi_play_status = MS_STOPPED;
		if(playMenuItem != null)
			setPlayMenuItemStatus();
		if(midi != null){
			midi.stop();
		}
	}
	
    void getScreenSize(){  
    	
    	 DisplayMetrics dm = new DisplayMetrics();  
    	 getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	 float density = dm.density;  
    	 densitydpi = dm.densityDpi;  
    	 float xdpi = dm.xdpi;  
    	 float ydpi = dm.ydpi;  
    	 Log.e("MusicViewerActivity  DisplayMetrics", "xdpi="+xdpi+"; ydpi="+ydpi);  
    	 Log.e("MusicViewerActivity  DisplayMetrics", "density="+density+"; densityDPI="+densitydpi);    	 

    	 int screenWidthPixels = dm.widthPixels;  
    	 int screenHeightPixels = dm.heightPixels;  
    	 double diagonalPixels = Math.sqrt(Math.pow(screenWidthPixels, 2) + Math.pow(screenHeightPixels, 2));     	      	
    	 double screenSize = diagonalPixels / (160f * density);  
    	 Log.e("MusicViewerActivity  DisplayMetrics(222)", "screenWidthPixels="+screenWidthPixels+"; screenHeightPixels="+screenHeightPixels);    	 
    	 
    	 // Converts pixels to units. For example, 1080 px at density 3.0 gives 360.
    	 screenWidth = (int)(dm.widthPixels/density);
    	 screenHeight = (int)(dm.heightPixels/density);
    	 
    	Log.e("MusicViewerActivity  DisplayMetrics(222)", "screenWidth="+screenWidth+"; screenHeight="+screenHeight);    	 
    	//当前分辨率 screenWidth X screenHeight  	
    }
    
    /**
     * Builds a single javascript: URL that sizes and places the SVG elements cursor0, cursor1 and
     * so on, one per map entry in iteration order. The y and page used afterwards come from the
     * last entry visited.
     */
    void displayCursors(){
    	final boolean autoTurnPage = true;
    	int y=0;
    	int playing_page = 0;
    	String svgString = "javascript: ";
    	int i=0;
    	for ( Map.Entry<Integer, Integer[]> entry : cursorNotes.entrySet()) {
    		Integer key = entry.getKey();
    		Integer[] value = entry.getValue();
			int x = value[0];
			// The cursor is 60 high, so subtracting 30 centres it on the note's y.
			y = value[1]-30;
			playing_page = value[2];
			int width  = 12;
			int height = 60;
			int R = 100;
			int G = 0;
			int B = 0;
			
			svgString += String.format("var elem=document.getElementById('cursor%d');\n",i);
			svgString += String.format("elem.setAttributeNS (null, 'x','%d');\nelem.setAttributeNS (null, 'y','%d');\nelem.setAttributeNS (null, 'width','%d');\nelem.setAttributeNS (null, 'height','%d');\nelem.setAttributeNS (null, 'style','fill:rgba(%d,%d,%d,0.5);');\n",
					x,y,width,height,R,G,B);
			i++;
    	}
   	    webView.loadUrl(svgString);
   	 
   
   	 //当前演奏所在页有变化时，刷新显示
    	if(autoTurnPage ||   //如果自动翻页
   			    (!autoTurnPage && playing_page==currentPageIndex)  //如果不自动翻页,只有演奏点在当前页时才处理光标和滚屏
   			    ){
		   	 // Follows playback to another page by loading it straight into the shown view, with
		   	 // no slide.
		   	 if(currentPageIndex != playing_page){
		   		currentPageIndex = playing_page;
		   		webView.loadData(htmls[currentPageIndex],"text/html", "utf-8");
		   	 }	   	
		   	 // Scrolls only after the cursor moves more than 50 from the last scroll point. For
		   	 // example, with last 0, y 400 and screenHeight 640, the view scrolls to 400 - 320 =
		   	 // 80.
		   	 if(y>last_webview_y+50 || y<last_webview_y-50){  //进行简单的滚屏，减少不必要的刷屏
		   		 last_webview_y = y;
		   		 y-=screenHeight/2;
		   		 if(y<0) y=0;
		   		 webView.scrollTo(0, y); //请注意svg在屏幕中的坐标变化（再手指移动以及惯性移动后，只有webView.getScrollY()是准确的。也就是请以webView.getScrollY()作为坐标原点
		   	 }
    	}	   
   }

	/**
	 * Static, so its value is shared by all instances of the activity and outlives a single one.
	 */
	static int last_webview_y = 0;
	private volatile Thread playerThread;

	/**
	 * Cycles the state: paused goes to playing, playing goes to paused, and stopped starts a new
	 * player thread from the first step.
	 */
	public void playMusic(){
		if(_midi_play_status == MS_PAUSED){
			_midi_play_status = MS_PLAYING;
		}else if(_midi_play_status == MS_PLAYING){
			_midi_play_status = MS_PAUSED;
		}else{
			_midi_play_status = MS_PLAYING;
			(playerThread = new Thread(new Runnable() {
	            public void run() {
	            	if (VmusManager.sequence != null) {
	            		for(int i=0; i<VmusManager.sequence.length;i++){
	            			// A thread stops when the status is stopped or when playerThread no
	            			// longer names it because a newer thread has replaced it.
	            			if(_midi_play_status==MS_STOPPED || playerThread != Thread.currentThread()) break;
	            			
		        			VmusSequence s = VmusManager.sequence[i];
		        			VmusTone[] tones = s.tones;
		        			
		        			// Note-offs are sent before note-ons in the same step, so a pitch that
		        			// ends and starts again on one tick is struck again rather than cut
		        			// off.
		        			playStopNote(tones);
		        			playStartNote(tones);  
		        			
		        			if(i< (VmusManager.sequence.length-1) ){
		        				// With tempo 120, 480 ticks per beat and a 1/4 unit, this gives 60
		        				// / (120*480*1) ≈ 0.00104 s per tick. It is recomputed at each
		        				// step, so a tempo change takes effect at the next note.
		        				secPerTick = 60.0f / (curTempo * ticksPerTempo * (start_tempo_type*4f)); //期望每拍播放时长除以每拍tick数得到每个tick的时长（秒）
		        				VmusSequence next_s = VmusManager.sequence[i+1];
		        				// For example, a gap of 240 ticks at that rate gives 240 * 0.00104
		        				// * 1000 = 250 ms of sleep. The last step does not sleep.
		        				int duration_tick =  next_s.tick - s.tick;
		        				Double ms = duration_tick * secPerTick * 1000.0;
		        				try {Thread.sleep( ms.intValue() );} catch (InterruptedException e) {e.printStackTrace();}
		        			}
		        			// While paused, the thread polls every 100 ms. Any other status ends
		        			// the wait.
		        			while( _midi_play_status == MS_PAUSED){
								try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
							}
		        			
	            		}
	            	}
	            	// Reaching the end of the sequence, or finding no sequence, returns the status to
	            	// stopped, so the next play starts from the beginning. A thread that a newer one
	            	// has replaced leaves the status to that one.
	            	if(playerThread == Thread.currentThread()){
	            		_midi_play_status = MS_STOPPED;
	            		activity.runOnUiThread(new Runnable(){
	            			@Override
	            			public void run() {
	            				setPlayMenuItemStatus();
	            			}
	            		});
	            	}
	            }
	        })).start();
		}
	}
	
	
	protected MidiDriver midi;
    protected void sendMidi(int m, int n, int v) {
        // Status, note and velocity are each cast to a byte, keeping their low 8 bits, and written
        // as one three-byte message.
        byte msg[] = new byte[3];
        msg[0] = (byte) m;
        msg[1] = (byte) n;
        msg[2] = (byte) v;
        midi.write(msg);
    }
    
    private Activity activity;
    //演奏当前指令的音符
    void playStartNote(VmusTone[] tones){
		for(int k=0;k<tones.length;k++){
			VmusTone tone = tones[k];
			switch(tone.message){
			case 0x90: //note on
				if(tone.value > 0 && tracks[tone.note_staff-1]){
    				sendMidi(0x90,tone.value,tone.velocity);
				}	
				//记录音符位置，供组件更新光标用
				if( null == cursorNotes)cursorNotes = new ConcurrentHashMap<>();
				Integer[] param = new Integer[]{tone.x,tone.y,tone.page};  //x,y,page
				cursorNotes.put(tone.note_staff, param);
				break;
			}
    	}
		
		//在UI主线程中刷新光标
		activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					displayCursors();
				}
		});
    }
    
    void playStopNote(VmusTone[] tones){
		// Only 0x80 messages are handled; each is sent with velocity 0.
		for(int k=0;k<tones.length;k++){
			VmusTone tone = tones[k];
			switch(tone.message){
			case 0x80: //note off
				if(tone.value > 0){
    				sendMidi(0x80,tone.value, 0);
				}	
				break;
			}
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The pages are handed on through onRetainNonConfigurationInstance, as a large score can
    	// exceed what the saved state may hold.
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Returns null if the pages had not loaded before the configuration change, and onCreate
    	// then loads them again.
    	return htmls;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.music_viewer, menu);
		return true;
	}
	private MenuItem playMenuItem;
	
	@Override
    public boolean onPrepareOptionsMenu (Menu menu){
		super.onPrepareOptionsMenu(menu);
		// The item is cached so that onPause and the player thread can relabel it later.
		playMenuItem = menu.findItem(R.id.action_play);	
		setPlayMenuItemStatus();
		return true;
	}	
	
	private void setPlayMenuItemStatus(){
		// Stopped and paused both show the play label; only playing shows pause.
		if(_midi_play_status == MS_STOPPED ){
			playMenuItem.setTitle("播放");
		}else if(_midi_play_status == MS_PAUSED ){
			playMenuItem.setTitle("播放");
		}else if(_midi_play_status == MS_PLAYING){
			playMenuItem.setTitle("暂停");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		 boolean ret = false;
		 switch (item.getItemId()) {
			 case android.R.id.home:
				 	// Home acts like the back button.
				 	super.onBackPressed();
				 	ret = true;
				 	break;
			 
			 case R.id.action_play:            
				 // The status is toggled first, so the label reflects the new state.
				 playMenuItem = item;
				 playMusic();
				 setPlayMenuItemStatus();
				 ret = true;
				 break;
	         case R.id.action_tempo:
	        	 		LayoutInflater inflater=getLayoutInflater();  
	     	        	View layout=inflater.inflate(R.layout.alert_tempo, (ViewGroup)findViewById(R.id.MusicTempo));  
	        	 		final TextView curValue = (TextView)layout.findViewById(R.id.curValue);
	     	        	curValue.setText( "  "+(int)curTempo );
	     	        	SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seekBar);
	        	 		// Progress 0 to 300 maps to tempo 20 to 320. For example, tempo 120 starts
	        	 		// the bar at 100.
	        	 		seekBar.setMax(300);
	        	 		seekBar.setProgress( (int)curTempo-20 );
	        	 		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
							@Override
							public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
								Log.d(TAG,"change="+i);
								int tempo = i + 20;
								// Only the label follows the drag. curTempo changes when the
								// finger is released.
								curValue.setText( "  "+ tempo );
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								curTempo = seekBar.getProgress() + 20;
							}
	        	 		});
	        	 		
	        	 		new AlertDialog.Builder(this).setTitle(R.string.tempo).setView(layout).setPositiveButton(R.string.Done, null).show();
	        	 		ret = true;
	        	 		break;
				
	         
	         case R.id.action_track:
	        	 		new AlertDialog.Builder(this).setTitle(R.string.action_track)
	        		   		.setMultiChoiceItems(new String[]{"Track 1","Track 2"}, new boolean[]{tracks[0],tracks[1]}, 
	        		   				new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i, boolean b) {
								tracks[i] = b;
							}
	        			}).setPositiveButton(R.string.Done, null).show();
	        	 		ret = true;
	        	 		break;
			default:
				 ret = super.onOptionsItemSelected(item);
		 }
		 return ret;
	}
	

}

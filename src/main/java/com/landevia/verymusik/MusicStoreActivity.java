/*
 * Runs the music store web page in a WebView and carries out purchases the page requests through a
 * JavaScript bridge. onCreate posts the screen size and, for a logged-in Parse user, the list of
 * owned product ids to the store page. The page calls androidobj.buy, which runs onBuyProduct on
 * the UI thread; that checks login, ownership, gold and points, and gotoBuyProduct then calls the
 * cloud function, downloads the returned zip on a worker thread and unpacks it with
 * readByZipInputStream. Progress is shown by rewriting the page's buy button through
 * updateBuyButtonTitle. currentUser is shared by all these steps and is refreshed in onResume and
 * onBuyProduct.
 */
package com.landevia.verymusik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

public class MusicStoreActivity extends Activity {
	private static final String TAG = "veryMusik";
	private ParseUser currentUser;
	private WebView webView;
	private View progressView;
	/**
	 * Static reference set in onCreate; dialogs, the files directory and the bridge all go through
	 * it, so it must be set before the page can call buy.
	 */
	private static Activity mContext= null;
	
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_store);
        getActionBar().setDisplayHomeAsUpEnabled(true);   
        super.setTitle("");

        progressView = this.findViewById(R.id.webview_progress);
        
        webView = (WebView) findViewById(R.id.webViewStore);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        mContext = this;
        // Registered under the name the store page uses; only methods marked @JavascriptInterface,
        // here buy, are callable from the page on newer Android versions.
        webView.addJavascriptInterface(new InJavaScript(), "androidobj");

        
        webView.setWebChromeClient(new WebChromeClient() {
        	@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i(TAG, "progress:"+newProgress);
			}
        });
        webView.setWebViewClient(new WebViewClient() {
        	@Override
    		public void onPageFinished(WebView view, String url) {
    			Log.i(TAG, "onPageFinished " + url);
    			super.onPageFinished(view, url);
    			
    			// onPageStarted hides the WebView behind the progress view; this reverses it once
    			// a page has loaded.
    			if (webView.getVisibility() != View.VISIBLE) {
    				progressView.setVisibility(View.GONE);
    			    webView.setVisibility(View.VISIBLE);        	    		
    			}

    		}
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// Returning true means the request was handled here by loading it into this view;
    			// false lets the WebView load the URL itself.
    			boolean overrideUrl = false;
    			Log.i(TAG, "shouldOverrideUrlLoading:" + url);
    		    Uri urlTest = Uri.parse(url);
    		    // Only links on the store's own host are loaded inside the WebView
    		    if (!"www.musicstore.example".equals(urlTest.getHost())){
    		    	
    		    } else {
    		    	view.loadUrl(url);
    		        overrideUrl = true;
    		    }
    		    return overrideUrl;
    		}
			@SuppressWarnings("deprecation")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(TAG, "onPageStarted " + url);
				Uri urlTest = Uri.parse(url);
				// The shop host is never shown in the store view: loading stops, and the user is
				// either sent to log in or, once reminded of their username, handed to an external
				// viewer via ACTION_VIEW.
				if ("item.taobao.com".equals(urlTest.getHost())) {
					webView.stopLoading();
					if (currentUser == null) {
						new AlertDialog.Builder(mContext).setMessage("请先在“钢琴学习教程”里登录，再购买金币。")
							.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent detailIntent = new Intent(mContext, MyProfileActivity.class);
									startActivity(detailIntent);
								}
							}).show();						
					} else {
						// Copied to a final local so the click listener can use it.
						final String taobaoURL = url;
						new AlertDialog.Builder(mContext).setMessage("淘宝下单时请务必留言你在“钢琴学习教程”软件里的注册账号:\n"+currentUser.getUsername())
							.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(taobaoURL));
									startActivity(intent);
								}
							}).show();
					}
				} else {
					if (progressView.getVisibility() != View.VISIBLE) {
						progressView.setVisibility(View.VISIBLE);
						webView.setVisibility(View.GONE);
					}
				}
			}
        });
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidthPixels = dm.widthPixels;// 屏幕宽（像素，如：480px）
        int screenHeightPixels = dm.heightPixels;// 屏幕高（像素，如：800px）
        
        currentUser = ParseUser.getCurrentUser();
        // For a 480x800 screen and products ["a","b"] this gives
        // width=480&height=800&products=["a","b"]; a user without products sends products=[], and
        // a logged-out user sends no products field.
        String postData = "width="+screenWidthPixels+"&height="+screenHeightPixels;
        if (currentUser != null) {
        	JSONArray products = currentUser.getJSONArray("products");        	
        	if (products == null) {
        		postData += "&products=[]";
        	} else {
        		postData += "&products="+products.toString();
        	}
        }
        webView.postUrl("http://www.musicstore.example/store_0.2/mstore.php", EncodingUtils.getBytes(postData, "BASE64"));
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	// Picks up a login or logout made in MyProfileActivity while this screen was hidden.
    	currentUser = ParseUser.getCurrentUser();
	}
    
    /**
     * Unpacks a downloaded product zip into the app files directory, or into a subfolder named by
     * category, e.g. category "pop" gives filesDir/pop. It runs on the download thread, so it
     * touches the page only through updateBuyButtonTitle. IO errors propagate to the caller, which
     * reports the download as failed.
     */
    public void readByZipInputStream(String objectId, InputStream is, String category)
    		throws FileNotFoundException, IOException {

    	File fdfile = mContext.getFilesDir();
    
    	if (category != null && category.length() > 0) {
    		fdfile = new File(fdfile.getAbsolutePath() + "/" + category);
        	 
        	if (!fdfile.exists()) {
        		// mkdir creates one level only; the files directory above it already exists.
        		fdfile.mkdir();
        	}
    	}	

    	String Parent = fdfile.getAbsolutePath(); // 获取当前文件夹路径，即解压目标文件夹路径
    	// The trailing separator keeps a sibling such as filesDir/pop2 from matching the prefix
    	// filesDir/pop/.
    	String canonicalParent = new File(Parent).getCanonicalPath() + File.separator;
 
    	String filename, savePath;
    	int count;
 
    	ZipInputStream inZip = new ZipInputStream(is); // 创建解压输入流
    	BufferedInputStream BIZip = new BufferedInputStream(inZip);
    	
    	ZipEntry zipEntry = null;
    	// getNextEntry closes the previous entry and positions the stream at the next one.
    	while ((zipEntry = inZip.getNextEntry()) != null) {
    		filename = zipEntry.getName();

    		// 跳过指向目标文件夹之外的条目
    		if (!new File(Parent + "/" + filename).getCanonicalPath().startsWith(canonicalParent)) {
    			continue;
    		}

    		if (zipEntry.isDirectory()) {
    			// 如果zipEntry是文件夹，以解压目标路径和获取的文件夹路径为路径创建相应的文件夹
    			System.out.println("正在创建解压目录 - " + filename);
    			String dirstr = Parent + "/" + filename;
    			File f = new File(dirstr);
    			if (!f.exists()) {
    				f.mkdirs(); // 文件夹路径不存在则创建相应的文件夹路径
    			}
    		} else {
    			// 如果zipEntry是文件，以解压的目标路径、获取的文件夹路径和文件名为路径创建相应的文件，并将ZIP中该文件的数据写入创建好的文件中
    			System.out.println("正在创建解压文件 - " + filename);
    			savePath = Parent + "/" + filename;
    			// An existing file with the same path is overwritten; for a nested name the parent
    			// folder must already exist, otherwise FileOutputStream throws.
    			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(savePath));
    			byte[] data = new byte[1024]; // 字节数组，每次读取1024个字节
    			// ZipInputStream returns -1 at the end of the current entry, so this loop copies
    			// exactly one file.
    			while ((count = BIZip.read(data)) != -1) {
    				bos.write(data, 0, count);
    			}
    			bos.close();
    		}
    	}
    	// Closing the buffered wrapper also closes the zip stream and the HTTP content stream
    	// beneath it.
    	BIZip.close();
    
    	updateBuyButtonTitle(objectId, "已安装");
    	// Raised only after every entry was written, so any music list built before this install
    	// can be rebuilt.
    	VmusManager.needReloadMusicList = true;
    }
    
    @SuppressWarnings("unchecked")
	void gotoBuyProduct(final String objectId, final String category) {
    	updateBuyButtonTitle(objectId, "校验...");
		HashMap<String, Object> params = new HashMap<String, Object>();
	      params.put("productid", objectId);
	      ParseCloud.callFunctionInBackground("buyproduct_android", params, new FunctionCallback<Object>() {
	        public void done(final Object res, ParseException e) {
	          Log.i(TAG,"buyproduct res="+res+" e="+e);
	          if (e == null) {
					if (currentUser != null) {
						currentUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {

							@Override
							public void done(ParseObject user, ParseException exp) {
								if (exp !=null) {
									Log.i(TAG,"fetch user info failed:"+exp.getMessage());
								} else {
									Log.i(TAG,"fetch user info OK");
								}
								currentUser = ParseUser.getCurrentUser();
							}
						});
					}

		          	final ParseFile productFile = (ParseFile) res;		         	
			        Log.i(TAG, "file name="+productFile.getName()+" url="+productFile.getUrl());
			        // Spaces are escaped for the URL, e.g. "My Song.zip" becomes "My%20Song.zip";
			        // only the name is used, and the host is fixed.
			        final String fileName = productFile.getName().replace(" ", "%20");
			        
					// The download runs on its own thread because Android forbids network calls on
					// the main thread.
					Thread thread = new Thread(new Runnable(){

						@Override
						public void run(){
					        HttpClient client = new DefaultHttpClient();  
					        String url = "http://www.musicstore.example/data/data/"+fileName;
					        
					        HttpGet get = new HttpGet(url);  
					        try {  
					        	updateBuyButtonTitle(objectId, "下载...");

					            HttpResponse response = client.execute(get);  
					            // Only a 200 response is unpacked; any other status is just
					            // logged, and the button keeps its last title.
					            if(response.getStatusLine().getStatusCode() == 200){  
					            	HttpEntity entityout = response.getEntity(); 
					            	if(entityout != null){ 
					            		updateBuyButtonTitle(objectId, "安装...");
										readByZipInputStream(objectId, entityout.getContent(), category);
					            	}
					            }else{  
					            	Log.i(TAG, "file("+fileName+") not found");
					            	
					            }  
					        } catch (final Exception e) {  
					        	updateBuyButtonTitle(objectId, "下载失败");
					        	
					        	runOnUiThread(new Runnable() {
					        		@Override
					        		public void run() {
										new AlertDialog.Builder(mContext)
										.setTitle("下载乐谱出错，请稍候再试!")
										.setMessage(e.getMessage())
										.setPositiveButton("ok", null)
										.show();
					        		}
					        	});
					        	
					            e.printStackTrace();  
					        }  
						}
					});
					
					thread.start();
			
		        
	          } else {
	        	  	// A cloud function error means nothing was downloaded; its message is shown to
	        	  	// the user.
	        	  	updateBuyButtonTitle(objectId, "校验失败");
	        	  
					new AlertDialog.Builder(mContext)
					.setTitle("购买乐谱出错")
					.setMessage(e.getMessage())
					.setPositiveButton("ok", null)
					.show();
	          }
	        }
	      });
    }
    
    @SuppressWarnings("unchecked")
	void onBuyProduct(final String objectId, int gold, int points, final String category) {
    	Log.i(TAG, "buy product:" + objectId);
    	currentUser = ParseUser.getCurrentUser();
    	
    	if (currentUser == null) {
            new AlertDialog.Builder(mContext)
                    .setTitle("请登录后购买")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int whichButton) { 
                            Intent detailIntent = new Intent(mContext,
                    				MyProfileActivity.class);
                    		startActivity(detailIntent);
                        } 
                    }) 
                    .setNegativeButton("取消", null) 
                    .show();    		
    	} else {
    		String name = currentUser.getUsername();
    		Log.i(TAG, "username:"+name);
    		
    		List<String> l = currentUser.getList("products");

    		Log.i(TAG, "products="+l);
    		// products holds the ids of products already bought, so owning one skips every payment
    		// check.
    		if (l != null && l.contains(objectId)) { // already buy product, download it.
    			Log.i(TAG, "start to download");
    			gotoBuyProduct(objectId, category);
    		} else {
            	if (gold > 0) {
            		// A user without a gold value reads as 0 here and fails any positive price.
            		int userGold = currentUser.getInt("gold");
            		if (userGold < gold) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("抱歉，您没有足够的金币购买。你可以到淘宝上购买金币")
                                .setPositiveButton("去淘宝看看先", new DialogInterface.OnClickListener() { 
                                    public void onClick(DialogInterface dialog, int whichButton) { 
                                    	Intent intent = new Intent(Intent.ACTION_VIEW,
                                    	Uri.parse("http://item.taobao.com/item.htm?id=21666871163"));
                                    	startActivity(intent);
                                    } 
                                }) 
                                .setNegativeButton("取消", null) 
                                .show();    	
            		} else {
            			
		                new AlertDialog.Builder(mContext)
		                        .setTitle("确认用"+gold+"金币购买这首乐谱吗?")
		                        .setPositiveButton("购买", new DialogInterface.OnClickListener() { 
		                            public void onClick(DialogInterface dialog, int whichButton) { 
		                            	gotoBuyProduct(objectId, category);
		                            } 
		                        }) 
		                        .setNegativeButton("取消", null) 
		                        .show();    		
            		}
            	} else if (points > 0) {
            		int userPoints = currentUser.getInt("points");
            		if (userPoints < points) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("抱歉，您没有足够的积分下载。")
                                .setMessage("转发微博，发博客，论坛发帖都可以赚取积分。具体可以连接我们QQ123456789,邮箱support@musicstore.example")
                                .setNegativeButton("OK", null) 
                                .show();    	            			
            		} else {
            			gotoBuyProduct(objectId, category);
            		}
            	} else { // download for free.
        			gotoBuyProduct(objectId, category);
            	}    		
    		}    		
    	}
    }
    
    /**
     * Builds a script that sets the innerHTML of the element with id "btnBuy" plus objectId, or
     * alerts the title if the page has no such element. KitKat and later run it with
     * evaluateJavascript; older versions load it as a javascript: URL. It is posted to the UI
     * thread so worker threads may call it.
     */
    public void updateBuyButtonTitle(final String objectId, final String title) {
    	runOnUiThread(new Runnable(){

			@Override
			public void run() {
				String script = "javascript: var elem = document.getElementById(\"btnBuy"+objectId+"\");if (elem) elem.innerHTML=\""+title+"\";else alert(\""+title+"\");";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(script, null);
				} else {
					webView.loadUrl(script); 
				}			
			}
    	});
    }
    
    /**
     * Object exposed to the page as androidobj.
     */
    final class InJavaScript {
        public void runOnAndroidJavaScript(final String str) {

        }


        @JavascriptInterface
        public void buy(final String objectId, final int gold, final int points, final String category) {
            // Bridge calls arrive off the UI thread, while onBuyProduct shows dialogs and touches
            // the WebView, so the work is posted to the UI thread.
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                	onBuyProduct(objectId, gold, points, category);
                }
            });
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the store's page history and closes the activity only when
		// there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.music_store, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        

        if (id == R.id.action_account) {
            Intent detailIntent = new Intent(mContext,
    				MyProfileActivity.class);
            	startActivity(detailIntent);
            return true;
        } else if (id == android.R.id.home) {            
            // The action bar's up arrow behaves like the back key.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i("", "按下了back键   onBackPressed()");
    }
}

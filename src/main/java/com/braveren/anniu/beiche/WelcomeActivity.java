/*
 * Builds a full-screen start menu in code, with asset bitmaps for the background and buttons. It
 * then uses a worker thread to fetch a switch value from a URL stored in the "ser.obj" asset, and
 * only after that does it attach click handlers to the three menu buttons. Each button either
 * launches MAME4all or, when the "jin_isAct" flag in the "data" preferences is false, asks for a
 * fresh point balance and shows a dialog leading to the offer wall. Balance results go through
 * handleData, which stores the points or, once they reach JIN_NEED_COIN, sets the flag and spends
 * the points.
 */
package com.braveren.anniu.beiche;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.DianJinPlatform.Oriention;
import com.nd.dianjin.webservice.WebServiceListener;
import com.seleuco.mame4all.MAME4all;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WelcomeActivity extends Activity implements Runnable {
	private LinearLayout splash;
	private LinearLayout leftPanel;
	private LinearLayout rightPanel;
	private Button btn1, btn2, btn3,btn_apple;
	private Animation animation;
	private ProgressDialog pd;
	private Bitmap bg, btn,apple;
	private SharedPreferences sp;
	/**
	 * Points needed to activate: handleData compares the balance with this value, spends this
	 * many, and the dialogs show it.
	 */
	private int JIN_NEED_COIN=65;
	/**
	 * Mirrors the "jin_isAct" preference and is reread from sp before each decision, because the
	 * balance callback writes sp asynchronously.
	 */
	private boolean jin_isAct;
	/**
	 * The last stored balance that was positive but below JIN_NEED_COIN; the dialogs show it.
	 */
	private float jin_coin;
	/**
	 * Count of free trial launches, kept under "times" so it survives restarts.
	 */
	private int times=0;
	@Override
	protected void onResume() {		
		// Rereading the flag here means that returning from the offer wall triggers a new balance
		// check while not yet activated; onCreate always runs first, so sp is set.
		jin_isAct=sp.getBoolean("jin_isAct", false);
		if(!jin_isAct){
			getAndHandleBalance();
		}
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform is initialized before any balance, consume or offer-wall call this class
		// makes.
		DianJinPlatform.initialize(this, 0, "YOUR_APP_KEY"); 
		sp = getSharedPreferences("data", MODE_PRIVATE);
		jin_isAct=sp.getBoolean("jin_isAct",false);
		jin_coin=sp.getFloat("jin_coin", 0);
		Window window = getWindow();
		// 请求activity无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置activity为全屏
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			InputStream is = getAssets().open("bg.obj");
			bg = BitmapFactory.decodeStream(is);
			is.close();
			is = getAssets().open("btn.obj");
			btn = BitmapFactory.decodeStream(is);
			is.close();
			is = getAssets().open("apple.obj");
			apple=BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Buttons are 2/7 of the screen width; on a 720 px screen, 720*2/7 = 1440/7 = 205 px after
		// integer division.
		int btnW = dm.widthPixels*2/7;
		int btnH = LayoutParams.WRAP_CONTENT;
		splash = new LinearLayout(this);
		splash.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		splash.setBackgroundDrawable(new BitmapDrawable(bg));
		splash.setOrientation(LinearLayout.HORIZONTAL);
		
		leftPanel = new LinearLayout(this);
		// Each panel takes half the width: the left one stacks the three menu buttons and the
		// right one holds the apple button in its top-right corner.
		leftPanel.setLayoutParams(new LayoutParams(dm.widthPixels/2, LayoutParams.FILL_PARENT));
		leftPanel.setOrientation(LinearLayout.VERTICAL);
		
		rightPanel=new LinearLayout(this);
		rightPanel.setLayoutParams(new LayoutParams(dm.widthPixels/2,LayoutParams.FILL_PARENT));
		rightPanel.setOrientation(LinearLayout.VERTICAL);
		
		btn1 = new Button(this);
		// Fixed ids let the shared listener in setListener tell the buttons apart through getId.
		btn1.setId(1111);
		btn1.setText("开始游戏");
		btn1.setBackgroundDrawable(new BitmapDrawable(btn));
		btn1.setTextSize(18);
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
				btnW, btnH);
		btn1.setLayoutParams(parm);
		LinearLayout ll1=new LinearLayout(this);
		ll1.addView(btn1);
		ll1.setGravity(Gravity.CENTER_HORIZONTAL);

		btn2 = new Button(this);
		btn2.setId(2222);
		btn2.setBackgroundDrawable(new BitmapDrawable(btn));
		btn2.setText("免费试玩");
		btn2.setTextSize(18);
		LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(
				btnW, btnH);
		btn2.setLayoutParams(par2);
		LinearLayout ll2=new LinearLayout(this);
		// 50 px top and bottom padding separate the middle button from the other two.
		ll2.setPadding(0, 50, 0, 50);
		ll2.addView(btn2);
		ll2.setGravity(Gravity.CENTER_HORIZONTAL);

		btn3 = new Button(this);
		btn3.setId(3333);
		btn3.setBackgroundDrawable(new BitmapDrawable(btn));
		btn3.setText("作弊模式");
		btn3.setTextSize(18);
		LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(
				btnW, btnH);
		btn3.setLayoutParams(par3);
		LinearLayout ll3=new LinearLayout(this);
		ll3.addView(btn3);
		ll3.setGravity(Gravity.CENTER_HORIZONTAL);
		
		leftPanel.addView(ll1);
		leftPanel.addView(ll2);
		leftPanel.addView(ll3);
		leftPanel.setGravity(Gravity.CENTER);
		
		btn_apple=new Button(this);
		btn_apple.setBackgroundDrawable(new BitmapDrawable(apple));
		// A fixed 110x110 pixel size, not scaled by screen density.
		btn_apple.setLayoutParams(new LinearLayout.LayoutParams(110, 110));
		btn_apple.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The apple button opens the offer wall directly, with no activation check.
				DianJinPlatform.showOfferWall(WelcomeActivity.this, Oriention.PORTRAIT, OfferWallStyle.PINK);
			}
		});
	
		rightPanel.addView(btn_apple);
		rightPanel.setPadding(0, 45, 45, 0);
		rightPanel.setGravity(Gravity.RIGHT);
		
		splash.addView(leftPanel);
		splash.addView(rightPanel);
		setContentView(splash);
		animation = new TranslateAnimation(0.0f, 10.0f, 0.0f, 0.0f);
		animation.setDuration(1000);
		animation.setInterpolator(new CycleInterpolator(10));
		// The dialog is indeterminate and cannot be cancelled, so it blocks the screen until run()
		// dismisses it; until then the menu buttons have no listeners.
		pd = ProgressDialog.show(this, "请稍后", "程序正在加载。。。", true, false);
		// The HTTP request in run() blocks for up to the timeouts, so it runs on this thread and
		// not the UI thread.
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation and returns true, so the default back handling never runs;
		// only "确定" calls finish().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setMessage("是否确定退出？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

			builder.setNegativeButton("取消", null);
			builder.create().show();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		// Dismisses the dialog in case the activity is destroyed before run() has finished.
		pd.dismiss();
		super.onDestroy();
	}
	/**
	 * Server reply; the value "1" enables the two free trial launches on btn2.
	 */
	private  String isSwitch;
	public void run() {
		// The text of the "ser.obj" asset is used as the request URL; getServiceData returns "" on
		// any failure or non-200 reply.
		isSwitch= getServiceData(getSer("ser.obj"));
		// An empty or null reply falls back to "1", so the trial stays enabled when the server
		// cannot be reached.
		if(isSwitch==null||"".equals(isSwitch)){
			isSwitch="1";
		}
		// Listeners are added only after isSwitch is settled, so every click sees its final value.
		setListener(btn1);
		setListener(btn2);
		setListener(btn3);
		pd.dismiss();
	}
	/** 为按钮添加点击事件 **/
	private void setListener(final Button button) {
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int buttonId = button.getId();
				// btn2 is the trial button: it allows free launches only when isSwitch is "1".
				if (buttonId == btn2.getId()) {
					if("1".equals(isSwitch)){
						times=sp.getInt("times", 0);
						// The first two clicks launch for free: times goes 0→1, then 1→2, and the
						// third click reads 2 and falls through to the activation check.
						if(times<2){
							times++;
							Editor ed = sp.edit();
							ed.putInt("times", times);
							// The count is committed before finish() so that leaving the activity
							// cannot lose it.
							ed.commit();
							Intent intent = new Intent(WelcomeActivity.this,
									MAME4all.class);
							startActivity(intent);
							finish();
						}else{
							jin_isAct=sp.getBoolean("jin_isAct", false);
							jin_coin=sp.getFloat("jin_coin", 0);
							if(!jin_isAct){
								// The balance request is asynchronous, so the dialog below shows
								// jin_coin as read from sp just before, not the result of this
								// request.
								getAndHandleBalance();
								AlertDialog.Builder builder=new AlertDialog.Builder(WelcomeActivity.this);
								builder.setTitle("温馨提示");
								builder.setIcon(android.R.drawable.ic_popup_reminder);
								builder.setMessage("      尊敬的用户，您的试用已经结束。永久免费开启游戏仅需要"+JIN_NEED_COIN+"个积分，您当前有"+jin_coin+"个积分，您可通过安装精品应用免费获得积分激活游戏，激活后可永久免费使用");
								builder.setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DianJinPlatform.showOfferWall(WelcomeActivity.this, Oriention.PORTRAIT, OfferWallStyle.ORANGE);
										
									}
								});
								builder.create().show();
							}else{
								Intent intent = new Intent(WelcomeActivity.this,MAME4all.class);
								startActivity(intent);
								finish();
							}
						}						
					}else{
						jin_isAct=sp.getBoolean("jin_isAct", false);
						jin_coin=sp.getFloat("jin_coin", 0);
						if(!jin_isAct){
							getAndHandleBalance();
							AlertDialog.Builder builder=new AlertDialog.Builder(WelcomeActivity.this);
							builder.setTitle("温馨提示");
							builder.setIcon(android.R.drawable.ic_popup_reminder);
							builder.setMessage("      尊敬的用户，您的试用已经结束。永久免费开启游戏仅需要"+JIN_NEED_COIN+"个积分，您当前有"+jin_coin+"个积分，您可通过安装精品应用免费获得积分激活游戏，激活后可永久免费使用");
							builder.setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DianJinPlatform.showOfferWall(WelcomeActivity.this, Oriention.PORTRAIT, OfferWallStyle.ORANGE);
									
								}
							});
							builder.create().show();
						}else{
							Intent intent = new Intent(WelcomeActivity.this,MAME4all.class);
							startActivity(intent);
							finish();
						}
					}
				}else if(buttonId == btn1.getId()){
					// btn1 has no trial and launches only once activated.
					jin_isAct=sp.getBoolean("jin_isAct", false);
					jin_coin=sp.getFloat("jin_coin", 0);
					if(!jin_isAct){
						getAndHandleBalance();
						AlertDialog.Builder builder=new AlertDialog.Builder(WelcomeActivity.this);
						builder.setTitle("温馨提示");
						builder.setIcon(android.R.drawable.ic_popup_reminder);
						builder.setMessage("      尊敬的用户，永久开启游戏仅需要"+JIN_NEED_COIN+"个积分，您当前有"+jin_coin+"个积分，可通过安装精品应用免费获得积分激活游戏！");
						builder.setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DianJinPlatform.showOfferWall(WelcomeActivity.this, Oriention.PORTRAIT, OfferWallStyle.ORANGE);
							}
						});
						builder.create().show();
					}else{
						Intent intent = new Intent(WelcomeActivity.this,MAME4all.class);
						startActivity(intent);
						finish();
					}					
				}
				else if (buttonId == btn3.getId()){
					// btn3 uses the same activation gate as btn1; only the dialog message differs.
					jin_isAct=sp.getBoolean("jin_isAct", false);
					jin_coin=sp.getFloat("jin_coin", 0);					
					if(!jin_isAct){
						getAndHandleBalance();
						AlertDialog.Builder builder=new AlertDialog.Builder(WelcomeActivity.this);
						builder.setTitle("温馨提示");
						builder.setIcon(android.R.drawable.ic_popup_reminder);
						builder.setMessage("      尊敬的用户，开启作弊模式可使用全部装备，无限币，无限能量等等，永久开启仅需要"+JIN_NEED_COIN+"个积分，您当前有"+jin_coin+"个积分，可通过安装精品免费应用获得积分，激活后可使用本游戏的所有道具！");
						builder.setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DianJinPlatform.showOfferWall(WelcomeActivity.this, Oriention.PORTRAIT, OfferWallStyle.ORANGE);
							}
						});
						builder.create().show();
					}else{
						Intent intent = new Intent(WelcomeActivity.this,MAME4all.class);
						startActivity(intent);
						finish();
					}					
				}
			}
		});
	}

	/**
	 * 向指定地址发送 POST 请求并返回响应内容
	 * 
	 * @param url
	 * @return
	 */
	public String getServiceData(String url){
		// 从服务器获取配置
		String data="";
		// 设置连接超时和 Socket 超时
		HttpParams httpParameters = new BasicHttpParams();
		// 8-second connect and read timeouts bound how long run() can keep the progress dialog up.
		int timeoutConnection = 8000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 8000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost request;
		try {
			// A malformed URL or an I/O error is caught below, and data stays "".
			request = new HttpPost(new URI(url));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					data = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Because this sits after the try/catch, connections are released on both the success and
		// the failure path.
		client.getConnectionManager().shutdown();
		return data;
	}
	/**
	 * 将输入流转化为 String 型
	 * 
	 * @param is 输入流
	 */
	String inputStream2String(InputStream is) {
		// Lines are joined without separators, so newlines are dropped; unlike
		// inputStream2String2, this does not close the reader.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
	/**
	 * Only a positive balance is acted on; zero or a negative value changes nothing. For example,
	 * 40 is stored as jin_coin, while 65 or more sets the flag and spends 65 points.
	 */
	private void handleData(float data) {
		if(data>0){
			if(data<JIN_NEED_COIN){
				Editor ed = sp.edit();				
				ed.putFloat("jin_coin", data);
				jin_coin=data;
				ed.commit();
			}else{
				Editor ed = sp.edit();				
				// The flag is committed before consume is called, and the consume response is
				// ignored, so activation does not depend on that call succeeding.
				ed.putBoolean("jin_isAct", true);
				ed.commit();
				DianJinPlatform.consume(WelcomeActivity.this,JIN_NEED_COIN,new WebServiceListener<Integer>() {
							public void onResponse(int state, Integer data) {}});
			}
		}
	}
	private void getAndHandleBalance() {
		DianJinPlatform.getBalance(this, new WebServiceListener<Float>() {
			public void onResponse(int state, Float data) {
				// Only state 0 passes the balance on to handleData; any other state is ignored.
				switch (state)
				{
					case 0:
							handleData(data);
							break;
				}
			}
		});
	}
	/**
	 * 将输入流转化为 String 型
	 * 
	 * @param is 输入流
	 */
	private String inputStream2String2(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			// Closing the reader also closes the asset stream that getSer opened.
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}	
	//从assets文件夹中获取文件并读取数据
	public String getSer(String file) {
		// Opens the named asset and returns its whole text as one string, with line breaks removed
		// by inputStream2String2.
		InputStream getFile = null;
		try {
			getFile = this.getAssets().open(file);
		} catch (IOException e) {
			Log.i("Tong1", "getSetTime Exception");
			e.printStackTrace();
		}
		return this.inputStream2String2(getFile);
	}
}

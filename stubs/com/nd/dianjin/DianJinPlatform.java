/*
 * Stand-in for the DianJin offer-wall SDK, an outside ad service that can't be had here.
 * It keeps the user's points in its own SharedPreferences file, starting at 0: it answers
 * unpaid, and its offer wall only logs a line and awards nothing.
 */
package com.nd.dianjin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nd.dianjin.webservice.WebServiceListener;

public class DianJinPlatform {
	public enum Oriention { PORTRAIT }

	public enum OfferWallStyle { PINK, ORANGE }

	private static final String BALANCE = "balance";

	public static void initialize(Context context, int appId, String appKey) {
	}

	public static void showOfferWall(Context context, Oriention oriention, OfferWallStyle style) {
		Log.i("DianJin", "offer wall " + oriention + " " + style);
	}

	public static void getBalance(Context context, WebServiceListener<Float> listener) {
		listener.onResponse(0, points(context).getFloat(BALANCE, 0));
	}

	public static void consume(Context context, int amount, WebServiceListener<Integer> listener) {
		float balance = points(context).getFloat(BALANCE, 0);
		if (balance < amount) {
			listener.onResponse(1, null);
			return;
		}
		points(context).edit().putFloat(BALANCE, balance - amount).commit();
		listener.onResponse(0, (int) (balance - amount));
	}

	private static SharedPreferences points(Context context) {
		return context.getSharedPreferences("dianjin_points", Context.MODE_PRIVATE);
	}
}

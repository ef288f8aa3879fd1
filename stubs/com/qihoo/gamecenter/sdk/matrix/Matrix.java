// Stand-in for the 360 game SDK's entry point (sign-in, billing and the quit dialog are not rebuilt).
// It starts the requested SDK screen and answers with what a test set for the intent's function code;
// with nothing set, payment fails (unpaid), sign-in is cancelled and the player stays in the game.
package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;

public class Matrix {

	/** Answers by function code (1025 pay, 257 login, 2050 quit); only a test sets them. */
	public static final Map<Integer, String> answers = new HashMap<Integer, String>();

	public static void init(Context context) {
	}

	public static void destroy(Context context) {
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		int functionCode = intent.getIntExtra("function_code", 0);
		String answer = answers.get(functionCode);
		if (answer == null) {
			answer = functionCode == 1025 ? "{\"error_code\":1}"
					: functionCode == 257 ? "{\"errno\":-1}" : "{\"which\":0}";
		}
		callback.onFinished(answer);
	}
}

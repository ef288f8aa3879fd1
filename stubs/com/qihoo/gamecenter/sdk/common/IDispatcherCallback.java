// Stand-in for the 360 game SDK's callback type: it receives the SDK's answer as JSON.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}

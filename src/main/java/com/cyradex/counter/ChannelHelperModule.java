/*
 * Exposes the distribution channel that the Walle library reads for the running app to React
 * Native JavaScript, logging it and then handing it back through a callback.
 */
package com.cyradex.counter;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.meituan.android.walle.WalleChannelReader;

public class ChannelHelperModule extends ReactContextBaseJavaModule {

    static final String TAG = ChannelHelperModule.class.getName() + " pid::" + android.os.Process.myPid();

    private ReactApplicationContext context;
    private String signature;

    public ChannelHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void getChannel(Callback callBack){
        String channel = WalleChannelReader.getChannel(context);

        Log.e(TAG, "channel.txt："+ channel );

        // The callback receives the channel string as its only argument.
        callBack.invoke(channel);
    }

    @Override
    public String getName() {
        // JavaScript looks up this module by this exact name, so renaming it breaks callers on
        // that side.
        return "ChannelHelperModule";
    }
}

/*
 * Connects JavaScript to two native screens: selectImages opens PhotoPickerActivity and
 * launchCamera opens ImageEditorActivity, each started for a result under its own request code.
 * Each call stores its done and cancel callbacks in shared fields. The listener registered in the
 * constructor matches the returning request code and turns the returned path or paths into maps of
 * file URI and MIME type. It then invokes one of the two callbacks and clears both.
 */
package com.cysavik.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.cysavik.util.BaseActivityEventListener;

import java.io.File;
import java.util.ArrayList;

/**
 * React Native module exposed to JavaScript as "CysaVik". It starts the picker or the
 * editor and reports the outcome through the callbacks from the most recent call.
 */
public class CysaVikModule extends ReactContextBaseJavaModule {
  private Thread.UncaughtExceptionHandler originalHandler;

  private Callback callbackHolder;
  /**
   * Each call to selectImages or launchCamera replaces these, so if a second call comes before a
   * result arrives, the first call's callbacks never fire.
   */
  private Callback mCancelCallback;
  private Callback mDoneCallback;
  private Activity activity;
  /**
   * Static, so it holds the context of whichever module was constructed last.
   */
  public static Context context;
  /**
   * Request codes that let onActivityResult tell picker results from editor results and ignore
   * results for any other request.
   */
  private static final int TAKE_PICTURE = 2;
  private static final int PICK_PHOTO = 1;

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity,final int requestCode, final int resultCode, final Intent data) {
      if(requestCode == PICK_PHOTO) {
          // A null done callback means no call is pending, so the result is dropped.
          if (mDoneCallback != null) {
              // The cancel callback receives the result code, Activity.RESULT_CANCELED (0).
              if (resultCode == Activity.RESULT_CANCELED) {
                  mCancelCallback.invoke(resultCode);
              } else {
                  // Get selected file list from the intent received from Picker Activity
                  ArrayList<String> fileList = data.getStringArrayListExtra("picker_result");

                  WritableArray array = new WritableNativeArray();

                  for (String path : fileList) {
                      // The extension is the text after the last dot, so "/sdcard/a.jpg" gives
                      // "jpg" and then "image/jpeg". MimeTypeMap returns null for an unknown
                      // extension, and that null is stored as the mime value.
                      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf(".") + 1));
                      WritableMap img = new WritableNativeMap();
                      img.putString("path", Uri.fromFile(new File(path)).toString());
                      img.putString("mime",mimeType);
                      array.pushMap(img);
                  }
                  mDoneCallback.invoke(array);
              }
          }
          mCancelCallback = null;
          mDoneCallback = null;
      }
      else if(requestCode == TAKE_PICTURE && mDoneCallback != null){
          if (resultCode == Activity.RESULT_CANCELED) {
            mCancelCallback.invoke(resultCode);
        } else{
            Log.i("TIE",data.getStringExtra("newImagePath"));
            
            WritableArray array = new WritableNativeArray();
            WritableMap img = new WritableNativeMap();
            // The edited image is wrapped in a one-element array of the same path and mime maps
            // that the picker returns, so both done callbacks get one shape.
            String filePath = data.getStringExtra("newImagePath");

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(filePath.lastIndexOf(".") + 1));
            img.putString("path", Uri.fromFile(new File(filePath)).toString());
            img.putString("mime",mimeType);
            array.pushMap(img);

            mDoneCallback.invoke(array);
          }
          // As after a picker result, the used callbacks are cleared.
          mCancelCallback = null;
          mDoneCallback = null;
      }
    }
  };

  public CysaVikModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    // This registration is what lets the results of both requests reach the listener above.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "CysaVik";
  }

  //PHOTO PICKER
  @ReactMethod
  public void selectImages(final Callback mDoneCallback, final Callback mCancelCallback) throws Exception{
    // Needs a current activity both to build the intent and to start the picker. The callbacks are
    // stored before the picker starts, and the static mSelectListModi on PhotoPickerActivity is
    // set to null.
    Log.i("PPA2","loading ");
    Intent intent = new Intent(getCurrentActivity(), PhotoPickerActivity.class);

    intent.putExtra("is_show_camera", false);
    intent.putExtra("select_mode", 1);
    intent.putExtra("max_num", 5);
    this.mCancelCallback = mCancelCallback;
    this.mDoneCallback = mDoneCallback;
    PhotoPickerActivity.mSelectListModi = null;
    getCurrentActivity().startActivityForResult(intent, PICK_PHOTO);
  }


  //IMAGE EDITOR
  @ReactMethod
  public void launchCamera(final Callback mDoneCallback, final Callback mCancelCallback) {
    // Opens the editor with an empty imagePath and launchCamera set. The result returns to the
    // TAKE_PICTURE branch, with the file path in the newImagePath extra.
    Intent intent = new Intent(getCurrentActivity(), ImageEditorActivity.class);
    intent.putExtra("imagePath", "");
    intent.putExtra("launchCamera",true);
    getCurrentActivity().startActivityForResult(intent, TAKE_PICTURE);

    this.mCancelCallback = mCancelCallback;
    this.mDoneCallback = mDoneCallback;
  }
  

}

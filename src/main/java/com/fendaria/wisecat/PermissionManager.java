/*
 * Requests Android runtime permissions, the draw-over-other-apps permission and exemption from
 * battery optimizations, and reports one status code to a registered callback. getInstance binds a
 * single static instance to the current activity, set stores the callback, and request or
 * requestAllPermissions start a chain. Any step that opens a system dialog or settings screen
 * yields GRANTING, which exec withholds from the callback. The chain resumes when results are
 * passed to onRequestPermissionsResult or onActivityResult. In ALL mode it runs runtime
 * permissions, then overlay, then battery, and the REQUEST_MODE set by the entry point decides
 * whether a result continues the chain.
 */
package com.fendaria.wisecat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class PermissionManager {
  /**
   * Status codes given to AfterPermissions.afterResult; GRANTING marks an open system screen and
   * is filtered out by exec, so the callback only sees the other three.
   */
  public static final int PERMISSION_STATUS_NONEED = 1;//当前系统不需要
  public static final int PERMISSION_STATUS_GRANTING = 2;//正在授权中
  public static final int PERMISSION_STATUS_GRANTED = 3;//已经授权
  public static final int PERMISSION_STATUS_DENIED = 4;//授权失败

  /**
   * Stored in REQUEST_MODE by each entry point so the result handlers know whether to go on to the
   * next step.
   */
  public static final int REQUEST_MODE_ALL = 1;//批量权限请求模式
  public static final int REQUEST_MODE_SINGLE = 2;//独立权限请求模式

  /**
   * The default set requested when requestPermissions receives null, as requestAllPermissions
   * passes.
   */
  public static String[] PERMISSIONS_ALL = {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.CALL_PHONE,
          Manifest.permission.READ_PHONE_STATE,
          Manifest.permission.PROCESS_OUTGOING_CALLS,
          Manifest.permission.READ_SMS,
          Manifest.permission.RECEIVE_SMS,
          Manifest.permission.SEND_SMS,
          Manifest.permission.RECEIVE_BOOT_COMPLETED,
          Manifest.permission.VIBRATE,
          Manifest.permission.INTERNET,
          Manifest.permission.ACCESS_WIFI_STATE,
          Manifest.permission.CHANGE_WIFI_STATE,
          Manifest.permission.ACCESS_NETWORK_STATE,
          Manifest.permission.CHANGE_NETWORK_STATE,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  public static String[] PERMISSION_LOCATION = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  /**
   * Selectors for request(int); on API 23 and up any other value leaves the reported status at
   * DENIED.
   */
  public static int PERMISSION_OVERLAY = 55;
  public static int PERMISSION_BATTERY = 66;
  /*******API兼容性判断探测*******/
  public static boolean isMNOP(){
      // Runtime, overlay and battery checks apply only from API 23; below that the entry points
      // report NONEED.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isNOP(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  public static boolean is26(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean is23(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean is22(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  public static boolean is21(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean is20(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
  }

  public static boolean is19(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /*******权限管理器*******/
  private Activity mActivity;
  /**
   * Shared across activities; getInstance rebinds mActivity on every call, so dialogs and checks
   * use the latest caller, and finish clears it so the next call builds a new instance.
   */
  public static PermissionManager mPermissionManager;
  /**
   * Distinct request codes let the two result handlers tell which step a returning result belongs
   * to.
   */
  private static final int REQUEST_PERMISSIONS = 5697;
  private static final int REQUEST_OVERLAY_PERMISSIONS = 5698;
  private static final int REQUEST_POWER_PERMISSIONS = 5699;
  private AfterPermissions mAfterPermissions;
  private int REQUEST_MODE = REQUEST_MODE_SINGLE;

  public interface AfterPermissions{
      void afterResult(int permissionState);
  }

  public static PermissionManager getInstance(Activity mActivity) {
      if (mPermissionManager == null) mPermissionManager = new PermissionManager(mActivity);
      mPermissionManager.mActivity = mActivity;
      return mPermissionManager;
  }

  /**
   * exec reports only when a callback is set, so set must run before request or an immediately
   * known result is not delivered.
   */
  public PermissionManager set(AfterPermissions afterPermissions){
      mAfterPermissions = afterPermissions;
      return this;
  }

  private PermissionManager(Activity mActivity) {
      this.mActivity = mActivity;
  }

  /**
   * 请求权限的入口*/
  public PermissionManager request(String[] permissions){
      REQUEST_MODE = REQUEST_MODE_SINGLE;
      // Starts as DENIED so an exception thrown inside the try is reported as a failure.
      int permissionState = PERMISSION_STATUS_DENIED;
      try {
          permissionState = isMNOP() ? requestPermissions(permissions) : PERMISSION_STATUS_NONEED;
      }
      catch (Exception e){

      }
      // Reports at once when the answer is already known; with GRANTING the report waits for
      // onRequestPermissionsResult.
      exec(permissionState);
      return this;
  }

  /**
   * 请求特殊权限的入口*/
  public PermissionManager request(int permission){
      REQUEST_MODE = REQUEST_MODE_SINGLE;
      int permissionState = PERMISSION_STATUS_DENIED;
      try{
          if (isMNOP()) {
              // DENIED goes in, so when the manifest does not declare the overlay permission
              // requestOverlayPermission hands DENIED back unchanged.
              if(permission == PERMISSION_OVERLAY){
                  permissionState = requestOverlayPermission(permissionState);
              }
              else if(permission == PERMISSION_BATTERY){
                  permissionState = requestPowerManager(permissionState);
              }
          }
          else {
              permissionState = PERMISSION_STATUS_NONEED;
          }
      }
      catch (Exception e){

      }
      exec(permissionState);
      return this;
  }

  /**
   * 请求所有权限的入口*/
  public PermissionManager requestAllPermissions(){
      REQUEST_MODE = REQUEST_MODE_ALL;
      int permissionState = PERMISSION_STATUS_DENIED;
      try {
          if (isMNOP()) {
              // Each step passes GRANTING through untouched, so at most one screen opens per call;
              // e.g. runtime already granted gives GRANTED, an undeclared overlay keeps GRANTED,
              // an already exempt package gives GRANTED, and GRANTED is reported at once.
              permissionState = requestPermissions(null);
              permissionState = requestOverlayPermission(permissionState);
              permissionState = requestPowerManager(permissionState);
          } else {
              permissionState = PERMISSION_STATUS_NONEED;
          }
      }
      catch (Exception e){

      }
      exec(permissionState);
      return this;
  }

  /**
   * 清空工作*/
  public void finish(){
    // A reference obtained earlier still works afterwards, but nothing is reported until set is
    // called again.
    mAfterPermissions = null;
    mPermissionManager = null;
  }

  private void exec(int permissionState){
      // Only the final status of a chain is reported; GRANTING means a screen is open and a later
      // result handler will call exec again.
      if (permissionState!= PERMISSION_STATUS_GRANTING && mAfterPermissions!=null) {
          mAfterPermissions.afterResult(permissionState);
      }
  }

  private int requestPermissions(String[] permissions) {
      int permissionState = PERMISSION_STATUS_DENIED;
      try {
          // Null selects PERMISSIONS_ALL.
          permissions = permissions == null ? PERMISSIONS_ALL : permissions;

          if (isMNOP()) {
              // If every listed permission is already granted no dialog opens; otherwise all of
              // them are requested together and the answer arrives in onRequestPermissionsResult
              // with REQUEST_PERMISSIONS.
              if (hasSelfPermission(mActivity, permissions)) {
                  permissionState = PERMISSION_STATUS_GRANTED;
              } else {
                  mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                  mActivity.requestPermissions(permissions, REQUEST_PERMISSIONS);
                  permissionState = PERMISSION_STATUS_GRANTING;
              }
          } else {
              permissionState = PERMISSION_STATUS_NONEED;
          }
      }
      catch (Exception e){

      }
      return permissionState;
  }


  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Starts at NONEED, so a call with any other request code still reports NONEED to the
      // callback.
      int permissionStatus = PERMISSION_STATUS_NONEED;
      if (requestCode == REQUEST_PERMISSIONS) {
          try {
              // One refusal in grantResults makes the whole batch DENIED, and then the overlay and
              // battery steps are skipped even in ALL mode.
              if (verifyPermissions(grantResults)) {
                  permissionStatus = PERMISSION_STATUS_GRANTED;
                  if(REQUEST_MODE == REQUEST_MODE_ALL) {
                      permissionStatus = requestOverlayPermission(permissionStatus);
                      permissionStatus = requestPowerManager(permissionStatus);
                  }
              } else {
                  permissionStatus = PERMISSION_STATUS_DENIED;
              }
          }
          catch (Exception e){
          }
      }
      exec(permissionStatus);
  }

  /**
   * An empty array contains no refusal and counts as granted.
   */
  public static boolean verifyPermissions(int[] grantResults) {
      for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
              return false;
          }
      }
		return true;
	}

    /**
     * Below API 23 it returns true, since permissions there are granted at install time.
     */
    public static boolean hasSelfPermission(Activity mActivity, String[] permissions) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String str : permissions) {
                    if (mActivity.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                return true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    public static boolean hasSelfPermission(Activity mActivity, String permission) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * False when the app's manifest does not request SYSTEM_ALERT_WINDOW, otherwise the current
     * overlay grant; errors also yield false.
     */
    public boolean overlayPermitted(){
      try{
          boolean needPermission = needOverlayPermission();
          if(needPermission){
              if(isMNOP()){
                  return Settings.canDrawOverlays(mActivity);
              }
              else{
                  return true;
              }
          }
          else{
              return false;
          }
      }
      catch (Exception e){
          return false;
      }
    }

    /**
     * True below API 23 or when the package is already exempt from battery optimizations; errors
     * yield false.
     */
    public boolean powerManagerEnabled(){
      try{
          if(isMNOP()){
              PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
              return powerManager.isIgnoringBatteryOptimizations(mActivity.getPackageName());
          }
          else{
              return true;
          }
      }
      catch (Exception e){
          return false;
      }
    }

    private boolean needOverlayPermission(){
        // Reads the app's own requested permissions and matches the overlay permission name
        // case-insensitively; no declaration or a failed lookup means the overlay step is skipped.
        try{
            if(!isMNOP()){
                return false;
            }
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if(permissions != null){
                for(String permission : permissions){
                    if("android.permission.SYSTEM_ALERT_WINDOW".equalsIgnoreCase(permission)){
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Exception e){
            return false;
        }
    }

    private int requestOverlayPermission(){
        return requestOverlayPermission(PERMISSION_STATUS_NONEED);
    }

    private int requestOverlayPermission(int permissionStatus){
      try{
          if(needOverlayPermission()){
              // A screen already opened by an earlier step is passed through so a second one is
              // not launched in the same chain.
              if(permissionStatus == PERMISSION_STATUS_GRANTING){
                  return permissionStatus;
              }
              if(isMNOP()){
                  // Already granted gives GRANTED; otherwise the package's overlay settings screen
                  // opens and its answer comes back through onActivityResult with
                  // REQUEST_OVERLAY_PERMISSIONS.
                  if(Settings.canDrawOverlays(mActivity)){
                      permissionStatus = PERMISSION_STATUS_GRANTED;
                  }
                  else{
                      Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                      Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                      mActivity.startActivityForResult(i, REQUEST_OVERLAY_PERMISSIONS);
                      permissionStatus = PERMISSION_STATUS_GRANTING;
                  }
              }
          }
      }
      catch (Exception e){
          // A failure to check or to launch the screen reports DENIED.
          permissionStatus = PERMISSION_STATUS_DENIED;
      }
      return permissionStatus;
    }

    private int requestPowerManager(){
        return requestPowerManager(PERMISSION_STATUS_NONEED);
    }

    private int requestPowerManager(int permissionStatus){
        try {
            // Unlike the overlay step there is no manifest check; a pending GRANTING from an
            // earlier step is passed through.
            if(permissionStatus == PERMISSION_STATUS_GRANTING){
                return permissionStatus;
            }
            if(isMNOP()){
                Intent intent = new Intent();
                PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
                // An exempt package reports GRANTED without opening anything; otherwise the system
                // exemption request for this package opens and the answer returns through
                // onActivityResult with REQUEST_POWER_PERMISSIONS.
                boolean hasIgnored = pm.isIgnoringBatteryOptimizations(mActivity.getPackageName());
                if(hasIgnored){
                    permissionStatus = PERMISSION_STATUS_GRANTED;
                }
                else{
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    mActivity.startActivityForResult(intent, REQUEST_POWER_PERMISSIONS);
                    permissionStatus = PERMISSION_STATUS_GRANTING;
                }
            }
        }
        catch (Exception e){
            permissionStatus = PERMISSION_STATUS_DENIED;
        }
        return permissionStatus;
    }

    /**
     * In ALL mode the overlay result continues to the battery step; in SINGLE mode it ends the
     * chain, as the battery result does.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // As in onRequestPermissionsResult, any other request code reaches exec with NONEED.
        int permissionStatus = PERMISSION_STATUS_NONEED;
        if(requestCode == REQUEST_OVERLAY_PERMISSIONS){
            try{
                if(isMNOP()){
                    if(Settings.canDrawOverlays(mActivity)){
                        permissionStatus = PERMISSION_STATUS_GRANTED;
                    }
                    else{
                        permissionStatus = PERMISSION_STATUS_DENIED;
                    }
                }
                else{
                    permissionStatus = PERMISSION_STATUS_NONEED;
                }
                // In ALL mode a denied overlay still proceeds, and the battery step's status
                // replaces it.
                if(REQUEST_MODE == REQUEST_MODE_ALL) {
                    permissionStatus = requestPowerManager(permissionStatus);
                }
            }
            catch (Exception e){
            }
        }
        else if(requestCode == REQUEST_POWER_PERMISSIONS){
            try{
                if(isMNOP()){
                    PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
                    // The exemption is read again rather than taken from resultCode, so the status
                    // matches the package's current state.
                    boolean hasIgnored = pm.isIgnoringBatteryOptimizations(mActivity.getPackageName());
                    if(hasIgnored){
                        permissionStatus = PERMISSION_STATUS_GRANTED;
                    }
                    else{
                        permissionStatus = PERMISSION_STATUS_DENIED;
                    }
                }
            }
            catch (Exception e){
            }
        }
        // A GRANTING from a newly opened battery screen is held back here and reported when that
        // screen returns.
        exec(permissionStatus);
    }
}

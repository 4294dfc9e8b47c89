/*
 * Keeps a process-wide cache of installed apps that have a launch intent, and runs operations on
 * them: filtering and sorting, copying APKs to a backup folder, sharing, and starting uninstalls.
 * The cache fills on the first getApps call and is emptied by clearApps. A receiver registered in
 * the constructor adds to it and removes from it on package broadcasts. The sort order is an
 * integer from 1 to 8 kept in private preferences, which getApps reads to pick one of eight
 * comparators. backupApps drives backupApk for each app, reporting progress, errors and completion
 * through a TaskCallback and polling a CancelChecker between apps.
 */
package com.pelvaro.appuninstaller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUtil {

	private Context context;
	
	private PackageManager packageManager = null;
	
	/**
	 * Cache of launchable apps; getApps copies from it rather than returning it.
	 */
	private ArrayList<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();

	/**
	 * Built on the first getInstance call with that call's context; contexts passed later are
	 * ignored.
	 */
	private static AppUtil instance;
	
	private AppUtil(Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		// Registering on the application context ties the receiver to the application rather than
		// to whichever Activity first created the instance.
		context.getApplicationContext().registerReceiver(packageReceiver, filter);
	}
	
	public static AppUtil getInstance(Context context) {
		if (instance == null) {
			instance = new AppUtil(context);
		}
		
		return instance;
	}
	
	// package add/remove listener
	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    // Package broadcasts carry a package: URI whose scheme-specific part is the bare package
	    // name.
	    String packageName = intent.getData().getEncodedSchemeSpecificPart();
	    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
	      //add package
	    	addApp(packageName);
	    } 
	    else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
	      //remove package
	    	removeApp(packageName);
	    }       
	  }
	}; 
	
	
	/**
	 * From API 23 on, when write permission is missing it asks for both storage permissions with
	 * request code 256 and returns false; the user's answer arrives later in the Activity's
	 * permission callback. Below 23, permissions are granted at install, so it returns true.
	 */
	public static Boolean requestStoragePermission(Activity activity) {
	    boolean granted=false;
	    if(Build.VERSION.SDK_INT>22){
	        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            activity.requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 256);
	        } else {
	            granted=true;
	        }
	    }else{
	        granted=true;
	    }
	    return granted;
	}

	/**
	 * Copies the APK to the backup folder as label_v-versionName.apk, or label_packageName.apk
	 * when the version lookup fails. Returns the package name on success; on any failure it
	 * reports through callback.onError and returns null.
	 */
	private String backupApk(ApplicationInfo app, TaskCallback callback) {
		Log.d("CopyFile", app.packageName);
		String src = app.publicSourceDir;
		String fileSuffix = "_" + app.packageName;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(app.packageName, 0);
			fileSuffix = "_v-" +  pInfo.versionName;
		}
		catch (Exception e) {}
		
		String fileName = packageManager.getApplicationLabel(app) + fileSuffix + ".apk";

		// 다른 이름의 파일 바이트 copy
		try {
			File dir = new File(PrefUtils.getBackupPath(context));
			// If the folder can't be made, opening the output file below throws and is reported as
			// a backup error.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir, fileName);
			// Both streams close even when the copy fails partway.
			try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(file)) {
				int n = 0;
				// 10 KB buffer; each read's count n bounds the write, so the last partial chunk is
				// written at its true length.
				byte[] buffer = new byte[1024 * 10];
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}

				os.flush();
			}
			
			return app.packageName;

		} catch (FileNotFoundException e) {
			Log.e("tag", e.getMessage());
			if (callback != null) {
				callback.onError("Sorry,Could not backup " + app.packageName);
			}
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
			if (callback != null) {
				callback.onError("Sorry,Could not backup " + app.packageName);
			}
		}
		
		return null;
	}
	
	/**
	 * Case-insensitive label order, A to Z: "camera" sorts before "Clock".
	 */
	private Comparator<ApplicationInfo> nameAscComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			return packageManager.getApplicationLabel(lhs).toString().toLowerCase().compareTo(packageManager.getApplicationLabel(rhs).toString().toLowerCase());
		}
		
	};
	
	/**
	 * Largest APK first, by the file length at sourceDir.
	 */
	private Comparator<ApplicationInfo> sizeDescComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			Long l1 = new File(lhs.sourceDir).length();
			Long l2 = new File(rhs.sourceDir).length();
			return l2.compareTo(l1);
		}
		
	};

	/**
	 * Newest first install first; if either package's info can't be read, the pair compares as
	 * equal.
	 */
	private Comparator<ApplicationInfo> installDescComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			int result = 0;
			try {
				PackageInfo p1 = packageManager.getPackageInfo(lhs.packageName, 0);
				PackageInfo p2 = packageManager.getPackageInfo(rhs.packageName, 0);
				
				Long t1 = p1.firstInstallTime;
				Long t2 = p2.firstInstallTime;
				
				result = t2.compareTo(t1);
			}
			catch (Exception e) {
				
			}
			return result;
		}
		
	};

	/**
	 * Most recently updated first, comparing as equal when a lookup fails.
	 */
	private Comparator<ApplicationInfo> updateDescComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			int result = 0;
			try {
				PackageInfo p1 = packageManager.getPackageInfo(lhs.packageName, 0);
				PackageInfo p2 = packageManager.getPackageInfo(rhs.packageName, 0);
				
				Long t1 = p1.lastUpdateTime;
				Long t2 = p2.lastUpdateTime;
				
				result = t2.compareTo(t1);
			}
			catch (Exception e) {
				
			}
			return result;
		}
		
	};

	/**
	 * Reverse of nameAscComparator, labels Z to A.
	 */
	private Comparator<ApplicationInfo> nameDescComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			return packageManager.getApplicationLabel(lhs).toString().toLowerCase().compareTo(packageManager.getApplicationLabel(rhs).toString().toLowerCase()) * -1;
		}
		
	};
	
	/**
	 * Smallest APK first.
	 */
	private Comparator<ApplicationInfo> sizeAscComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			Long l1 = new File(lhs.sourceDir).length();
			Long l2 = new File(rhs.sourceDir).length();
			return l1.compareTo(l2);
		}
		
	};

	/**
	 * Oldest install first, comparing as equal when a lookup fails.
	 */
	private Comparator<ApplicationInfo> installAscComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			int result = 0;
			try {
				PackageInfo p1 = packageManager.getPackageInfo(lhs.packageName, 0);
				PackageInfo p2 = packageManager.getPackageInfo(rhs.packageName, 0);
				
				Long t1 = p1.firstInstallTime;
				Long t2 = p2.firstInstallTime;
				
				result = t1.compareTo(t2);
			}
			catch (Exception e) {
				
			}
			return result;
		}
		
	};
	
	/**
	 * Least recently updated first, comparing as equal when a lookup fails.
	 */
	private Comparator<ApplicationInfo> updateAscComparator = new Comparator<ApplicationInfo>() {

		@Override
		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			int result = 0;
			try {
				PackageInfo p1 = packageManager.getPackageInfo(lhs.packageName, 0);
				PackageInfo p2 = packageManager.getPackageInfo(rhs.packageName, 0);
				
				Long t1 = p1.lastUpdateTime;
				Long t2 = p2.lastUpdateTime;
				
				result = t1.compareTo(t2);
			}
			catch (Exception e) {
				
			}
			return result;
		}
		
	};
	
	/**
	 * Returns a new list, so sorting or editing it leaves the cache alone. Loads the cache first
	 * when it is empty. With showSystemApps false, apps flagged FLAG_SYSTEM are dropped.
	 */
	public ArrayList<ApplicationInfo> getApps(boolean showSystemApps) {
		int compareType = getCompareType();
		Log.d("AppUtil", "LoadApps " + compareType);
		if (installedApps == null || installedApps.isEmpty()) {
			loadLaunchableApps();
		}
		ArrayList<ApplicationInfo> apps = new ArrayList<>();
		for (ApplicationInfo app : installedApps) {
			try {
				if (showSystemApps) {
					apps.add(app);
				}
				else {
					if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						apps.add(app);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The default also covers stored values outside 1 to 8. Mapping: 1 name A-Z, 2 name Z-A, 3
		// largest first, 4 smallest first, 5 newest install, 6 oldest install, 7 latest update, 8
		// earliest update.
		Comparator<ApplicationInfo> comparator = nameAscComparator;
		switch (compareType) {
		case 1:
			comparator = nameAscComparator;
			break;
		case 2:
			comparator = nameDescComparator;
			break;
		case 3:
			comparator = sizeDescComparator;
			break;
		case 4:
			comparator = sizeAscComparator;
			break;
		case 5:
			comparator = installDescComparator;
			break;
		case 6:
			comparator = installAscComparator;
			break;
		case 7:
			comparator = updateDescComparator;
			break;
		case 8:
			comparator = updateAscComparator;
			break;
		}
		
		Collections.sort(apps, comparator);
		
		return apps;
	}

	/**
	 * Rebuilds the cache from every installed app, keeping only those the launcher can start, that
	 * is, those with a launch intent.
	 */
	public void loadLaunchableApps() {
		List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		installedApps.clear();
		for (ApplicationInfo app : allApps) {
            try {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(app.packageName);
                if (launchIntent != null) {
                	installedApps.add(app);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
	}
	
	public void saveCompareType(int compareType) {
		SharedPreferences prefs = context.getSharedPreferences("APPUTIL", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("COMPARE_TYPE", compareType);
		// commit writes to storage before returning.
		editor.commit();
	}
	
	/**
	 * Only opens the system uninstall screen; the user confirms there, and any removal reaches the
	 * cache later through the package receiver.
	 */
	public void uninstallApp(ApplicationInfo app) {
		Uri packageUri = Uri.parse("package:" + app.packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		context.startActivity(uninstallIntent);
	}
	
	/**
	 * Appends without the launch-intent check that loadLaunchableApps applies and without looking
	 * for an existing entry, so a package added twice appears twice.
	 */
	public void addApp(String packageName) {
		try {
			if (!TextUtils.isEmpty(packageName)) {
				ApplicationInfo addedApp = packageManager.getApplicationInfo(packageName, 0);
				installedApps.add(addedApp);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends all given APKs in one ACTION_SEND_MULTIPLE chooser, using file URIs built from
	 * publicSourceDir; any exception is caught and dropped.
	 */
	public void shareApps(List<ApplicationInfo> apps) {

        try {
        	ArrayList<Uri> uris = new ArrayList<Uri>();
        	Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        	sharingIntent.setType("*/*");
 
        	for (ApplicationInfo app : apps) {
        		uris.add(Uri.fromFile(new File(app.publicSourceDir)));
        	}
        	sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
 
        	context.startActivity(Intent.createChooser(sharingIntent, "Share apps to "));

        } catch (Exception e) {
            
        }
	}
	
	/**
	 * Backs up apps in list order and skips null entries. Before each app, if the checker reports
	 * cancelled and a callback is present, it calls onCancelled and returns without onComplete.
	 * Otherwise onComplete(null) follows even when some copies failed, since failures reach the
	 * caller only through onError.
	 */
	public void backupApps(List<ApplicationInfo> apps, TaskCallback callback, CancelChecker checker) {
		if (apps.size() > 0) {
			for (int i = 0; i < apps.size(); i++) {
				ApplicationInfo app = apps.get(i);
				if (app != null) {
					if (checker != null && checker.isCancelled() && callback != null) {
						callback.onCancelled();
						return;
					}
					
					String label = "Unknown";
					if (app != null) {
						label = packageManager.getApplicationLabel(app).toString();
					}
					
					if (callback != null) {
						callback.onProgress(label);
					}
					backupApk(app, callback);
				}
				
			}
		}
		
		if (callback != null) {
			callback.onComplete(null);
		}
	}

	public void clearApps() {
		installedApps.clear();
	}

	/**
	 * Removes the first entry with that package name; the break right after remove ends the loop
	 * before the iterator is used again, which would otherwise throw
	 * ConcurrentModificationException.
	 */
	public void removeApp(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			for (ApplicationInfo app : installedApps) {
				try {
					if (app.packageName.equals(packageName)) {
						installedApps.remove(app);
						break;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Defaults to 1, name A to Z, when nothing has been saved.
	 */
	public int getCompareType() {
		SharedPreferences prefs = context.getSharedPreferences("APPUTIL", Context.MODE_PRIVATE);
		return prefs.getInt("COMPARE_TYPE", 1);
	}
}

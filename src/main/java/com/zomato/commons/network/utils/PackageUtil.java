package com.zomato.commons.network.utils;

import android.content.pm.PackageManager;

import com.zomato.commons.common.CoreKit;

import java.util.ArrayList;
import java.util.List;

/**
 * A Util class that exposes methods related to package related
 * operations
 */
public class PackageUtil {

  /**
   * Only NameNotFoundException means "not installed"; any other exception propagates to the
   * caller.
   */
  public static Boolean doesPackageExist(String targetPackage) {
    try {
      CoreKit.getInstance().getApplicationContext().getPackageManager().getPackageInfo(targetPackage, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  /**
   * Given an array of apps, it will check whether any of the apps are installed. If any app is
   * found installed, it will return true else will return false
   */
  public static Boolean doesPackageExist(String[] packages) {
    // Returns on the first installed package, so later entries are not queried. An empty array
    // gives false.
    PackageManager manager = CoreKit.getInstance().getApplicationContext().getPackageManager();
    for (String targetPackage : packages) {
      try {
        manager.getPackageInfo(targetPackage, 0);
        return true;
      } catch (PackageManager.NameNotFoundException ignored) {

      }
    }
    return false;
  }

  /**
   * Returns the list of apps installed on the user's device
   * @param packages - list of packages that is to be checked for if they are installed
   * @return the list of installed apps
   */
  public static List<String> filterExistingPackages(String[] packages){
    // Keeps input order, and duplicate entries in packages appear twice in the result.
    List<String> installedList = new ArrayList<>();
    PackageManager manager = CoreKit.getInstance().getApplicationContext().getPackageManager();
    for (String targetPackage : packages) {
      try {
        manager.getPackageInfo(targetPackage, 0);
        installedList.add(targetPackage);
      } catch (PackageManager.NameNotFoundException ignored) {

      }
    }
    return installedList;
  }

}

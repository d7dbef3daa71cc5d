/*
 * Saves and reads a customer id in the app-private "pase" shared preferences file.
 */
package com.project.paseapplication.assets;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

  private SharedPreferences preferences;

  public PreferenceManager( Context context){
    preferences =  context.getSharedPreferences("pase",Context.MODE_PRIVATE) ;
  }

  public void setCustomerID(int customerID){
    // commit() writes synchronously, so the id is stored before this returns.
    preferences.edit().putInt("customerID",customerID).commit();
  }

  public Integer getCustomerID(){
   // Gives 0 when no id was saved.
   return preferences.getInt("customerID",0);
  }
}

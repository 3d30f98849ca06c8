/*
 * Saves and reads string lists as Gson JSON in the same private "wechat_helper" preferences file
 * that Biz uses. getInstance lazily creates one shared instance from the first Context it is
 * given, and later calls return that instance whatever Context they pass.
 */
package com.mivenex.wechat_helper.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SPUtil(var ct: Context) {

    var sp: SharedPreferences = ct.getSharedPreferences("wechat_helper",Context.MODE_PRIVATE)
    companion object{
        var sInstance : SPUtil?= null
        fun getInstance(ct: Context):SPUtil{
            if (sInstance == null){
                sInstance = SPUtil(ct)
            }
            return sInstance!!
        }
    }

    fun setLists(key:String,list :ArrayList<String>){
        val edit = sp.edit()
        edit.putString(key,Gson().toJson(list))
        edit.apply()
    }
    fun getList(key: String):ArrayList<String>{
        val gson = Gson()
        // A missing key yields a new empty list rather than null.
        val str = sp.getString(key,null) ?: return arrayListOf()
        return gson.fromJson(str,object: TypeToken<ArrayList<String>>(){}.type)
    }


}

/*
 * Holds app-wide helper state in a singleton: a friend list with a selection index, on/off toggles
 * and timing settings. initCache loads four settings from the private "wechat_helper" preferences,
 * and each change function writes one setting there and updates its field, so the fields show
 * stored values only after initCache has run. Moving or renaming the selected friend notifies
 * changeListener, and toggling btOn notifies btListener.
 */
package com.mivenex.wechat_helper

import android.content.Context

object Biz {
    var friends:ArrayList<String> = arrayListOf()
    var btOn = true
    //修改的监听
    var changeListener: OnChangeListener? = null
    // btOn 切换时的监听
    var btListener: OnChangeListener? = null
    /**
     * -1 means no friend is selected, and currentFriendName then returns lastName. Valid range
     * is -1 to friends.size - 1.
     */
    var index = -1
    var speakNotification = true
    var onlyReadNotifyInA2dp = false
    var talkTime = 5
    var recentChat = 5
    var autoBack = false
    private var lastName = ""

    fun initCache(ct:Context){
        val sp = ct.getSharedPreferences("wechat_helper",Context.MODE_PRIVATE)
        talkTime = sp.getInt("talk_time",5)
        recentChat= sp.getInt("recent_time",5)
        autoBack = sp.getBoolean("auto_back",false)
        onlyReadNotifyInA2dp = sp.getBoolean("only_a2dp",false)

    }

    fun changeTalkTime(ct: Context,time:Int){
        val sp = ct.getSharedPreferences("wechat_helper",Context.MODE_PRIVATE)
        sp.edit().putInt("talk_time",time).apply()
        talkTime = time
    }

    fun changeRecentTime(ct: Context,time:Int){
        val sp = ct.getSharedPreferences("wechat_helper",Context.MODE_PRIVATE)
        sp.edit().putInt("recent_time",time).apply()
        recentChat = time
    }
    fun changeAutoBack(ct: Context,back :Boolean){
        val sp = ct.getSharedPreferences("wechat_helper",Context.MODE_PRIVATE)
        sp.edit().putBoolean("auto_back",back).apply()
        autoBack = back
    }
    fun changeOnlyA2dp(ct: Context,onlyA2dp :Boolean){
        val sp = ct.getSharedPreferences("wechat_helper",Context.MODE_PRIVATE)
        sp.edit().putBoolean("only_a2dp",onlyA2dp).apply()
        onlyReadNotifyInA2dp = onlyA2dp
    }
    // 轮换到下一个好友，越界后回到 -1（使用 lastName）
    fun changeIndex(){
        // With three friends, index steps 0, 1, 2 and then wraps to -1 so the stored lastName is
        // used again; with an empty list it always stays -1.
        if (index <friends.size - 1){
            index ++
        }else{
            index = -1
        }
        changeListener?.onChange()
    }

     fun changeBtOn(){
        btOn = !btOn
        btListener?.onChange()
    }
    var currentFriendName: String
        set(name) {
            // Setting a name leaves index untouched, so the getter returns this name only while
            // index is -1.
            lastName = name
            changeListener?.onChange()
        }
        get() {
            return if (index == -1){
                lastName
            }else{
                friends[index]
            }
        }
}

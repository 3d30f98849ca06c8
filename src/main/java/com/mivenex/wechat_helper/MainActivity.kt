/*
 * Runs the app's main screen: it keeps a list of saved friend names in Biz.friends with a selected
 * position in Biz.index, where -1 means the most recent chat, and shows the name with left and
 * right arrows. onCreate wires every clickable view to the single onClick, then initData loads the
 * saved names and hooks listeners onto Biz, and checkTTS starts the speech engine. onResume
 * redraws the friend display and schedules a service-status check that onPause cancels. The action
 * buttons post a MessageEvent on the default EventBus and then launch another app's launcher
 * activity, but only while a service is running in this app's process.
 */
package com.mivenex.wechat_helper

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.mivenex.wechat_helper.adapter.FriendAdapter
import com.mivenex.wechat_helper.utils.SPUtil

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus

/**
 * One onClick dispatches every click by view id, and the arrow handlers keep Biz.index within -1
 * to Biz.friends.size - 1.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Built in initData over the same list object as Biz.friends. The friend dialog and the remove
     * callback both use it, so it must exist before showDialog runs.
     */
    lateinit var adapter: FriendAdapter
    /**
     * A new Timer is created on each resume and cancelled on pause, so at most one status check is
     * pending.
     */
    var timer: Timer? = null
    var doubleTap = false
    /**
     * Assigned in checkTTS during onCreate. The speak toggle checks isInitialized before using it,
     * and onDestroy shuts it down.
     */
    private lateinit var textToSpeech: TextToSpeech


    /**
     * Loads the names saved under the "friend" key, builds the adapter over that list, and
     * installs two Biz listeners so code outside the activity can refresh the screen.
     */
    private fun initData() {
        Biz.initCache(this@MainActivity)
        // This list instance is shared with the adapter and changed in place by the add and remove
        // paths, so notifyDataSetChanged picks up those changes without a new adapter.
        Biz.friends = SPUtil.getInstance(this).getList("friend")
        // Removing an item saves the list, as adding does, and goes back to the last chat so
        // that Biz.index never points past the shortened list.
        adapter = FriendAdapter(this, Biz.friends, object : FriendAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, position: Int) {
                Biz.friends.removeAt(position);
                SPUtil.getInstance(this@MainActivity).setLists("friend", Biz.friends)
                Biz.index = -1
                adapter.notifyDataSetChanged()
                changeFriend()
            }

        })

        // changeFriend posts its work to the UI thread, so this listener may be fired from any
        // thread.
        Biz.changeListener = object : OnChangeListener {
            override fun onChange() {
                changeFriend()
            }
        }


        // Repaints the icon from Biz.btOn with the same two colours the img_bt click uses, so a
        // change made elsewhere matches a tap.
        Biz.btListener = object : OnChangeListener {
            override fun onChange() {
                val btImg = findViewById<ImageView>(R.id.img_bt)
                btImg.setColorFilter(
                    Color.parseColor(
                        if (Biz.btOn) "#EE4CAF50" else "#FFFFFF"
                    )
                )
            }

        }
    }

    /**
     * Asks AppOpsManager about the usage-stats op for this uid and package; only MODE_ALLOWED
     * counts, so MODE_DEFAULT and MODE_IGNORED both return false.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun hasUsageStatsPermission(): Boolean {
        val appOps: AppOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Only opens the system page; the caller does not wait for a grant, and the auto-back switch
     * must be turned on again afterwards.
     */
    private fun requestUsageStatsPermission() {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent)
    }

    // Index -1 stands for the most recent chat instead of a saved friend
    private fun changeFriend() {
        runOnUiThread {
            if (Biz.index == -1) {
                findViewById<LinearLayout>(R.id.last_chat).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_friend).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.last_friend).text = Biz.currentFriendName.ifEmpty { "无" }
            } else {
                findViewById<LinearLayout>(R.id.last_chat).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_friend).visibility = View.VISIBLE
                // Needs 0 <= Biz.index < Biz.friends.size, which the arrow handlers and the remove
                // callback keep.
                findViewById<TextView>(R.id.tv_friend).text = Biz.friends[Biz.index]
            }

            // The left arrow shows whenever a friend is selected, because view_left can always
            // step back down to -1. Example: index 0 shows it, and a tap moves to the last chat.
            if (Biz.index != -1 && Biz.index < Biz.friends.size + 1) {
                findViewById<View>(R.id.img_left).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.img_left).visibility = View.INVISIBLE
            }

            // The right arrow shows only while a next name exists. With 3 names, index 1 gives 2 >
            // 1, so it is shown; index 2 hides it. With no names and index -1, -1 > -1 is false,
            // so it is hidden.
            if (Biz.friends.size - 1 > Biz.index) {
                findViewById<View>(R.id.img_right).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.img_right).visibility = View.INVISIBLE
            }
        }

    }


    /**
     * setContentView must come before every findViewById. initData must run before onResume,
     * because changeFriend reads Biz.friends.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<RelativeLayout>(R.id.speak_notification).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.re_recent_msg).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.re_chat).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.re_send_voice).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.re_to_text).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.re_recent_list).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_bt).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_fir).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_setting).setOnClickListener(this)


        // These three views around the name act as previous, last chat and next.
        findViewById<View>(R.id.view_left).setOnClickListener(this)
        findViewById<View>(R.id.view_center).setOnClickListener(this)
        findViewById<View>(R.id.view_right).setOnClickListener(this)
        findViewById<CardView>(R.id.card_to_settting).setOnClickListener(this)




        initData()
        // The result is not used here; the ready and unready rows are set by the timer scheduled
        // in onResume.
        checkServiceRunning()
        checkTTS()

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_bt -> {
                // Flips the flag and paints the same colours as btListener.
                Biz.btOn = !Biz.btOn
                val btImg = findViewById<ImageView>(R.id.img_bt)
                btImg.setColorFilter(
                    Color.parseColor(
                        if (Biz.btOn) "#EE4CAF50" else "#FFFFFF"
                    )
                )
            }
            R.id.card_to_settting -> {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                // NO_HISTORY keeps the accessibility settings page off the back stack once the
                // user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            R.id.img_fir -> {
                showDialog()
            }
            // Stops at -1, so repeated taps stay on the last chat.
            R.id.view_left -> {
                if (Biz.index > -1) {
                    Biz.index -= 1
                }
                changeFriend()
            }
            R.id.view_center -> {
                Biz.index = -1
                changeFriend()
            }
            R.id.view_right -> {
                // With an empty list the bound is -1, so the index stays at -1.
                if (Biz.index < Biz.friends.size - 1) {
                    Biz.index += 1
                }
                changeFriend()
            }
            R.id.img_setting -> {
                showSettingDialog()
            }
            R.id.speak_notification -> {
                if (!this::textToSpeech.isInitialized) {
                    toTTSSettingPage()
                    return
                }

                // setLanguage returns a negative code when the locale's data is missing or
                // unsupported. Then the user is sent to TTS settings and the flag is left
                // unchanged.
                val result = textToSpeech.setLanguage(Locale.CHINA)
                if (result < 0) {
                    toTTSSettingPage()
                    return
                }
                // The flag flips only once TTS is ready with the Chinese locale, and the row
                // background is green while it is on.
                Biz.speakNotification = !Biz.speakNotification
                findViewById<RelativeLayout>(R.id.speak_notification).setBackgroundColor(if (Biz.speakNotification) getColor(R.color.green) else Color.WHITE)
            }
            R.id.re_recent_msg -> {
                // needName is true, so nothing is posted or launched while Biz.currentFriendName
                // is empty.
                callAccService(MessageEvent("recent msg", Biz.currentFriendName), true)
            }
            R.id.re_chat -> {

                callAccService(MessageEvent("voice chat", Biz.currentFriendName), true)
            }
            R.id.re_send_voice -> {
                // The two send actions differ only in the third MessageEvent argument, and both
                // pass the current Biz.talkTime.
                callAccService(MessageEvent("send message", Biz.currentFriendName, false, Biz.talkTime), true)
            }
            R.id.re_to_text -> {
                callAccService(MessageEvent("send message", Biz.currentFriendName, true, Biz.talkTime), true)
            }
            R.id.re_recent_list -> {
                // needName defaults to false, so this action runs even with no current friend.
                callAccService(MessageEvent("read content"))
            }
        }
    }

    private val TAG = "MainActivity"
    override fun onResume() {
        super.onResume()
        changeFriend()

        // Runs once, 1000 ms after each resume, on a Timer thread that onPause cancels. The view
        // changes are posted back to the UI thread.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (checkServiceRunning()) {
                        findViewById<LinearLayout>(R.id.lin_service_ready).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.lin_service_unready).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.lin_service_ready).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.lin_service_unready).visibility = View.VISIBLE
                    }
                }
            }
        }, 1000)
    }

    override fun onPause() {
        super.onPause()
        // Timer.cancel discards the task if it has not run yet, and the cancelled Timer is never
        // reused.
        timer?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on checkTTS having assigned the engine in onCreate.
        textToSpeech.shutdown()
    }

    /**
     * Returns true on the first running service whose process name equals the app's package, that
     * is, any service in this app's default process. An empty list gives false. On recent Android
     * versions this call reports only the caller's own services.
     */
    private fun checkServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServices = manager.getRunningServices(Integer.MAX_VALUE)

        for (runningServiceInfo in runningServices) {
            if (runningServiceInfo.process == "com.mivenex.wechat_helper") {
                return true
            }
        }
        return false
    }

    private fun checkTTS() {
        // Engine setup is asynchronous, and the lambda runs after construction. If the Chinese
        // locale fails, speaking is switched off and the row is painted white.
        textToSpeech = TextToSpeech(this) {
            if (it == TextToSpeech.SUCCESS) {
                val result = textToSpeech.setLanguage(Locale.CHINA)
                if (result < 0) {
                    Biz.speakNotification = false
                    findViewById<RelativeLayout>(R.id.speak_notification).setBackgroundColor(if (!Biz.speakNotification) Color.WHITE else getColor(R.color.green))
                }
            }
        }
    }

    /**
     * Public, so code outside this class can also send the user to the system text-to-speech
     * settings through the TTS_SETTINGS action string.
     */
    public fun toTTSSettingPage() {
        Toast.makeText(this, "请在系统设置->文字转语音内下载中文语音包", Toast.LENGTH_LONG).show()

        val intent = Intent()
        intent.action = "com.android.settings.TTS_SETTINGS"
        startActivity(intent)
    }

    /**
     * Checks run in order: a running service, then a non-empty name when needName is true. The
     * event is posted before the other app is started, and either check can return early without
     * posting.
     */
    private fun callAccService(msg: MessageEvent, needName: Boolean = false) {
        if (!checkServiceRunning()) {
            Toast.makeText(this, "请先点击右上角开启服务", Toast.LENGTH_LONG).show()
            return
        }

        if (msg.name.isEmpty() && needName) {
            return
        }

        EventBus.getDefault().post(msg)

        val intent = Intent(Intent.ACTION_MAIN)
        // Starts the other app as its launcher would, by explicit component in a new task.
        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.component = cmp
        startActivity(intent)
    }


    /**
     * The list shows through the shared adapter. After the add dialog closes for any reason, the
     * list and arrows are refreshed; the close icon or the background dismiss this dialog.
     */
    private fun showDialog() {
        val dialog: AlertDialog?
        val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.firend_list_dialog, null, false)
        view.findViewById<ListView>(R.id.listview).adapter = adapter
        view.findViewById<CardView>(R.id.card_add).setOnClickListener {
            showInputNameDialog {
                adapter.notifyDataSetChanged()
                changeFriend()

            }
        }
        dialog = AlertDialog.Builder(this@MainActivity).setView(view).create()

        view.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            dialog?.dismiss()
        }

        view.findViewById<RelativeLayout>(R.id.re_bg).setOnClickListener {
            dialog?.dismiss()
        }
        // Window size and background are set after show. The empty ColorDrawable is transparent,
        // so only the inflated layout's own background shows.
        dialog?.show();
        dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable())

    }


    /**
     * Requires API M because the auto-back switch calls hasUsageStatsPermission.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showSettingDialog() {
        val dialog: AlertDialog?
        val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.setting_dialog, null, false)

        val timeEt = view.findViewById<EditText>(R.id.et_time)
        val recentTimeEt = view.findViewById<EditText>(R.id.et_recent_time)
        val switch = view.findViewById<Switch>(R.id.switch_auto)
        val swA2dp = view.findViewById<Switch>(R.id.switch_a2dp)
        // Both switches are set before their listeners are attached, so loading the current values
        // saves nothing.
        switch.isChecked = Biz.autoBack
        swA2dp.isChecked = Biz.onlyReadNotifyInA2dp
        // Turning auto-back on needs usage access. Without it the switch is forced off, which
        // saves off, and the usage access settings page opens once.
        switch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !hasUsageStatsPermission()) {
                Toast.makeText(this@MainActivity, "自动返回当前应用需要允许应用使用访问权限", Toast.LENGTH_LONG).show()
                switch.isChecked = false
                requestUsageStatsPermission()
            } else {
                Biz.changeAutoBack(this@MainActivity, isChecked)
            }
        }

        swA2dp.setOnCheckedChangeListener { buttonView, isChecked ->
            Biz.changeOnlyA2dp(this@MainActivity, isChecked)
        }
        timeEt.setText(Biz.talkTime.toString())
        recentTimeEt.setText(Biz.recentChat.toString())
        // Saves only on the keyboard's done action. Returning false leaves the event unconsumed,
        // so the default done handling still runs.
        recentTimeEt.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val i = recentTimeEt.text.toString().toIntOrNull() ?: 0
                // Clamped to 1..60: "75" is saved as 60, and "0" or an empty field as 1.
                if (i > 60) {

                    recentTimeEt.setText("60")
                } else if (i < 1) {

                    recentTimeEt.setText("1")
                }
                // Re-reads the field after clamping, so a non-number such as "abc" gives 0, is
                // rewritten to "1", and parses safely.
                Biz.changeRecentTime(this@MainActivity, recentTimeEt.text.toString().toInt())
            }
            false
        }

        timeEt.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val i = timeEt.text.toString().toIntOrNull() ?: 0
                // Talk time is clamped to 5..60: "3" or an empty field is saved as 5.
                if (i > 60) {

                    timeEt.setText("60")
                } else if (i < 5) {

                    timeEt.setText("5")
                }
                // Same flow as the recent-time field: "90" is rewritten to "60" and saved as 60.
                Biz.changeTalkTime(this@MainActivity, timeEt.text.toString().toInt())
            }
            false
        }
        // Opens the usage guide in whatever app handles ACTION_VIEW for the link.
        view.findViewById<LinearLayout>(R.id.lin_use).setOnClickListener {
            val uri = Uri.parse("https://guide.example/articles/usage.html")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        dialog = AlertDialog.Builder(this@MainActivity).setView(view).create()
        view.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            dialog?.dismiss()
        }

        view.findViewById<RelativeLayout>(R.id.re_bg).setOnClickListener {
            dialog?.dismiss()
        }
        dialog?.show();
        dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable())

    }

    /**
     * Empty names are ignored; any other text is added, duplicates included, and the whole list is
     * saved. The callback is the dismiss listener, so it runs after confirm, cancel or an outside
     * tap.
     */
    private fun showInputNameDialog(callback: DialogInterface.OnDismissListener) {
        val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.input_dialog, null, false)
        // Null until create below; the click lambdas read it only when tapped, after it is
        // assigned.
        var dialog: AlertDialog? = null
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.et_name)
            val text = name.text.toString()
            if (text.isNotEmpty()) {
                Biz.friends.add(text)
                SPUtil.getInstance(this).setLists("friend", Biz.friends)
            }
            dialog?.dismiss();
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog?.dismiss()
        }
        dialog = AlertDialog.Builder(this@MainActivity).setView(view).create()
        dialog?.show()
        // Set right after show; nothing can dismiss the dialog between these two lines.
        dialog?.setOnDismissListener(callback)
        dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable())

    }
}

/*
 * Drives MainActivity under Robolectric and checks what the screen, its dialogs, stored lists,
 * started intents, toasts and EventBus commands show after clicks and edits. Each test starts from
 * a reset Biz and registers a SentCommands recorder in setUp, then saves friends or fakes a
 * running service if it needs them, and only then launches. A fresh activity is built from the
 * manifest's launch intent for each launch, so state set between launches shows how the activity
 * reads Biz and SPUtil when it is created. Checks that depend on the service check first sleep and
 * then idle the main looper.
 */
package com.mivenex.wechat_helper

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.mivenex.wechat_helper.databinding.ActivityMainBinding
import com.mivenex.wechat_helper.databinding.ActivityMainTestBinding
import com.mivenex.wechat_helper.databinding.FirendListDialogBinding
import com.mivenex.wechat_helper.databinding.FriendItemBinding
import com.mivenex.wechat_helper.databinding.InputDialogBinding
import com.mivenex.wechat_helper.databinding.SettingDialogBinding
import com.mivenex.wechat_helper.utils.SPUtil
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records every MessageEvent posted while the test runs, formatted as "msg name toText
     * duration". It is unregistered in tearDown because EventBus.getDefault() is shared by every
     * test in the process.
     */
    private val sent = SentCommands()

    @Before
    fun setUp() {
        // Biz keeps its values across tests, so it has to be reset before anything is launched or
        // saved.
        resetBiz()
        EventBus.getDefault().register(sent)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(sent)

    /**
     * setup() runs the whole start-up through resume. Calling launch again builds a new activity,
     * and earlier ones are not destroyed.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * nextStartedActivity removes the intent it returns and gives null when none is queued, so
     * each call checks one start.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity
    /**
     * This always gives the newest dialog. After the input dialog opens from the friend list, it
     * returns the input dialog, which is why the list dialog is kept in its own variable.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * The list is saved under "friend", the same key the assertions read back through
     * SPUtil.getList.
     */
    private fun saveFriends(vararg names: String) =
        SPUtil.getInstance(app).setLists("friend", arrayListOf(*names))

    /**
     * Lists one running service whose process is the app's package, with no component set. The
     * tests show this is enough for the activity to treat the service as running.
     */
    private fun runService() = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setServices(listOf(ActivityManager.RunningServiceInfo().apply { process = app.packageName }))

    /**
     * The service check's result reaches the views only after real time has passed and the posted
     * main-looper work has run. That is why the sleep comes before idle().
     */
    private fun idleAfterServiceCheck() {
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchShowsLastChatAndServicePanelThenSavedFriends() {
        // With no saved friends and no running service, the screen shows the last chat, the
        // placeholder friend text, no right arrow and, once the check has run, the unready panel.
        var screen = launch()
        assertTrue(screen.shown(R.id.last_chat))
        assertEquals("无", screen.text(R.id.last_friend))
        assertFalse(screen.shown(R.id.img_right))
        idleAfterServiceCheck()
        assertTrue(screen.shown(R.id.lin_service_unready))
        assertFalse(screen.shown(R.id.lin_service_ready))

        // Friends are saved and the service is faked before the second launch, which shows that
        // both are read when the activity is created.
        saveFriends("Ann", "Bob")
        runService()
        screen = launch()
        assertEquals(listOf("Ann", "Bob"), Biz.friends)
        assertTrue(screen.shown(R.id.img_right))
        idleAfterServiceCheck()
        assertTrue(screen.shown(R.id.lin_service_ready))
        assertFalse(screen.shown(R.id.lin_service_unready))
    }

    @Test
    fun selectorStepsThroughFriendsAndBackToLastChat() {
        saveFriends("Ann", "Bob", "Cat")
        val screen = launch()
        // The first right click moves from the last-chat view to friend index 0, which is Ann, and
        // shows both arrows.
        screen.click(R.id.view_right)
        assertEquals("Ann", screen.text(R.id.tv_friend))
        assertFalse(screen.shown(R.id.last_chat))
        assertTrue(screen.shown(R.id.img_left) && screen.shown(R.id.img_right))
        // The index goes 0→1→2 and then stays at 2 on the third click, so Cat is the last friend
        // and the right arrow hides.
        repeat(3) { screen.click(R.id.view_right) }
        assertEquals("Cat", screen.text(R.id.tv_friend))
        assertFalse(screen.shown(R.id.img_right))
        screen.click(R.id.view_left)
        assertEquals("Bob", screen.text(R.id.tv_friend))
        // The centre view leaves the friend selector, and the last-chat view comes back.
        screen.click(R.id.view_center)
        assertTrue(screen.shown(R.id.last_chat))
        assertFalse(screen.shown(R.id.tv_friend) || screen.shown(R.id.img_left))
    }

    @Test
    fun friendListAddsSavesAndRemovesFriends() {
        saveFriends("Zed")
        val screen = launch()
        screen.click(R.id.img_fir)
        val list = dialog()
        val listView = list.findViewById<ListView>(R.id.listview)
        assertEquals("Zed", listView.adapter.getItem(0))
        // The empty name is entered like the others but is never stored. The result at 185 is Zed,
        // Ann, Bob.
        for (name in listOf("Ann", "", "Bob")) {
            list.findViewById<View>(R.id.card_add).performClick()
            dialog().findViewById<EditText>(R.id.et_name).setText(name)
            dialog().findViewById<View>(R.id.tv_sure).performClick()
        }
        // A cancelled input dialog closes without adding a name.
        list.findViewById<View>(R.id.card_add).performClick()
        val input = dialog()
        input.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(input.isShowing)
        // Idling lets the list and the main screen catch up before the stored list, the adapter
        // count and the arrow are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Zed", "Ann", "Bob"), SPUtil(app).getList("friend"))
        assertEquals(3, listView.adapter.count)
        assertTrue(screen.shown(R.id.img_right))

        // getView(0, null, …) builds a new row for position 0. Its close button removes that
        // friend from storage, leaving Ann and Bob.
        listView.adapter.getView(0, null, listView).findViewById<View>(R.id.img_close).performClick()
        assertEquals(listOf("Ann", "Bob"), SPUtil(app).getList("friend"))
        list.findViewById<View>(R.id.img_close).performClick()
        assertFalse(list.isShowing)
        screen.click(R.id.img_fir)
        // This is the reopened list dialog. Tapping its background root closes it just as the
        // close icon does.
        dialog().findViewById<View>(R.id.re_bg).performClick()
        assertFalse(dialog().isShowing)
    }

    @Test
    fun removingTheSelectedFriendGoesBackToLastChat() {
        saveFriends("Ann", "Bob", "Cat")
        runService()
        val screen = launch()
        // Three right clicks select Cat at index 2. Removing Ann at index 0 then drops the
        // selection, and the screen goes back to the last chat.
        repeat(3) { screen.click(R.id.view_right) }
        screen.click(R.id.img_fir)
        val listView = dialog().findViewById<ListView>(R.id.listview)
        listView.adapter.getView(0, null, listView).findViewById<View>(R.id.img_close).performClick()
        assertTrue(screen.shown(R.id.last_chat))
        screen.click(R.id.re_recent_msg)
        // With no friend selected, the recent-message button posts nothing even though the service
        // runs.
        assertTrue(sent.isEmpty())
    }

    @Test
    fun settingsAreClampedSavedAndLoadedAgain() {
        val screen = launch()
        screen.click(R.id.img_setting)
        val settings = dialog()
        // Sets the text, then fires IME_ACTION_DONE, the action the dialog's fields save on.
        fun done(id: Int, value: String) = settings.findViewById<EditText>(id).run {
            setText(value)
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        // Empty input is replaced by each field's least value: 5 for talk time and 1 for recent
        // chats.
        for ((id, least) in listOf(R.id.et_time to "5", R.id.et_recent_time to "1")) {
            done(id, "")
            assertEquals(least, settings.findViewById<EditText>(id).text.toString())
        }
        // The limits clamp both ways: 3 is stored as 5, 75 is shown as 60, and 0 recent chats
        // becomes 1.
        done(R.id.et_time, "3")
        assertEquals(5, Biz.talkTime)
        done(R.id.et_time, "75")
        assertEquals("60", settings.findViewById<EditText>(R.id.et_time).text.toString())
        done(R.id.et_recent_time, "0")
        assertEquals(1, Biz.recentChat)
        settings.findViewById<Switch>(R.id.switch_a2dp).isChecked = true

        // With usage-stats access ignored, switching auto-back on turns the switch back off,
        // leaves Biz.autoBack false, shows a toast and opens the usage-access settings. Once the
        // op is allowed, the same switch sticks.
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode("android:get_usage_stats", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val autoBack = settings.findViewById<Switch>(R.id.switch_auto)
        autoBack.isChecked = true
        assertFalse(autoBack.isChecked || Biz.autoBack)
        assertEquals("自动返回当前应用需要允许应用使用访问权限", ShadowToast.getTextOfLatestToast())
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", screen.started().action)
        appOps.setMode("android:get_usage_stats", Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        autoBack.isChecked = true
        assertTrue(Biz.autoBack)

        settings.findViewById<View>(R.id.lin_use).performClick()
        assertEquals(Intent.ACTION_VIEW, screen.started().action)
        settings.findViewById<View>(R.id.img_close).performClick()
        assertFalse(settings.isShowing)

        // resetBiz clears Biz and the cached SPUtil instance but not the stored preferences. The
        // next launch has to load 60, 1 and both switches back from storage.
        resetBiz()
        launch()
        assertEquals(listOf(60, 1), listOf(Biz.talkTime, Biz.recentChat))
        assertTrue(Biz.autoBack && Biz.onlyReadNotifyInA2dp)
    }

    @Test
    fun keyControlToggleTintsTheIcon() {
        val screen = launch()
        val icon = screen.findViewById<ImageView>(R.id.img_bt)
        // Biz.btOn starts true after reset, so one click turns it off and tints the icon white.
        screen.click(R.id.img_bt)
        assertFalse(Biz.btOn)
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), icon.colorFilter)
        // Changing Biz directly, without a click, still retints the icon green. The screen follows
        // Biz's change as well as its own clicks.
        Biz.changeBtOn()
        assertEquals(PorterDuffColorFilter(Color.parseColor("#EE4CAF50"), PorterDuff.Mode.SRC_ATOP),
            icon.colorFilter)
    }

    @Test
    fun readingNotificationsNeedsChineseSpeech() {
        var screen = launch()
        // The speech engine reports success with no Chinese voice available. The activity then
        // turns Biz.speakNotification off, and a click only gives the toast and the TTS settings.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertFalse(Biz.speakNotification)
        var panel = screen.findViewById<View>(R.id.speak_notification)
        assertEquals(Color.WHITE, (panel.background as ColorDrawable).color)
        screen.click(R.id.speak_notification)
        assertEquals("请在系统设置->文字转语音内下载中文语音包", ShadowToast.getTextOfLatestToast())
        assertEquals("com.android.settings.TTS_SETTINGS", screen.started().action)

        // Once Chinese is available, clicks on a new screen toggle the flag from true to false and
        // back, and the background switches between white and green with it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        Biz.speakNotification = true
        screen = launch()
        panel = screen.findViewById<View>(R.id.speak_notification)
        screen.click(R.id.speak_notification)
        assertFalse(Biz.speakNotification)
        assertEquals(Color.WHITE, (panel.background as ColorDrawable).color)
        screen.click(R.id.speak_notification)
        assertTrue(Biz.speakNotification)
        assertEquals(screen.getColor(R.color.green), (panel.background as ColorDrawable).color)
    }

    @Test
    fun accessibilitySettingsOpen() {
        val screen = launch()
        screen.click(R.id.card_to_settting)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, screen.started().action)
    }

    @Test
    fun commandsNeedTheServiceAndAFriend() {
        saveFriends("Ann")
        val screen = launch()
        // Without a running service, the read command only shows a toast and starts nothing.
        screen.click(R.id.re_recent_list)
        assertEquals("请先点击右上角开启服务", ShadowToast.getTextOfLatestToast())
        assertNull(screen.started())

        runService()
        // The service now runs, but no friend is selected yet, so none of the four friend commands
        // are posted.
        for (id in listOf(R.id.re_recent_msg, R.id.re_chat, R.id.re_send_voice, R.id.re_to_text)) {
            screen.click(id)
        }
        assertTrue(sent.isEmpty())
        screen.click(R.id.re_recent_list)
        // The read command carries an empty name, hence the two spaces, and also starts the chat
        // app's launcher activity.
        assertEquals(listOf("read content  false 30"), sent)
        val chat = screen.started()
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), chat.component)
        assertTrue(chat.hasCategory(Intent.CATEGORY_LAUNCHER))

        sent.clear()
        Biz.talkTime = 7
        // Selecting Ann makes all four commands post. Only send message uses Biz.talkTime (7
        // here). The others keep 30, and the to-text button differs only in toText being true.
        screen.click(R.id.view_right)
        for (id in listOf(R.id.re_recent_msg, R.id.re_chat, R.id.re_send_voice, R.id.re_to_text)) {
            screen.click(id)
        }
        assertEquals(listOf("recent msg Ann false 30", "voice chat Ann false 30",
            "send message Ann false 7", "send message Ann true 7"), sent)
    }

    @Test
    fun bindingsInflateTheirLayouts() {
        val inflater = LayoutInflater.from(launch())
        ActivityMainBinding.inflate(inflater)
        ActivityMainTestBinding.inflate(inflater)
        FriendItemBinding.inflate(inflater)
        InputDialogBinding.inflate(inflater)
        // For the two dialog layouts, the root view is the re_bg view itself.
        SettingDialogBinding.inflate(inflater).run { assertSame(root, reBg) }
        FirendListDialogBinding.inflate(inflater).run { assertSame(root, reBg) }
    }
}

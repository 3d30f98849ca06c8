/*
 * Tests MivenexAccessibilityService by connecting the real service through ServiceHost after
 * resetting Biz and making Chinese speech available. Tests post MessageEvent commands on EventBus
 * and then feed the service fake chat-app screens built from AccessibilityNodeInfo trees; each
 * window call shows a tree and sends one content-changed event, and each event moves a command one
 * step. Results are read from the nodes' performed actions, the dispatched gestures and global
 * actions, the TextToSpeech shadow's last spoken text, and started activities. Key presses go
 * straight to onKeyEvent by reflection, with sleeps where the service waits out a second press.
 */
package com.mivenex.wechat_helper

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.widget.TextView
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MivenexAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: MivenexAccessibilityService
    private val sent = SentCommands()

    @Before
    fun setUp() {
        resetBiz()
        // Chinese is added before connecting so that whenever the service's speech engine
        // initialises, the Chinese locale counts as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        service = ServiceHost.connect()
        // Runs any main-looper work that connecting posted before the test begins.
        idle()
    }

    @After
    fun tearDown() {
        // Only some tests register the recorder. Unregistering a subscriber that was never
        // registered does not fail in EventBus.
        EventBus.getDefault().unregister(sent)
        // Each test connects its own service, and this ends it before the next test.
        service.onDestroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Reads the service's private textToSpeech field by reflection. Its shadow holds the init
     * listener and the last spoken text.
     */
    private fun speech() = shadowOf(ReflectionHelpers.getField<TextToSpeech>(service, "textToSpeech"))
    private fun spoken() = speech().lastSpokenText
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Lists the actions performed on the node, in order, so a repeated click shows up twice.
     */
    private fun actions(node: AccessibilityNodeInfo) = shadowOf(node).performedActions

    /**
     * The defaults (Ann, false, 30) match what the main screen posts for commands other than send
     * message.
     */
    private fun command(msg: String, name: String = "Ann", toText: Boolean = false, duration: Int = 30) =
        EventBus.getDefault().post(MessageEvent(msg, name, toText, duration))

    /**
     * Every node is visible and belongs to the chat app's package. Children are attached through
     * the shadow, so any tree can be built without real views.
     */
    private fun node(text: String? = null, desc: String? = null, cls: String = "android.widget.TextView",
                     clickable: Boolean = false, bounds: Rect? = null,
                     children: List<AccessibilityNodeInfo> = listOf()) =
        AccessibilityNodeInfo.obtain().apply {
            className = cls
            packageName = "com.tencent.mm"
            isVisibleToUser = true
            isClickable = clickable
            this.text = text
            contentDescription = desc
            bounds?.let { setBoundsInScreen(it) }
            children.forEach { shadowOf(this).addChild(it) }
        }

    /** Shows a chat-app window and sends the event that its change raises. */
    private fun window(vararg children: AccessibilityNodeInfo) {
        // ServiceHost.show makes the root both the active window's root and the tree its
        // find-by-text and find-by-id queries search.
        ServiceHost.show(service, node(cls = "android.widget.FrameLayout", children = children.toList()))
        event()
    }

    private fun event() =
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))

    /**
     * A clickable LinearLayout holding an ImageView first, then one TextView per text, in order.
     */
    private fun row(vararg texts: String) = node(cls = "android.widget.LinearLayout", clickable = true,
        children = listOf(node(cls = "android.widget.ImageView")) + texts.map { node(it) })

    /**
     * These are four clickable labels. Read content clicks only the first one, as 501 shows.
     */
    private val tabs = listOf("微信", "通讯录", "发现", "我").map { node(it, clickable = true) }
    /**
     * A clickable node with the id android:id/text1. Read content clicks it twice.
     */
    private val title = node(clickable = true).apply { viewIdResourceName = "android:id/text1" }

    /** The chat list's main tab, as the first three steps of every command walk it. */
    private fun chatList(vararg rows: AccessibilityNodeInfo, extra: List<AccessibilityNodeInfo> = listOf()) {
        val list = node(cls = "android.widget.ListView", children = listOf(node("搜一搜")) + rows)
        val children = (tabs + title + list + extra).toTypedArray()
        // The same node objects are shown each time, so actions on the tabs, title and rows add up
        // over the three events.
        repeat(3) { window(*children) }
    }

    /** Steps a command through the chat list and into Ann's chat. */
    private fun openAnnsChat() {
        chatList(row("Bob", "hi"), row("Ann", "hello"))
        // The sleep lets real time pass before the chat's own window is shown, and the next steps
        // rely on it.
        Thread.sleep(1000)
    }

    @Test
    fun connectTakesTheConfigAndReceivesCommands() {
        val info = service.serviceInfo
        assertEquals(AccessibilityEvent.TYPES_ALL_MASK, info.eventTypes)
        assertEquals(AccessibilityServiceInfo.FEEDBACK_ALL_MASK, info.feedbackType)
        // The service's info comes from the app's res/xml config through the connection
        // ServiceHost fakes.
        assertEquals(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
            AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS, info.flags)
        assertEquals(100L, info.notificationTimeout)
        val declared = ServiceHost.declared(app)
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", declared.serviceInfo.permission)
        assertEquals(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT or
            AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS or
            AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES,
            AccessibilityServiceInfo(declared, app).capabilities)
        speech().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.CHINA, speech().currentLanguage)

        // Both flags are set first, so the assertion shows that a new command clears each one.
        service.taskIsDone = true
        service.isTalking = true
        command("read content")
        assertFalse(service.taskIsDone || service.isTalking)
    }

    @Test
    fun chatNotificationsAreReadAloudAndNameTheFriend() {
        // A live main screen is needed to check that a notification updates its last-friend text.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun notify(text: String) = service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply {
                packageName = "com.tencent.mm"
                this.text.add(text)
            })
        // The friend's name is the text before the colon, and the full notification text is spoken
        // after it.
        notify("Ann: hello")
        assertEquals("Ann 发来一条微信 [Ann: hello]", spoken())
        assertEquals("Ann", screen.findViewById<TextView>(R.id.last_friend).text.toString())

        // With A2DP-only reading on and no audio device, Bob's notification is not spoken. A wired
        // headset is enough to get it spoken.
        Biz.onlyReadNotifyInA2dp = true
        notify("Bob: hi")
        assertEquals("Ann 发来一条微信 [Ann: hello]", spoken())
        app.getSystemService(AudioManager::class.java).isWiredHeadsetOn = true
        notify("Bob: hi")
        assertEquals("Bob 发来一条微信 [Bob: hi]", spoken())

        // When speaking is off, Cat's notification neither speaks nor changes
        // Biz.currentFriendName, which stays Bob.
        Biz.speakNotification = false
        notify("Cat: yo")
        assertEquals("Bob 发来一条微信 [Bob: hi]", spoken())
        assertEquals("Bob", Biz.currentFriendName)
    }

    @Test
    fun readContentSpeaksTheRecentChats() {
        // Only two chats are read. The plain text node between rows is not counted, so Cat falls
        // outside the limit. The spoken text starts with a space.
        Biz.recentChat = 2
        command("read content")
        chatList(row("Ann", "hello"), node("折叠的群聊"), row("Bob", "hi"), row("Cat", "yo"))
        assertEquals(listOf(ACTION_CLICK), actions(tabs[0]))
        assertEquals(listOf(ACTION_CLICK, ACTION_CLICK), actions(title))
        assertEquals(" Ann hello Bob hi", spoken())
    }

    @Test
    fun otherPagesGetOneBackUnlessTheTabsShowFirst() {
        val page = node("聊天信息")
        command("read content")
        // For the first command the tabs appear right after the other page, and no back is
        // recorded for it.
        window(page)
        chatList(row("Ann", "hello"), row("Bob", "hi"))
        command("read content")
        window(page)
        window(page)
        // For the second command, two other-page events followed by 600 ms give exactly one back
        // action in total, not one per event.
        Thread.sleep(600)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun recentMessagesFindTheChatInTheListOrBySearch() {
        command("recent msg")
        val ann = row("Ann", "hello")
        chatList(row("Bob", "hi"), ann)
        assertEquals(listOf(ACTION_CLICK), actions(ann))
        Thread.sleep(1000)
        window(node(cls = "androidx.recyclerview.widget.RecyclerView",
            children = listOf(node("Ann"), node("are you there"))))
        assertEquals(" Ann are you there", spoken())

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Dan is in no row, so the service clicks the search node and pastes into the edit field.
        // The clipboard ends holding the text it had before.
        clipboard.setPrimaryClip(ClipData.newPlainText("mine", "my text"))
        command("recent msg", "Dan")
        val search = node(desc = "搜索", clickable = true)
        val edit = node(cls = "android.widget.EditText")
        chatList(row("Bob", "hi"), row("Cat", "yo"), extra = listOf(search, edit))
        assertEquals(listOf(ACTION_CLICK), actions(search))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), actions(edit))
        assertEquals("my text", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun sendMessageHoldsTalkForTheDuration() {
        Biz.autoBack = true
        for (toText in listOf(false, true)) {
            // Both passes run with auto-back on. Only the plain voice send returns to this app
            // afterwards.
            command("send message", toText = toText, duration = 7)
            openAnnsChat()
            val toVoice = node(desc = "切换到按住说话", clickable = true)
            window(toVoice)
            assertEquals(listOf(ACTION_CLICK), actions(toVoice))
            // The hold's duration is the command's 7 seconds times 1000, which is 7000 ms, and it
            // starts at the centre of the bounds, (150, 420).
            window(node(desc = "按住说话", bounds = Rect(100, 400, 200, 440)))
            val gesture = shadowOf(service).gesturesDispatched.last()
            val stroke = gesture.description().getStroke(0)
            assertEquals(7000L, stroke.duration)
            val path = RectF().also { stroke.path.computeBounds(it, true) }
            val dm = app.resources.displayMetrics
            // A plain send moves 3 px to the right of the centre, giving (150, 420)–(153, 420).
            // With toText, the asserted bounds pair the centre with (widthPixels - 200,
            // heightPixels / 1.5).
            assertEquals(if (toText) RectF(dm.widthPixels - 200f, dm.heightPixels / 1.5f, 150f, 420f)
                else RectF(150f, 420f, 153f, 420f), path)

            // Completing the gesture and letting 900 ms pass, followed by one more event, is what
            // triggers the return to this app.
            gesture.callback().onCompleted(gesture.description())
            Thread.sleep(900)
            event()
            val back = started()
            if (toText) assertNull(back) else assertEquals(app.packageName, back.`package`)
        }
    }

    @Test
    fun voiceChatOpensMoreFunctionsAndCalls() {
        command("voice chat")
        openAnnsChat()
        val more = node(desc = "更多功能按钮，已折叠", clickable = true)
        window(more)
        assertEquals(listOf(ACTION_CLICK), actions(more))
        // The press goes at x 150, the centre, and y 630, which is 30 px below the node's top edge
        // of 600.
        window(node("视频通话", bounds = Rect(100, 600, 200, 700)))
        val press = shadowOf(service).gesturesDispatched.single().description().getStroke(0)
        assertEquals(RectF(150f, 630f, 150f, 630f), RectF().also { press.path.computeBounds(it, true) })
        val voice = node("语音通话", clickable = true)
        window(node("视频通话"), voice)
        // The extra event lets the service reach the click on the voice-call node.
        event()
        assertEquals(listOf(ACTION_CLICK), actions(voice))
    }

    private fun key(code: Int, scanCode: Int = 0, device: String? = null): Boolean {
        // An ACTION_UP event carrying the key code and scan code. A named input device is attached
        // only when one is given.
        val event = KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 0, scanCode)
        device?.let { shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed(it)) }
        // onKeyEvent is protected, so it is called by reflection. The Boolean tells whether the
        // service consumed the key.
        return ServiceHost.call(service, "onKeyEvent", event) as Boolean
    }

    private fun afterDoubleTapWindow() {
        // Waits out the time the service allows for a second press, then runs what it posted, so a
        // single press is acted on.
        Thread.sleep(1500)
        idle()
    }

    @Test
    fun mediaKeysSendCommandsWhileKeyControlIsOn() {
        EventBus.getDefault().register(sent)
        // Two friends are set directly on Biz. Play/pause then speaks the current friend, Ann, and
        // volume up posts the read command and opens the chat app.
        Biz.friends = arrayListOf("Ann", "Bob")
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals("当前好友Ann", spoken())
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), started().component)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        afterDoubleTapWindow()
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        afterDoubleTapWindow()
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        afterDoubleTapWindow()
        key(KeyEvent.KEYCODE_UNKNOWN, 163)
        key(KeyEvent.KEYCODE_UNKNOWN, 165)
        // The seven commands match the keys in order: volume up, volume down, next, previous, the
        // double previous, then scan codes 163 and 165. Send message uses the reset talk time of
        // 5.
        assertEquals(listOf("read content  false 30", "recent msg Ann false 30", "voice chat Ann false 30",
            "send message Ann false 5", "send message Ann true 5", "voice chat Ann false 30",
            "send message Ann false 5"), sent)
        // Keys from the device named qpnp_pon, and the unknown scan code 1, are not consumed.
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_NEXT, device = "qpnp_pon"))
        assertFalse(key(KeyEvent.KEYCODE_UNKNOWN, 1))

        // A double volume-down turns key control off and announces it. After that, media keys are
        // not consumed and post nothing.
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        afterDoubleTapWindow()
        assertFalse(Biz.btOn)
        assertEquals("蓝牙控制关闭", spoken())
        sent.clear()
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertTrue(sent.isEmpty())
    }

    @Test
    fun backOpensTheAppUsedBeforeTheChatApp() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        fun used(pkg: String, at: Long) = usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 60000)
                .setLastTimeStamp(at).setLastTimeUsed(at).build())
        val reader = ComponentName("com.example.reader", "com.example.reader.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(reader)
        // The reader gets a launcher filter so the service can find an activity to start for it.
        shadowOf(app.packageManager).addIntentFilterForActivity(reader,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        fun readContentThenBack(): Intent? {
            command("read content")
            chatList(row("Ann", "hello"), row("Bob", "hi"))
            // The extra event after the chat list lets the finished command go back.
            event()
            return started()
        }

        Biz.autoBack = true
        // With only the chat app in the usage stats, back starts this app's own package.
        used("com.tencent.mm", now - 1000)
        assertEquals(app.packageName, readContentThenBack()!!.`package`)
        // The reader was used 5 s ago, before the chat app's use 1 s ago. Back then starts the
        // reader's launcher component with the extra "type" set to true.
        used("com.example.reader", now - 5000)
        val back = readContentThenBack()!!
        assertEquals(reader, back.component)
        assertTrue(back.getBooleanExtra("type", false))

        Biz.autoBack = false
        // With auto-back off, the same command starts nothing.
        assertNull(readContentThenBack())
    }
}

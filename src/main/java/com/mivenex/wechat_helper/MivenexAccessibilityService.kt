/*
 * Drives WeChat screens step by step through accessibility events, to read chats aloud, send held
 * voice messages or open voice calls. A MessageEvent that arrives over EventBus picks a queue of
 * integer step codes. Each later event from a com.tencent.mm window runs the handler for the first
 * code. Handlers find nodes by text, content description or class name, then tap them, paste into
 * them or dispatch gestures, and call removeTask to advance the queue once their screen condition
 * holds. While Biz.btOn is set, key presses post these events and launch WeChat, and results are
 * spoken through TextToSpeech.
 */
package com.mivenex.wechat_helper

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MivenexAccessibilityService : AccessibilityService() {

    private val TAG = "AliAccessibilityService"

    override fun onServiceConnected() {
        super.onServiceConnected()

        audioManage = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Initialisation is asynchronous, so setLanguage runs only after SUCCESS is reported. A
        // negative result means the locale cannot be used and is only logged; speak still calls
        // the engine afterwards.
        textToSpeech = TextToSpeech(this, TextToSpeech.OnInitListener { i ->
            if (i == TextToSpeech.SUCCESS) {
                val data = textToSpeech.setLanguage(Locale.CHINA)
                if (data < 0) {
                    Log.e(TAG, "TTS暂时不支持这种语音的朗读 $data")
                }
            }
        })

        EventBus.getDefault().register(this)

        // Replaces the service configuration at runtime to receive every event type. Flags are
        // copied from the current serviceInfo so they are kept rather than cleared, and
        // notificationTimeout throttles same-type events to one per 100 ms.
        val info = AccessibilityServiceInfo().apply {
            // Set the type of events that this service wants to listen to.
            eventTypes = AccessibilityEvent.TYPES_ALL_MASK

            // Set the type of feedback your service provides.
            feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK

            flags = serviceInfo.flags
            notificationTimeout = 100
        }
        serviceInfo = info
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onServiceConnected so the bus stops delivering commands
        // to a destroyed service.
        EventBus.getDefault().unregister(this)
        textToSpeech.shutdown()
    }

    /**
     * Runs only when RE_BACK heads the queue and taskIsDone is set, so removeLast drops that final
     * step and leaves the queue empty. Unless Biz.autoBack is false, it then relaunches the
     * package recorded by getLastActivity when the command arrived, or this app's own package when
     * none was found.
     */
    private fun reBack() {
        currentHandler.removeLast()
        if (Biz.autoBack == false)
            return;
        try {
            if (currentApp != null) {
                openApp(currentApp!!)
            } else {
                openApp("com.mivenex.wechat_helper")
            }
        }catch (e:Exception) {
            Log.e(TAG, e.toString())
        }
    }


    private fun openApp(pkgName:String) {
        val intent = packageManager.getLaunchIntentForPackage(pkgName)
        // Marks the launch with a boolean "type" extra set to true for the receiving activity.
        intent.putExtra("type", true)
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Synchronized
    fun onMessageEvent(event: MessageEvent) {
        // Cleared first so that if getLastActivity throws, currentApp stays null and reBack falls
        // back to this app's package.
        currentApp = null
        try {
            currentApp = getLastActivity()
        }catch (e:Exception) {
            Log.e(TAG, e.toString())
        }
        hadInputChatName = false
        taskIsDone = false
        isTalking = false
        when {
            event.msg == "read content" -> currentHandler = ArrayList(readContentHandler)
            event.msg == "send message" -> {
                chatName = event.name
                sendMessageToText = event.toText
                duration = event.duration
                currentHandler = ArrayList(sendMsgHandler)
                if (sendMessageToText)
                    currentHandler.remove(RE_BACK)
            }
            event.msg == "recent msg" -> {
                chatName = event.name
                currentHandler = ArrayList(readRecentMsg)
            }
            event.msg == "voice chat" -> {
                chatName = event.name
                currentHandler = ArrayList(voiceChat)
            }
        }
    }

    override fun onInterrupt() {
        Log.e(TAG, "onInterrupt")
    }


    /**
     * Handles two jobs in turn: speaking WeChat notifications, then advancing the step queue. A
     * notification event still falls through to the queue part below.
     */
    @Synchronized
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        //先判断是否是通知栏事件
        if (event == null)
            return
        if (event.eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            if (!Biz.speakNotification)
                return
            if (event.packageName.toString().startsWith("com.tencent.mm")) {
                val notifyMessage = event.text
                if (notifyMessage.isNotEmpty()) {
                    // Only the first text entry is parsed. The part before its first colon becomes
                    // Biz.currentFriendName, the target of later key commands; for "Amy: hi" that
                    // is "Amy". The whole text list is appended to the spoken sentence.
                    val notifyMessageStr: String = event.text.first().toString()
                    if (notifyMessageStr.contains(":")) {
                        var contactName  = notifyMessageStr.split(":").first()
                        Biz.currentFriendName = contactName
                        // When Biz.onlyReadNotifyInA2dp is set, speech happens only while
                        // checkEarphoneOn reports a Bluetooth A2DP or wired headset route.
                        if (Biz.onlyReadNotifyInA2dp) {
                            if (checkEarphoneOn())
                                speak(contactName + " 发来一条微信 " + event.text)
                        }else{
                            speak(contactName + " 发来一条微信 " + event.text)
                        }
                    }
                }
            }
        }
        // Steps run only against an active WeChat window that has children and a class name; any
        // other window leaves the queue waiting for a later event.
        val rootInfo = this.rootInActiveWindow ?: return

        if (!rootInfo.packageName.toString().startsWith("com.tencent.mm"))
            return

        if (rootInfo.childCount == 0) {
            return
        }

        if (TextUtils.isEmpty(rootInfo.className)) {
            return
        }

        if (currentHandler.size == 0)
            return
        // Each handler may run on many successive events, retrying until its screen condition
        // holds and it calls removeTask. RE_BACK additionally waits for taskIsDone, which only the
        // reading steps and the talk gesture callbacks set.
        when {
            currentHandler.first() == TO_WECHAT_PAGE -> toWeChatTap(rootInfo)
            currentHandler.first() == READ_RECENT_CHAT -> readRecentChat(rootInfo)
            currentHandler.first() == SCROLL_TO_TOP -> scrollToTop(rootInfo)
            currentHandler.first() == FIND_CHAT -> findChat(rootInfo)
            currentHandler.first() == TALK -> talk(rootInfo)
            currentHandler.first() == READ_FRIEND_RECENT_CHAT -> readFriendRecentChat(rootInfo)
            currentHandler.first() == TAP_VOICE_CHAT -> tapVoiceChat(rootInfo)
            currentHandler.first() == RE_BACK && taskIsDone == true -> reBack()
        }
    }

    /**
     * Treats the screen as WeChat's main page when all four tab labels are visible as exact text,
     * then taps the last match of the first label. Otherwise it schedules a single back action 300
     * ms later and repeats on later events until the tabs appear. Cancelling timer on success
     * stops a back action that is still pending.
     */
    private fun toWeChatTap(rootInfo: AccessibilityNodeInfo) {
        val weixin = findAccessibilityNodeInfoByText("微信", rootInfo)
        val txlu = findAccessibilityNodeInfoByText("通讯录", rootInfo)
        val faxian = findAccessibilityNodeInfoByText("发现", rootInfo)
        val my = findAccessibilityNodeInfoByText("我", rootInfo)
        if (!weixin.isEmpty() && !txlu.isEmpty() && !faxian.isEmpty() && !my.isEmpty()) {
            tapIt(weixin.last())
            timer?.cancel()
            timer = null
            removeTask(TO_WECHAT_PAGE)

        } else {
            val splash = expandToChild(rootInfo)
            // A window with no text anywhere in its tree is left alone, without scheduling a back
            // action.
            if (splash.isEmpty()) {
                Log.e(TAG, "splash.size > 0")
                return
            }

            // The null check keeps at most one back action pending. The callback clears timer
            // itself, so the next non-matching event can schedule another.
            if(timer == null ) {
                timer = Timer()
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        timer = null
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    }
                }, 300)
            }
        }
    }

    @Synchronized
    internal fun removeTask(action: Int) {
        if (currentHandler.isNotEmpty() && currentHandler.first() == action) {
            currentHandler.removeFirst()
        }
    }


    /**
     * The platform search also matches substrings, so this keeps only visible nodes whose text
     * equals the label exactly. Walking the indices in reverse returns them in the opposite order
     * from the platform list.
     */
    private fun findAccessibilityNodeInfoByText(text: String, rootInfo: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val results = ArrayList<AccessibilityNodeInfo>()
        val weixinList = rootInfo.findAccessibilityNodeInfosByText(text)
        for (i in weixinList.indices.reversed()) {
            if (weixinList[i].text != null && weixinList[i].text.toString() == text && weixinList[i].isVisibleToUser) {
                results.add(weixinList[i])
            }
        }
        return results
    }

    /**
     * Handles three screen states. With no video-call text but a collapsed more-functions button,
     * it taps the button. With video-call text and no voice-call text, it presses 20 px above the
     * video option's centre, at most once per 500 ms. Once voice-call text is found, it taps it
     * and finishes the step.
     */
    private fun tapVoiceChat(rootInfo: AccessibilityNodeInfo) {
        val shipin = rootInfo.findAccessibilityNodeInfosByText("视频通话")
        val yuyin = rootInfo.findAccessibilityNodeInfosByText("语音通话")
        val morefunction = ArrayList<AccessibilityNodeInfo>()
        findByWCAG("更多功能按钮，已折叠", rootInfo, morefunction)
        Log.e(TAG, "" + shipin.size + "  " + yuyin.size + " ")
        if (shipin.size == 0 && morefunction.size != 0) {
                tapIt(morefunction.first())
        }else{
            if(shipin.size > 0 && yuyin.size == 0) {
                if (timer != null) {
                    return
                }else {
                    //点击视频通话按钮上方
                    val path = Path()
                    val bounds = Rect()
                    shipin.first().getBoundsInScreen(bounds)
                    // The start and end points are the same, so the 300 ms stroke is a stationary
                    // press at that spot rather than a swipe.
                    path.moveTo(bounds.centerX().toFloat(), bounds.centerY().toFloat() - 20)
                    path.lineTo(bounds.centerX().toFloat(), bounds.centerY().toFloat() - 20
                    )
                    val gestureBuilder = GestureDescription.Builder()
                    gestureBuilder.addStroke(GestureDescription.StrokeDescription(path, 0, 300, false))
                    dispatchGesture(gestureBuilder.build(), null, null)

                    // This timer only rate-limits the press; when it fires it clears the slot and
                    // does nothing else.
                    timer = Timer()
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            timer = null
                        }
                    }, 500)
                }
            }else if(yuyin.size != 0) {
                tapIt(yuyin.first())
                removeTask(TAP_VOICE_CHAT)
            }
        }
    }

    /**
     * Speaks all text inside the first visible RecyclerView in depth-first order, then sets
     * taskIsDone so the following RE_BACK step can run. If no RecyclerView is visible, the step
     * waits for a later event.
     */
    private fun readFriendRecentChat(rootInfo: AccessibilityNodeInfo) {
        val readList = ArrayList<AccessibilityNodeInfo>()
        findByClassName("androidx.recyclerview.widget.RecyclerView", rootInfo, readList)
        if (readList.isNotEmpty()) {
            val recentReadList = expandToChild(readList.first())
            Log.e(TAG, recentReadList)
            speak(recentReadList)
            removeTask(READ_FRIEND_RECENT_CHAT)
            taskIsDone = true
        }
    }

    @Synchronized
    fun cancelTask() {
        currentHandler = ArrayList<Int>()
    }

    /**
     * The first call starts a 4 s timeout that clears the whole queue if the chat is not opened by
     * then. Each call first searches the chat ListView for chatName. If that fails, it taps the
     * search button and pastes the name once, so later events find the name in the results list.
     */
    private fun findChat(rootInfo: AccessibilityNodeInfo) {
        if (timer == null) {
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    cancelTask()
                    timer = null
                }
            }, 4000)
        }
        val recentChatList = ArrayList<AccessibilityNodeInfo>()
        findByClassName("android.widget.ListView", rootInfo, recentChatList)
        if (recentChatList.isNotEmpty()) {
            // Lists with two or fewer children are skipped. Row 0 is not used as a start index
            // here, though findAccessibilityNodeInfoInList still searches the whole list view.
            if (recentChatList.first().childCount > 2) {
                val chatListView = recentChatList.first()
                for (index in 1 until chatListView.childCount) {
                    val nameNodeInfo = findAccessibilityNodeInfoInList(chatName, chatListView)
                    if (nameNodeInfo != null) {
                        tapIt(nameNodeInfo)
                        // FIND_CHAT stays at the head for 600 ms, so events in that window run
                        // findChat again. This timer is not stored in timer, so it does not affect
                        // the timeout slot, which it cancels when it fires.
                        Timer().schedule(object: TimerTask() {
                            override fun run() {
                                timer?.cancel()
                                timer = null
                                removeTask(FIND_CHAT)
                            }
                        }, 600)
                        return
                    }
                }
            }
        }

        //查找搜索按钮
        val query = ArrayList<AccessibilityNodeInfo>()
        // The search button is tapped on every call that finds it. The paste below is limited to
        // once per command by hadInputChatName, which onMessageEvent resets.
        findByWCAG("搜索", rootInfo, query)
        if (query.size > 0) {
            tapIt(query.first())
        }

        //输入聊天名称
        val findEditList = ArrayList<AccessibilityNodeInfo>()
        findByClassName("android.widget.EditText", rootInfo, findEditList)
        if (findEditList.isNotEmpty() && !hadInputChatName) {
            inputText(chatName, findEditList.first())
            hadInputChatName = true
        }
    }

    /**
     * Holds the hold-to-talk button with a gesture lasting duration seconds. If the button is
     * absent, it taps the switch-to-hold-to-talk button and waits for a later event. isTalking
     * blocks a second gesture while one is held.
     */
    private fun talk(rootInfo: AccessibilityNodeInfo) {
        val talkList = ArrayList<AccessibilityNodeInfo>()
        findByWCAG("按住说话", rootInfo, talkList)
        //出现“松开 发送”时结束说话任务
        val sendBtn = rootInfo.findAccessibilityNodeInfosByText("松开 发送")
        if (sendBtn.size > 0) {
            removeTask(TALK)
        }

        if (talkList.size > 0) {
            if (isTalking == true) {
                return
            }
            val dm = resources.displayMetrics
            val screenWidth  = dm.widthPixels
            val screenHeight = dm.heightPixels

            var path = Path()
            val bounds = Rect()
            talkList.first().getBoundsInScreen(bounds)
            path.moveTo(bounds.centerX().toFloat(),bounds.centerY().toFloat())
            // With sendMessageToText set, the stroke ends at (width − 200, height / 1.5); on a
            // 1080×2340 screen that is (880, 1560). Otherwise it moves only 3 px to the right,
            // staying on the button.
            if (sendMessageToText) {
                path.lineTo(screenWidth - 200f, (screenHeight/1.5).toFloat())
            } else {
                path.lineTo(bounds.centerX().toFloat() + 3,
                        bounds.centerY().toFloat())
            }

            val gestureBuilder = GestureDescription.Builder()
            // duration is in seconds, so 5 gives a 5000 ms stroke.
            gestureBuilder.addStroke(GestureDescription.StrokeDescription(path, 0,  1000L * duration, false))
            isTalking = true
            // Cancelled and completed gestures are handled the same way: 500 ms later the step is
            // marked done, the talking flag is cleared and TALK is removed if it is still at the
            // head.
            dispatchGesture(gestureBuilder.build(), object : GestureResultCallback() {
                override fun onCancelled(gestureDescription: GestureDescription?) {
                    super.onCancelled(gestureDescription)
                    Timer().schedule(object: TimerTask() {
                        override fun run() {
                            taskIsDone = true
                            isTalking = false
                            removeTask(TALK)
                        }
                    }, 500)

                }
                override fun onCompleted(gestureDescription: GestureDescription?) {
                    super.onCompleted(gestureDescription)
                    Timer().schedule(object: TimerTask() {
                        override fun run() {
                            taskIsDone = true
                            isTalking = false
                            removeTask(TALK)
                        }
                    }, 500)
                }
            }, null)
        } else {
            val toText = ArrayList<AccessibilityNodeInfo>()
            findByWCAG("切换到按住说话", rootInfo, toText)
            if (toText.size > 0) {
                tapIt(toText.first())
            }
        }
    }

    /**
     * Enters text by pasting. It saves the current clip's first item as text, places name on the
     * clipboard, pastes into the node and restores the saved text. The restored clip is plain text
     * labelled with its own content, and it is an empty string when no clip existed.
     */
    private fun inputText(name: String, siInfo: AccessibilityNodeInfo) {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var copyStr = ""
        if (clipboardManager.primaryClip != null) {
            copyStr = clipboardManager.primaryClip!!.getItemAt(0).coerceToText(this).toString()
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("label", name))
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            siInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        } else {
            siInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText(copyStr, copyStr))
    }

    /**
     * Sends two click actions in a row to the first node with view id android:id/text1, or to its
     * first clickable ancestor, then advances. Until that node appears, the step keeps waiting.
     */
    private fun scrollToTop(rootInfo: AccessibilityNodeInfo) {
        val back = rootInfo.findAccessibilityNodeInfosByViewId("android:id/text1")
        if (back.size > 0) {
            tapIt(back.first())
            tapIt(back.first())
            removeTask(SCROLL_TO_TOP)
        }
    }

    /**
     * From the first visible ListView with more than two children, it skips row 0 and reads the
     * rows that contain a visible ImageView, stopping after Biz.recentChat rows. For example, with
     * a limit of 2 and images in rows 1, 3 and 4, it reads rows 1 and 3. Smaller lists leave the
     * step waiting for a later event.
     */
    private fun readRecentChat(rootInfo: AccessibilityNodeInfo) {
        val recentChatList = ArrayList<AccessibilityNodeInfo>()
        findByClassName("android.widget.ListView", rootInfo, recentChatList)
        if (recentChatList.isNotEmpty()) {
            if (recentChatList.first().childCount > 2) {
                val recentChat =  recentChatList.first()
                var speak = ""
                var cont = 0
                for (index in 1 until recentChat.childCount) {
                    val result = ArrayList<AccessibilityNodeInfo>()
                    findByClassName("android.widget.ImageView",
                            recentChat.getChild(index), result)
                    if (result.isNotEmpty()) {
                        speak += expandToChild(recentChat.getChild(index))
                        cont+=1
                        if (cont >= Biz.recentChat)
                            break
                    }
                }
                speak(speak)
                removeTask(READ_RECENT_CHAT)
                taskIsDone = true
            }
        }
    }

    /**
     * Depth-first search that returns the parent whose direct child's text equals weixinName, not
     * the matching child itself. tapIt then starts from that container and climbs to a clickable
     * node. It returns null when nothing matches.
     */
    private fun findAccessibilityNodeInfoInList(weixinName: String,
                                                rootInfo: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (rootInfo.childCount > 0) {
            for (i in 0 until rootInfo.childCount) {
                if (rootInfo.getChild(i) == null) {
                    continue
                }
                val msgSender = rootInfo.getChild(i).text
                if (msgSender != null) {
                    if (msgSender.toString() == weixinName) {
                        return rootInfo
                    }
                }
                val tempInfo = findAccessibilityNodeInfoInList(weixinName, rootInfo.getChild(i))
                if (tempInfo != null) {
                    return tempInfo
                }
            }
        }
        return null
    }

    /**
     * Shared accumulator for expand. expandToChild resets it on each call, so its result holds
     * only that call's subtree.
     */
    private var cacheChatData =  ""

    private fun expandToChild(rootInfo: AccessibilityNodeInfo):String {
        cacheChatData = ""
        expand(rootInfo)
        return cacheChatData
    }

    /**
     * Appends the text of every descendant in depth-first pre-order, each preceded by a space,
     * leaving out the root's own text. A root with child "A" (which has child "B") followed by
     * child "C" yields " A B C".
     */
    private fun expand(rootInfo: AccessibilityNodeInfo) {
        if (rootInfo.childCount > 0) {
            for (i in 0 until rootInfo.childCount) {
                if (rootInfo.getChild(i) == null) {
                    continue
                }
                if (rootInfo.getChild(i).text != null) {
                    cacheChatData += " " + rootInfo.getChild(i).text
                    Log.e(TAG, cacheChatData)
                }
                expand(rootInfo.getChild(i))
            }
        }
    }

    /**
     * Walks up from btn to the first clickable ancestor and clicks it, or long-clicks it when
     * longTap is true. If no ancestor is clickable, nothing happens.
     */
    private fun tapIt(btn: AccessibilityNodeInfo, longTap:Boolean = false) {
        if (btn.isClickable) {
            if (longTap) {
                btn.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
            } else {
                btn.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            }
        } else {
            if (btn.parent != null) {
                val parent = btn.parent
                tapIt(parent)
            }
        }
    }

    /**
     * Collects descendants whose content description equals wcagString exactly, in depth-first
     * pre-order, skipping the root itself. Unlike findByClassName, it does not require the nodes
     * to be visible.
     */
    private fun findByWCAG (wcagString: String, rootInfo: AccessibilityNodeInfo,
                            tempList:ArrayList<AccessibilityNodeInfo>) {
        if (rootInfo.childCount > 0) {
            for (i in 0 until rootInfo.childCount) {
                val childInfo = rootInfo.getChild(i)
                if (childInfo == null) {
                    continue
                }
                val wcag = childInfo.contentDescription
                Log.e( TAG, " ss " + wcag?.toString() +
                        childInfo.isVisibleToUser)
                if (wcag?.toString() == wcagString) {
                    tempList.add(childInfo)
                }
                findByWCAG(wcagString, childInfo, tempList)
            }
        }
    }

    /**
     * Collects visible descendants whose class name equals className exactly, in depth-first
     * pre-order. first() is therefore the earliest match in tree order, and an outer container
     * comes before any nested one.
     */
    private fun findByClassName (className: String, rootInfo: AccessibilityNodeInfo,
                            tempList:ArrayList<AccessibilityNodeInfo>) {
        if (rootInfo.childCount > 0) {
            for (i in 0 until rootInfo.childCount) {
                val childInfo = rootInfo.getChild(i)
                if (childInfo == null) {
                    continue
                }
                if (childInfo.className == className && childInfo.isVisibleToUser) {
                    tempList.add(childInfo)
                }
                findByClassName(className, childInfo, tempList)
            }
        }
    }

    /**
     * Step codes stored in the queues; the dispatch in onAccessibilityEvent only needs them to be
     * distinct.
     */
    private val TO_WECHAT_PAGE = 0
    private val SCROLL_TO_TOP = 1
    private val READ_RECENT_CHAT = 2
    private val FIND_CHAT = 3
    internal val TALK = 4
    private val READ_FRIEND_RECENT_CHAT = 5
    private val TAP_VOICE_CHAT = 6
    private val RE_BACK = 7

    /**
     * Step templates, copied by onMessageEvent before use. voiceChat has no RE_BACK, so after
     * tapping voice call the service stays on WeChat.
     */
    private val readRecentMsg = arrayListOf(TO_WECHAT_PAGE, SCROLL_TO_TOP,
            FIND_CHAT, READ_FRIEND_RECENT_CHAT, RE_BACK)

    private val readContentHandler = arrayListOf(TO_WECHAT_PAGE, SCROLL_TO_TOP, READ_RECENT_CHAT, RE_BACK)
    private val sendMsgHandler = arrayListOf(TO_WECHAT_PAGE, SCROLL_TO_TOP, FIND_CHAT, TALK, RE_BACK)
    private val voiceChat =  arrayListOf(TO_WECHAT_PAGE, SCROLL_TO_TOP, FIND_CHAT, TAP_VOICE_CHAT)

    /**
     * Pending steps of the current command; the head is the step that the next WeChat event runs.
     */
    private var currentHandler = ArrayList<Int>()

    /**
     * A single slot shared by toWeChatTap, tapVoiceChat and findChat, with null meaning nothing is
     * pending. Each of them schedules into it only when it is null.
     */
    private var timer: Timer? = null

    private var chatName = "Reed"
    private var sendMessageToText = false
    /**
     * Hold time in seconds for the talk gesture, set from each send-message event.
     */
    private var duration = 30 //s

    /**
     * Gate for RE_BACK, reset by onMessageEvent and set only when a reading step finishes or a
     * talk gesture ends.
     */
    internal var taskIsDone = false
    private var hadInputChatName = false
    var isTalking = false

    lateinit var audioManage: AudioManager


    /**
     * Posts the command to onMessageEvent, then launches WeChat's LauncherUI so its window events
     * start driving the new queue. A service context needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    private fun callAccService(msg: MessageEvent) {
        EventBus.getDefault().post(msg)
        val intent = Intent(Intent.ACTION_MAIN)
        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.component = cmp
        startActivity(intent)
    }

    private lateinit var textToSpeech : TextToSpeech

    private fun speak(text: String) {
        Log.e("speakspeak", text)
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.isBluetoothA2dpOn) {

        }else{

        }
        // QUEUE_FLUSH drops any speech still playing, so each call interrupts the previous
        // announcement.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null)
    }

    /**
     * A second key-up inside the 1 s window of doubleTapTimer sets doubleTap, and the timer reads
     * it when it fires and then resets both fields.
     */
    var doubleTap = false
    private var doubleTapTimer: Timer? = null

    var currentApp: String? = null

    /**
     * Reads audioManage, which onServiceConnected assigns, so this must not run before the service
     * is connected.
     */
    private fun checkEarphoneOn():Boolean {
        if (audioManage.isBluetoothA2dpOn) {
            return true
        } else if (audioManage.isWiredHeadsetOn) {
            return true
        }
        return false
    }


    /**
     * Looks at daily usage stats for the last 100,000,000 ms (about 27.8 hours), keyed by
     * lastTimeUsed, so packages with the same timestamp overwrite one another. It returns the most
     * recent package, or the one before it when the most recent is WeChat. With A at 100 and
     * WeChat at 200 it returns A; with only WeChat it returns null.
     */
    private fun getLastActivity():String? {
        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis();
        var appList: List<UsageStats>? = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - 100000000, time)

        if (appList != null && appList.size == 0) {
            Log.d("Executed app", "######### NO APP FOUND ##########")
        }
        if (appList != null && appList.size > 0) {
            val mySortedMap = TreeMap<Long, UsageStats>()
            for (usageStats in appList) {
                Log.d("Executed app", "usage stats executed : " + usageStats.packageName + "\t\t ID: ")
                mySortedMap.put(usageStats.lastTimeUsed, usageStats)
            }
            if (!mySortedMap.isEmpty()) {
                val app = mySortedMap[mySortedMap.lastKey()]!!
                if (app.packageName == "com.tencent.mm") {
                    if (mySortedMap.size > 1) {
                        val mySortedSet = mySortedMap.keys
                        // elementAt(size − 2) picks the second-largest timestamp in the sorted key
                        // set.
                        val app2 = mySortedMap[mySortedSet.elementAt(mySortedMap.keys.size-2)]!!
                        return app2.packageName
                    } else {
                        return null
                    }
                }else{
                    return app.packageName
                }
            }
        }
        return null
    }

    /**
     * Runs only while Biz.btOn is set, and ignores devices whose name contains "qpnp" or "gpio" by
     * returning false. Recognised keys are consumed on both press and release but act only on
     * ACTION_UP.
     */
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (Biz.btOn) {
            // A null device name becomes the string "null" here, which passes this filter.
            if (!(event?.device?.name.toString().contains("qpnp")) &&
                    !(event?.device?.name.toString().contains("gpio"))) {
                Log.e(TAG, "onKeyEvent" + event!!.keyCode + "  "
                        + event.action + "  " + event.device?.name + "   " + event)
                return when (event.keyCode) {
                    // Advances the current friend through Biz.changeIndex and announces the new
                    // Biz.currentFriendName.
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        if (event.action == KeyEvent.ACTION_UP) {
                            //切换当前好友
                            Biz.changeIndex()
                            speak("当前好友" + Biz.currentFriendName)
                        }
                        true
                    }
                    KeyEvent.KEYCODE_VOLUME_UP -> {
                        Log.e(TAG, "KEYCODE_VOLUME_UP")
                        if (event.action == KeyEvent.ACTION_UP) {
                            callAccService(MessageEvent("read content"))
                        }
                        true
                    }
                    // The first key-up starts a 1 s window. A second key-up inside it toggles
                    // Biz.btOn and announces the new state; a single press requests the current
                    // friend's recent messages if control is still on. Presses at 0 ms and 400 ms
                    // count as a double press.
                    KeyEvent.KEYCODE_VOLUME_DOWN -> {
                        if (event.action == KeyEvent.ACTION_UP) {
                            if (doubleTapTimer!= null) {
                                doubleTap = true
                            } else {
                                doubleTapTimer = Timer()
                                doubleTapTimer?.schedule(object: TimerTask() {
                                    override fun run() {
                                        if (doubleTap == true) {
                                            Biz.changeBtOn()
                                            speak(if (Biz.btOn) "蓝牙控制开启" else "蓝牙控制关闭")
                                        } else {
                                            if (Biz.btOn) {
                                                callAccService(MessageEvent("recent msg",
                                                        Biz.currentFriendName))
                                            }
                                        }
                                        doubleTapTimer = null
                                        doubleTap = false
                                    }
                                }, 1000)
                            }
                        }
                        true
                    }
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        Log.e(TAG, "KEYCODE_MEDIA_NEXT")
                        if (event.action == KeyEvent.ACTION_UP) {
                            callAccService(MessageEvent("voice chat", Biz.currentFriendName))
                        }
                        true
                    }
                    // Uses the same 1 s window, but here doubleTap becomes the toText flag of a
                    // send-message command with a 5 s hold. A double press therefore makes talk
                    // drag the stroke off the button and drops RE_BACK from the queue.
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        Log.e(TAG, "KEYCODE_MEDIA_PREVIOUS")
                        if (event.action == KeyEvent.ACTION_UP) {
                            if (doubleTapTimer!= null) {
                                doubleTap = true
                            } else {
                                doubleTapTimer = Timer()
                                doubleTapTimer?.schedule(object: TimerTask() {
                                    override fun run() {
                                        callAccService(MessageEvent("send message",
                                                Biz.currentFriendName, doubleTap, 5))
                                        doubleTapTimer = null
                                        doubleTap = false
                                    }
                                }, 1000)
                            }
                        }
                        true
                    }
                    else -> {
                        // These two scan codes trigger voice chat and send message for the current
                        // friend on key up.
                        if (event.scanCode == 163) {
                            if (event.action == KeyEvent.ACTION_UP) {
                                callAccService(MessageEvent("voice chat", Biz.currentFriendName))
                            }
                            true
                        } else if (event.scanCode == 165) {
                            if (event.action == KeyEvent.ACTION_UP) {
                                // Passes the current doubleTap value, which is false unless a
                                // previous-track window is still open, and uses Biz.talkTime as
                                // the hold duration.
                                callAccService(MessageEvent("send message",
                                        Biz.currentFriendName, doubleTap, Biz.talkTime))
                            }
                            true
                        } else super.onKeyEvent(event)
                    }
                }
            }
        }
        return false
    }
}

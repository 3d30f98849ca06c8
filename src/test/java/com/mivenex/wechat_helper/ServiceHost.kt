package com.mivenex.wechat_helper

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.accessibility.AccessibilityInteractionClient
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.IAccessibilityInteractionConnectionCallback
import com.mivenex.wechat_helper.utils.SPUtil
import java.lang.reflect.Proxy
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Android's part for the accessibility service, as Android does it once the user enables it:
 * the service is started, given the info parsed from the app's own res/xml config over a
 * connection, connected, and listed as running. The chat app's window, set by [show], answers the
 * service's find-by-text and find-by-id look-ups over that connection.
 */
object ServiceHost {
    private const val CONNECTION_ID = 1
    private var window: AccessibilityNodeInfo? = null

    fun connect(): MivenexAccessibilityService {
        val service = Robolectric.buildService(MivenexAccessibilityService::class.java).create().get()
        var info = AccessibilityServiceInfo(declared(service), service)
        val connection = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IAccessibilityServiceConnection::class.java)) { _, method, args ->
            when (method.name) {
                "getServiceInfo" -> info
                "setServiceInfo" -> { info = args[0] as AccessibilityServiceInfo; null }
                "findAccessibilityNodeInfosByText", "findAccessibilityNodeInfosByViewId" -> {
                    val found = ArrayList<AccessibilityNodeInfo>()
                    window?.let { find(it, args[2] as String, method.name.endsWith("Text"), found) }
                    found.forEach { it.setSealed(false) }
                    (args[4] as IAccessibilityInteractionConnectionCallback)
                        .setFindAccessibilityNodeInfosResult(found, args[3] as Int)
                    arrayOf("com.tencent.mm")
                }
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as IAccessibilityServiceConnection
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, connection, false)
        ReflectionHelpers.setField(service, "mConnectionId", CONNECTION_ID)
        shadowOf(service.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply {
                this.service = ComponentName(service, MivenexAccessibilityService::class.java)
                process = service.packageName
            }))
        call(service, "onServiceConnected")
        return service
    }

    /** The service as the manifest declares it, with its res/xml config as meta-data. */
    fun declared(context: Context): ResolveInfo = context.packageManager.resolveService(
        Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.packageName),
        PackageManager.GET_META_DATA)

    /** Calls a protected callback of the service the way Android does. */
    fun call(service: AccessibilityService, name: String, vararg args: Any): Any? {
        val method = service.javaClass.declaredMethods.first { it.name == name }
        method.isAccessible = true
        return method.invoke(service, *args)
    }

    /** Shows [root] as the chat app's active window. */
    fun show(service: AccessibilityService, root: AccessibilityNodeInfo) {
        root.setConnectionId(CONNECTION_ID)
        root.setSourceNodeId(1L, 1)
        root.setSealed(true)
        window = root
        shadowOf(service).setRootInActiveWindow(root)
    }

    private fun find(node: AccessibilityNodeInfo, query: String, byText: Boolean,
                     found: MutableList<AccessibilityNodeInfo>) {
        val value = if (byText) node.text ?: node.contentDescription else node.viewIdResourceName
        if (value != null && (if (byText) value.contains(query, true) else value == query)) {
            found.add(node)
        }
        for (i in 0 until node.childCount) find(node.getChild(i), query, byText, found)
    }
}

/** Biz is a process-wide object: each test starts it as a fresh process would. */
fun resetBiz() {
    Biz.changeListener = null
    Biz.btListener = null
    Biz.friends = arrayListOf()
    Biz.index = -1
    Biz.btOn = true
    Biz.speakNotification = true
    Biz.autoBack = false
    Biz.onlyReadNotifyInA2dp = false
    Biz.talkTime = 5
    Biz.recentChat = 5
    Biz.currentFriendName = ""
    SPUtil.sInstance = null
}

/** The commands posted on EventBus, as the service receives them, one line each. */
class SentCommands : ArrayList<String>() {
    @Subscribe
    fun onMessage(event: MessageEvent) {
        add("${event.msg} ${event.name} ${event.toText} ${event.duration}")
    }
}

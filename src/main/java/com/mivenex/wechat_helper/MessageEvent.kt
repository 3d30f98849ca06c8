/*
 * Carries one message, its sender name, a toText flag and a display duration that defaults to 30.
 */
package com.mivenex.wechat_helper

class MessageEvent(
        var msg: String,//消息
        var name: String = "",//发送人名
        var toText: Boolean = false,
        var duration: Int = 30,//消息展示时长
)

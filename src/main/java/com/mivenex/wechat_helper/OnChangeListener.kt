/*
 * A no-argument callback that Biz invokes when a watched value changes.
 */
package com.mivenex.wechat_helper

interface OnChangeListener {
    fun onChange()
}

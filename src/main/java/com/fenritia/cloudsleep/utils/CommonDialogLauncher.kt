package com.fenritia.cloudsleep.utils

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.dialog.CommonDialog.DialogConfig
import com.fenritia.cloudsleep.dialog.CommonDialog.DialogPosition

/**
 * CommonDialog 工具类
 */
object CommonDialogLauncher {
    
    /**
     * 显示弹窗
     * 
     * @param fragmentManager FragmentManager 实例
     * @param title 弹窗标题
     * @param message 弹窗内容
     * @param confirmText 确认按钮文字
     * @param onConfirm 确认回调
     * @param onCancel 取消回调
     * @param position 对话框位置
     * @param tag 对话框标签
     */
    fun showDialog(
        fragmentManager: FragmentManager,
        title: String,
        message: String,
        confirmText: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        position: DialogPosition = DialogPosition.CENTER,
        tag: String = ""
    ) {
        val config = DialogConfig(
            message = message,
            confirmText = confirmText,
            title = title,
            dialogPosition = position
        )
        show(fragmentManager, config, tag) {
            this.onConfirm = onConfirm
            this.onCancel = onCancel
        }
    }

    /**
     * The same dialog with a [listener] told of the confirm button, and an optional small
     * [subtitle] over the title.
     */
    fun showDialog(
        fragmentManager: FragmentManager,
        title: String,
        message: String,
        confirmText: String,
        listener: CommonDialog.CommonDialogListener?,
        onCancel: (() -> Unit)?,
        position: DialogPosition,
        tag: String,
        subtitle: String?
    ) {
        val config = DialogConfig(
            message = message,
            confirmText = confirmText,
            title = title,
            dialogPosition = position,
            subtitle = subtitle
        )
        show(fragmentManager, config, tag) {
            this.listener = listener
            this.onCancel = onCancel
        }
    }

    private fun show(fragmentManager: FragmentManager, config: DialogConfig, tag: String, callbacks: CommonDialog.() -> Unit) {
        val fragment = CommonDialog().apply {
            arguments = Bundle().apply {
                // Config travels in the arguments Bundle, so DialogConfig must be Serializable;
                // the callbacks are plain fields and are not kept if the system recreates the
                // fragment.
                putSerializable("arg_config", config)
            }
            callbacks()
        }
        // The tag is passed to FragmentManager unchanged.
        fragment.show(fragmentManager, tag)
    }

    /**
     * 显示居中的确认弹窗
     */
    fun showConfirmDialog(
        fragmentManager: FragmentManager,
        title: String,
        message: String,
        confirmText: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit
    ) = showDialog(fragmentManager, title, message, confirmText, onConfirm, onCancel)
}

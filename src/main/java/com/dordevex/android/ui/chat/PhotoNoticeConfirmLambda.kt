/*
 * Confirm button for the photo privacy notice. It hides the notice, tells the view model it was
 * acknowledged, then moves to source selection only if a photo kind was stashed.
 */
package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 隐私须知确认按钮的 TextButton lambda：关闭须知弹窗、通知 VM 已确认、
 * 读取刚才暂存的 pendingPhotoKind；若有（非 null）就打开来源选择。
 */
internal fun photoNoticeConfirmLambda(
    viewModel: ChatViewModel,
    showPhotoNotice: MutableState<Boolean>,
    pendingPhotoKind: MutableState<String?>,
    showPhotoSource: MutableState<Boolean>,
    label: @Composable RowScope.() -> Unit,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            showPhotoNotice.value = false
            viewModel.acknowledgePhotoNotice()
            val kind = pendingPhotoKind.value
            if (kind != null) {
                // Reading the kind once into a local lets the null check smart-cast it.
                openPhotoSource(pendingPhotoKind, showPhotoSource, kind)
            }
        },
        content = label,
    )
}

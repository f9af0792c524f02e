/*
 * Extends the base panel theming with a playback flow: the action button prepares the page's
 * stages and then starts the first item, unless the page is only a preview.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class PlaySpeakablePanelController : SpeakablePanelController() {

    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        // No current entry and no entries means preview, so the button is disabled and no tap
        // handler is registered.
        if (controller.containerActivity.getCurrentEntry() == null && controller.containerActivity.getEntries().isEmpty()) {
            panel.showPrompt("预览状态不可答题")
            panel.evaluatorControlButton.isEnabled = false
            return
        }

        panel.showPrompt("点击按钮开始播放")
        panel.setButtonTag(QuestionSpeakablePanel.ButtonState.play)
        panel.actionButtonTap(QuestionSpeakablePanel.ButtonState.play).subscribe {
            panel.setButtonTag(QuestionSpeakablePanel.ButtonState.pause)
            controller.prepareStages()
                .subscribe({
                    controller.startFirstItem()
                }, { error ->
                    panel.setButtonTag(QuestionSpeakablePanel.ButtonState.play)
                    controller.userBaseActivity.showError(error)
                }).addToComposite(disposeBag)
        }.addToComposite(disposeBag)
    }

    override fun onDestroy(controller: TestablePageFragment) {
        super.onDestroy(controller)
        controller.soundPlayer.release()
    }
}

/*
 * Configures the speakable panel for a question that is already done. It sets the button to play;
 * in testing mode it locks the evaluator control and, unless the paper is paused, offers a redo
 * that needs confirming.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class BindingStep : SpeakablePanelController() {
    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        panel.setButtonTag(QuestionSpeakablePanel.ButtonState.play)

        if (controller.pagePresenter.mode == ViewMode.testing) {
            panel.showPrompt("该题目已完成")
            panel.evaluatorControlButton.isEnabled = false

            if (!controller.paperContext.paused) {
                panel.showLeftButton("重新答题")
                // Only a dialog result of 0 gets past the filter, and any other choice does
                // nothing. Each click adds one more subscription to disposeBag.
                panel.subscribeClick(panel.evaluatorLeftButton) {
                    controller.containerActivity.showConfirmDialog("是否重做该大题？", " 放弃后将不保存", "确定", "取消")
                        .map { it == 0 }
                        .filter { it }
                        .doOnNext {
                            controller.clearAudioCache()
                            controller.showSummary()
                        }
                        .subscribe()
                        .addToComposite(disposeBag)
                }
            }
        }
    }
}

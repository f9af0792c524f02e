// Stand-in for FullScreenDialog (not served by any registry): the members this app calls.
package com.franmontiel.fullscreendialog;

/**
 * Implemented by the fragment shown inside a {@link FullScreenDialogFragment}. In Java, as the
 * library is, so that the app's Kotlin fragments may declare the controller nullable or not.
 */
public interface FullScreenDialogContent {
    /** The dialog has been created and the content added to it. */
    void onDialogCreated(FullScreenDialogController dialogController);

    /** The confirm action was taken; true when the content handled it (the dialog stays). */
    boolean onConfirmClick(FullScreenDialogController dialogController);

    /** The close button or back was pressed; true when the content handled it (the dialog stays). */
    boolean onDiscardClick(FullScreenDialogController dialogController);
}

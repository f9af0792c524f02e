// Stand-in for FullScreenDialog (not served by any registry): the members this app calls.
package com.franmontiel.fullscreendialog;

/**
 * The dialog as its content sees it. The app only receives it in the FullScreenDialogContent
 * callbacks and calls none of its members, so none are declared here.
 */
public interface FullScreenDialogController {
}

/*
 * Callbacks for an exit ad's display and clicks, and for the user's exit or cancel choice.
 */
package com.up.ads.wrapper.exit;

public interface UPExitAdListener {
    void onDisplayed();

    void onClicked();

    void onClickedMore();

    void onExit();

    void onCancel();
}

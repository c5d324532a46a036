/*
 * Hosts three tabs, each an activity: recent calls, the top-up list and more. A RadioGroup
 * switches them through setCurrentTabByTag. A screen registers itself through
 * KeyCallback.SetKeyCallback. The Menu key then calls its popup, and a repeated tap on the
 * recent-calls tab calls its onTabReselect when it also implements OnTabReselectListener. Each
 * such reselect flips Common.SHOW_KEYBOARD between 1 and 2.
 */
package com.jalvoria;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

/**
 * The main screen: a tab bar of recent calls, top-up and more.
 */
public class YaloeActivity extends TabActivity {

    /** Screens that act on the Menu key. */
    public interface KeyInterface {
        void popup();
    }

    /** Screens that act when their tab is tapped while already shown. */
    public interface OnTabReselectListener {
        void onTabReselect();
    }

    public static class KeyCallback {
        /**
         * A single static slot: the latest SetKeyCallback wins, and the value stays set until
         * replaced.
         */
        private static KeyInterface keyInterface;

        public static void SetKeyCallback(KeyInterface callback) {
            keyInterface = callback;
        }
    }

    private static final String TAB_ZJTH = "zjth";
    private static final String TAB_GRSC = "grsc";
    private static final String TAB_MORE = "more";

    private TabHost tabHost;
    /**
     * Set by the RadioGroup listener and cleared by the recent-calls click listener. It tells a
     * tap that changed the tab from a tap on the tab already shown.
     */
    private boolean tabChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(TAB_ZJTH).setIndicator(TAB_ZJTH)
                .setContent(new Intent(this, LatestActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_GRSC).setIndicator(TAB_GRSC)
                .setContent(new Intent(this, ChongZhiListActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_MORE).setIndicator(TAB_MORE)
                .setContent(new Intent(this, NewMoreActivity.class)));

        RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A RadioButton's checked change fires before its click listener, so the click
                // that follows sees true and does not count as a reselect.
                tabChanged = true;
                if (checkedId == R.id.main_tab_zjth) {
                    tabHost.setCurrentTabByTag(TAB_ZJTH);
                } else if (checkedId == R.id.main_tab_grsc) {
                    tabHost.setCurrentTabByTag(TAB_GRSC);
                } else if (checkedId == R.id.main_tab_more) {
                    tabHost.setCurrentTabByTag(TAB_MORE);
                }
            }
        });
        // The keypad shows when the screen opens, so the first reselect hides it.
        Common.SHOW_KEYBOARD = 2;
        // A tap on the recent-calls tab that did not change the tab is a reselect.
        findViewById(R.id.main_tab_zjth).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!tabChanged) {
                    if (KeyCallback.keyInterface instanceof OnTabReselectListener) {
                        ((OnTabReselectListener) KeyCallback.keyInterface).onTabReselect();
                    }
                    // Toggles between 1 and 2: from 2 the first reselect gives 1, the next gives
                    // 2; any other value becomes 1.
                    Common.SHOW_KEYBOARD = Common.SHOW_KEYBOARD == 1 ? 2 : 1;
                }
                // Cleared on every click, so the next tap on the tab already shown counts as a
                // reselect.
                tabChanged = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu goes to the registered screen and is consumed; with none registered the activity's
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_MENU && KeyCallback.keyInterface != null) {
            KeyCallback.keyInterface.popup();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

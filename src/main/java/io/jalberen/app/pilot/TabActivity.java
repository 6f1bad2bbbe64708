package io.jalberen.app.pilot;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * One chat tab on screen, so its user can sign in or look in. The tab stays alive when this
 * closes; Tabs finishes it when the tab moves elsewhere or dies.
 */
public final class TabActivity extends Activity {

    /** The extra naming the account whose tab to show. */
    static final String ID = "account";

    private Tabs.Tab tab;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Account a = Accounts.get(this, getIntent().getStringExtra(ID));
        if (a == null || !Tabs.isTab(a.kind)) {
            finish();
            return;
        }
        try {
            tab = Tabs.open(this, a);
        } catch (Exception e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        FrameLayout into = new FrameLayout(this);
        setContentView(into);
        Tabs.show(tab, this, into);
        // The title tells how the tab stands: its name once ready, why not otherwise.
        Runnable title = () -> setTitle("ready".equals(tab.state)
                ? Tabs.app(tab.kind) : Tabs.why(tab.kind, tab.state));
        title.run();
        tab.watcher = title;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page first, as in a sign-in.
        if (tab != null && tab.web.canGoBack()) tab.web.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        if (tab != null) Tabs.hide(tab, this);
        super.onDestroy();
    }
}

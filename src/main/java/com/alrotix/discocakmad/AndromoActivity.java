package com.alrotix.discocakmad;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of the app's screens: content, toolbar, up navigation and the theme's colours. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentChecker {

        /** True only when a class named as a parent, other than the activity itself, exists. */
        public boolean isReachable(Activity activity, String design) {
            // Only AndromoActivity screens carry a parent list, so any other activity never has a
            // parent to go up to.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String name : names) {
                String className = prefix + name;
                // A screen that names itself as its parent would otherwise count as reachable.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The one-argument forName loads and initialises the class; it is called only
                    // to learn whether the class exists.
                    Class.forName(className);
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Read in onCreate, after the content is set, to decide whether the toolbar shows the up
     * arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Receives colorPrimaryDark first, then colorPrimary, both resolved from the theme after
     * onCreate has run.
     */
    protected abstract void onToolbarSwatchReady(int statusBarColor, int appBarColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before the toolbar lookup, which finds nothing until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // getSupportActionBar returns this toolbar only after this call.
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if ((actionBar != null) && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The colours are handed over once the subclass's onCreate has built all of its views.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark),
            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
    }

    /**
     * Without a support action bar the title goes to the window instead, so the call never fails.
     */
    public void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        else {
            setTitle(titleId);
        }
    }

    /** Ends a subclass's menu set-up, so the menu it inflated shows. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may load again; the screen loads its banner. */
    public void onDelayedAdLoad() {
    }
}

/*
 * Drawer toggle that changes the drawer's lock mode whenever its state changes and does not handle
 * menu items. During a drag it leaves an open drawer unlocked and locks a closed one closed. Every
 * other state unlocks the drawer. The base toggle still receives each state change, so its
 * indicator stays in step with the drawer.
 */
package com.youdao.calculator.listener;

import android.app.Activity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.youdao.calculator.view.CustomDrawerLayout;

public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

    CustomDrawerLayout mDrawerLayout = null;

    public CustomActionBarDrawerToggle(Activity activity, CustomDrawerLayout drawerLayout, Toolbar toolbar,
                                          int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);

        this.mDrawerLayout = drawerLayout;
    }
    /**
     * Returns false without calling super, so this toggle consumes no menu item, including the
     * home button; the activity's own handling decides what happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem s) {
        Log.d("ActionBarDrawerToggle", "onOptionsItemSelected s = " + s);
        return false;
    }


    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int s) {
        Log.d("ActionBarDrawerToggle", "onDrawerStateChanged s = " + s);
        // Any error from the layout is printed and swallowed, so the super call below still runs
        // and the base toggle's state stays current.
        try{
            if(s == mDrawerLayout.STATE_DRAGGING){
                if(mDrawerLayout != null) {
                    // Drawer open means unlocked; drawer closed means locked closed while the drag
                    // lasts.
                    mDrawerLayout.setDrawerLockMode(mDrawerLayout.isDrawerOpen() ? mDrawerLayout.LOCK_MODE_UNLOCKED :mDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }else {
                mDrawerLayout.setDrawerLockMode(mDrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }


        super.onDrawerStateChanged(s);
    }
}

/*
 * Makes a framework PreferenceActivity use an AppCompat delegate, so preference screens get the
 * AppCompat action bar and tinted widgets. The delegate is created on first use. Every
 * content-view, menu, title, configuration and lifecycle call is forwarded to it. In onCreate, the
 * view factory is installed and the delegate created before super.onCreate runs. The other
 * lifecycle hooks forward to the delegate after the framework call.
 */
package com.nortaria.timesheet;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link android.preference.PreferenceActivity} that hands its content views,
 * menus and action bar to an AppCompat delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
  /**
   * Created on first use by getDelegate and kept for the life of the activity, so every forwarded
   * call reaches the same delegate.
   */
  private AppCompatDelegate delegate;

  private AppCompatDelegate getDelegate() {
    if (delegate == null) {
      // The null second argument means no AppCompatCallback is registered for action-mode events.
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }

  public ActionBar getSupportActionBar() {
    return getDelegate().getSupportActionBar();
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().addContentView(view, params);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().getMenuInflater();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The framework handles the change first, then the delegate updates its action bar and
    // resources.
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The factory has to be in place before any layout is inflated, so it is installed ahead of
    // both the delegate's and the framework's onCreate.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The framework teardown runs first and the delegate is destroyed last, once nothing else will
    // call into it.
    getDelegate().onDestroy();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Keeps the AppCompat action bar title in step with the title set on the activity.
    getDelegate().setTitle(title);
  }

  @Override
  public void setContentView(int layoutResId) {
    // Content goes through the delegate so it is placed beneath the AppCompat action bar instead
    // of the framework window decor.
    getDelegate().setContentView(layoutResId);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }
}

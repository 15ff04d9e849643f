/*
 * Runs the app as a single activity. onCreate sets up globals and directories, saves any
 * notification payload, builds the handlers, gives the user and the content root their commands,
 * puts the content root at the bottom of the opened stack, and then builds and shows MainView.
 * Later lifecycle events are passed on: resume and pause go to every live handler and then to
 * NotificationCenter observers, permission results go to BaseHandler, and activity results go to
 * one listener that can be replaced. The static shared instance is cleared only by the activity
 * that set it.
 */
package com.alsator.p865;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alsator.p865.controller.BaseHandler;
import com.alsator.p865.controller.DataHandler;
import com.alsator.p865.controller.LoginHandler;
import com.alsator.p865.controller.MessagesHandler;
import com.alsator.p865.controller.PicturesHandler;
import com.alsator.p865.controller.RatingHandler;
import com.alsator.p865.controller.ScanHandler;
import com.alsator.p865.controller.SearchHandler;
import com.alsator.p865.controller.SocialHandler;
import com.alsator.p865.controller.TimelineHandler;
import com.alsator.p865.controller.UpdateHandler;
import com.alsator.p865.controller.UsersHandler;
import com.alsator.p865.controller.WebHandler;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Model;
import com.alsator.p865.notificationCenter.NotificationCenter;
import com.alsator.p865.view.MainView;

import java.util.ArrayList;

/**
 * The start of the app: creates the handlers, the opened containers' root and the main view, and
 * hands the activity's events on to them.
 */
public class MainActivity extends Activity {
    /**
     * Only one listener is held at a time; setting another replaces it, and with none set a result
     * reaches only the superclass.
     */
    public interface MainActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    // NotificationCenter types: 1 stops, 4 restarts what plays (ContainerPreviewGalleryTemplate).
    public static final int NotificationApplicationDidPause = 1;
    public static final int NotificationApplicationDidResume = 4;

    /**
     * Static so code without a view can reach the context; it holds the most recently created
     * activity until that same activity is destroyed.
     */
    private static MainActivity _sharedActivity;

    private MainActivityResultListener _activityResultListener;
    /**
     * Kept only so onDestroy can dispose each handler; dispatch goes through BaseHandler's own
     * static list, which the handler constructors fill.
     */
    private ArrayList<BaseHandler> _handlers;
    private MainView _mainView;

    public static MainActivity getSharedActivity() {
        return _sharedActivity;
    }

    public void setActivityResultListener(MainActivityResultListener listener) {
        _activityResultListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database and every handler use the shared activity as their context.
        _sharedActivity = this;
        // Globals must be initialized before its directories are asked for; mkdirs does nothing
        // when a directory already exists.
        Globals.initialize(this);
        Globals.directoryProjects().mkdirs();
        Globals.directoryFiles().mkdirs();

        // The launch intent is checked here for a notification that started the app; onNewIntent
        // covers one tapped while the app is running.
        storeNotificationData(getIntent());

        // LoginHandler loads the user and project before the others listen; DataHandler loads the
        // content before UsersHandler and MessagesHandler look containers up; UsersHandler finds a
        // speaker's user before MessagesHandler counts that user's unread messages.
        _handlers = new ArrayList<BaseHandler>();
        _handlers.add(new LoginHandler());
        _handlers.add(new DataHandler());
        _handlers.add(new TimelineHandler());
        _handlers.add(new UsersHandler());
        _handlers.add(new MessagesHandler());
        _handlers.add(new UpdateHandler());
        _handlers.add(new PicturesHandler());
        _handlers.add(new SocialHandler());
        _handlers.add(new SearchHandler());
        _handlers.add(new RatingHandler());
        _handlers.add(new ScanHandler());
        _handlers.add(new WebHandler());

        Model model = Model.getInstance();
        // The user and the content root get the generic commands and every handler's
        // initialization only after all handlers exist, so no handler misses them.
        BaseHandler.initializeContainerAll(model.getUser());
        BaseHandler.initializeContainerAll(model.getContainerContent());
        // The content root becomes the bottom of the opened stack, so Back and Home stay
        // unavailable until something is pushed above it.
        model.getOpenedContainers().push(model.getContainerContent());

        _mainView = new MainView(this);
        setContentView(_mainView);
        // load comes before show; onDestroy reverses this with hide and then unload.
        _mainView.load();
        _mainView.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns this one, not the launch intent.
        setIntent(intent);
        storeNotificationData(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are told before NotificationCenter observers; onPause keeps that order and runs
        // both before super.onPause.
        BaseHandler.applicationDidResumeAll();
        NotificationCenter.postNotification(NotificationApplicationDidResume);
    }

    @Override
    protected void onPause() {
        BaseHandler.applicationDidPauseAll();
        NotificationCenter.postNotification(NotificationApplicationDidPause);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is hidden, unloaded and disposed first; each handler then leaves BaseHandler's
        // dispatch list through dispose.
        _mainView.hide();
        _mainView.unload();
        _mainView.dispose();
        for (BaseHandler handler : _handlers) {
            handler.dispose();
        }
        // A newer activity may already have replaced the shared instance in its onCreate; clearing
        // only when it still points here keeps that newer one reachable.
        if (_sharedActivity == this) {
            _sharedActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_activityResultListener != null) {
            _activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is dropped; BaseHandler matches results by permission name alone.
        BaseHandler.permissionResultAll(permissions, grantResults);
    }

    /**
     * A tapped notification carries its payload JSON under Globals.notificationDataKey();
     * MessagesHandler handles it from the preferences on resume.
     */
    private void storeNotificationData(Intent intent) {
        // A null intent, or one without the key, stores nothing, so a payload saved earlier is
        // kept; commit writes synchronously before returning.
        String data = (intent != null) ? intent.getStringExtra(Globals.notificationDataKey()) : null;
        if (data != null) {
            getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                    .putString(Globals.notificationDataKey(), data).commit();
        }
    }
}

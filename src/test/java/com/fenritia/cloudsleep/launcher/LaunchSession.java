package com.fenritia.cloudsleep.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import api.BaseUrlProvider;
import com.fenritia.cloudsleep.playback.PlaybackTestSupportKt;
import standin.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app from its start. Arguments, in order of use:
 * <pre>
 *   [activity class]          start this activity of the manifest instead of the launcher one
 *   --extra key=value         a String extra for that activity (repeatable)
 *   --signed-in PHONE         start signed in as the stand-in's user of PHONE (on device "Pixel")
 *   --device NAME             and with another device of that user signed in
 *   --tap idName              click the view with this id (a dialog's first, then the screen's)
 *   --tap-text text           click the nearest clickable view holding this shown text (the open
 *                             dialog or sheet's, else the screen's; a whole text before a part)
 *   --type idName=text        type text into the EditText with this id ("@sms:PHONE" types the
 *                             SMS code that the stand-in last sent to PHONE)
 *   --type-field text         type text into the one text field of the open dialog or sheet
 *                             (else of the screen)
 *   --wait millis             let the main looper run that long
 *   --back                    press back (the open dialog or sheet's first, then the screen's)
 *   --rotate                  turn the phone (portrait and landscape in turn): the screen on top is
 *                             recreated from its saved state, as the system does
 *   --png path                where to write the screen (default target/screen.png)
 * </pre>
 * Every activity that the app starts is created as a phone would: the one below is paused and
 * stopped; a finished activity is destroyed (its dialogs with it), its result handed to its starter,
 * and the one below resumed. After each step the activity on top and the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchSession {
    static final String ARGS_PROPERTY = "cloudsleep.launch.args";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.Map<Activity, Object[]> startedBy = new java.util.HashMap<>();
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
    private String lastToast;

    @Test
    public void run() throws Exception {
        String joined = System.getProperty(ARGS_PROPERTY, "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0001");
        try (BackendServer server = new BackendServer(0)) {
            System.setProperty(BaseUrlProvider.BASE_URL_PROPERTY, server.baseUrl());
            System.out.println("stand-in backend at " + server.baseUrl());
            // A phone creates the manifest's providers at start (the process lifecycle among them).
            Robolectric.setupContentProvider(InitializationProvider.class, "com.fenritia.cloudsleep.androidx-startup");
            // The system creates a bound service on the first bind; Robolectric needs its binder handed in.
            PlaybackTestSupportKt.startPlaybackService();
            String png = "target/screen.png";
            int i = 0;
            Intent first;
            if (args.length > 0 && !args[0].startsWith("--")) {
                first = new Intent().setClassName(RuntimeEnvironment.getApplication(), args[0]);
                i = 1;
            } else {
                first = launcherIntent();
            }
            standin.backend.Accounts.User user = null;
            for (; i < args.length && args[i].matches("--extra|--signed-in|--device"); i += 2) {
                if (args[i].equals("--signed-in")) {
                    // Signed in on this phone as the sign-in leaves it (the stand-in's session, the app's tokens).
                    user = server.accounts.userByPhone(args[i + 1], true);
                    standin.backend.Accounts.Session session = server.accounts.open(user, "Pixel", "android", "code");
                    com.fenritia.cloudsleep.utils.UserSession.saveString("key_auth_token", session.token);
                    com.fenritia.cloudsleep.utils.UserSession.saveString("key_auth_user_id", user.id);
                    com.fenritia.cloudsleep.session.SessionManager.onAccountChanged();
                    continue;
                }
                if (args[i].equals("--device")) {
                    // Another device signed in to the same account.
                    server.accounts.open(user, args[i + 1], "android", "code");
                    continue;
                }
                String[] pair = args[i + 1].split("=", 2);
                first.putExtra(pair[0], pair[1]);
            }
            start(first);
            settle();
            report("start");
            for (; i < args.length; i++) {
                String step = args[i];
                switch (step) {
                    case "--tap":
                        find(args[++i]).performClick();
                        break;
                    case "--tap-text":
                        findByText(args[++i]).performClick();
                        break;
                    case "--type": {
                        String[] pair = args[++i].split("=", 2);
                        ((EditText) find(pair[0])).setText(typed(server, pair[1]));
                        break;
                    }
                    case "--type-field": {
                        List<EditText> fields = new ArrayList<>();
                        collectShown(root(), EditText.class, fields);
                        if (fields.size() != 1) {
                            throw new IllegalArgumentException(fields.size() + " text fields shown, not one");
                        }
                        fields.get(0).setText(typed(server, args[++i]));
                        break;
                    }
                    case "--wait":
                        // In real time too, so that answers of the stand-in backend arrive meanwhile; screens
                        // started or finished meanwhile open and close at once, as on a phone.
                        for (long waited = 0, total = Long.parseLong(args[++i]); waited < total; waited += 50) {
                            Thread.sleep(50);
                            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                            settle();
                        }
                        break;
                    case "--back":
                        // A phone's back goes to the window in front: the open dialog or sheet first.
                        Dialog dialog = dialogOnTop();
                        if (dialog != null) {
                            dialog.onBackPressed();
                        } else {
                            top().onBackPressed();
                        }
                        break;
                    case "--rotate":
                        rotate();
                        break;
                    case "--png":
                        png = args[++i];
                        continue;
                    default:
                        throw new IllegalArgumentException("unknown step " + step);
                }
                settle();
                report(step + (step.equals("--back") || step.equals("--rotate") ? "" : " " + args[i]));
            }
            writePng(png);
        }
    }

    private Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        return main.setClassName(context, found.get(0).activityInfo.name);
    }

    /** Starts an activity over the one on top, which is paused before and stopped after, as the system does. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : controllerOf(top());
        if (below != null && !stopped.contains(below.get())) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null && stopped.add(below.get())) {
            below.stop();
        }
        ShadowLooper.idleMainLooper();
        followStarts();
    }

    /** Runs the looper, starts what was started and closes what finished until nothing changes. */
    private void settle() throws ClassNotFoundException {
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            followStarts();
            if (!closeFinished()) {
                return;
            }
        }
    }

    /** Creates each activity that one of the stack started, as the system would. */
    private void followStarts() throws ClassNotFoundException {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity starter = stack.get(i).get();
            Intent next = shadowOf(starter).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                startedBy.put(stack.get(stack.size() - 1).get(), new Object[] {starter, next});
                return;
            }
        }
    }

    /**
     * Destroys each finished activity (its dialogs go with its window), hands its result to the one
     * that started it, and resumes the activity then on top, as the system does. Tells whether any closed.
     */
    private boolean closeFinished() {
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity done = controller.get();
            if (!done.isFinishing() || done.isDestroyed()) {
                continue;
            }
            if (stopped.add(done)) {
                controller.pause().stop();
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && ownerOf(dialog) == done) {
                    dialog.dismiss();
                }
            }
            Object[] start = startedBy.remove(done);
            if (start != null) {
                shadowOf((Activity) start[0]).receiveResult((Intent) start[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            controller.destroy();
            closed = true;
        }
        Activity top = top();
        if (closed && !top.isDestroyed() && stopped.remove(top)) {
            controllerOf(top).restart().resume().postResume();
        }
        return closed;
    }

    /** Turns the phone: the activity on top is destroyed and made again from its saved state. */
    private void rotate() {
        Activity before = top();
        boolean land = before.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        ActivityController<? extends Activity> controller = controllerOf(before);
        controller.configurationChange();
        if (controller.get().getWindow().getDecorView().getParent() == null) {
            controller.visible();
        }
        Object[] start = startedBy.remove(before);
        if (start != null) {
            startedBy.put(controller.get(), start);
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not started here: " + activity);
    }

    private Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return stack.get(stack.size() - 1).get();
    }

    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The dialog or sheet in front of the activity on top, if one shows. */
    private Dialog dialogOnTop() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null && ownerOf(dialog) == top()) {
                return dialog;
            }
        }
        return null;
    }

    /** The window in front: the open dialog or sheet's, else the screen's. */
    private View root() {
        Dialog dialog = dialogOnTop();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static String typed(BackendServer server, String text) {
        return text.startsWith("@sms:") ? server.accounts.lastCode(text.substring(5)) : text;
    }

    private View findByText(String text) {
        List<TextView> shown = new ArrayList<>();
        collectShown(root(), TextView.class, shown);
        TextView holder = null;
        for (TextView view : shown) {
            String held = String.valueOf(view.getText()).trim();
            if (held.contains(text) && (holder == null || (held.equals(text) && !String.valueOf(holder.getText()).trim().equals(text)))) {
                holder = view;
            }
        }
        for (View view = holder; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable() || view.hasOnClickListeners()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no clickable view shows \"" + text + "\" on " + top().getClass().getName());
    }

    /** The shown views of a type under a view, in drawing order. */
    private static <T extends View> void collectShown(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectShown(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    private View find(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = dialogOnTop();
        if (dialog != null && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + activity.getClass().getName());
        }
        return view;
    }

    private void report(String step) {
        Activity activity = top();
        System.out.println("== after " + step + ": on top " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finished)" : ""));
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   [toast] " + toast);
        }
        lastToast = toast;
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialogOnTop();
        if (dialog != null) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> out) {
        List<TextView> shown = new ArrayList<>();
        collectShown(view, TextView.class, shown);
        for (TextView text : shown) {
            if (text.getText() != null && text.getText().length() > 0) {
                out.add(text.getText().toString());
            }
        }
    }

    private void writePng(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = dialogOnTop();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}

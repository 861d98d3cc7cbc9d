package com.fenritia.cloudsleep.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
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
import com.fenritia.cloudsleep.service.AudioPlaybackService;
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
 *   --type idName=text        type text into the EditText with this id ("@sms:PHONE" types the
 *                             SMS code that the stand-in last sent to PHONE)
 *   --wait millis             let the main looper run that long
 *   --back                    press back
 *   --png path                where to write the screen (default target/screen.png)
 * </pre>
 * Every activity that the app starts is created as a phone would; after each step the activity
 * on top and the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchSession {
    static final String ARGS_PROPERTY = "cloudsleep.launch.args";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.Map<Activity, Object[]> startedBy = new java.util.HashMap<>();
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
            android.app.Application app = RuntimeEnvironment.getApplication();
            AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlaybackService.class),
                    service.onBind(new Intent(app, AudioPlaybackService.class)));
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
            report("start");
            for (; i < args.length; i++) {
                String step = args[i];
                switch (step) {
                    case "--tap":
                        find(args[++i]).performClick();
                        break;
                    case "--type": {
                        String[] pair = args[++i].split("=", 2);
                        String text = pair[1].startsWith("@sms:") ? server.accounts.lastCode(pair[1].substring(5)) : pair[1];
                        ((EditText) find(pair[0])).setText(text);
                        break;
                    }
                    case "--wait":
                        // In real time too, so that answers of the stand-in backend arrive meanwhile.
                        for (long waited = 0, total = Long.parseLong(args[++i]); waited < total; waited += 50) {
                            Thread.sleep(50);
                            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                        }
                        break;
                    case "--back":
                        top().onBackPressed();
                        break;
                    case "--png":
                        png = args[++i];
                        continue;
                    default:
                        throw new IllegalArgumentException("unknown step " + step);
                }
                ShadowLooper.idleMainLooper();
                followStarts();
                deliverResults();
                ShadowLooper.idleMainLooper();
                report(step + (step.equals("--back") ? "" : " " + args[i]));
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

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
        ShadowLooper.idleMainLooper();
        followStarts();
    }

    /** Creates each activity that the one on top started, as the system would. */
    private void followStarts() throws ClassNotFoundException {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Intent next = shadowOf(stack.get(i).get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity starter = top();
                start(next);
                startedBy.put(stack.get(stack.size() - 1).get(), new Object[] {starter, next});
                return;
            }
        }
    }

    /** Hands the result of each activity that finished to the one that started it, as the system does. */
    private void deliverResults() {
        for (ActivityController<? extends Activity> controller : stack) {
            Activity done = controller.get();
            Object[] start = done.isFinishing() ? startedBy.remove(done) : null;
            if (start != null) {
                shadowOf((Activity) start[0]).receiveResult((Intent) start[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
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

    private View find(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private void writePng(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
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

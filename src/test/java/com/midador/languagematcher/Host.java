package com.midador.languagematcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midador.core.AppPreferences;
import com.midador.core.MidadorDbHelper;
import com.midador.server.AppServer;
import com.midador.server.PushServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, as Android would do it: builds each started
 * activity and service and hands it its intent, keeps the back stack, delivers activity results,
 * reports the app's running task (BTStartup.countAppTasks), gives the top screen's window the
 * focus, has a default ringtone, and idles the main looper while the request threads talk to the
 * server replacement (stubs/com/midador/server).
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AppServer server;
	public final PushServer push;
	/** Started intents that no activity of the app takes (a browser, the ringtone picker...). */
	public final List<Intent> external = new ArrayList<>();
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	private ActivityController<? extends Activity> focused;

	public Host() throws IOException {
		// The app's singletons outlive a test in Robolectric's class loader: a new run starts
		// with none, as a new process does.
		clearStatics(AppPreferences.class, "instance", "prefs");
		clearStatics(MidadorDbHelper.class, "instance", "database");
		// Every phone has a default ringtone, a sound to play it and a ring volume; Robolectric's has none.
		Uri tone = Uri.parse("content://media/internal/audio/media/1");
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		server = AppServer.start();
		push = PushServer.start(app, server);
	}

	private static void clearStatics(Class<?> type, String... names) {
		try {
			for (String name : names) {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher, as a tap on its icon does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(app, BTStartup.class));
		startActivity(intent);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity a = top();
		if (!type.isInstance(a)) {
			throw new AssertionError("on screen: " + (a == null ? "nothing" : a.getClass().getSimpleName())
					+ ", not " + type.getSimpleName() + "\n" + describe());
		}
		return (T) a;
	}

	void reportTasks(int count) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		if (count > 0) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(app, BTStartup.class);
			task.topActivity = task.baseActivity;
			task.numActivities = count;
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		int flags = intent.getFlags();
		if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					boolean onTop = i == stack.size() - 1;
					if (!onTop && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
						break;
					}
					while (stack.size() - 1 > i) {
						destroy(stack.remove(stack.size() - 1), true);
					}
					ActivityController<? extends Activity> c = stack.get(i);
					if (onTop) {
						c.pause().newIntent(intent).resume();
					} else {
						c.newIntent(intent).restart().resume();
					}
					return;
				}
			}
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.pause();
			if (!below.get().isFinishing()) {
				below.stop();
			}
		}
		reportTasks(stack.size() + 1);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
		stack.add(c);
		c.setup();
	}

	private void destroy(ActivityController<? extends Activity> c, boolean resumed) {
		if (resumed) {
			c.pause().stop();
		}
		c.destroy();
	}

	private void finishAt(int i) {
		boolean onTop = i == stack.size() - 1;
		ActivityController<? extends Activity> c = stack.remove(i);
		Activity finished = c.get();
		destroy(c, onTop);
		if (onTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			ShadowActivity child = shadowOf(finished);
			try {
				shadowOf(below.get()).receiveResult(finished.getIntent(), child.getResultCode(),
						child.getResultIntent());
			} catch (RuntimeException notForResult) {
				// started without a request code: no result goes back
			}
			below.restart().resume();
		}
	}

	private void startService(Intent intent) {
		Class<?> type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		ServiceController<? extends Service> c = services.get(type);
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) type, intent).create();
			services.put(type, c);
		}
		c.withIntent(intent).startCommand(0, ++startId);
	}

	/** One pass of the host: the main looper, then started activities, finishes and services. */
	public boolean step() {
		boolean acted = false;
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication in = shadowOf(app);
		Intent next;
		while ((next = in.getNextStartedActivity()) != null) {
			startActivity(next);
			acted = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				finishAt(i);
				acted = true;
			}
		}
		Intent service;
		while ((service = in.getNextStartedService()) != null) {
			startService(service);
			acted = true;
		}
		reportTasks(stack.size());
		moveFocus();
		shadowOf(Looper.getMainLooper()).idle();
		return acted;
	}

	/** Gives the window focus to the top screen while no dialog covers it, and takes it from the others. */
	private void moveFocus() {
		ActivityController<? extends Activity> want = stack.isEmpty() || dialog() != null ? null
				: stack.get(stack.size() - 1);
		if (want != focused) {
			if (focused != null && stack.contains(focused)) {
				focused.windowFocusChanged(false);
			}
			focused = want;
			if (want != null) {
				want.windowFocusChanged(true);
			}
		}
	}

	/** Runs the host until the condition holds; fails after ten seconds. */
	public void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + what + "\n" + describe());
			}
			sleep(20);
		}
	}

	/** Runs the host until nothing has happened for half a second. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 10000;
		while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Presses Back on the top screen. */
	public void back() {
		top().onBackPressed();
		settle();
	}

	/** Clicks the view with this id on the top screen (or its showing dialog). */
	public void click(int id) {
		View v = find(id);
		if (v == null) {
			throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + "\n" + describe());
		}
		v.performClick();
		settle();
	}

	/** The latest dialog, while it shows over the top screen. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c == top() || !(c instanceof Activity) ? d : null;
	}

	public View find(int id) {
		Dialog d = dialog();
		if (d != null) {
			View v = d.findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return top().findViewById(id);
	}

	public void type(int id, String text) {
		((TextView) find(id)).setText(text);
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks the row of a list as a person taps it. */
	public void clickItem(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		settle();
	}

	/** What the top screen, its showing dialog and the latest toast show, line by line. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		sb.append("screen: ").append(a == null ? "none" : a.getClass().getSimpleName()).append('\n');
		if (a != null) {
			describe(a.getWindow().getDecorView(), sb, "  ");
		}
		Dialog d = dialog();
		if (d != null) {
			sb.append("dialog: ").append(d.getClass().getSimpleName()).append("\n");
			describe(d.getWindow().getDecorView(), sb, "  ");
		}
		if (toast() != null) {
			sb.append("toast: ").append(toast()).append('\n');
		}
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText();
			if (text.length() == 0 && v instanceof EditText && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			if (text.length() > 0) {
				String kind = v instanceof EditText ? "[field] " : v instanceof CompoundButton
						? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ")
						: v.isClickable() ? "[button] " : "";
				sb.append(indent).append(kind).append(text).append('\n');
			}
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			sb.append(indent).append("list of ").append(((AdapterView<?>) v).getAdapter().getCount())
					.append(" rows\n");
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb, indent);
			}
		}
	}

	public void close() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				destroy(stack.get(i), i == stack.size() - 1);
			} catch (RuntimeException ignored) {
				// the run is over
			}
		}
		stack.clear();
		push.stop();
		server.stop();
	}
}

package com.ixberio.roomfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.roomfinder.setup.GRFSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DemoPathTest {

	static void dump(View v, String indent) {
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
		System.out.println(indent + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static Intent next(android.app.Activity a) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null && i.getComponent() == null) { }
		return i;
	}

	@Test
	public void demoPath() throws Exception {
		GRFMainActivity first = Robolectric.buildActivity(GRFMainActivity.class).setup().get();
		assertTrue(first.isFinishing());
		Intent setupIntent = next(first);
		assertEquals(GRFSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
		GRFSetupActivity setup = Robolectric.buildActivity(GRFSetupActivity.class, setupIntent).setup().get();
		setup.findViewById(R.id.wf_setup_button_demo).performClick();
		Intent mainIntent = next(setup);
		ActivityController<GRFMainActivity> c = Robolectric.buildActivity(GRFMainActivity.class, mainIntent).setup();
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(200); }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		dump(c.get().getWindow().getDecorView(), "");
	}
}

/*
 * Runs the app's main screen under Robolectric and prints its view tree, walking child views
 * depth-first and writing one line for each spinner or text view.
 */
package com.galrerex.starterclock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the main screen shows:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(main.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// Checked before the ViewGroup branch because a Spinner is a group: this prints its
		// selection, not its item views.
		if (view instanceof Spinner) {
			System.out.println("Spinner: " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

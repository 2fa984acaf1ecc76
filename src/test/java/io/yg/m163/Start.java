package io.yg.m163;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: does the host's part, opens MainActivity under Robolectric and
 * prints what the screen shows. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void open() throws Exception {
        Host.setUp();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + a.getTitle());
        print(a.findViewById(android.R.id.content));
    }

    private static void print(View v) {
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f
                ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof Spinner) {
            System.out.println(id + ": " + ((Spinner) v).getSelectedItem());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 || t.getHint() == null
                    ? t.getText().toString() : "(" + t.getHint() + ")";
            if (v instanceof CompoundButton) text += ((CompoundButton) v).isChecked() ? " [开]" : " [关]";
            System.out.println(id + ": " + text);
        }
    }
}

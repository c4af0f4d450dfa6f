/*
 * Turns on key-to-sound, taps keys on a harness keyboard, and checks which part of the English
 * recording each tap plays. Robolectric's media player shadow records every data source it is
 * asked about, with file descriptors rendered as "offset N". offsetOf computes the expected offset
 * from the raw keytosound_en resource.
 */
package com.ralnelia.gkbd.util.soundandvibrator;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.globalkeyboard.KeyboardHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSKeyToSoundV2Test {
	private final List<DataSource> played = new ArrayList<DataSource>();

	/** Where the item of this key starts in the file the loader writes: each item gains a header and a mute block. */
	private static String offsetOf(Context context, String key) throws Exception {
		DataInputStream in = new DataInputStream(context.getResources().openRawResource(
				context.getResources().getIdentifier("keytosound_en", "raw", context.getPackageName())));
		// The resource is read in this layout: an int count n, then n names of 20 chars each
		// padded with zero chars, then n + 1 int offsets.
		int n = in.readInt();
		int index = -1;
		for (int i = 0; i < n; i++) {
			StringBuilder k = new StringBuilder();
			for (int c = 0; c < 20; c++) {
				char ch = in.readChar();
				if (ch != 0)
					k.append(ch);
			}
			if (k.toString().equals(key))
				index = i;
		}
		int[] offsets = new int[n + 1];
		for (int i = 0; i <= n; i++)
			offsets[i] = in.readInt();
		in.close();
		assertTrue(key, index >= 0);
		// For example, the item at index 2 with table offset X is expected at X + 2 × (header
		// length + mute length), because the two earlier items each gained both.
		return "offset " + (offsets[index] + index * (TSKeyToSoundV2.bVoiceHeader.length + TSKeyToSoundV2.mMuteData.length));
	}

	private DataSource waitForPlay(int count) throws Exception {
		// Playback may happen after the tap returns. So the test idles the main looper and sleeps,
		// in up to 100 rounds, until count sources have been recorded. The assert then requires
		// exactly count, and the newest source is returned.
		for (int i = 0; i < 100 && played.size() < count; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(count, played.size());
		return played.get(count - 1);
	}

	@Test
	public void keysPlayTheirItemsOfTheLanguageRecording() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Rendering a descriptor as its offset lets sources from the same file be told apart and
		// compared with offsetOf's string.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			synchronized (played) {
				played.add(source);
			}
			return new ShadowMediaPlayer.MediaInfo(20, 0);
		});
		// The setting is stored before the harness starts so that the first field already plays
		// sounds.
		TSKeyboardSettings.getInstance(context).setBoolean("use_key_to_sound", true);
		KeyboardHarness k = new KeyboardHarness().start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);

		k.tap(KeyEvent.KEYCODE_A);
		assertEquals(DataSource.toDataSource(offsetOf(context, "a")), waitForPlay(1));
		k.tap(KeyEvent.KEYCODE_SPACE);
		assertEquals(DataSource.toDataSource(offsetOf(context, "vk_space")), waitForPlay(2));
	}
}

/*
 * Checks that library classes the app uses still behave. IScanSetting must survive a Parcel round
 * trip. BaselineAlignment.byName must accept upper- and lower-case names and reject unknown ones.
 * SoundPoolAudioClip must play the resource it loaded.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Parcel;

import com.cyvavel.barcodeadmin.entity.IScanSetting;
import com.priberix.scanner.SoundPoolAudioClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.krysalis.barcode4j.BaselineAlignment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeptClassesTest {

    @Test
    public void scanSettingCrossesAParcel() {
        IScanSetting s = new IScanSetting();
        s.mVolume = 9;
        s.mHandsFree = 1;
        s.mOutBroadcast = 1;
        s.mOutAutoAdd = new int[] {1, 1};
        s.mSuffixContext = "\n";
        s.mTriggerTimeOut = 3000;
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        // Rewind before reading, or createFromParcel would start after the written data.
        p.setDataPosition(0);
        IScanSetting r = IScanSetting.CREATOR.createFromParcel(p);
        // Comparing toString output covers every field that toString prints.
        assertEquals(s.toString(), r.toString());
        assertEquals(9, r.mVolume);
        // The suffix string set above comes back as its bytes.
        assertArrayEquals("\n".getBytes(), r.getSuffix());
    }

    @Test
    public void baselineAlignmentByName() {
        assertSame(BaselineAlignment.ALIGN_TOP, BaselineAlignment.byName("TOP"));
        assertSame(BaselineAlignment.ALIGN_BOTTOM, BaselineAlignment.byName("bottom"));
        assertThrows(IllegalArgumentException.class, () -> BaselineAlignment.byName("middle"));
    }

    @Test
    public void audioClipPlaysWhatItLoaded() {
        SoundPoolAudioClip clip = new SoundPoolAudioClip(RuntimeEnvironment.getApplication(), R.drawable.table_row_focus);
        clip.play();
        // The pool is a private field, so reflection fetches it to ask its shadow which resource
        // was played.
        SoundPool pool = ReflectionHelpers.getField(clip, "soundpool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.drawable.table_row_focus));
    }
}

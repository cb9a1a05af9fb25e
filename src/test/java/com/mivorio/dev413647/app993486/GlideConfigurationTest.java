package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide finds GlideConfiguration in the manifest; without it Glide decodes PREFER_RGB_565. */
    @Test
    public void glideStartedInTheAppPrefersArgb8888() throws Exception {
        // Glide.get builds the shared instance on first use, applying the configuration it found.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 keeps the format to itself.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // The field is private, so without setAccessible the get below throws
        // IllegalAccessException.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}

/*
 * Checks voice playback through the app's media commands. playVoice is given a file the shadow
 * media player treats as a one-minute sound; the test collects every player created, sees one
 * started, then moves the main looper past the end and expects the player released. The TTS test
 * resets the TTSPlayer singleton so the speech engine is new, and checks that text asked for
 * before the engine is ready is spoken first once it is, followed by later texts in order.
 */
package com.velnetix.merchant.features.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.velnetix.merchant.Start;
import com.velnetix.merchant.features.media.voice.TTSPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Start app = Start.launch();

    @Test
    public void playVoicePlaysTheFileAndReleasesThePlayerWhenDone() throws Exception {
        File file = new File(app.activity.getFilesDir(), "voice17.amr");
        // The bytes are only a header; playback is driven by the media info registered next, not
        // by decoding.
        Files.write(file.toPath(), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        Uri uri = Uri.fromFile(file);
        // The device can decode it: a one-minute sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        app.call("media.playVoice", "{\"fileUri\":\"" + uri + "\"}");
        app.settle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Advancing one minute reaches the sound's end, so completion fires and the app releases
        // the player, which puts it in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void playTtsVoiceIsSpokenOnceTheEngineIsReadyAndTextsKeepTheirOrder() {
        // A fresh player, whose engine has not reported ready yet.
        ReflectionHelpers.setStaticField(TTSPlayer.class, "instance", null);
        app.call("media.playTtsVoice", "{\"content\":\"您有新的订单\"}");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(engine.getSpokenTextList().isEmpty());

        // After the engine reports success, the text queued before init is spoken first, then the
        // two new ones, all with QUEUE_ADD so none replaces another.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TTSPlayer.getInstance(app.activity).speak("选好店收款", "10元");
        assertEquals(List.of("您有新的订单", "选好店收款", "10元"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertEquals(Locale.CHINESE, engine.getCurrentLanguage());
    }
}

package com.velnetix.merchant.features.media.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.velnetix.merchant.common.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One TextToSpeech engine for the whole app, set up as EntryEntryAbilityActivity.initTTs does.
 * Texts are spoken in the order asked, queued behind what is already speaking; texts asked for
 * before the engine is ready are kept and spoken once it is.
 */
public class TTSPlayer {
    private static TTSPlayer instance = null;

    private final TextToSpeech tts;
    private boolean ready = false;
    private final List<String> pending = new ArrayList<>();

    private TTSPlayer(Context context) {
        // The application context, so the engine does not keep an activity or service alive. Held
        // under the lock, so an onInit on another thread waits until tts is set.
        synchronized (this) {
            tts = new TextToSpeech(context.getApplicationContext(), this::onInit);
        }
    }

    public static synchronized TTSPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new TTSPlayer(context);
        }
        return instance;
    }

    private synchronized void onInit(int status) {
        if (status == TextToSpeech.ERROR) {
            MyLogger.e("TTS Initialization Failed!---status=" + status);
            return;
        }
        int result = tts.setLanguage(Locale.CHINESE);
        tts.setSpeechRate(1.3f);//设置播放速度
        tts.setPitch(1.0f);//设置发音音调
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            MyLogger.e("TTS Language is not supported");
        }
        ready = true;
        for (String text : pending) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
        pending.clear();
    }

    /** Speaks the texts one after another, e.g. speak("选好店收款", "10元"). */
    public synchronized void speak(String... texts) {
        for (String text : texts) {
            if (ready) {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
            } else {
                pending.add(text);
            }
        }
    }
}

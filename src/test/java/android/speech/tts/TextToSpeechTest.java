/*
 * Drives TextToSpeech against a speech service built as a dynamic Proxy, which records every call
 * and answers from a per-method table. Setup wires an established Connection holding that service
 * directly into the TextToSpeech fields, with no binding. Each test fills the answers table, calls
 * a TextToSpeech action and then checks the return value and the recorded calls. The tests cover
 * speech, silence, earcons, file synthesis, added sounds, language checks, voice listing and
 * selection, and the default voice.
 */
package android.speech.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import local.sdk23.host.HostRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The TextToSpeech actions hand the caller's requests to the speech service and its answers back. */
@RunWith(HostRunner.class)
public class TextToSpeechTest {
    /**
     * One entry per service call, in call order: the method name followed by its arguments.
     */
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * Keyed by service method name; a missing key means the proxy returns null, or 0 for methods
     * returning int.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private TextToSpeech tts;
    private TextToSpeech.Connection connection;

    /** A TextToSpeech whose connection to a speech service double (a Proxy) is established. */
    @Before
    public void connect() {
        ITextToSpeechService service = (ITextToSpeechService) Proxy.newProxyInstance(
                ITextToSpeechService.class.getClassLoader(), new Class<?>[] {ITextToSpeechService.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
                    if (args != null) call.addAll(Arrays.asList(args));
                    calls.add(call);
                    Object answer = answers.get(method.getName());
                    // A proxy cannot return null for a primitive int return type without a
                    // NullPointerException, so int methods default to 0.
                    return answer == null && method.getReturnType() == int.class ? 0 : answer;
                });
        // The fields the actions rely on are set by hand; marking the connection established lets
        // the actions go straight to the proxied service.
        tts = new TextToSpeech();
        tts.mStartLock = new Object();
        tts.mParams = new Bundle();
        tts.mUtterances = new HashMap<>();
        tts.mEarcons = new HashMap<>();
        connection = tts.new Connection();
        connection.mService = service;
        connection.mEstablished = true;
        tts.mServiceConnection = connection;
    }

    @Test
    public void requestsReachTheServiceWithTheCallersArguments() {
        answers.put("speak", TextToSpeech.SUCCESS);
        answers.put("playSilence", TextToSpeech.ERROR_OUTPUT);
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.5f);

        assertEquals(TextToSpeech.SUCCESS, tts.speak("Hello", TextToSpeech.QUEUE_ADD, params, "u1"));
        assertEquals(TextToSpeech.ERROR_OUTPUT, tts.playSilentUtterance(250, TextToSpeech.QUEUE_FLUSH, "u2"));
        // An earcon that was never added is refused without asking the service.
        assertEquals(TextToSpeech.ERROR, tts.playEarcon("[tick]", TextToSpeech.QUEUE_ADD, null, "u3"));

        // Only two calls are recorded because the unknown earcon is rejected before any service
        // call.
        assertEquals(2, calls.size());
        List<Object> speak = calls.get(0);
        // The service receives the connection's callback first, then the text and queue mode; the
        // params bundle and the utterance id follow.
        assertEquals(Arrays.asList("speak", connection.mCallback, "Hello", TextToSpeech.QUEUE_ADD),
                speak.subList(0, 4));
        // The volume the caller put in the params reaches the service inside the bundle passed at
        // position 4.
        assertEquals(0.5f, ((Bundle) speak.get(4)).getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        assertEquals("u1", speak.get(5));
        // The int duration 250 arrives boxed as the long 250L, after the callback, followed by the
        // queue mode and utterance id.
        assertEquals(Arrays.asList("playSilence", connection.mCallback, 250L, TextToSpeech.QUEUE_FLUSH, "u2"),
                calls.get(1));
    }

    @Test
    public void synthesisToAFileHandsTheServiceTheTextAndReturnsItsAnswer() throws Exception {
        File file = File.createTempFile("tts", ".wav");
        try {
            answers.put("synthesizeToFileDescriptor", TextToSpeech.ERROR_OUTPUT);
            assertEquals(TextToSpeech.ERROR_OUTPUT, tts.synthesizeToFile("Hello", new Bundle(), file, "u1"));
            List<Object> call = calls.get(0);
            // Only the method name, callback, text and utterance id are compared; the elements at
            // positions 3 and 4 are not checked.
            assertEquals(Arrays.asList("synthesizeToFileDescriptor", connection.mCallback, "Hello", "u1"),
                    Arrays.asList(call.get(0), call.get(1), call.get(2), call.get(5)));
        } finally {
            // Deleted in finally so the temporary file is removed even when an assertion fails.
            file.delete();
        }
    }

    @Test
    public void addedSpeechAndEarconsArePlayedFromTheirUris() {
        // Registered text and earcons are played through playAudio with a file URI built from the
        // path, not through speak.
        tts.addSpeech("Hello", new File("/sdcard/hello.wav"));
        tts.addEarcon("[tick]", new File("/sdcard/tick.wav"));

        tts.speak("Hello", TextToSpeech.QUEUE_ADD, null, "u1");
        tts.playEarcon("[tick]", TextToSpeech.QUEUE_FLUSH, null, "u2");

        // Position 1 (the callback) is skipped; the URI and queue mode sit at positions 2 and 3.
        assertEquals(Arrays.asList("playAudio", Uri.parse("file:///sdcard/hello.wav"), TextToSpeech.QUEUE_ADD),
                Arrays.asList(calls.get(0).get(0), calls.get(0).get(2), calls.get(0).get(3)));
        assertEquals(Arrays.asList("playAudio", Uri.parse("file:///sdcard/tick.wav"), TextToSpeech.QUEUE_FLUSH),
                Arrays.asList(calls.get(1).get(0), calls.get(1).get(2), calls.get(1).get(3)));
    }

    @Test
    public void languagesAreAskedForByTheirThreeLetterCodes() {
        answers.put("isLanguageAvailable", TextToSpeech.LANG_COUNTRY_AVAILABLE);
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.isLanguageAvailable(Locale.US));
        // Locale.US is sent as three-letter codes: "eng" and "USA", with an empty variant.
        assertEquals(Arrays.asList("isLanguageAvailable", "eng", "USA", ""), calls.get(0));

        // A language without a three-letter code is not supported, and the service is not asked.
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.isLanguageAvailable(new Locale("zz")));
        // Still 1, so the unsupported language never reached the service.
        assertEquals(1, calls.size());
    }

    @Test
    public void voicesComeFromTheServiceAndAChosenVoiceIsKept() {
        Voice us = new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
        Voice uk = new Voice("en-gb", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);
        Voice usAgain = new Voice("en-us-x", Locale.US, Voice.QUALITY_LOW, Voice.LATENCY_LOW, true, null);
        // Before getVoices has an answer, the proxy returns null and both methods report empty
        // sets.
        assertTrue(tts.getVoices().isEmpty());
        assertTrue(tts.getAvailableLanguages().isEmpty());
        answers.put("getVoices", Arrays.asList(us, uk, usAgain));

        assertEquals(new HashSet<>(Arrays.asList(us, uk, usAgain)), tts.getVoices());
        // Languages come from the voices' locales, so three voices sharing two locales yield two
        // entries.
        assertEquals(new HashSet<>(Arrays.asList(Locale.US, Locale.UK)), tts.getAvailableLanguages());

        assertNull(tts.getVoice());
        assertEquals(TextToSpeech.SUCCESS, tts.setVoice(uk));
        // Choosing a voice stores its name and its locale's three-letter language and country in
        // mParams.
        assertEquals(Arrays.asList("en-gb", "eng", "GBR"), Arrays.asList(tts.mParams.getString("voiceName"),
                tts.mParams.getString("language"), tts.mParams.getString("country")));
        assertSame(uk, tts.getVoice());

        // Until now loadVoice answered the default 0, which setVoice reported as SUCCESS; an ERROR
        // answer makes setVoice fail and leaves the earlier voice name in mParams.
        answers.put("loadVoice", TextToSpeech.ERROR);
        assertEquals(TextToSpeech.ERROR, tts.setVoice(us));
        assertEquals("en-gb", tts.mParams.getString("voiceName"));
    }

    @Test
    public void theDefaultVoiceIsTheServicesVoiceForItsDefaultLanguage() {
        Voice us = new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
        Voice uk = new Voice("en-gb", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);
        answers.put("getVoices", Arrays.asList(us, uk));
        answers.put("getDefaultVoiceNameFor", "en-gb");

        answers.put("getClientDefaultLanguage", new String[0]);
        // An empty default-language answer gives no default voice.
        assertNull(tts.getDefaultVoice());
        answers.put("getClientDefaultLanguage", new String[] {"eng", "GBR"});
        answers.put("isLanguageAvailable", TextToSpeech.LANG_NOT_SUPPORTED);
        // A default language the service reports as unsupported also gives no default voice.
        assertNull(tts.getDefaultVoice());
        answers.put("isLanguageAvailable", TextToSpeech.LANG_COUNTRY_AVAILABLE);
        // The voice is found by matching the service's answer "en-gb" against the names in the
        // voice list.
        assertSame(uk, tts.getDefaultVoice());
        // One more call follows the name lookup, so that lookup is second from the end.
        assertEquals(Arrays.asList("getDefaultVoiceNameFor", "eng", "GBR", ""), calls.get(calls.size() - 2));
        // A country or variant the service lacks is not asked for.
        answers.put("getClientDefaultLanguage", new String[] {"eng", "GBR", "scouse"});
        // LANG_AVAILABLE covers the language only, so the lookup below sends empty country and
        // variant.
        answers.put("isLanguageAvailable", TextToSpeech.LANG_AVAILABLE);
        assertSame(uk, tts.getDefaultVoice());
        assertEquals(Arrays.asList("getDefaultVoiceNameFor", "eng", "", ""), calls.get(calls.size() - 2));

        answers.put("getDefaultVoiceNameFor", "fr-fr");
        // A name that matches none of the listed voices yields null.
        assertNull(tts.getDefaultVoice());
    }
}

/*
 * Records a synthetic square wave through AudioRecorder into query.pcm on external storage, then
 * loads a reference file into SoundAnalyzer and checks that recognition is refused and logged.
 * setUp builds the launcher, sets the query path, writes a three-byte reference file and clears
 * the log. After that, only the DEBUG lines from the test's own calls are read back. AudioSetting
 * raises the calling thread to urgent audio priority, and recordingFinalize restores the default.
 */
package jp.co.calrabex.crayonshinchanrun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Process;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/** Record from the microphone, then match over the Zecho stand-in, whose licence refuses. */
@RunWith(RobolectricTestRunner.class)
public class SoundAnalyzerTest {
	private File query;
	private String reference;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		query = new File(storage, "query.pcm");
		reference = new File(storage, "voice01.tprz").getPath();
		Files.write(new File(reference).toPath(), new byte[] {1, 2, 3});
		ShadowLog.clear();
	}

	@After
	public void clearSource() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Writes little-endian 16-bit samples: a byte index divisible by 4 gets +1000 and the next
	 * sample gets -1000. For example, offset 0 and size 8 give the bytes E8 03 18 FC E8 03 18 FC.
	 * An even offset and size keep the samples aligned and i+1 inside the range.
	 */
	static void squareWave(byte[] data, int offset, int size) {
		for (int i = offset; i < offset + size; i += 2) {
			short sample = (short) (i % 4 == 0 ? 1000 : -1000);
			data[i] = (byte) sample;
			data[i + 1] = (byte) (sample >> 8);
		}
	}

	/**
	 * Collects the messages logged under the DEBUG tag, in order.
	 */
	private List<String> logs() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEBUG")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void recordThenRecognitionIsRefused() throws Exception {
		// The microphone hears a square wave of 16-bit samples: +1000, -1000, ...
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				squareWave(data, offset, size);
				return size;
			}
		});
		AudioRecorder recorder = AudioRecorder.getInstance();
		recorder.AudioSetting();
		assertEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, Process.getThreadPriority(Process.myTid()));
		assertTrue(recorder.StartRecording());
		// With every sample at plus or minus 1000, the input level comes out as 1000.
		assertEquals(1000f, recorder.GetInputLevel(), 0f);
		recorder.StopRecording();
		// StopRecording writes 480000 bytes of the same wave, compared here byte for byte.
		byte[] expected = new byte[480000];
		squareWave(expected, 0, expected.length);
		assertArrayEquals(expected, Files.readAllBytes(query.toPath()));

		SoundAnalyzer analyzer = SoundAnalyzer.getInstance();
		analyzer.ReadTprzOnMemory("user-1", "server-1", new String[] {reference});
		// Recognition returns null and deletes the query file.
		assertNull(analyzer.SoundRecognition());
		assertFalse(query.exists());
		analyzer.ReferenceHandleFinalize();
		recorder.recordingFinalize();
		assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
	}

	@Test
	public void missingReferenceFileIsSkipped() {
		// A reference path that doesn't exist writes no DEBUG line at all.
		SoundAnalyzer.getInstance().ReadTprzOnMemory("user-1", "server-1", new String[] {reference + ".missing"});
		assertEquals(Arrays.asList(), logs());
	}

	@Test
	public void eachRefusalIsLogged() throws Exception {
		SoundAnalyzer analyzer = SoundAnalyzer.getInstance();
		analyzer.ReadTprzOnMemory("user-1", "server-1", new String[] {reference});
		// Writing a short query file lets SoundRecognition run. It logs the load error, then the
		// authentication error, then the finalize error.
		Files.write(query.toPath(), new byte[] {6, 6});
		analyzer.SoundRecognition();
		assertEquals(Arrays.asList("TprzLoad(ID誤り)-7200", "ライブラリ認証エラー", "TprzFinalize erroｒ  = -1"), logs());
	}
}

/*
 * Records one block of microphone audio as 16-bit mono PCM at 48000 Hz, writes it to query.pcm in
 * external storage, and keeps its average loudness. One shared instance holds the recorder, the
 * byte buffer and the output streams. Callers run AudioSetting first, then StartRecording to
 * capture and write the block, and then StopRecording to flush and close the file.
 * recordingFinalize releases the recorder, and GetInputLevel reports the level of the last
 * captured block.
 */
package jp.co.calrabex.crayonshinchanrun;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AudioRecorder {

	private static final String TAG = "DEBUG";
	private static final int frequency = 48000;
	private AudioRecord mAudioRecord;
	private BufferedOutputStream bosRaw;
	private FileOutputStream fosRaw;
	private static int mAudioBufSize;
	private byte[] mAudioBuf;
	private static AudioRecorder instance = null;
	private float inputLevel = 0F;

	public static AudioRecorder getInstance() {
		if (instance == null) {

			instance = new AudioRecorder();
		}
		return instance;
	}

	// ******************************************************************************
	/**
	 * 録音の設定
	 **/
	// ******************************************************************************
	public void AudioSetting() {

		// Any failure is swallowed; if the recorder cannot be built it stays null, and
		// StartRecording then fails and returns false.
		try {
			// This raises the priority of the calling thread only; recordingFinalize resets the
			// priority, so both should run on the same thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			// 480000 bytes hold 240000 16-bit samples, which is five seconds of mono audio at
			// 48000 Hz.
			mAudioBufSize = 480000;

			// バッファサイズ 確保//
			mAudioBuf = new byte[mAudioBufSize];

			// The recorder is built once until recordingFinalize releases it. Later calls replace
			// the byte buffer but keep the recorder.
			if (mAudioRecord == null) {
				// 録音の基本情報を記録//
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						frequency, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize);
			}

		} catch (Exception e) {
		}
	}

	// *********************************************************
	/**
	 * 録音開始
	 **/
	// *********************************************************
	public boolean StartRecording() {
		try {
			// This throws if AudioSetting never built a recorder, so the method returns false.
			mAudioRecord.startRecording();
		} catch (Exception e) {
			return false;
		}

		try {
			String path = "query.pcm";
			File fileRaw = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), path);
			// Passing false overwrites any query.pcm left from an earlier recording.
			fosRaw = new FileOutputStream(fileRaw, false);
			bosRaw = new BufferedOutputStream(fosRaw);
			mAudioRecord.read(mAudioBuf, 0, mAudioBufSize);
			// inputLevel

			long input = 0;
			// Each pair of bytes forms one sample, low byte first. For example, bytes 0x10 and
			// 0xFF give 0xFF10 as a short, which is -240, and this adds 240.
			for (int i = 0; i < mAudioBufSize; i += 2)
				input += Math.abs((short) ((mAudioBuf[i] & 0xFF) | (mAudioBuf[i + 1] << 8)));

			// Average loudness of the 16-bit little-endian samples read. GetInputLevel returns it
			// until the next StartRecording.
			inputLevel = (float) input / (mAudioBufSize / 2);

			// The stream is left open here; StopRecording flushes and closes it.
			bosRaw.write(mAudioBuf);

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// *********************************************************
	/**
	 * 録音終了
	 **/
	// *********************************************************
	public void StopRecording() {
		// stop sits in finally, so the recorder halts even when flushing or closing throws.
		try {
			// ファイルのflushとclose
			bosRaw.flush();
			fosRaw.close();
		} catch (Exception e) {
		} finally {
			mAudioRecord.stop();
		}
	}

	public float GetInputLevel() {
		return inputLevel;
	}

	// ************************************************************************
	/**
	 * Android録音終了ファイナライズ
	 **/
	// ************************************************************************
	public void recordingFinalize() {
		// Clearing the field lets the next AudioSetting build a fresh recorder.
		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
	}

}

/*
 * Matches the query.pcm recording that AudioRecorder writes against reference files loaded through
 * the Zecho library, and returns the file name of the first reference that matches.
 * ReadTprzOnMemory must run first: it stores the user ID and server code and fills the shared
 * array with a handle for each loaded reference. SoundRecognition reads and deletes the recording,
 * feeds it to a new query handle, and searches the references still in the array.
 * ReferenceHandleFinalize deletes any leftover recording and releases the remaining reference
 * handles.
 */
package jp.co.calrabex.crayonshinchanrun;

import android.os.Environment;
import android.util.Log;

import com.zetabridge.soundrc.Zecho;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundAnalyzer {
	/**
	 * Slots are null for unused positions and for references already matched by SoundRecognition.
	 */
	private TprzStruct[] tprzStructArray = null;
	private String userId = null;
	private String serverCode = null;
	private static SoundAnalyzer instance = null;

	private static final String TAG = "DEBUG";

	// *******************************************************************
	/**
	 * 構造体
	 */
	// *******************************************************************
	private class TprzStruct {
		/**
		 * Pairs a reference file's name with the library handle returned for it.
		 */
		public TprzStruct(String _tprzReferenceFileName,
				int _tprzReferenceHandle) {
			tprzReferenceFileName = _tprzReferenceFileName;
			tprzHandle = _tprzReferenceHandle;
		}

		private String tprzReferenceFileName;
		private int tprzHandle;
	}

	public static SoundAnalyzer getInstance() {
		if (instance == null) {

			instance = new SoundAnalyzer();
		}
		return instance;
	}


	// *******************************************************************
	/**
	 * Tprzファイルのメモリ上への読み込み
	 */
	// *******************************************************************
	public void ReadTprzOnMemory(String _userId, String _serverCode,
			String[] filePaths) {
		// The array has one slot per path, but loaded entries are packed from slot 0. For example,
		// three paths with the middle file missing fill slots 0 and 1, and slot 2 stays null.
		tprzStructArray = new TprzStruct[filePaths.length]; // 参照としたtrprzファイル名リストをもつ
		int arraySize = 0;
		int errorCode = 0;
		userId = _userId;
		serverCode = _serverCode;
		for (String filePath : filePaths) {
			File referenceFile = new File(filePath);
			if (referenceFile.exists()) {
				// This one-element array receives the handle created by TprzLoad.
				int hTmpTpr[] = new int[1];
				errorCode = Zecho.TprzLoad(hTmpTpr, filePath, userId,
						serverCode);
				// Any nonzero code logs a message and stops loading. References loaded so far stay
				// in the array, and later files are skipped; the listed codes differ only in their
				// log text.
				if (errorCode != 0) {
					if (errorCode == -7100) {
						Log.e(TAG, "TprzLoad(期限切れ)"
								+ errorCode);
						return;
					} else if (errorCode == -7200) {
						Log.e(TAG, "TprzLoad(ID誤り)"
								+ errorCode);
						return;

					} else if (errorCode == -10000) {
						Log.e(TAG, "TprzLoad(ID長過値)"
								+ errorCode);
						return;
					} else if (errorCode == -10001) {
						Log.e(TAG, "TprzLoad(サーバコード期限切れ)"
								+ errorCode);
						return;
					} else {
						Log.e(TAG, "TprzLoad error"
								+ errorCode);
						return;
					}
				}
				tprzStructArray[arraySize] = new TprzStruct(
						referenceFile.getName(), hTmpTpr[0]);
				arraySize++;
			}
		}
	}

	// *******************************************************************
	/**
	 * 音声認証
	 */
	// *******************************************************************
	public String SoundRecognition() {
		FileInputStream fis = null; // 録音データ
		BufferedInputStream in = null; // 録音データ
		int nRawSize = 0;
		byte[] p_pcm;
		int[] phTprQuery = new int[1];
		int errorCode = 0;
		String recognisedTprzFileName = null;

		String path = "query.pcm";
		final File fileRaw = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), path);
		try {
			fis = new FileInputStream(fileRaw);
			in = new BufferedInputStream(fis);
			// 録音データの全容量を取得//
			nRawSize = fis.available();
			// 録音データを取得//
			p_pcm = new byte[nRawSize];
			in.read(p_pcm, 0, nRawSize);
			fis.close();
			fis = null;

			// The rate of 48000 matches the rate AudioRecorder records at. This call gets the
			// server code but null in place of the user ID.
			errorCode = Zecho.TprzInitialize(phTprQuery, 1, 48000, null,
					serverCode);
			if (0 == errorCode) {
				// 録音データを投入
				errorCode = Zecho.TprzPutData(phTprQuery[0], p_pcm, nRawSize);
				if (0 == errorCode) {

					int[] t_start_time = new int[1];
					int[] t_score = new int[1];
					// References are tried in array order, so the earliest matching slot wins.
					for (int i = 0; i < tprzStructArray.length; i++) {
						if (tprzStructArray[i] != null) {
							int searchResult = 1;
							int nTprMode = 0;
							searchResult = Zecho.TprzSearch(phTprQuery[0],
									tprzStructArray[i].tprzHandle,
									t_start_time, t_score, nTprMode);
							// A result of 1 counts as a match. That reference's handle is released
							// and its slot cleared, so later searches skip it and
							// ReferenceHandleFinalize does not release it again.
							if (searchResult == 1) {
								// 認識済みの参照は解放して以後の検索から外す
								Zecho.TprzFinalize(tprzStructArray[i].tprzHandle);
								recognisedTprzFileName = tprzStructArray[i].tprzReferenceFileName;
								tprzStructArray[i] = null;
								break;
							}
						}
					}
				} else {
					Log.d(TAG, "TprPutData error = "
							+ errorCode);
				}
			} else {
				if (-10001 == errorCode) {
					Log.d(TAG, "ライブラリ認証エラー");
				}
			}
			// The query handle is finalized on every path that gets past reading the file.
			errorCode = Zecho.TprzFinalize(phTprQuery[0]);
			if (errorCode != 0) {
				Log.d(TAG, "TprzFinalize erroｒ  = "
						+ errorCode);
			}

		} catch (final IOException e) {
			Log.e(TAG, "IOException" + e.getMessage());

		} catch (final RuntimeException e) {
			Log.e(TAG, "RuntimeException:" + e.getMessage());
			
		} finally {
			// The recording is deleted even after an exception, so each recognition needs a fresh
			// StartRecording.
			if(fileRaw.exists())
			{
				fileRaw.delete();
			}
		}
		
		// This is null when the file cannot be read, a library call fails, or no reference
		// matches.
		return recognisedTprzFileName;


	}

	// *********************************************************
	/**
	 * 参照TPRハンドルファイナライズ
	 **/
	// *********************************************************
	public void ReferenceHandleFinalize() {
		// This removes any recording that SoundRecognition did not consume.
		String path = "query.pcm";
		final File fileRaw = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), path);
		if (fileRaw.exists()) {
			fileRaw.delete();
		}
		// This must follow ReadTprzOnMemory, because the array is null until that method runs.
		for (int i = 0; i < tprzStructArray.length; i++) {
			if (tprzStructArray[i] != null) {
				Zecho.TprzFinalize(tprzStructArray[i].tprzHandle);
			}
		}

	}

}

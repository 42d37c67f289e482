/*
 * Calls each BsmoChatWapi request against PlatformServer after logging in through the SDK, and
 * checks BsmoChatHelper's text helpers. Each request answers through a PlatformCallsTest Result,
 * which the test awaits and then reads as value, error and status. setUp starts Dranobex, adds two
 * users and a room holding both, and logs in as user 42, so every call runs as that user. The
 * server is stopped once, after all tests.
 */
package jp.dranobex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tallerex.dranobex.sdk.android.api.PlatformCallsTest;
import com.tallerex.dranobex.sdk.android.api.PlatformCallsTest.Result;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.PlatformServer;

/** The chat calls over the server stand-in, and BsmoChatHelper. */
@RunWith(RobolectricTestRunner.class)
public class BsmoChatWapiTest {

	Activity activity;
	/**
	 * JUnit builds a new test object for each method, so each test gets its own wapi.
	 */
	BsmoChatWapi wapi = new BsmoChatWapi();

	@Before
	public void setUp() throws Exception {
		activity = PlatformCallsTest.startDranobex();
		PlatformServer.addUser("tok-1", "42", "Shin");
		PlatformServer.addUser("tok-2", "43", "Kazama");
		PlatformServer.addRoom("r1", "Kasukabe", "42", "43");
		PlatformCallsTest.login(activity, "tok-1", "42", "Shin");
	}

	@AfterClass
	public static void stopServer() {
		PlatformServer.stop();
	}

	@Test
	public void roomInfoRenameAndLeave() throws Exception {
		Result<BsmoChatWapi.ChatRoomInfo> info = new Result<BsmoChatWapi.ChatRoomInfo>();
		wapi.getChatRoomInfo("r1", info);
		assertEquals("Kasukabe", info.await().value.roomNm);
		// The nickname in the room info is the logged-in user's.
		assertEquals("Shin", info.value.nickname);
		assertEquals("42", info.value.roomOwnerId);
		assertEquals(2, info.value.chatMembers.size());
		Result<Integer> rename = new Result<Integer>(), noRet = new Result<Integer>();
		wapi.changeRoomName("r1", "Defense Force", rename);
		assertEquals(Integer.valueOf(0), rename.await().value);
		// A null room id gives 1 from changeRoomName, not the 0 of a rename that succeeds.
		wapi.changeRoomName(null, "x", noRet);
		assertEquals(Integer.valueOf(1), noRet.await().value);
		Result<Boolean> leave = new Result<Boolean>();
		wapi.leaveMember("r1", "43", leave);
		assertTrue(leave.await().value);
		Result<BsmoChatWapi.ChatRoomInfo> after = new Result<BsmoChatWapi.ChatRoomInfo>();
		wapi.getChatRoomInfo("r1", after);
		assertEquals("Defense Force", after.await().value.roomNm);
		assertEquals(1, after.value.chatMembers.size());
		Result<Boolean> leaveSelf = new Result<Boolean>();
		// Once the logged-in user has also left, room info answers status 200 with error 400. A
		// null room id gives error 999.
		wapi.leaveMember("r1", "42", leaveSelf);
		leaveSelf.await();
		Result<BsmoChatWapi.ChatRoomInfo> notMember = new Result<BsmoChatWapi.ChatRoomInfo>();
		wapi.getChatRoomInfo("r1", notMember);
		assertEquals(400, notMember.await().error);
		assertEquals(200, notMember.status);
		Result<BsmoChatWapi.ChatRoomInfo> noRoom = new Result<BsmoChatWapi.ChatRoomInfo>();
		wapi.getChatRoomInfo(null, noRoom);
		assertEquals(999, noRoom.await().error);
	}

	@Test
	public void pushedMessagesComeBackAsLogsAndNewLogs() throws Exception {
		for (String message : new String[] { "Hi", "Ora" }) {
			Result<Boolean> push = new Result<Boolean>();
			wapi.pushMessage("r1", message, push);
			assertTrue(push.await().value);
		}
		Result<ArrayList<BsmoChatWapi.ChatPost>> logs = new Result<ArrayList<BsmoChatWapi.ChatPost>>();
		// With these arguments both posts come back in push order, each carrying the poster's
		// nickname.
		wapi.getChatLogs("r1", null, 0, true, logs);
		assertEquals(2, logs.await().value.size());
		assertEquals("Hi", logs.value.get(0).message);
		assertEquals("Shin", logs.value.get(0).nickname);
		Result<ArrayList<BsmoChatWapi.ChatPost>> newer = new Result<ArrayList<BsmoChatWapi.ChatPost>>();
		// Asking for posts newer than the first returns only the second.
		wapi.getNewChatLogs("r1", logs.value.get(0), newer);
		assertEquals(1, newer.await().value.size());
		assertEquals("Ora", newer.value.get(0).message);
		Result<ArrayList<BsmoChatWapi.ChatPost>> lastMonth = new Result<ArrayList<BsmoChatWapi.ChatPost>>();
		// With 1 and false instead of 0 and true, no post comes back.
		wapi.getChatLogs("r1", null, 1, false, lastMonth);
		assertEquals(0, lastMonth.await().value.size());
	}

	@Test
	public void oneTimeHashPenaltyAndDeviceToken() throws Exception {
		Result<String> hash = new Result<String>();
		wapi.getOneTimeHash(hash);
		assertEquals(32, hash.await().value.length());
		Result<Boolean> device = new Result<Boolean>();
		wapi.regDeviceToken("dev-1", device);
		assertTrue(device.await().value);
		// The token reaches the server as the device_token parameter of the registration request.
		assertEquals("dev-1", PlatformServer.lastRequest("/rest/wapi_device/reg_device_token/").params.get("device_token"));
		// Giving user 42 a penalty of 2 makes getPenaltyInfo return 2. After that, the one-time
		// hash request fails with error 999 at status 200.
		PlatformServer.penalties.put("42", 2);
		Result<Integer> penalty = new Result<Integer>();
		wapi.getPenaltyInfo(penalty);
		assertEquals(Integer.valueOf(2), penalty.await().value);
		Result<String> refused = new Result<String>();
		wapi.getOneTimeHash(refused);
		assertEquals(999, refused.await().error);
		assertEquals(200, refused.status);
	}

	@Test
	public void imageUploadedThenDownloadedToTheCache() throws Exception {
		File png = new File(activity.getCacheDir(), "shot.png");
		// The image starts with the bytes 0x89 'P' 'N' 'G' and is accepted, while a plain text
		// file is refused with error 999.
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2 });
		Result<String> up = new Result<String>();
		wapi.uploadImg("42", png.getPath(), up);
		assertTrue(up.await().value.startsWith("https://imgup.chat-service.example/image/get/"));
		Result<Boolean> down = new Result<Boolean>();
		// downloadImg writes to the cache path with the given number appended, here 7, as the
		// byte-for-byte comparison shows.
		wapi.downloadImg(7, up.value, down);
		assertTrue(down.await().value);
		File cached = new File(BsmoChatHelper.getCacheFilePath() + "7");
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(cached.toPath()));
		assertTrue(cached.delete());
		File text = new File(activity.getCacheDir(), "note.txt");
		Files.write(text.toPath(), new byte[] { 'h', 'i' });
		Result<String> notImage = new Result<String>();
		wapi.uploadImg("42", text.getPath(), notImage);
		assertEquals(999, notImage.await().error);
	}

	@Test
	public void avatarDownloadedAndIdLeavingTheFolderSkipped() throws Exception {
		PlatformServer.avatars.put("43", new byte[] { 1, 2, 3 });
		// The id that climbs out of the avatar folder gets status -100 and writes no file. It also
		// never reaches the server: only one avatar request, the one for 43, is recorded.
		PlatformServer.avatars.put("../evil", new byte[] { 6, 6, 6 });
		Result<String> evil = new Result<String>(), avatar = new Result<String>();
		wapi.downloadAvatar("../evil", evil);
		wapi.downloadAvatar("43", avatar);
		assertEquals("43", avatar.await().value);
		File cached = new File(BsmoChatHelper.getAvatarCacheFilePath() + "43");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(cached.toPath()));
		assertTrue(cached.delete());
		assertEquals(-100, evil.status);
		assertFalse(new File(BsmoChatHelper.getAvatarCacheFilePath() + "../evil").exists());
		assertEquals(1, PlatformServer.requests.stream().filter(r -> r.path.startsWith("/image/avatar/")).count());
	}

	@Test
	public void emojiReplacedAndNicknameTrimmed() {
		// A surrogate-pair emoji and a private-use character are each replaced with 〓. A newline
		// is kept, and null passes through.
		assertEquals("a〓b〓c", BsmoChatHelper.replaceEmoji("a\uD83D\uDE00b\uE63Ec"));
		assertEquals("あ\n〓", BsmoChatHelper.replaceEmoji("あ\n\uE63E"));
		assertNull(BsmoChatHelper.replaceEmoji(null));
		// Names longer than 14 UTF-16 characters are cut to 14 and given …, so 17 letters keep the
		// first 14. A 7-character name is unchanged.
		assertEquals("abcdefghijklmn…", BsmoChatHelper.trimNickname("abcdefghijklmnopq"));
		assertEquals("しんのすけです", BsmoChatHelper.trimNickname("しんのすけです"));
		// Eight emoji take 16 UTF-16 characters, so the cut at 14 keeps seven whole pairs.
		String smiles = new String(new char[8]).replace("\0", "\uD83D\uDE00");
		assertEquals(smiles.substring(0, 14) + "…", BsmoChatHelper.trimNickname(smiles));
	}
}

/*
 * Wraps the chat server's HTTP endpoints. Each public method builds a string-to-string parameter
 * map, starts an asynchronous request and turns the JSON or file result into ChatRoomInfo,
 * ChatPost lists or a single value for the caller's listener. Transport errors are forwarded
 * unchanged to the listener, while some methods turn a reply missing a field into error code 999.
 * Image and avatar downloads write to a name ending in "$" and rename the file only after the
 * download finishes. The shared mRequest serves most calls, and one BsmoAvatar is created lazily
 * and reused.
 */
package jp.dranobex.chat;

import com.tallerex.dranobex.sdk.android.api.BsmoAvatar;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チャットルームWAPIアクセスクラス
 */
public class BsmoChatWapi
{
	/** ネットワークアクセス用クラス */
	BsmoRequestDownloader	mRequest = new BsmoRequestDownloader();

	/** アバター共通クラス */
	BsmoAvatar mAvatar = null;

	/** チャットルーム情報 */
	public static class ChatRoomInfo
	{
		/** チャットルームID */
		public String chatRoomId;
		/** ユーザID */
		public String memberId;
		/** ユーザニックネーム */
		public String nickname;
		/** ルームオーナーID */
		public String roomOwnerId;
		/** 接続先サーバURL */
		public String serverUrl;
		/** チャットルーム名 */
		public String roomNm;
		/** チャットメンバーリスト */
		public ArrayList<ChatMember> chatMembers;
	}

	/**
	 * チャットルーム内メンバー
	 */
	public static class ChatMember
	{
		/** ID */
		public String id;
		/** ニックネーム */
		public String nickname;
	}

	/**
	 * チャットログ情報
	 */
	public static class ChatPost
	{
		/** チャット投稿ID */
		public long chatPostId;
		/** 投稿タイプID */
		public String postTypeId;
		/** 投稿ユーザID */
		public String memberId;
		/** ニックネーム */
		public String nickname;
		/** 投稿内容 */
		public String message;
		/** 画像URL */
		public String imgUrl;
		/** 投稿データベース登録日付 */
		public Date created;
		/** 投稿削除日付　*/
		public Date	deleted;
		/** シャウトフラグ */
		public int shoutFlg;
	}

	/* ===== コンシューマInterface ===== */
	/**
	 *ユーザのチャットルーム情報取得
	 */
	public void getChatRoomInfo(String chatRoomId, final BsmoOnRequestResultListener<ChatRoomInfo> listener)
	{
		HashMap<String,String> param = new HashMap<String, String>();
		param.put("chat_room_id", chatRoomId);

		// Fetch calls use the NoNotification request variant, while pushMessage and regDeviceToken
		// use startRequestResponseBodyJson.
		mRequest.startRequestResponseBodyJsonNoNotification(
				"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_GET_ROOM_INFO,
				param,
				new BsmoOnRequestResultListener<JSONObject>()
				{
					@Override
					public void onError(int errorCode, int resultCode)
					{
						listener.onError(errorCode, resultCode);
					}

					@Override
					public void onResponse(int resultCode, JSONObject responseObject)
					{
						ChatRoomInfo	chatRoomInfo;

						chatRoomInfo = new ChatRoomInfo();
						// The member list starts empty, so a reply with zero members still yields
						// a non-null list.
						chatRoomInfo.chatMembers = new ArrayList<ChatMember>();

						try
						{
								int ret = responseObject.getInt("ret");
								// Only ret 400 (BSMO_WAPI_RESULT_NG_NOT_CHAT_MEMBER) is treated as
								// refusal, and that ret value is sent as the error code. Every
								// other ret value, including other NG codes, goes on to parsing.
								if(BsmoChatConstant.BSMO_WAPI_RESULT_NG_NOT_CHAT_MEMBER != ret)
								{
									chatRoomInfo.memberId = responseObject.getString("member_id");
									JSONObject roomInfo = responseObject.getJSONObject("chat_room_info");
									// The owner comes from chat_room_info.member_id, while the
									// caller's own id comes from the top-level member_id.
									chatRoomInfo.roomOwnerId = roomInfo.getString("member_id");
									chatRoomInfo.serverUrl = roomInfo.getString("server_url");
									chatRoomInfo.roomNm = roomInfo.getString("room_nm");
									JSONArray members = responseObject.getJSONArray("chat_members");
									for(int count = 0; count < members.length(); count++)
									{
										JSONObject jMember = members.getJSONObject(count);
										ChatMember member = new ChatMember();
										member.id = jMember.getString("id");
										member.nickname = jMember.getString("nickname");
										// The caller's nickname is filled only if their id appears
										// in chat_members, so otherwise it stays null. If several
										// entries match, the last one wins.
										if(member.id.equals(chatRoomInfo.memberId))
										{
											// ユーザの場合
											chatRoomInfo.nickname = member.nickname;
										}
										chatRoomInfo.chatMembers.add(member);
									}
									listener.onResponse(resultCode, chatRoomInfo);
								}
								else
								{
									// チャットメンバーではない
									listener.onError(ret, resultCode);
								}
						}
						catch (JSONException e)
						{
							// A reply without one of the fields is reported as error code 999.
							e.printStackTrace();
							listener.onError(999, resultCode);
						}
					}
				}
			);
	}

	/**
	 *チャットログ情報取得
	 *@param chatRoomId チャットルームID
	 *@param chatPostId 最後のポストID
	 *@param pastMonth 過去何ヶ月目のログ
	 *@param isGetFirst 初回取得か
	 */
	public void getChatLogs(
		String chatRoomId,
		Long chatPostId,
		int pastMonth,
		boolean isGetFirst,
		final BsmoOnRequestResultListener<ArrayList<ChatPost>> listener){

		HashMap<String,String> param = new HashMap<String, String>();
		param.put("chat_room_id", chatRoomId);
		// The post id is an optional cursor, and a null value sends no chat_post_id at all.
		if(chatPostId != null)
		{
			param.put("chat_post_id", String.valueOf(chatPostId));
		}
		// 起点タイムスタンプ
		Calendar cFromTime =  Calendar.getInstance();
		if(isGetFirst )
		{
			// 初回取得の場合は、前日
			int	nowDate = cFromTime.get(Calendar.DAY_OF_MONTH);
			// On the 1st of the month this sets the day to 0, which the lenient Calendar rolls
			// back to the last day of the previous month. For example, the 1st of one month
			// becomes the last day of the month before it.
			cFromTime.set(Calendar.DAY_OF_MONTH, nowDate - 1);
		}
		else
		{
			// 基本的は対象月1日
			cFromTime.set(Calendar.DAY_OF_MONTH, 1);
			// With pastMonth 0 and no cursor, only "from" is sent, as the 1st of the current
			// month, and no "to" bound is added.
			if(pastMonth > 0 || chatPostId != null)
			{
				/** 終点日付:対象月の末日23:59:59 */
				cFromTime.add(Calendar.MONTH, -pastMonth);
				Calendar cToTime = Calendar.getInstance();
				// The end bound goes one month less far back, is set to day 1 at 00:00:00 and then
				// has one second subtracted. With pastMonth 2 that gives 23:59:59 on the last day
				// of the month two back. Milliseconds are left as they were, but the format drops
				// them.
				cToTime.add(Calendar.MONTH, -pastMonth + 1);
				cToTime.set(Calendar.DAY_OF_MONTH, 1);
				cToTime.set(Calendar.HOUR_OF_DAY, 0);
				cToTime.set(Calendar.MINUTE, 0);
				cToTime.set(Calendar.SECOND, 0);
				cToTime.add(Calendar.SECOND, -1);
				param.put("to", BsmoChatConstant.BSMO_CHAT_DATETIME_FORMAT.format(new Date(cToTime.getTimeInMillis())));
			}
		}
		param.put("count", String.valueOf(BsmoChatConstant.BSMO_CHAT_GET_LOGS_DEFAULT_COUNT));
		// "from" is sent as a date only, so in the first-fetch case it is yesterday's date,
		// whatever the current time.
		param.put("from", BsmoChatConstant.BSMO_CHAT_DATE_FORMAT.format(new Date(cFromTime.getTimeInMillis())));

		// The callback fills this list only when the whole reply parses.
		final ArrayList<ChatPost> chatPostList = new ArrayList<ChatPost>();

		mRequest.startRequestResponseBodyJsonNoNotification(
			"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_GET_LOGS,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					try
					{
						JSONArray chatPosts = responseObject.getJSONArray("chat_posts");
						for(int count = 0; count < chatPosts.length(); count++)
						{
							JSONObject jPost = chatPosts.getJSONObject(count);
							ChatPost post = new ChatPost();
							// The id arrives as a string and is parsed. A non-numeric id throws
							// NumberFormatException, which neither catch clause below handles.
							post.chatPostId = Long.parseLong(jPost.getString("id"));
							post.postTypeId = jPost.getString("post_type_id");
							post.memberId = jPost.getString("member_id");
							post.nickname = jPost.getString("nickname");
							// isNull is true both for a JSON null and for a missing key, and in
							// either case the field stays null.
							if(!jPost.isNull("message"))
							{
								post.message = jPost.getString("message");
							}
							if(!jPost.isNull("img_url"))
							{
								post.imgUrl = jPost.getString("img_url");
							}
							String dateText = jPost.getString("created");
							post.created = BsmoChatConstant.BSMO_CHAT_DATETIME_FORMAT.parse(dateText);
							if(!jPost.isNull("deleted"))
							{
								dateText = jPost.getString("deleted");
								post.deleted = BsmoChatConstant.BSMO_CHAT_DATETIME_FORMAT.parse(dateText);
							}
							// shout_flg is also read as a string and then parsed to int.
							post.shoutFlg = Integer.parseInt(jPost.getString("shout_flg"));
							chatPostList.add(post);
						}
						// The listener is called only after every post has parsed, and the return
						// skips the catch blocks.
						listener.onResponse(resultCode, chatPostList);
						return;
					}
					catch (ParseException e)
					{
						// On ParseException or JSONException the error is only printed, so the
						// caller receives neither onResponse nor onError.
						e.printStackTrace();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		);
	}

	/**
	 *新しいログ取得
	 *@param chatRoomId チャットルームID
	 *@param lastPost 最後のポスト
	 */
	public void getNewChatLogs(
		String chatRoomId,
		ChatPost lastPost,
		final BsmoOnRequestResultListener<ArrayList<ChatPost>> listener){

		// lastPost and its created date must be non-null, because both are read before any request
		// starts.
		String lastPostId = String.valueOf(lastPost.chatPostId);
		String postDate = BsmoChatConstant.BSMO_CHAT_DATETIME_FORMAT.format(lastPost.created);

		HashMap<String,String> param = new HashMap<String, String>();
		param.put("chat_room_id", chatRoomId);

		param.put("chat_post_id", lastPostId);
		// Unlike getChatLogs, "from" here carries the full time of the last post, and no "to"
		// bound is sent to the same endpoint.
		param.put("from", postDate);
		param.put("count", String.valueOf(BsmoChatConstant.BSMO_CHAT_GET_LOGS_DEFAULT_COUNT));

		final ArrayList<ChatPost> chatPostList = new ArrayList<ChatPost>();

		mRequest.startRequestResponseBodyJsonNoNotification(
			"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_GET_LOGS,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					try
					{
						// This parsing matches getChatLogs field for field, so a change to the
						// reply format must be made in both places.
						JSONArray chatPosts = responseObject.getJSONArray("chat_posts");
						for(int count = 0; count < chatPosts.length(); count++)
						{
							JSONObject jPost = chatPosts.getJSONObject(count);
							ChatPost post = new ChatPost();
							post.chatPostId = Long.parseLong(jPost.getString("id"));
							post.postTypeId = jPost.getString("post_type_id");
							post.memberId = jPost.getString("member_id");
							post.nickname = jPost.getString("nickname");
							if(!jPost.isNull("message"))
							{
								post.message = jPost.getString("message");
							}
							if(!jPost.isNull("img_url"))
							{
								post.imgUrl = jPost.getString("img_url");
							}
							String dateText = jPost.getString("created");
							post.created = BsmoChatConstant.BSMO_CHAT_DATETIME_FORMAT.parse(dateText);
							if(!jPost.isNull("deleted"))
							{
								dateText = jPost.getString("deleted");
								post.deleted = BsmoChatConstant.BSMO_CHAT_DATETIME_FORMAT.parse(dateText);
							}
							post.shoutFlg = Integer.parseInt(jPost.getString("shout_flg"));
							chatPostList.add(post);
						}
						listener.onResponse(resultCode, chatPostList);
						return;
					}
					catch (ParseException e)
					{
						// As in getChatLogs, a parse failure only prints the error and leaves the
						// listener uncalled.
						e.printStackTrace();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		);
	}

	/**
	 * チャットルーム名編集
	 */
	public void changeRoomName(String chatRoomId, String roomNm, final BsmoOnRequestResultListener<Integer> listener)
	{
		// 投稿データ生成
		HashMap<String,String> param = new HashMap<String, String>();
		param.put("chat_room_id", chatRoomId);
		param.put("room_nm", roomNm);
		mRequest.startRequestResponseBodyJsonNoNotification(
			"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_CHANGE_ROOM_NAME,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					try
					{
							int ret = responseObject.getInt("ret");
							// The raw ret code goes to the caller, which must compare it against
							// the result codes itself.
							listener.onResponse(resultCode, ret);
					}
					catch (JSONException e)
					{
						// 普通入りませんが・・・
						e.printStackTrace();
						// A reply without ret is still delivered through onResponse, with the
						// value 1 instead of an error.
						listener.onResponse(resultCode, 1);
					}
				}
		});
	}
	/**
	 * 退会
	 * */
	public void leaveMember(String chatRoomId, String memberId, final BsmoOnRequestResultListener<Boolean> listener)
	{
		// 投稿データ生成
		HashMap<String,String> param = new HashMap<String, String>();
		param.put("chat_room_id", chatRoomId);
		param.put("target_id", memberId);
		mRequest.startRequestResponseBodyJsonNoNotification(
			"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_LEAVE_MEMBER,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					// The reply body is not inspected, so any response that reaches onResponse is
					// reported as true.
					listener.onResponse(resultCode, true);
				}
			});
	}

	/**
	 * メッセージ送信
	 */
	public void pushMessage(String chatRoomId, String message, final BsmoOnRequestResultListener<Boolean> listener)
	{
		// 投稿データ生成
		HashMap<String,String> param = new HashMap<String, String>();
		param.put("chat_room_id", chatRoomId);
		param.put("message", message);
		mRequest.startRequestResponseBodyJson(
				"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_PUSH,
				param,
				new BsmoOnRequestResultListener<JSONObject>()
				{
					@Override
					public void onError(int errorCode, int resultCode)
					{
						listener.onError(errorCode, resultCode);
					}

					@Override
					public void onResponse(int resultCode, JSONObject responseObject)
					{
						// As in leaveMember, success is reported without reading the reply.
						listener.onResponse(resultCode, true);
					}
		});
	}
	/**
	 * ワンタイムキーの取得
	 */
	public void getOneTimeHash(final BsmoOnRequestResultListener<String> listener)
	{
		// No parameters are sent; the map stays empty.
		HashMap<String,String> param = new HashMap<String, String>();
		mRequest.startRequestResponseBodyJsonNoNotification(
			"https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_ISSUE_ONE_TIME_HASH,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					try
					{
						String oneTimeHash = responseObject.getString("one_time_hash");
						listener.onResponse(resultCode,oneTimeHash);
					}
					catch (JSONException e)
					{
						// A reply without one_time_hash is reported as error code 999, without
						// logging.
						listener.onError(999, resultCode);
					}
				}
			});
	}

	/**
	 * 画像アップロード
	 *@param memberId ユーザID
	 *@param imgPath ローカルパス
	 */
	public void uploadImg(String memberId, String imgPath, final BsmoOnRequestResultListener<String> listener)
	{
			HashMap<String,String> param = new HashMap<String, String>();
			param.put("memberId", memberId);
			param.put("imageFile", "file://" + imgPath);

			mRequest.startRequestResponseBodyJsonNoNotification(
				BsmoChatConstant.IMG_WAPI,
				param,
				new BsmoOnRequestResultListener<JSONObject>()
				{
					@Override
					public void onError(int errorCode, int resultCode)
					{
						listener.onError(errorCode, resultCode);
					}

					@Override
					public void onResponse(int resultCode, JSONObject responseObject)
					{
						try
						{
							String linkUrl = responseObject.getString("linkUrl");
							// The uploaded image's link comes from linkUrl, and a missing field
							// becomes error 999.
							listener.onResponse(resultCode,linkUrl);
						}
						catch(JSONException e)
						{
							listener.onError(999, resultCode);
						}
						
					}
			});
	}

	/**
	 * 画像DOWNLOAD
	 * @param chatPostId ポストID
	 * @param imgUrl 画像URL
	 */
	public void downloadImg(long chatPostId, String imgUrl, final BsmoOnRequestResultListener<Boolean> listener)
	{
			final String	saveFile;
			final String	imgFile;

			String cacheFolder = BsmoChatHelper.getCacheFilePath();
			// The cache path already ends in "/". For example, chatPostId 42 downloads to
			// "<cache>42$" and is renamed to "<cache>42".
			saveFile = cacheFolder + chatPostId + "$";
			imgFile = cacheFolder + chatPostId;
			// サムネイル画像ダウンロード
			HashMap<String,String> param = new HashMap<String, String>();
			File dir = new File(cacheFolder);
			// The folder must exist before the downloader writes the "$" file into it.
			if(!dir.exists())
			{
				dir.mkdirs();
			}

			mRequest.startRequestResponseFile(
				imgUrl,
				param,
				saveFile,
				new BsmoOnRequestResultListener<String>() {
						@Override
					public void onError(int errorCode, int resultCode)
						{
							BsmoLogUtil.d("download image error", String.valueOf(errorCode));
							listener.onError(errorCode, resultCode);
						}

						@Override
					public void onResponse(int resultCode, String rslt) {
							// サムネイル画像ダウンロード完了:名前修正
							BsmoLogUtil.d("download image done rename", saveFile + "=>" +imgFile);
							// The boolean from renameTo is not checked, so the listener receives
							// true whatever the rename outcome. Unlike downloadAvatar, an existing
							// target file is not deleted first.
							new File(saveFile).renameTo(new File(imgFile));
							listener.onResponse(resultCode, true);
						}
				});
	}

	/**
	 * アバターDOWNLOAD
	 * @param memberId ユーザID
	 */
	public void downloadAvatar(String memberId, final BsmoOnRequestResultListener<String> listener)
	{
		String cacheFolder = BsmoChatHelper.getAvatarCacheFilePath();
		File dir = new File(cacheFolder);
		if(!dir.exists())
		{
			dir.mkdirs();
		}

		// One BsmoAvatar is created on the first call and kept for later calls on this instance.
		if (mAvatar == null) {
			mAvatar = new BsmoAvatar();
		}

		mAvatar.getAvatar(memberId, "bustup", "middle",
			new BsmoOnRequestResultListener<BsmoResponseListObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					BsmoLogUtil.d("get avatar error", String.valueOf(errorCode));
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, BsmoResponseListObject responseObj)
				{
					int	totalCnt;

					// The loop runs totalResults times over entry, so entry must hold at least
					// that many items.
					totalCnt = responseObj.totalResults;

					for (int i = 0 ; i < totalCnt; i++)
					{
						HashMap<String, String> resItem = responseObj.entry.get(i);
						final String imgUrl = resItem.get("url");
						// This memberId comes from the reply's userId and shadows the parameter.
						// It names the cache file and is the value passed to the listener.
						final String memberId = resItem.get("userId");

						BsmoLogUtil.d("memberId :avatar url" , "memberId:" + memberId + " , url:" + imgUrl);

						final String saveFile = cacheFolder + memberId + "$";
						final String imgFile = cacheFolder + memberId;
						// Because the reply's userId builds the file path, the canonical path must
						// lie under the avatar folder. An id resolving elsewhere, for example
						// through "../", is skipped with no callback for that entry.
						if (!isInsideFolder(new File(cacheFolder), new File(imgFile)))
						{
							BsmoLogUtil.d("invalid avatar member id", String.valueOf(memberId));
							continue;
						}
						// Each entry gets a fresh downloader instead of the shared mRequest.
						BsmoRequestDownloader request = new BsmoRequestDownloader();
						// アバター画像ダウンロード
						HashMap<String,String> param = new HashMap<String, String>();
						request.startRequestResponseFile(
							imgUrl,
							param,
							saveFile,
							new BsmoOnRequestResultListener<String>() {
									@Override
								public void onError(int errorCode, int resultCode)
									{
										BsmoLogUtil.d("download image error", String.valueOf(errorCode));
										// The listener is called once per entry, so one getAvatar
										// reply can produce several onError or onResponse calls.
										listener.onError(errorCode, resultCode);
									}

									@Override
								public void onResponse(int resultCode, String rslt) {
										// アバター画像ダウンロード完了:名前修正
										File	newFile;
										newFile = new File(imgFile);
										// The old cached avatar is deleted first, so the rename
										// can put the new download in its place.
										if (newFile.exists())
										{
											newFile.delete();
										}
										BsmoLogUtil.d("download image done rename", saveFile + "=>" +imgFile);
										new File(saveFile).renameTo(new File(imgFile));
										// The entry's memberId lets the caller tell which avatar
										// finished.
										listener.onResponse(resultCode,memberId);
									}
							});
					}
				}
			});
	}

	/**
	 * ファイルがフォルダ直下以下にあるか判定
	 */
	private static boolean isInsideFolder(File dir, File file)
	{
		try
		{
			// A trailing separator is added, so a sibling folder with the same prefix (for example
			// "avater2/" against "avater/") fails the check, and so does the folder itself.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			// A path that cannot be canonicalized counts as outside the folder.
			return false;
		}
	}

	/**
	 * 通知登録データ保存
	 */
	public void regDeviceToken(String deviceToken, final BsmoOnRequestResultListener<Boolean> listener)
	{
		HashMap<String,String> param = new HashMap<String, String>();
		// The device type is sent as the fixed value "2" together with the token.
		param.put("device_type_id", "2");
		param.put("device_token", deviceToken);

		mRequest.startRequestResponseBodyJson(
			"https://api.chat-service.example/" + BsmoChatConstant.DEVICE_WAPI_REG,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					// The reply body is not read, and success is reported as true.
					listener.onResponse(resultCode, true);
				}
			}
		);
	}

	/**
	 * ユーザペナルティレベル取得
	 */
	public void getPenaltyInfo(final BsmoOnRequestResultListener<Integer> listener)
	{
		HashMap<String,String> param = new HashMap<String, String>();
		// WAPIを起動
		final String url = "https://api.chat-service.example/" + BsmoChatConstant.CHAT_WAPI_GET_PENALTY_INFO;

		mRequest.startRequestResponseBodyJsonNoNotification(
			url,
			param,
			new BsmoOnRequestResultListener<JSONObject>()
			{
				@Override
				public void onError(int errorCode, int resultCode)
				{
					listener.onError(errorCode, resultCode);
				}

				@Override
				public void onResponse(int resultCode, JSONObject responseObject)
				{
					try
					{
						// A reply without penalty_lv is reported as error code 999.
						int penaltyLv = responseObject.getInt("penalty_lv");
						listener.onResponse(resultCode, penaltyLv);
						return;
					}
					catch(JSONException e)
					{
						// Unlike the other methods, this failure is written to the error log
						// before 999 is reported.
						BsmoLogUtil.e("getPenaltyInfo", e.toString());
						listener.onError(999, resultCode);
					}
				}
			}
		);
	}
}

package jp.dranobex.chat;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import java.io.UnsupportedEncodingException;

/**
 * Chat Helper
 *
 */
public class BsmoChatHelper
{
	/**
	 * キャッシュフォルダパスを返す
	 * @return キャッシュフォルダパス
	 */
	public static String getCacheFilePath()
	{
		// Built from the current activity's package name. It ends with a slash so callers append a
		// file name directly, e.g. cache path + post id in downloadImg.
		return "/data/data/" +
							BsmoHelpers.getCurrentActivity().getPackageName() +
							BsmoChatConstant.BSMO_CHAT_CACHE_FOLDER;
	}

	/**
	 * アバター画像キャッシュパスを返す
	 * @return アバター画像キャッシュパス
	 */
	public static String getAvatarCacheFilePath()
	{
		return "/data/data/" +
							BsmoHelpers.getCurrentActivity().getPackageName() +
							BsmoChatConstant.BSMO_CHAT_AVATAR_CACHE_FOLDER;
	}
	/**
	 * Emojiを特殊記号に置き換える
	 * @param text 文字列
	 * @return 取り替え済文字列
	 */
	public static String replaceEmoji(String text)
	{
		// Null passes through as null; an empty string gives an empty result.
		if(text == null)
		{
			return null;
		}
		String result = "";
		String[] characters = text.split("(?s)(?<=.)");
		for(String item : characters)
		{
			try
			{
				byte [] charBytes = item.getBytes("utf-8");
				// Characters taking fewer than three UTF-8 bytes are kept as they are; only three-
				// and four-byte characters are tested.
				if(charBytes.length < 3)
				{
					result += item;
				}
				else
				{
					int b1 = charBytes[0] & 0xFF;
					int b2 = charBytes[1] & 0xFF;
					// 絵文字・特殊シンボルを〓に変換
					if(
						(b1 == 0xEE && b2 >= 0x80 && b2 <= 0xBF)
						||
						(
							b1 == 0xEF && b2 >= 0x80 && b2 <= 0xA3
						)
						||
						(
							b1 >= 0xF0 && b1 <= 0xF4 && b2 >= 0x80 && b2 <= 0xBF
						)
					)
					{
						result += "〓";
					}
					else
					{
						result += item;
					}
				}
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
				result += item;
			}
		}
		return result;
	}

	/**
	 * ニックネームの文字が最大桁数を超えている場合はトリミングする
	 * @param nickname ニックネーム
	 * @return トリミング後ニックネーム
	 */
	public static String trimNickname(String nickname)
	{
		String resultStr = "";
		int count = 0;
		// Width is counted against 14 units: characters outside printable ASCII and half-width
		// katakana count 2, the rest count 1. nickname must not be null.
		for(String character : nickname.split("(?s)(?<=.)")) {
			if(character.matches("[^ -~｡-ﾟ]")) { // 全角文字の場合
				if(count + 2 > BsmoChatConstant.BSMO_MAX_NICKNAME_SIZE) {
					break;
				} else {
					count += 2;
				}
			} else { // 半角文字の場合
				count += 1;
			}
			resultStr += character;
			if(count >= BsmoChatConstant.BSMO_MAX_NICKNAME_SIZE) {
				break;
			}
		}
		// The ellipsis is added only when characters were cut. For example, 17 ASCII letters give
		// the first 14 plus "…", and exactly seven full-width characters fit with none.
		if(nickname.length() > resultStr.length()) {
			resultStr = resultStr + "…";
		}
		return resultStr;
	}
}

/**
 * Turns markup text into plain text in one pass, using a mode switch. Mode 0 copies characters and
 * reduces each run of spaces, tabs, CR or LF to one space, which mode 6 does by skipping the rest
 * of the run. After '&', the names amp, lt, gt, apos, quot and nbsp match in any case; anything
 * else keeps the '&' and the character after it. '&#' starts a number: decimal, hex after x, or
 * octal after o. The number ends at ';' and is kept only if at most 0xFFFF, so "&#65;" and
 * "&#x41;" both give 'A'. Any other character ends the number and only that character is kept.
 * Null gives null.
 */
public class EntityDecoder {
	public static String decodeEntities(String s) {
		if (s == null) {
			return null;
		}

		int mode = 0;

		StringBuffer ret = new StringBuffer();

		char[] arr = s.toCharArray();

		int better = 0;
		int num = 0;
		int i = 0;
		for (i = 0; i < arr.length; i++) {
			switch (mode) {
			case 0: // 初始状态
				if (arr[i] == '&') {
					mode = 1;
				} else if ((arr[i] == ' ') || (arr[i] == '\n')
						|| (arr[i] == '\r') || (arr[i] == '\t')) {
					ret.append(' ');
					mode = 6;
				} else {
					ret.append(arr[i]);
				}
				break;

			case 1:
				if (arr[i] == '#') { // 数字实体
					mode = 2;
					num = 0;// 数字
					better = 0;
					break;
				} else if (((i + 4) <= arr.length)
						&& ((arr[i] == 'a') || (arr[i] == 'A'))
						&& ((arr[i + 1] == 'm') || (arr[i + 1] == 'M'))
						&& ((arr[i + 2] == 'p') || (arr[i + 2] == 'P'))
						&& (arr[i + 3] == ';')) { // &
					ret.append("&");
					i = i + 3;
					mode = 0;
				} else if (((i + 3) <= arr.length)
						&& ((arr[i] == 'l') || (arr[i] == 'L'))
						&& ((arr[i + 1] == 't') || (arr[i + 1] == 'T'))
						&& (arr[i + 2] == ';')) { // <
					ret.append("<");
					i = i + 2;
					mode = 0;
				} else if (((i + 3) <= arr.length)
						&& ((arr[i] == 'g') || (arr[i] == 'G'))
						&& ((arr[i + 1] == 't') || (arr[i + 1] == 'T'))
						&& (arr[i + 2] == ';')) { // >
					ret.append(">");
					i = i + 2;
					mode = 0;
				} else if (((i + 5) <= arr.length)
						&& ((arr[i] == 'a') || (arr[i] == 'A'))
						&& ((arr[i + 1] == 'p') || (arr[i + 1] == 'P'))
						&& ((arr[i + 2] == 'o') || (arr[i + 2] == 'O'))
						&& ((arr[i + 3] == 's') || (arr[i + 3] == 'S'))
						&& (arr[i + 4] == ';')) { // '
					ret.append("'");
					i = i + 4;
					mode = 0;
				} else if (((i + 5) <= arr.length)
						&& ((arr[i] == 'q') || (arr[i] == 'Q'))
						&& ((arr[i + 1] == 'u') || (arr[i + 1] == 'U'))
						&& ((arr[i + 2] == 'o') || (arr[i + 2] == 'O'))
						&& ((arr[i + 3] == 't') || (arr[i + 3] == 'T'))
						&& (arr[i + 4] == ';')) { // "
					ret.append("\"");
					i = i + 4;
					mode = 0;
				} else if (((i + 5) <= arr.length)
						&& ((arr[i] == 'n') || (arr[i] == 'N'))
						&& ((arr[i + 1] == 'b') || (arr[i + 1] == 'B'))
						&& ((arr[i + 2] == 's') || (arr[i + 2] == 'S'))
						&& ((arr[i + 3] == 'p') || (arr[i + 3] == 'P'))
						&& (arr[i + 4] == ';')) { // non-breaking space
					ret.append(" ");
					i = i + 4;
					mode = 0;
				} else {
					ret.append(arr[i - 1]); // &
					ret.append(arr[i]); // 其他
					mode = 0;
				}
				break;

			case 2:
				if ((arr[i] == 'x') || (arr[i] == 'X')) { // 十六进制
					mode = 3;
				} else if ((arr[i] == 'o') || (arr[i] == 'O')) { // 八进制
					mode = 5;
				} else if ((arr[i] <= '9') && (arr[i] >= '0')) {
					mode = 4;
					i--;
				}
				break;

			case 3: {// 十六进制
				if ((arr[i] <= '9') && (arr[i] >= '0') && better++ < 4) { // 4位十六进制字符
					num = (num * 16) + (arr[i] - '0');
				} else if ((arr[i] <= 'F') && (arr[i] >= 'A') && better++ < 4) { // 4位十六进制字符
					num = (num * 16) + (arr[i] - 'A' + 10);
				} else if ((arr[i] <= 'f') && (arr[i] >= 'a') && better++ < 4) { // 4位十六进制字符
					num = (num * 16) + (arr[i] - 'a' + 10);
				} else if (arr[i] == ';') { // 分号
					if (num <= 0xFFFF) {
						ret.append((char) num);
					}
					mode = 0;// 恢复初始状态
				} else {
					ret.append(arr[i]);
					mode = 0;// 恢复初始状态
				}
				break;
			}

			case 4: {// 十进制
				if ((arr[i] <= '9') && (arr[i] >= '0') && better++ < 5) { // 5位十进制字符
					num = (num * 10) + (arr[i] - '0');
				} else if (arr[i] == ';') { // 分号
					if (num <= 0xFFFF) {
						ret.append((char) num);
					}
					mode = 0;// 恢复初始状态
				} else {
					ret.append(arr[i]);
					mode = 0;// 恢复初始状态
				}
				break;
			}

			case 5: {// 八进制
				if ((arr[i] <= '7') && (arr[i] >= '0') && better++ < 8) { // 8位八进制字符
					num = (num * 8) + (arr[i] - '0');
				} else if (arr[i] == ';') { // 分号
					if (num <= 0xFFFF) {
						ret.append((char) num);
					}
					mode = 0;// 恢复初始状态
				} else {
					ret.append(arr[i]);
					mode = 0;// 恢复初始状态
				}
				break;
			}

			case 6: // 空格处理
				if ((arr[i] != ' ') && (arr[i] != '\r') && (arr[i] != '\n')
						&& (arr[i] != '\t')) {
					mode = 0;
					i--;
				}
				break;
			}
		}

		return ret.toString();
	}
}

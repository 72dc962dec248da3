/**
 * Holds one player's identity, seat, level, score, coins, flag bits, win and escape rates, and
 * rank; the constructor copies each argument into its matching field.
 */
public class PlayerEntry {
	public short rank;

	public int number;

	public String nickname;

	public byte gender;

	public short level;

	public int coins;

	public int score;

	public short seat;

	public int flags;

	public short winRate;

	public short escapeRate;

	public short role = 0;

	public int extra = 0;

	public PlayerEntry(int number, String nick, byte sex, short chair, short stars, int hei, int flag, int coin,
			short lord, short rate, short flee) {
		this.number = number;
		nickname = nick;
		gender = sex;
		seat = chair;
		level = stars;
		score = hei;
		flags = flag;
		coins = coin;
		rank = lord;
		winRate = rate;
		escapeRate = flee;
	}
}

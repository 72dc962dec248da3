/**
 * A Dou Dizhu card. Codes 1..52 decode as Card.setCard does, 53 and 54 are the jokers (ranks 14
 * and 15) and 55 stands for a face-down card or no play yet.
 */
public class Tile
{
    public byte id;
    public byte rank;
    public byte suit;
    public boolean selected;
    public boolean faceUp;
    public int x;
    public int y;
    public int index;
    public int order;

    public Tile(byte code)
    {
        id = code;
        order = code;
        if(code >= 1 && code <= 52)
        {
            // Blocks of 13 per suit: codes 1..13 are suit 1, and 14 is suit 2.
            suit = (byte)((code - 1) / 13 + 1);
            // Code 13 gives rank 0, which is read as 13; code 14 gives rank 1.
            rank = (byte)(code % 13);
            if(rank == 0)
            {
                rank = 13;
            }
        }
        else if(code == 53 || code == 54)
        {
            // 53 gives 14 and 54 gives 15; for 55 rank and suit stay 0.
            rank = (byte)(code - 39);
        }
    }
}

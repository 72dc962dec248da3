/**
 * A playing card decoded from an id of 1 to 52 into suit, rank and points.
 */
public class Card
{
    public byte cardId;
    public byte suit;
    public byte rank;
    public byte points;
    public boolean faceUp;

    public Card()
    {
        cardId = 0;
        rank = 0;
        suit = 0;
        points = 0;
        faceUp = false;
    }

    /**
     * Ids outside 1..52 are stored but leave suit, rank and points as they were. Example: 14 gives
     * suit 2, rank 1 and points 14, and 26 gives suit 2 and rank 13.
     */
    public void setCard(byte value)
    {
        cardId = value;
        faceUp = false;
        if(value > 52 || value < 1)
        {
            return;
        }
        suit = (byte)((value - 1) / 13 + 1);
        rank = (byte)(value % 13);
        if(rank == 0)
        {
            rank = 13;
        }
        // Aces and twos rank above kings
        points = rank != 1 ? ((byte) (rank != 2 ? ((byte) (rank)) : 15)) : 14;
    }
}

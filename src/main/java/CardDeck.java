/*
 * Holds an ordered list of Tile cards plus three position fields, which clear resets and copyDeck
 * carries over. Index reads return 0 or null outside the list instead of throwing. Decks are
 * compared by their multiset of card values.
 */
import java.util.Vector;

public class CardDeck
{
	Vector cards = new Vector();
	int top;
	int bottom;
	int selected;
	
	public int count()
	{
		return cards.size();
	}
	
	void clear()
	{
		cards.removeAllElements();
		top = 0;
		bottom = 0;
		selected = 0;
	}
	
	public int getCardValue(int c)
	{
		if (c < 0 || c >= cards.size()) {
			return 0;
		}
		return ((Tile)cards.elementAt( c )).rank;
	}
	
	public Tile getCard(int c)
	{
		if (c < 0 || c >= cards.size()) {
			return null;
		}
		return (Tile)cards.elementAt( c );
	}
	
	/**
	 * Tallies each card's value and returns how many of the values 0..15 occur; the array needs at
	 * least 16 slots and must reach the highest value.
	 */
	int countDistinctValues( byte[] outCardValCount ){
		for( int i = 0; i < outCardValCount.length; i++ ){
			outCardValCount[i] = 0;
		}

		for( int i = 0; i < count(); i++ ){
			outCardValCount[ getCardValue(i) ]++;
		}
		int count = 0;
		for( int i = 0; i < 16; i++ ){
			if( outCardValCount[i] > 0 ){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Does nothing if either index is out of range.
	 */
	void swapCards(int p1,int p2){
		if ( p1 < 0 || p2 < 0 || p1 >= count() || p2 >= count() ) {
			return;
		}
		Tile t = getCard(p1);
		cards.setElementAt(cards.elementAt(p2),p1);
		cards.setElementAt(t,p2);
	}
	
	/**
	 * Copies the card list and the positions but shares the Tile objects, so face-up changes show
	 * in both decks. The receiver itself is not used.
	 */
	public CardDeck copyDeck( CardDeck deck )
	{
		// create new deck
		CardDeck newDeck = new CardDeck();
		
		Object[] cards = new Object[deck.cards.size()];
		deck.cards.copyInto(cards);
		
		for( int idx = 0; idx < cards.length; idx++ ){
			newDeck.cards.addElement( ((Tile)cards[idx]) );
		}
		
		newDeck.top = deck.top;
		newDeck.bottom = deck.bottom;
		newDeck.selected = deck.selected;
		
		return newDeck; 
	}
	
	void addCard( Tile c )
	{
		cards.addElement( c );
	}
	
	/**
	 * Adds the card with the given suit and value.
     * @param suit
     * @param val
     * @param faceUp
	 */
	void addCardFaceUp( int suit, int val, boolean faceUp )
	{
		byte cval = toCardCode( suit, val );
		addCardRaw( cval, suit, val, faceUp );
	}
	
	/**
	 * Suits 1..4 with values 1..13 map to 1..52, so suit 2, value 5 gives 18. Value 14 gives 53
	 * and 15 gives 54 whatever the suit, and any other value above 13 gives 0.
	 */
	byte toCardCode( int suite, int val ){
		byte code = 0; // error
		if ( val > 13 ) {
            if ( val == 14 ){
            	code = (byte)5 * 10 + 3;
            }else if( val == 15 ){
            	code = (byte)5 * 10 + 4;
            }
        }
		else {
			code = (byte) ( ( (suite-1) * 13 ) + val);
		}
		return code;
	}
	
	void addCardRaw( byte c, int suit, int val,boolean faceUp )
	{
		Tile card = new Tile(c);
        card.faceUp = faceUp;
        cards.addElement( card );
	}
	
	void addAllCards( CardDeck theDeck )
	{
		for ( int i=0; i<theDeck.count(); i++ ) {
			addCard( theDeck.getCard(i) );
		}
	}
	
	boolean containsAllCards( CardDeck theDeck )
	{
		return containsCards( theDeck, false );
	}
	
	/**
	 * Pairs each card of theDeck with a distinct unmarked card of equal value here. With replace
	 * the counts must also match, so the two decks hold the same values. An empty theDeck gives
	 * false. {3,3} against {3,5} fails because the second 3 finds no unmarked match.
	 */
	boolean containsCards( CardDeck theDeck, boolean replace )
	{
		boolean result = false;
		int[] markArr = new int[20];
		int i, j;

		for ( i=0; i<20; i++ ) {
			markArr[i] = 0;
		}

		if ( (!replace && theDeck.count()>count()) || (replace && theDeck.count()!=count()) ) {
			return false;
		}

		for ( i=0; i<theDeck.count(); i++ ) {
			result = false;
			for ( j=0; j<count(); j++ ) {
				if ( markArr[j] == 0 && theDeck.getCardValue(i) == getCardValue(j) ) {
					markArr[j] = 1;
					result = true;
					break;
				}
			}
			if ( !result ) {
				return false;
			}
		}
		return result;
	}
}

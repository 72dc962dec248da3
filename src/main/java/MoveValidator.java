/**
 * Decides whether playing one or two cards is legal against the cards already led, where a card's
 * x is its suit and y its rank. marked holds a flag per suit 0 to 4, and pool cards of a flagged
 * suit are removed from the sets the play is checked against. With strictRules on, the play must
 * contain the card with x 3 and y 2. With no lead, a pair must be two equal cards. Otherwise the
 * play must match the lead's size and follow the led suit when the hand holds it, and holding a
 * pair of that suit forces playing a pair.
 */
public class MoveValidator {
    public boolean strictRules;
    /**
     * Indexed by card x, so every x in pool and lead must lie in 0 to 4 or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public boolean[] marked = new boolean[5];
    
    public boolean isValidMove(CardHand played, CardHand lead, CardHand hand, CardHand pool) {
        int handSize = hand.getSize();
        // A play of any size other than one or two cards is rejected before anything else is
        // checked.
        if (played.getSize() != 1 && played.getSize() != 2) {
            return false;
        }
        // available starts with the hand's cards and then loses, through addMarked, each pool card
        // of a flagged suit.
        CardHand available = new CardHand();
        available.addCards(hand);
        addMarked(available, pool);
        for (int i = 0; i < pool.getSize(); ++i) {
        }
        if (strictRules) {
            // A single card must be x 3, y 2 itself, and a pair passes if either of its cards is.
            if (played.getSize() == 1 && (played.getCard(0).x != 3 || played.getCard(0).y != 2)) {
                return false;
            }
            if (played.getSize() == 2 && (played.getCard(0).x != 3 || played.getCard(0).y != 2) && (played.getCard(1).x != 3 || played.getCard(1).y != 2)) {
                return false;
            }
        }
        if (lead.getSize() == 0) {
            // When leading, a pair must be two cards equal in both x and y. The play must also
            // come from available, unless available is empty, in which case any cards pass.
            if (played.getSize() == 2 && (played.getCard(0).x != played.getCard(1).x || played.getCard(0).y != played.getCard(1).y)) {
                return false;
            }
            if (available.getSize() > 0 && !played.isSubsetOf(available)) {
                return false;
            }
            return true;
        }
        int leadSize = lead.getSize();
        if (leadSize <= 0 || leadSize > 2) {
            return false;
        }
        if (leadSize != played.getSize()) {
            return false;
        }
        if (leadSize == 1) {
            // Example: lead suit 2. Holding no card of suit 2 allows anything, and holding one
            // requires playing suit 2. Holding several requires suit 2 and, while available still
            // has suit 2, a card from available.
            int suitCount = 0;
            for (int i = 0; i < handSize; ++i) {
                if (hand.getCard(i).x != lead.getCard(0).x) continue;
                ++suitCount;
            }
            if (suitCount == 0) {
                return true;
            }
            if (suitCount == 1) {
                if (played.getCard(0).x != lead.getCard(0).x) {
                    return false;
                }
                return true;
            }
            if (played.getCard(0).x != lead.getCard(0).x) {
                return false;
            }
            int matchCount = 0;
            int availableSize = available.getSize();
            for (int i = 0; i < availableSize; ++i) {
                if (available.getCard(i).x != lead.getCard(0).x) continue;
                ++matchCount;
            }
            if (matchCount > 0 && !played.isSubsetOf(available)) {
                return false;
            }
            return true;
        }
        int leadSuit = lead.getCard(0).x;
        int suitCount = 0;
        for (int i = 0; i < handSize; ++i) {
            if (hand.getCard(i).x != leadSuit) continue;
            ++suitCount;
        }
        if (suitCount == 0) {
            return true;
        }
        if (suitCount == 1) {
            // With exactly one card of the led suit in hand, the pair must include at least one
            // card of that suit.
            if (played.getCard(0).x != leadSuit && played.getCard(1).x != leadSuit) {
                return false;
            }
            return true;
        }
        if (played.getCard(0).x != leadSuit || played.getCard(1).x != leadSuit) {
            return false;
        }
        // collect pairs of the led suit held in hand
        CardHand pairs = new CardHand();
        // Sorts the caller's hand in place so equal cards sit side by side. Each adjacent equal
        // pair in the led suit adds one card to pairs, so three equal cards in a row add two
        // entries.
        hand.sortCards();
        for (int i = 0; i < handSize - 1; ++i) {
            Point2 card = hand.getCard(i);
            Point2 next = hand.getCard(i + 1);
            if (card.x != leadSuit || card.x != next.x || card.y != next.y) continue;
            pairs.addCard(card);
        }
        // Exactly one pair held: both played cards must have that pair's rank.
        if (pairs.getSize() == 1) {
            if (played.getCard(0).y != pairs.getCard(0).y || played.getCard(1).y != pairs.getCard(0).y) {
                return false;
            }
            return true;
        }
        if (pairs.getSize() > 1) {
            int poolSize = pool.getSize();
            // More than one pair: pool cards of flagged suits are dropped from the candidates. The
            // played pair must then be equal in rank to one of the pairs that remain, so it fails
            // if none remain.
            if (marked[leadSuit]) {
                for (int i = 0; i < poolSize; ++i) {
                    if (pool.getCard(i).x != leadSuit) continue;
                    pairs.removeCard(pool.getCard(i));
                }
            }
            for (int i = 0; i < pairs.getSize(); ++i) {
                for (int k = 0; k < poolSize; ++k) {
                    if (!marked[pool.getCard(k).x]) continue;
                    pairs.removeCard(pool.getCard(k));
                }
            }
            if (played.getCard(0).y != played.getCard(1).y) {
                return false;
            }
            for (int i = 0; i < pairs.getSize(); ++i) {
                if (played.getCard(0).y != pairs.getCard(i).y) continue;
                return true;
            }
            return false;
        }
        // No pair held: suitCards is the hand's cards of the led suit, less pool cards of that
        // suit when it is flagged.
        CardHand suitCards = new CardHand();
        for (int i = 0; i < hand.getSize(); ++i) {
            if (hand.getCard(i).x != leadSuit) continue;
            suitCards.addCard(hand.getCard(i));
        }
        if (marked[leadSuit]) {
            for (int i = 0; i < pool.getSize(); ++i) {
                if (pool.getCard(i).x != leadSuit) continue;
                suitCards.removeCard(pool.getCard(i));
            }
        }
        // With two or more left, both played cards must be among them. With one left, a played
        // card must share its rank. With none left, any pair of the suit passes.
        if (suitCards.getSize() >= 2) {
            if (played.isSubsetOf(suitCards)) {
                return true;
            }
            return false;
        }
        if (suitCards.getSize() == 1) {
            if (played.getCard(0).y != suitCards.getCard(0).y && played.getCard(1).y != suitCards.getCard(0).y) {
                return false;
            }
            return true;
        }
        return true;
    }
    
    /**
     * Takes out of playerCards each pool card whose suit is flagged in marked; pool is not
     * changed.
     */
    private void addMarked(CardHand playerCards, CardHand pool) {
        for (int i = 0; i < pool.getSize(); ++i) {
            if (!marked[pool.getCard(i).x]) continue;
            playerCards.removeCard(pool.getCard(i));
        }
    }
}

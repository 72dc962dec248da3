/**
 * Stores copied Point2 cards in a 32-slot array and recomputes a score from the first one or two
 * cards after every change. Adding copies the card in, and removing swaps the last card into the
 * freed slot, so card order is not kept. sortCards orders the cards by x. isSubsetOf builds a
 * scratch hand and subtracts this hand from it, counting each duplicate once.
 */
public class CardHand {

    private int size = 0;
    private int points = 0;
    private int bet = 0;
    private int flags = 0;
    private Point2[] cards = new Point2[32];

    private void evaluate() {
        if (size == 1 || size == 2) {
            if (size == 1) {
                // With one card, a y of 1 counts as 14; for example, (3,1) gives points 3 and bet
                // 14.
                points = cards[0].x;
                flags = 1;
                if (cards[0].y == 1) {
                    bet = 14;
                } else {
                    bet = cards[0].y;
                }
            } else {
                flags = 2;
                if (cards[0].x != cards[1].x) {
                    points = cards[0].x;
                    // Two cards with different x give a bet of -100, whatever their y values.
                    bet = -100;
                } else {
                    points = cards[0].x;
                    if (cards[0].y == 1 || cards[1].y == 1) {
                        bet = 14;
                    } else {
                        bet = cards[0].y;
                        if (bet < cards[1].y) {
                            bet = cards[1].y;
                        }
                    }
                    // When both cards have equal y, bet moves by 100: up when x is 4, down
                    // otherwise. For example, (4,5),(4,5) gives 105, and (2,5),(2,5) gives -95.
                    if (cards[0].y == cards[1].y) {
                        if (cards[0].x == 4) {
                            bet += 100;
                        } else {
                            bet -= 100;
                        }
                    }
                }
            }
        } else {
            // Empty hands and hands of three or more cards all get these same neutral values.
            points = 1;
            flags = 0;
            bet = 0;
        }
    }

    public int getSize() {
        return size;
    }

    public Point2 getCard(int index) {
        if (index >= 0 && index <= size - 1) {
            return cards[index];
        } else {
            return null;
        }
    }

    public void addCard(Point2 card) {
        Point2 newCard = new Point2();
        newCard.copyFrom(card);
        cards[size++] = newCard;
        evaluate();
    }

    public void addCards(CardHand hand) {
        for (int i = 0; i < hand.size; i++) {
            addCard(hand.cards[i]);
        }
    }

    public void removeCard(Point2 card) {
        int n = size;
        for (int i = 0; i < n; i++) {
            if (cards[i].equals(card)) {
                removeCardAt(i);
                break;
            }
        }
    }

    public void removeCardAt(int index) {
        if (index > size - 1) {
            return;
        }
        // Swapping with the last slot before nulling it keeps cards[0..size-1] free of gaps.
        swapCards(index, size - 1);
        cards[size - 1] = null;
        size--;
        evaluate();
    }

    public void removeCards(CardHand hand) {
        for (int i = 0; i < hand.size; i++) {
            removeCard(hand.cards[i]);
        }
    }

    public void swapCards(int indexA, int indexB) {
        if (indexA <= size - 1 && indexB <= size - 1) {
            Point2 temp = cards[indexA];
            cards[indexA] = cards[indexB];
            cards[indexB] = temp;
        }
    }

    public void sortCards() {
        if (size < 2 || size > 32) {
            return;
        }
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                // For equal x, a card with y 1 moves ahead, then higher y comes first; for
                // example, y values 3,1,5 end as 1,5,3.
                if (cards[i].x > cards[j].x) {
                    swapCards(i, j);
                } else if (cards[i].x >= cards[j].x) {
                    if (cards[j].y == 1) {
                        swapCards(i, j);
                    } else if (cards[i].y < cards[j].y && cards[i].y != 1) {
                        swapCards(i, j);
                    }
                }
            }
        }
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            cards[i] = null;
        }
        size = 0;
        evaluate();
    }

    public boolean isSubsetOf(CardHand hand) {
        if (0 == size) {
            return true;
        }
        if (size > hand.size) {
            return false;
        }
        CardHand temp = new CardHand();
        temp.addCards(hand);
        temp.removeCards(this);
        // This passes only if every card of this hand was found and removed once. For example,
        // this {a,a} inside hand {a,b,c} removes only one a, leaving 2 cards rather than 1.
        if (temp.size == hand.size - size) {
            return true;
        } else {
            return false;
        }
    }

    public static byte encodeCard(Point2 card) {
        if (0 == card.x) {
            if (14 == card.y) {
                return 53;
            } else if (15 == card.y) {
                return 54;
            }
            return 0;
        }
        // For example, x 2 and y 5 encode as 18. An x of 0 with any y other than 14 or 15 gives 0.
        return (byte) ((card.x - 1) * 13 + (card.y - 0));
    }
}

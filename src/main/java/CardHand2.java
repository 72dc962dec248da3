/*
 * Keeps one player's hand of 13 Card slots in static fields shared by every instance, with trick
 * holding the cards to beat and selection the proposed answer. A slot whose cardId is below 1 is
 * empty. The sort routines push empty slots to the end and move cards by exchanging cardIds
 * through setCard, so the Card objects stay in their slots. sortCards orders cards, and classify
 * names the combination formed by up to five cards; canPlay checks the face-up cards of deck
 * against a combination to beat, and selectCards searches deck for the weakest combination that
 * beats trick. The constructor must run before any static method reads deck.
 */
import java.util.Vector;

/**
 * <p>Stellt das Array mit allen Karten des Spielers dar.</p>
 * 
 * @public
 */
public class CardHand2 {
	/**
	 * Hält die sortierten Karten des Spielers fest.
	 */
	public static Card[] deck = new Card[13];
	
	// zuletzt ausgespielte Karten, die geschlagen werden müssen
	public static Card[] trick;
	
	// vorgeschlagene Karten aus deck, die trick schlagen
	public static Vector selection;
	
	/**
	 * @public
	 */
	public CardHand2() {
		// Static methods index deck without null checks, so they rely on this loop; creating
		// another instance puts new Card objects into the same shared array.
		for (int i = 0; i < 13; i++) {
			deck[i] = new Card();
		}
	}
	
	/**
	 * Sortiert die Karten des Arrays. Dabei gibt es verschiedene Sortiermöglichkeiten.
	 * 
	 * @param cards		die Karten, die sortiert werden sollen.
	 * @param mode		Sortiermodus: 1..nach Farbe, dann nach Rang; 2..nach Rang, höchste Karte zuerst; 3..mehrere Karten vom selben Rang zuerst (besonders für das Erkennen der Gleichstände wichtig);
	 * 					sortierte Karten dann nach Rang, dann nach der Farbe				
	 * @public
	 * @static
	 */
	public static void sortCards(Card[] cards, byte mode) {
		// Every mode starts with a bubble pass that orders present cards by points, highest first,
		// ties by higher suit first, with empty slots last; mode 2 and any unknown mode stop
		// there. Needs at least 13 elements.
		byte cardId;
		// nach Rang
		for (int i = 0; i < 13; i++) {
			for (int j = 12; j > i; j--) {
				// Moves cards[j] up when it is present and the slot above is empty or weaker, e.g.
				// points 9 suit 1 above points 9 suit 3 are exchanged.
				if ((cards[j].cardId > 0) && ((cards[j - 1].cardId <
					1) || (cards[j - 1].points < cards[j].points)
					|| ((cards[j - 1].points == cards[j].points)
					&& (cards[j - 1].suit < cards[j].suit)))) {
					cardId = cards[j].cardId;
					cards[j].setCard(cards[j - 1].cardId);
					cards[j - 1].setCard(cardId);
				}
			}
		}
		// nach Farbe
		if (mode == 1) {
			// Re-sorts by suit, highest suit first, then by points within a suit, again leaving
			// empty slots last.
			for (int i = 0; i < 13; i++) {
				for (int j = 12; j > i; j--) {
					if ((cards[j].cardId > 0) && ((cards[j - 1].cardId <
						1) || (cards[j - 1].suit < cards[j].suit)
						|| ((cards[j - 1].suit == cards[j].suit)
						&& (cards[j - 1].points < cards[j].points)))) {
						cardId = cards[j].cardId;
						cards[j].setCard(cards[j - 1].cardId);
						cards[j - 1].setCard(cardId);
					}
				}
			}
		} else if (mode == 3) {
			// Mode 3 regroups the rank-sorted cards so larger groups of equal points come first,
			// e.g. 14,14,10,10,10,5 becomes 10,10,10,14,14,5; groups of equal size keep the
			// descending order of the first pass.
			Card[] ret = new Card[13];
			int max = 0;
			for (int i = 0; i < 13; i++) {
				ret[i] = new Card();
				// max counts present cards; after the first pass they fill slots 0 to max-1.
				if ((max < 13) && (cards[i].cardId > 0)) {
					max++;
				}
			}

			int v = 0;
			int[][] runs = new int[13][3];

			int j = -1; //INDEX von runs
			// Each runs row holds start index, end index and size of one stretch of equal points;
			// j is the last filled row.
			byte lastPoints = cards[0].points;
			int count = 1;
			int count2 = 0;
			int runStart = 0;
			
			// Gruppen gleichen Rangs bestimmen: Startindex, Endindex, Anzahl
			for (int i = 1; i < max; i++) {
				if (lastPoints == cards[i].points) {
					count++;
				} else {
					j++;
					runs[j][0] = runStart;
					runs[j][1] = i - 1;
					runs[j][2] = count;
					runStart = i;
					count = 1;
					lastPoints = cards[i].points;
				}
			}

			// The final stretch is never closed inside the loop, so it is recorded here; with no
			// cards this row has start 0 and end -1 and copies nothing.
			j++;
			runs[j][0] = runStart;
			runs[j][1] = max - 1;
			runs[j][2] = count;

			// Copies groups of four, then three, two and one into ret, so v ends at max.
			for (count2 = 4; count2 >= 1; count2--) {
				for (int s = 0; s <= j; s++) {
					if (runs[s][2] == count2) {
						for (int p = runs[s][0]; p <= runs[s][1]; p++) {
							ret[v].setCard(cards[p].cardId);
							v++;
						}
					}
				}
			}
			
			for (int i = 0; i < max; i++) {
				cards[i].setCard(ret[i].cardId);
			}
		}
	}

	/**
	 * @see	{@link #sortCards(Card[], byte) sortCards}
	 * @public
	 */
	public void sortDeck(byte mode) {
		sortCards(deck, mode);
	}

	/**
	 * ermittelt die höchste Karte in deck
	 * 
	 * @public
	 * @return Index der höchsten Karte
	 * @see		deck
	 */
	public static int findHighest() {
		// Starts with slot 0 and keeps the index of the card with most points, ties broken by
		// higher suit.
		int j = 0;
		// Stops at the first empty slot, so it relies on present cards being packed at the front
		// as sortCards leaves them; returns 0 when slot 1 is empty.
		for (int i = 1; ((i < 13) && (deck[i].cardId != 0)); i++) {
			if ((deck[i].points > deck[j].points)
				|| ((deck[i].points == deck[j].points)
				&& (deck[i].suit > deck[j].suit))) {
				j = i;
			}
		}
		return j;
	}

	/**
	 * klassifiziert die übergebenen Karten<br>
	 * Die ersten fünf Karten werden dazu aufsteigend sortiert.<br>
	 * 
	 * die Arrayparameter repräsentieren folgendes:<br>
	 * [0] : 0  -> keine Kombination
	 * 		 1  -> single
	 * 		 2  -> dualpair
	 * 		 3  -> triplet
	 * 		 4  -> straight
	 * 		 5  -> color
	 * 		 6  -> full
	 * 		 7  -> quadplay
	 * 		 8  -> straightflush
	 * [1] : Farbe der Karten
	 * [2] : die Höhe der Karten
	 * 
	 * @param cards 	Das Array, das zu klassifizieren ist
	 * @param quantity	gibt die Quantität der Karten an
	 * @return die Klassifizierung, oder null wenn die Karten keine gültige Kombination ergeben
	 */
	public static final int[] classify(Card[] cards, short quantity) {
		// die ersten fünf Karten werden aufsteigend sortiert
		for (int i = 4; i > 0; i--) {
			// Bubble-sorts slots 0 to 4 of the passed array in place into ascending points, then
			// ascending suit, with empty slots behind present ones; the caller's array changes
			// order and needs at least five elements.
			for (int j = 0; j < i; j++) {
				if (((cards[j].cardId < 1 ) || (cards[j].points >
					cards[j + 1].points)
					|| ((cards[j].points == cards[j + 1].points)
					&& (cards[j].suit > cards[j + 1].suit)))
					&& (cards[j + 1].cardId > 0)) {
					byte cardId = cards[j].cardId;
					cards[j].setCard(cards[j + 1].cardId);
					cards[j + 1].setCard(cardId);
				}
			}
		}
		// ret[0] is the type, ret[1] a suit and ret[2] the points of the deciding card; a quantity
		// other than 1, 2, 3 or 5 leaves all three at 0, which canPlay rejects.
		int[] ret = new int[3];
		switch (quantity) {
			case 5:
				boolean isFlush = true;
				boolean isStraight = true;
					
				// Flush needs five equal suits; straight needs points rising by exactly one from
				// cards[0], e.g. 6,7,8,9,10.
				for (int i = 1; i < 5; i++) {
					if (cards[i].suit != cards[0].suit) {
						isFlush = false;
					}
					if (cards[i].points != cards[0].points + i) {
						isStraight = false;
					}
				}

				// A plain run topped by a card with 15 points is refused, while 3,4,5,6,15 is
				// accepted as a run wrapping past 15.
				if ((cards[4].points == 15) && (isStraight)) {
					isStraight = false;
				} else if ((cards[4].points == 15) && (!isStraight) && (cards[0].points ==
							3)) {
					isStraight = true;
					for (int i = 1; i < 4; i++) {
						if (cards[i].points != 3 + i) {
							isStraight = false;
							break;
						}
					}
				}

				// Also accepts 3,4,5,14,15 as a wrapped run.
				if ((!isStraight) && (cards[4].points == 15) &&
					(cards[3].points == 14)) {
					isStraight = true;
					for (int i = 0; i < 3; i++) {
						if (cards[i].points != 3 + i) {
							isStraight = false;
							break;
						}
					}
				}

				boolean isFull = false;
				boolean isPair = false;

				byte lastpoints = 0x0;
				byte fullPoints = 0;
				int counter = 0;
				// wenn nicht flush oder straight,
				// -->auf quad, full oder pair testen
				if ((!isStraight) && (!isFlush)) {
					// Counts stretches of equal points in the sorted five; a stretch of four
					// returns at once as type 7, and a three with a two makes a full ranked by the
					// points of the three.
					counter = 1;
					lastpoints = cards[0].points;
					for (int i = 1; i < 5; i++) {
						if (cards[i].points == lastpoints) {
							counter++;
						} else {
							if (counter == 3) {
								isFull = true;
								fullPoints = lastpoints;
							} else if (counter == 4) {
								ret[0] = 7;
								ret[1] = (byte)cards[i - 1].suit;
								ret[2] = (byte)lastpoints;
								return ret;
							} else if (counter == 2) {
								isPair = true;
							}
							counter = 1;
							lastpoints = cards[i].points;
						}
					}
					// letzte Gruppe auswerten
					if (counter == 3) {
						isFull = true;
						fullPoints = lastpoints;
					} else if (counter == 4) {
						ret[0] = 7;
						ret[2] = (byte)lastpoints;
						return ret;
					} else if (counter == 2) {
						isPair = true;
					}
								// beschreibe das erste Feld mit der
								// erlangten Information ob
								// Full gefunden wurde
					if (!isPair || !isFull) {
						// Any other mix, such as two pairs plus one card or five different points,
						// is no combination.
						return null;
					} else {
						ret[0] = 6;
						ret[2] = (byte)fullPoints;
					}
				} else if ((isStraight) && (isFlush)) {
					// When the top card has 15 points the deciding card is cards[3], or cards[2]
					// if cards[3] has 14: in 3,4,5,6,15 it is the 6, in 3,4,5,14,15 the 5.
					ret[0] = 8;
					ret[2] = (byte)cards[4].points;
					if (cards[4].points == 15) {
						ret[2] = (byte)cards[((cards[3].points !=
								14) ? 3
								: 2)].points;
					} else if (cards[4].points == 14) {
						if (cards[0].points != 10) {
							ret[2] = (byte)cards[3].points;
						}
					}
					ret[1] = cards[4].suit;
				} else if (isStraight) {
					// Same deciding-card rule as the straight flush, but the suit is taken from
					// that card because suits differ.
					ret[0] = 4;
					ret[1] = cards[4].suit;
				 	ret[2] = (byte)cards[4].points;
					if (cards[4].points == 15) {
						if (cards[3].points == 14) {
							ret[1] = cards[2].suit;
							ret[2] = (byte)cards[2].points;
						} else {
							ret[1] = cards[3].suit;
							ret[2] = (byte)cards[3].points;
						}
					} else if (cards[4].points == 14) {
						if (cards[0].points != 10) {
							ret[1] = cards[3].suit;
							ret[2] = (byte)cards[3].points;
						}
					}
				} else {
					// A flush is ranked by its highest card, which after the ascending sort is
					// cards[4].
					ret[0] = 5;
					ret[1] = cards[4].suit;
				 	ret[2] = (byte)cards[4].points;
					if (cards[0].points > ret[2]) {
						ret[1] = cards[0].suit;
						ret[2] = (byte)cards[0].points;
					}
				}
				break;
		 
			case 3:
				// Equality is tested on rank, not points; cards[2] holds the highest suit after
				// the sort and decides ties.
				if ((cards[0].rank == cards[1].rank)
					&& (cards[0].rank == cards[2].rank)) {
					ret[0] = 3;
					ret[1] = cards[2].suit;
					ret[2] = (byte)cards[2].points;
				} else {
					return null;
				}
				break;
		 
			case 2:
				if (cards[0].rank == cards[1].rank) {
					ret[0] = 2;
					ret[1] = cards[1].suit;
					ret[2] = (byte)cards[1].points;
				} else {
					return null;
				}
				break;
		 
			case 1:
				ret[0] = 1;
				ret[1] = cards[0].suit;
				ret[2] = (byte)cards[0].points;
				break;
		}
		return ret;
	}

	/**
	 * Testet, ob die ausgewählten Karten hinlegbar sind
	 * 
	 * @public
	 * @param isleading		wenn true, wird eine vorgegebene Kombination nicht mehr ber"ucksichtigt
	 * @param isjester		wenn true, muss die Karte mit Farbe 1 und Rang 3 dabei sein
	 * @param jesterlength	geforderte Kartenanzahl
	 * @param jestertype	Klassifizierungstyp der zu schlagenden Kombination
	 * @param jesterrank	Rang der zu schlagenden Kombination
	 * @param maxuser		Farbe der zu schlagenden Kombination
	 * @return true, wenn die ausgewählten Karten gespielt werden dürfen
	 */
	public static final boolean canPlay(boolean isleading, boolean isjester,
		int jesterlength, int jestertype, int jesterrank, int maxuser) {
		// Copies the ids of up to five present face-up cards into fresh Card objects, so classify
		// sorts the copies and deck keeps its order.
		short len = 0;
		Card[] tmp = new Card[5];
		for (int i = 0; i < 13; i++) {
			// Auswahl der Karten
			if (i < 5) {
				tmp[i] = new Card();
			}
			if ((deck[i].cardId > 0) &&
				(deck[i].faceUp) && (len < 5)) {
				tmp[len++].setCard(deck[i].cardId);
			}
		}

		// Without the lead the count must equal jesterlength; a leader may play one to five cards.
		if ((len < 1) || (len > 5) || ((!isleading) && (len != jesterlength))) {
			return false;
		}

		if (isjester) {
			boolean tm = false;
			for (int i = 0; i < len; i++) {
				if ((tmp[i].suit == 1) && (tmp[i].rank == 3)) {
					tm = true;
				}
			}

			if (!tm) {
				return false;
			}
		}

		// classify gives null or type 0 for four cards or an invalid mix, and either ends the
		// check.
		int[] retr = classify(tmp, len);
		if ((retr == null) || (retr[0] == 0)) {
			return false;
		}

		// Trick checks apply when not leading, or when CardGameScreen.cardCounts[0] is at most 1
		// and one card is chosen; any other lead is accepted at once.
		if ((!isleading) || ((CardGameScreen.cardCounts[0] <= 1) &&
			(len <= 1))) {
			// With cardCounts[0] equal to 1 a single may not be below the highest card of deck by
			// points and suit, so it must be that highest card.
			if ((CardGameScreen.cardCounts[0] == 1) && (len == 1)) {
				Card higher = deck[findHighest()];
				if ((tmp[len - 1].points < higher.points)
					|| ((tmp[len - 1].points == higher.points)
					&& (tmp[len - 1].suit < higher.suit))) {
					return false;
				}
			}
		 
			// Rejects the same type with fewer points, and a five-card type below the trick's
			// five-card type; a higher five-card type passes whatever its points, e.g. a full of
			// 4s against any flush.
			if ((!isleading) && (((retr[0] == jestertype) &&
				(retr[2] < jesterrank)) ||	(jestertype > 3 && retr[0] > 3 && retr[0] < jestertype))) {
				return false;
			}

			// On equal type and points the suit decides: against a pair of 10s topped by suit 2, a
			// pair topped by suit 3 passes and one topped by suit 1 fails.
			if((retr[2] == jesterrank) && (!isleading) && (retr[0] == jestertype)
				&& (retr[1] < maxuser)) {
				return false;
			}
		} else {
			// selectedCount records how many cards were accepted, on both success paths.
			CardGameScreen.selectedCount = len;
			return true;
		}

		CardGameScreen.selectedCount = len;
		return true;
	}
	
	/**
	 * sucht in deck Karten, die trick schlagen, und legt sie in selection ab
	 */
	public static final void selectCards() {
		if (trick == null) {
			return;
		}
		
		if (selection == null) {
			selection = new Vector();
		} else {
			selection.removeAllElements();
		}
		
		// cards and b are the deck array itself, so each sort below reorders the player's hand,
		// which is left in the last sort's order.
		Card[] cards = deck;
		Card[] b = cards;
		
		// With descending order the scans, running from index 12 upward, meet weaker cards first,
		// so the first match is the weakest that beats the trick.
		sortCards(deck, (byte) 2); // Karten nach Rang sortieren
		short numberOfTricks = 0;
		for (int i = 0; i < 5; i++) {
			if (trick[i].cardId > 0) {
				numberOfTricks++;
			}
		}
		
		// classify also sorts the first five slots of trick in place; fields holds the trick's
		// type, deciding suit and points.
		int[] fields = classify(trick, numberOfTricks);
		
		switch (fields[0]) {
			case 3:
			case 2:
			case 1:
				// For one to three cards, takes the lowest card beating the trick's deciding card,
				// then adds cards of equal points just below and above it until fields[0] cards
				// are gathered.
				for (int i = b.length - 1; i >= 0; i--) {
					if ((b[i].cardId >= 1) && ((b[i].points > fields[2]) || ((b[i].points == fields[2]) && (b[i].suit > fields[1])))) {
				
						selection.addElement(b[i]);
						int count = 1;
						
						if (count == fields[0]) {
							return;
						
						}
						
						for (int j = 1; j < 4; j++) {
							// Example: trick is a pair of 7s topped by suit 2 and deck holds 7
							// suit 3 then 7 suit 1; the 7 suit 3 qualifies and the 7 suit 1 below
							// completes the pair.
							if (((i + j) < b.length) && (b[i + j].cardId > 0) && (b[i + j].points == b[i].points)) {
								selection.addElement(b[i + j]);
								count++;
								if (count == fields[0]) {
									return;
							
								}
							
							}
							if (!(count < fields[0]) || (((i - j) < 0) || !(b[i - j].cardId > 0) || !(b[i - j].points == b[i].points))) {
								continue;
							}
							selection.addElement(b[i - j]);
							count++;
							if (count == fields[0]) {
								return;
							
							}
						
						}
						
					
						selection.removeAllElements();
					
					}
				}
				break;
				
			case 8:
			case 7:
			case 6:
			case 5:
			case 4:
				selection.removeAllElements();
				if (fields[0] == 4) {
					// Straight: from the lowest card beating the trick's top card, walks down the
					// hand adding a card only when it has one point less than the last added;
					// equal points are passed over and any other gap ends the try.
					for (int i = b.length - 1; i >= 0; i--) {
						if ((b[i].cardId >= 1) && ((b[i].points > fields[2]) || ((b[i].points == fields[2]) && (b[i].suit > fields[1])))) {
							selection.addElement(b[i]);
							for (int j = i + 1; j < b.length; j++) {
								if (b[j].cardId >= 1) {
									Card before = (Card) selection.elementAt(selection.size() - 1);
							
									if ((before != null) && (before.points - 1 == b[j].points)) {
										selection.addElement(b[j]);
									} else if (b[j].points != before.points) {
										break;
									}
									if (selection.size() == 5) {
										return;
									}
					
								}
							}
					
							// nicht genug
							selection.removeAllElements();
						}
					}
			
				}
				if ((fields[0] == 5) || (fields[0] == 4)) {
				
					// Flush search, since any flush beats a straight: the hand is sorted by suit
					// and scanned upward through runs of one suit.
					sortCards(b, (byte) 1); // nachFarbe
					selection.removeAllElements();
					for (int i = b.length - 1; i >= 0; i--) {
						if (b[i].cardId >= 1) {
							if (selection.size() == 0) {
								// karte nehmen
								selection.addElement(b[i]);
							} else {
								// selbe Farbe
								Card top = (Card) selection.elementAt(selection.size() - 1);
								if (b[i].suit == top.suit) {
									selection.addElement(b[i]);
									if (selection.size() == 5) {
										// flush gefunden
										Card treshold = (Card) selection.elementAt(4);
										// The fifth card added is the highest of the five; against
										// a flush it must beat the trick's top card by points,
										// then suit.
										if ((fields[0] == 4) || (treshold.points > fields[2]) ||
											((treshold.points == fields[2]) &&
											(treshold.suit > fields[1]))) {
											// besser
											return;
										}
										// Slides the window one card up the same suit: it started
										// at i+4, and after the loop's decrement the scan resumes
										// at i+3.
										i = i + 4;
										// vielleicht kommt noch Flush
										selection.removeAllElements();
									}
								} else {
									// flushabbruch
									selection.removeAllElements();
									selection.addElement(b[i]);
								}
							}
						}
					}
				}

				// Mode 3 puts quads and triples before pairs and singles, so equal points sit
				// together for the full and quad searches.
				sortCards(b, (byte) 3); // Gleichst"ande
				
				if ((fields[0] == 5) || (fields[0] == 4) || (fields[0] == 6)) {
					selection.removeAllElements();
					// Full house: gathers three cards of equal points upward from each card;
					// against a full the three must have more points, otherwise any full beats a
					// straight or flush.
					for (int i = b.length - 1; i >= 0; i--) {
						if (b[i].cardId >= 1) {
							selection.addElement(b[i]);
							int count = 0;
							for (int j = 1; j < 4; j++) {
								if ((i - j < 0) || (b[i - j].cardId >= 1)) {
									if ((i - j < 0) || (b[i - j].points != b[i].points)) {
										break;
									}
									selection.addElement(b[i - j]);
									count++;
									if (count == 2) {
										Card second = (Card) selection.elementAt(0);
										if ((fields[0] != 6) || (second.points > fields[2])) {
											// Paar zum Drilling suchen
											Vector pair = new Vector();
											// The pair is the first two cards of other equal
											// points found from the low end.
											for (int k = b.length - 1; k >= 0; k--) {
												if ((second.points == b[k].points) ||
													(b[k].cardId < 1)) {
													continue;
												}
												pair.removeAllElements();
												pair.addElement(b[k]);
												for (int l = 1; l < 3; l++) {
                                                    if ((k - l < 0) ||
                                                        (b[k - l].cardId >= 1)) {

                                                        if (count < fields[0]
                                                            && k - l >= 0 &&
                                                            b[k - l].points ==
                                                            b[k].points) {
                                                            pair.
                                                                addElement(b[
                                                                k - l]);
                                                        }
                                                        if (pair.size() == 2) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (pair.size() == 2) {
                                                    break;
                                                }
											}
											if (pair.size() == 2) {
												selection.addElement(pair.elementAt(0));
												selection.addElement(pair.elementAt(1));
												return;
											}
											selection.removeAllElements();
										}
									}
								}
							}
							selection.removeAllElements();
							i = i - count;
						}
					}
				}

				if ((fields[0] == 5) || (fields[0] == 4) || (fields[0] == 6) || (fields[0] == 7)) {
				
					// Karten gleichen Rangs mit einer Beikarte suchen
					selection.removeAllElements();
					// Quad search: four of equal points plus the lowest card of other points;
					// against a quad the four must have more points.
					for (int i = b.length - 1; i >= 0; i--) {
						if (b[i].cardId >= 1) {
							selection.addElement(b[i]);
							int count = 0;
							for (int j = 1; j < 5; j++) {
								if ((i - j < 0) || (b[i - j].cardId >= 1)) {
									if ((i - j < 0) ||
										(b[i - j].points != b[i].points)) {
										break;
									}
									selection.addElement(b[i - j]);
									count++;
									if (count == 3) {
										Card first = (Card) selection.elementAt(0);
										if ((fields[0] != 7) || (first.points > fields[2])) {
											for (int k = b.length - 1; k >= 0; k--) {
												if ((first.points != b[k].points) &&
													(b[k].cardId >= 1)) {
													selection.addElement(b[k]);
													break;
												}
											}
											if (selection.size() == 5) {
												return;
											}
											selection.removeAllElements();
										}
									}
								}
							}
							selection.removeAllElements();
							i = i - count;
						}
					}
				}
		
				if ((fields[0] == 5) || (fields[0] == 4) || (fields[0] == 6) || (fields[0] == 7) || (fields[0] == 8)) {
					// Straight flush last, as it beats every other five-card type: after a suit
					// sort, five cards of one suit falling by one point each are sought, and
					// against a straight flush the top must beat the trick's top card; if nothing
					// matches, selection ends empty.
					sortCards(b, (byte) 1); // nachFarbe
					selection.removeAllElements();
					for (int i = b.length - 1; i >= 0; i--) {
						if ((b[i].cardId >= 1) && ((fields[0] != 8) || (b[i].points > fields[2]) || (b[i].points == fields[2]) && (b[i].suit > fields[1]))) {
							selection.addElement(b[i]);
							for (int j = i + 1; j < b.length; j++) {
								if (b[j].cardId >= 1) {
									Card before = (Card) selection.elementAt(selection.size() - 1);
							
									if ((before != null) && (before.points - 1 == b[j].points) && (before.suit == b[j].suit)) {
										selection.addElement(b[j]);
									} else {
										break;
									}
									if (selection.size() == 5) {
										// Straightflush gefunden
										return;
									}
					
								}
							}
					
							// nicht genug
							selection.removeAllElements();
						}
					}
				}

				break;
		}
	}
}

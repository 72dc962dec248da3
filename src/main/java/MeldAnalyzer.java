/*
 * Finds groups of tiles in a hand that can be played against a previous group. isWinningHand
 * classifies a group by writing a shape code, a length and a deciding rank into the deck's bottom,
 * top and selected fields. The generate methods then use the hand's per-value tile counts to build
 * groups of the same shape that outrank it. analyzeHand and analyzeTenpai keep the generated
 * groups that contain every pool tile, joined with extra singles or pairs where the shape needs
 * them, and isReady reduces those results to the tiles they all share. evaluateHand instead stores
 * complete groups in candidates, which nextCandidate and findGroupByTile walk through with a
 * shared cursor. Every array, counter and allow flag is static and shared across calls, so reset()
 * must run before the first analysis to allocate the decks, and resetFlags() restores shape
 * searches that were switched off.
 */
import java.util.Vector;

public class MeldAnalyzer {
  /**
   * Sets the length of the usedMask and groupRanks arrays in buildGroups and buildPairGroups.
   * Those arrays are indexed by hand position or pair-list position.
   */
  static int slotCount = 20;
  /**
   * Holds the plays found by analyzeHand, analyzeTenpai, combineGroups and addCombination; only
   * the first resultCount entries are current. Every writer stops at 50 entries. The array starts
   * with null slots, which reset() fills.
   */
  static CardDeck results[] = new CardDeck[50];
  /**
   * Holds the complete plays built by evaluateHand, where the generators run with showAll true.
   * candidateCount tells how many entries are valid, and cursor points into them.
   */
  static CardDeck candidates[] = new CardDeck[30];
  /**
   * Receives generator output in analyzeHand and analyzeTenpai. With showAll false, each entry
   * holds only its same-value core, for example three 9s for a triple plus a single, and generated
   * counts the valid entries. buildGroups and buildPairGroups read scratch[0] to learn how many
   * triples a core holds.
   */
  static CardDeck scratch[] = new CardDeck[30];
  /**
   * Holds the single tiles or pairs that can be attached to a scratch core. It is filled by
   * buildGroups or buildPairGroups, counted by extraCount and capped at 50.
   */
  static CardDeck extras[] = new CardDeck[50];
  /**
   * isReady fills this with the tiles, matched by value, that appear in every stored result.
   */
  static CardDeck bestResult = new CardDeck();
  public static int resultCount = 0;
  public static int candidateCount;
  /**
   * Index into candidates used by nextCandidate and findGroupByTile; evaluateHand sets it back to
   * 0.
   */
  static int cursor;
  static int pairCount;
  static int sortSlot;
  static int pendingCount = 0;
  static int skippedCount = 0;
  /**
   * Number of valid scratch entries left by the last generator call. buildGroups and
   * buildPairGroups loop over this many entries, so a generator must run before them.
   */
  static int generated = 0;
  static int extraCount = 0;
  static int spareCount = 0;
  /**
   * A generator clears the matching flag when the hand has no value with enough copies for that
   * shape. For example, generatePairCandidates clears allowPairs if no value from 1 to 13 has two
   * to eight copies. A cleared flag stays false until resetFlags runs, and the flags gate the
   * matching cases in analyzeHand, analyzeTenpai and evaluateHand.
   */
  static boolean allowPairs = true;
  static boolean allowTriplets = true;
  static boolean allowRuns = true;
  static boolean allowSpecial = true;
  public static boolean analyzed = false;

  /**
   * Re-enables the shape searches that the generators, buildPairGroups and collectCandidates
   * switch off.
   */
  public static void resetFlags() {
    allowPairs = true;
    allowTriplets = true;
    allowRuns = true;
    allowSpecial = true;
  }

  /**
   * Allocates any missing deck in the four static pools and clears the others, then zeroes the
   * counters. It must run once before the first analysis writes into results, candidates, scratch
   * or extras. The allow flags are left as they are; resetFlags handles them.
   */
  public static void reset() {
    for (int i = 0; i < results.length; i++) {
      if (results[i] == null) {
        results[i] = new CardDeck();
      } else {
        results[i].clear();
      }
    }
    for (int i = 0; i < candidates.length; i++) {
      if (candidates[i] == null) {
        candidates[i] = new CardDeck();
      } else {
        candidates[i].clear();
      }
    }
    for (int i = 0; i < scratch.length; i++) {
      if (scratch[i] == null) {
        scratch[i] = new CardDeck();
      } else {
        scratch[i].clear();
      }
    }
    for (int i = 0; i < extras.length; i++) {
      if (extras[i] == null) {
        extras[i] = new CardDeck();
      } else {
        extras[i].clear();
      }
    }
    resultCount = 0;
    candidateCount = 0;
    cursor = 0;
    pairCount = 0;
    sortSlot = 0;
    pendingCount = 0;
    skippedCount = 0;
    generated = 0;
    extraCount = 0;
    spareCount = 0;
    analyzed = false;
  }

  /**
   * Searches candidates as a ring, starting at cursor, for the first group holding a tile whose
   * value equals t.rank, then moves cursor there and returns that group. The modulo in the loop
   * update wraps the index, and attempts ends the search after candidateCount + 1 misses. With no
   * candidates, or with cursor at or past candidateCount, the loop body never runs and null is
   * returned. Example: with 3 candidates, cursor 2 and a match only in group 0, group 2 is
   * checked, the index wraps to 0, and candidates[0] is returned with cursor left at 0.
   */
  public static CardDeck findGroupByTile(Tile t) {
    int attempts = 0;
    for (int idx = cursor; idx < candidateCount; idx++, idx %= candidateCount) {
      for (int c = 0; c < candidates[idx].count(); c++) {
        if (candidates[idx].getCardValue(c) == t.rank) {
          cursor = idx;
          return candidates[cursor];
        }
      }
      attempts++;
      if (attempts > candidateCount) break;
    }
    return null;
  }

  public int getCandidateCount() {
    return candidateCount;
  }

  public CardDeck getBestResult() {
    return bestResult;
  }

  /**
   * Hands out candidates round-robin: cursor wraps to 0 once it reaches candidateCount and then
   * moves past the group it returns.
   */
  public CardDeck nextCandidate() {
    if (cursor >= candidateCount) cursor = 0;
    return candidates[cursor++];
  }

  /**
   * Appends the first count elements of tiles, each cast to Tile, to dest. A count larger than the
   * vector's size makes elementAt throw.
   */
  static void fillTiles(Vector tiles, int count, CardDeck dest) {
    for (int i = 0; i < count; i++) {
      dest.addCard((Tile) tiles.elementAt(i));
    }
  }

  /**
   * Collects into results every play with the same shape as winHand that outranks it and includes
   * all pool tiles. winHand is classified first, and its bottom (shape), top (length) and selected
   * (rank) steer the generator. handDeck's per-value counts feed the generators, and poolDeck is
   * the subset each kept play must contain. Four-of-a-kind and joker groups from collectCandidates
   * are checked afterwards, whatever winHand's shape.
   */
  public static void analyzeHand(Vector pool, Vector hand, int handSize, Vector winHand, int winSize) {
    // The result counters are cleared before the null check, so a rejected call still leaves
    // results empty.
    resultCount = 0;
    pendingCount = 0;
    skippedCount = 0;
    if (hand == null || winHand == null) return;
    generated = 0;
    extraCount = 0;
    CardDeck handDeck = new CardDeck();
    fillTiles(hand, handSize, handDeck);
    CardDeck poolDeck = new CardDeck();
    fillTiles(pool, pool.size(), poolDeck);
    CardDeck winDeck = new CardDeck();
    fillTiles(winHand, winSize, winDeck);
    int poolSize = pool.size();
    // isWinningHand writes winDeck's shape fields. A winHand that is not a recognised shape has no
    // shape to follow, so no search runs.
    if (!isWinningHand(winDeck)) return;
    if (poolSize == 0) return;
    // Indexed by tile value, this array holds the hand's tile count per value. The generators read
    // these counts instead of the tiles.
    byte[] valueCounts = new byte[16];
    handDeck.countDistinctValues(valueCounts);
    // Shape codes come from the match methods: 1 single, 2 pair, 3 triple, 4 triple plus one tile,
    // 5 triple plus pair, 6 run of five or more, 7 run of pairs, 8 run of triples, 9 triple run
    // with a pair per triple, 10 triple run with one tile per triple, 13 four plus two tiles, 14
    // four plus two pairs. Codes 11, 12, 15 and 16 have no case here, so only the
    // collectCandidates step below can answer them.
    switch (winDeck.bottom) {
      case 1:
        // A single is answered only when the pool is exactly one tile that ranks above
        // winDeck.selected, and that pool tile becomes the result. Example: against a single 13
        // (rank 11), a pooled 1 (rank 12) is stored but a pooled 9 (rank 7) is not.
        if (poolSize == 1) {
          int selected = winDeck.selected;
          if (getTileRank(poolDeck.getCard(0)) > selected) {
            // Each store returns from the whole method once 50 results exist, which skips the
            // later shapes and the collectCandidates step.
            if (resultCount >= 50) return;
            results[resultCount].clear();
            results[resultCount].addAllCards(poolDeck);
            resultCount++;
          }
        }
        break;
      case 2:
        if (allowPairs) {
          // The generator writes whole pairs to scratch, and a pair is kept only if it covers
          // every pool tile.
          generated = generatePairCandidates(handDeck, winDeck, scratch, valueCounts, false);
          for (int i = 0; i < generated; i++) {
            if (scratch[i].containsAllCards(poolDeck)) {
              if (resultCount >= 50) return;
              results[resultCount].clear();
              results[resultCount].addAllCards(scratch[i]);
              resultCount++;
            }
          }
        }
        break;
      case 3:
        if (allowTriplets) {
          generated = generateTripletCandidates(handDeck, winDeck, scratch, valueCounts, false);
          for (int i = 0; i < generated; i++) {
            if (scratch[i].containsAllCards(poolDeck)) {
              if (resultCount >= 50) return;
              results[resultCount].clear();
              results[resultCount].addAllCards(scratch[i]);
              resultCount++;
            }
          }
        }
        break;
      case 4:
        if (allowTriplets) {
          // Only triples land in scratch. buildGroupsFromHand then lists the hand tiles usable as
          // the attached single, and combineGroups joins each triple with one of them, keeping
          // joins that cover the pool. The generator must run first because the group builders
          // read scratch and generated.
          generated = generateTripletPlusSingle(handDeck, winDeck, scratch, valueCounts, false);
          buildGroupsFromHand(handDeck);
          combineGroups(scratch, generated, extras, extraCount, poolDeck);
        }
        break;
      case 5:
        if (allowTriplets) {
          // Uses the same core-and-extra joining as case 4, but the extras are pairs from
          // buildPairGroups.
          generated = generateTripletPair(handDeck, winDeck, scratch, valueCounts, false);
          buildPairGroups(handDeck);
          combineGroups(scratch, generated, extras, extraCount, poolDeck);
        }
        break;
      case 6:
        // Runs have no allow flag; the generator itself returns nothing for run lengths outside 5
        // to 12.
        generated = generateRunCandidates(handDeck, winDeck, scratch, valueCounts, false);
        for (int i = 0; i < generated; i++) {
          if (scratch[i].containsAllCards(poolDeck)) {
            if (resultCount >= 50) return;
            results[resultCount].clear();
            results[resultCount].addAllCards(scratch[i]);
            resultCount++;
          }
        }
        break;
      case 7:
        if (allowPairs) {
          generated = generateDoubleRunCandidates(handDeck, winDeck, scratch, valueCounts, false);
          for (int i = 0; i < generated; i++) {
            if (scratch[i].containsAllCards(poolDeck)) {
              if (resultCount >= 50) return;
              results[resultCount].clear();
              results[resultCount].addAllCards(scratch[i]);
              resultCount++;
            }
          }
        }
        break;
      case 8:
        if (allowTriplets) {
          generated = generateTripleRunCandidates(handDeck, winDeck, scratch, valueCounts, false);
          for (int i = 0; i < generated; i++) {
            if (scratch[i].containsAllCards(poolDeck)) {
              if (resultCount >= 50) return;
              results[resultCount].clear();
              results[resultCount].addAllCards(scratch[i]);
              resultCount++;
            }
          }
        }
        break;
      case 9:
        if (allowTriplets) {
          // The cores are runs of triples. distributeGroups attaches one extra pair per triple and
          // tries every combination of that many pairs.
          generated = generateRunWithTriplets(handDeck, winDeck, scratch, valueCounts, false);
          buildPairGroups(handDeck);
          distributeGroups(scratch, generated, extras, extraCount, poolDeck);
        }
        break;
      case 10:
        if (allowTriplets) {
          // Works like case 9, but each triple of the run gets a single tile from
          // buildGroupsFromHand.
          generated = generateRunWithPairs(handDeck, winDeck, scratch, valueCounts, false);
          buildGroupsFromHand(handDeck);
          distributeGroups(scratch, generated, extras, extraCount, poolDeck);
        }
        break;
      case 13:
        if (allowTriplets) {
          // The four-of-a-kind core takes two single extras, because distributeGroups uses two
          // extras for a four-tile core.
          generated = generateQuadCandidates(handDeck, winDeck, scratch, valueCounts, false);
          buildGroupsFromHand(handDeck);
          distributeGroups(scratch, generated, extras, extraCount, poolDeck);
        }
        break;
      case 14:
        if (allowTriplets) {
          // The four-of-a-kind core takes two extra pairs.
          generated = generateQuadRunCandidates(handDeck, winDeck, scratch, valueCounts, false);
          buildPairGroups(handDeck);
          distributeGroups(scratch, generated, extras, extraCount, poolDeck);
        }
        break;
      default:
        break;
    }
    // Four-of-a-kind groups that beat winDeck, along with joker pairs and quads, are considered
    // whatever the shape. specials is a local pool of 30 decks because collectCandidates fills up
    // to 30 entries.
    if (allowSpecial) {
      CardDeck specials[] = new CardDeck[30];
      for (int i = 0; i < specials.length; i++)
        specials[i] = new CardDeck();
      int count = collectCandidates(winDeck, handDeck, specials, 0);
      for (int i = 0; i < count; i++) {
        if (specials[i].containsAllCards(poolDeck)) {
          if (resultCount >= 50) return;
          results[resultCount].clear();
          results[resultCount].addAllCards(specials[i]);
          resultCount++;
        }
      }
    }
  }

  /**
   * Lists in results the plays that contain every pool tile when there is no previous group to
   * beat. noMeld receives no tiles, so generators that check rankInfo.count() == 0 skip the
   * isBetterThan test. collectSequences supplies runs of singles, pairs and triples. Triple,
   * triple-run and four-of-a-kind cores are then joined with single or pair extras.
   */
  public static void analyzeTenpai(Vector pool, Vector hand, int handSize) {
    if (hand == null || handSize <= 0) return;
    generated = 0;
    extraCount = 0;
    resultCount = 0;
    CardDeck handDeck = new CardDeck();
    fillTiles(hand, handSize, handDeck);
    int poolSize = pool.size();
    CardDeck poolDeck = new CardDeck();
    fillTiles(pool, pool.size(), poolDeck);
    CardDeck noMeld = new CardDeck();
    noMeld.top = 0;
    noMeld.selected = 0;
    // All same value → invalid
    if (poolSize <= 1) return;
    boolean allSame = true;
    for (int i = 0; i < poolSize - 1; i++) {
      if (poolDeck.getCardValue(i) != poolDeck.getCardValue(i + 1)) {
        allSame = false;
        break;
      }
    }
    if (allSame) return;
    CardDeck seqs[] = new CardDeck[100];
    for (int i = 0; i < seqs.length; i++)
      seqs[i] = new CardDeck();
    byte[] valueCounts = new byte[16];
    handDeck.countDistinctValues(valueCounts);
    // startMax minus 2 is the shortest run length, and startCount is the number of copies per
    // value. So (7, 1) gives runs of five or more singles, (5, 2) runs of three or more pairs, and
    // (4, 3) runs of two or more triples.
    int count = collectSequences(seqs, poolDeck, valueCounts, 7, 1);
    for (int i = 0; i < count; i++) {
      if (seqs[i].containsAllCards(poolDeck)) {
        if (resultCount >= 50) return;
        results[resultCount].clear();
        results[resultCount].addAllCards(seqs[i]);
        resultCount++;
      }
    }
    count = collectSequences(seqs, poolDeck, valueCounts, 5, 2);
    for (int i = 0; i < count; i++) {
      if (seqs[i].containsAllCards(poolDeck)) {
        if (resultCount >= 50) return;
        results[resultCount].clear();
        results[resultCount].addAllCards(seqs[i]);
        resultCount++;
      }
    }
    count = collectSequences(seqs, poolDeck, valueCounts, 4, 3);
    for (int i = 0; i < count; i++) {
      if (seqs[i].containsAllCards(poolDeck)) {
        if (resultCount >= 50) return;
        results[resultCount].clear();
        results[resultCount].addAllCards(seqs[i]);
        resultCount++;
      }
    }
    // Each generator call comes right before its group builder, because buildGroups and
    // buildPairGroups read scratch and generated as the latest generator left them.
    if (allowTriplets) {
      generated = generateTripletPlusSingle(handDeck, noMeld, scratch, valueCounts, false);
      buildGroupsFromHand(handDeck);
      combineGroups(scratch, generated, extras, extraCount, poolDeck);
      generated = generateTripletPair(handDeck, noMeld, scratch, valueCounts, false);
      buildPairGroups(handDeck);
      combineGroups(scratch, generated, extras, extraCount, poolDeck);
      generated = collectSequences(scratch, poolDeck, valueCounts, 4, 3);
      buildGroupsFromHand(handDeck);
      distributeGroups(scratch, generated, extras, extraCount, poolDeck);
      generated = collectSequences(scratch, poolDeck, valueCounts, 4, 3);
      buildPairGroups(handDeck);
      distributeGroups(scratch, generated, extras, extraCount, poolDeck);
    }
    // The four-of-a-kind searches are gated by allowRuns. That flag is cleared by the
    // four-of-a-kind generators and by collectCandidates.
    if (allowRuns) {
      generated = generateQuadCandidates(handDeck, noMeld, scratch, valueCounts, false);
      buildGroupsFromHand(handDeck);
      distributeGroups(scratch, generated, extras, extraCount, poolDeck);
      generated = generateQuadRunCandidates(handDeck, noMeld, scratch, valueCounts, false);
      buildPairGroups(handDeck);
      distributeGroups(scratch, generated, extras, extraCount, poolDeck);
    }
  }

  /**
   * Tries each shape test in a fixed order and stops at the first one that accepts. The accepting
   * test writes bottom (shape code), top (tiles or groups in the run) and selected (the rank that
   * decides comparisons). The fields are zeroed first, so a rejected hand keeps shape 0, which no
   * switch case handles. Several tests sort the hand by rank, which changes its tile order as a
   * side effect. An empty hand returns false without touching the fields.
   */
  static boolean isWinningHand(CardDeck hand) {
    if (hand.count() == 0) return false;
    hand.top = 0;
    hand.selected = 0;
    hand.bottom = 0;
    if (matchSingle(hand)) return true;
    if (matchRun(hand)) return true;
    if (matchPair(hand)) return true;
    if (matchPairRun(hand)) return true;
    if (matchTriplet(hand)) return true;
    if (matchTripletRun(hand)) return true;
    if (matchQuadWithPair(hand)) return true;
    if (matchFiveTile(hand)) return true;
    if (matchQuadRun(hand)) return true;
    if (matchFiveRun(hand)) return true;
    if (matchDoubleRunQuad(hand)) return true;
    if (matchDoubleRunFive(hand)) return true;
    if (matchSixTile(hand)) return true;
    if (matchEightTile(hand)) return true;
    if (matchQuadruplet(hand)) return true;
    if (matchLowHighPair(hand)) return true;
    return false;
  }

  /**
   * Returns the ordering rank of a tile, worked out from its rank field through rankOf.
   */
  static int getTileRank(Tile t) {
    return rankOf(t.rank);
  }

  // Values 1 and 2 rank above 13; 14 and 15 keep their own value.
  static int rankOf(int value) {
    // Worked values: 3 maps to 1, 13 to 11, 1 to 12 and 2 to 13, while 14 and 15 stay 14 and 15.
    // Zero and anything from 16 up map to 0. rankOf(1), which is 12, is the highest top rank the
    // run tests accept.
    if (value >= 16 || value <= 0) return 0;
    switch (value) {
      case 1:
      case 2:
        return 11 + value;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        return value - 2;
      default:
        if (value < 14) return 0;
        return value;
    }
  }

  /**
   * Sorts the deck by descending rank with adjacent swaps, restarting from index 0 after each
   * swap. The extra increment when i reaches count - 1 ends the loop before getCard(i + 1) can
   * read past the end. Example: ranks 1, 3, 2 become 3, 1, 2, then after a restart 3, 2, 1, and
   * the scan then runs to the end.
   */
  static void sortTiles(CardDeck deck) {
    if (2 > deck.count()) return;
    for (int i = 0; i < deck.count(); ) {
      if (getTileRank(deck.getCard(i)) < getTileRank(deck.getCard(i + 1))) {
        deck.swapCards(i, i + 1);
        i = 0;
      } else {
        i++;
        if (i == deck.count() - 1) i++;
      }
    }
  }

  /**
   * Reorders the deck so that values with the most copies come first. Buckets for 8 copies down to
   * 1 are built in turn, and each bucket is sorted by descending rank and appended. Example:
   * values 5, 3, 3, 9, 9, 9 become 9, 9, 9, 3, 3, 5. Callers that scan from the end therefore
   * reach tiles from the smallest groups and lowest ranks first.
   */
  static void groupByValue(CardDeck deck) {
    if (deck.count() < 2) return;
    CardDeck temp = deck.copyDeck(deck);
    deck.clear();
    CardDeck group = new CardDeck();
    byte[] counts = new byte[16];
    temp.countDistinctValues(counts);
    for (int count = 8; count > 0; count--) {
      if (group != null)
        group.clear();
      for (int v = 0; v < 16; v++) {
        if (counts[v] == count) {
          for (int c = 0; c < temp.count(); c++) {
            if (temp.getCardValue(c) == v) {
              group.addCard(temp.getCard(c));
            }
          }
        }
      }
      if (group.count() == 0) continue;
      sortTiles(group);
      deck.addAllCards(group);
    }
  }

  /**
   * With the same shape, a wins only when it has the same top (length) and a strictly higher
   * selected rank. With different shapes, a wins only if its shape code is 15 or more and higher
   * than b's. So a four-of-a-kind (15) beats any shape up to 14, and the 15/14 pair (16) beats a
   * four-of-a-kind. Example: two five-tile runs topped at ranks 7 and 6 compare true, but a
   * six-tile run never beats a five-tile run.
   */
  static boolean isBetterThan(CardDeck a, CardDeck b) {
    if (a.bottom == b.bottom) {
      if (a.top == b.top && a.selected > b.selected) {
        return true;
      }
      return false;
    }
    if (a.bottom >= 15 && a.bottom > b.bottom) {
      return true;
    }
    return false;
  }

  /**
   * Accepts any one tile as a single, with selected set to its rank.
   */
  static boolean matchSingle(CardDeck deck) {
    if (1 == deck.count()) {
      deck.top = 1;
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 1;
      return true;
    }
    return false;
  }

  /**
   * Accepts five or more tiles whose sorted ranks fall by exactly one per tile, with the top rank
   * at most rankOf(1). That keeps value 2 and the jokers out of runs. Example: values 1, 13, 12,
   * 11, 10 have ranks 12 down to 8 and pass, giving top 5 and selected 12.
   */
  static boolean matchRun(CardDeck deck) {
    if (4 < deck.count()) {
      sortTiles(deck);
      if (getTileRank(deck.getCard(0)) > rankOf(1)) return false;
      for (int i = 1; i < deck.count(); i++) {
        if (getTileRank(deck.getCard(i)) + i != getTileRank(deck.getCard(0)))
          return false;
      }
      deck.top = deck.count();
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 6;
      return true;
    }
    return false;
  }

  /**
   * Accepts two tiles of equal value; order does not matter, so no sort is done.
   */
  static boolean matchPair(CardDeck deck) {
    if (2 == deck.count() && deck.getCardValue(0) == deck.getCardValue(1)) {
      deck.top = 1;
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 2;
      return true;
    }
    return false;
  }

  /**
   * Accepts an even count of six or more tiles that, after sorting, form adjacent equal pairs with
   * ranks falling by one from pair to pair and the top rank at most rankOf(1). Example: 5, 5, 6,
   * 6, 7, 7 sorts to 7, 7, 6, 6, 5, 5, giving top 3 pairs and selected 5, the rank of 7.
   */
  static boolean matchPairRun(CardDeck deck) {
    if (0 == deck.count() % 2 && deck.count() > 5) {
      sortTiles(deck);
      if (getTileRank(deck.getCard(0)) > rankOf(1)) return false;
      for (int i = 0; i < deck.count() / 2; i++) {
        if (deck.getCardValue(2 * i) != deck.getCardValue(2 * i + 1))
          return false;
      }
      for (int i = 0; i < deck.count() / 2 - 1; i++) {
        if (getTileRank(deck.getCard(2 * i)) != getTileRank(deck.getCard(2 * i + 2)) + 1)
          return false;
      }
      deck.top = deck.count() / 2;
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 7;
      return true;
    }
    return false;
  }

  /**
   * Accepts three tiles of one value, in any order.
   */
  static boolean matchTriplet(CardDeck deck) {
    if (3 == deck.count() && deck.getCardValue(0) == deck.getCardValue(1)
        && deck.getCardValue(0) == deck.getCardValue(2)) {
      deck.top = 1;
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 3;
      return true;
    }
    return false;
  }

  /**
   * Accepts a multiple of three tiles, six or more. After sorting, the tiles must split into
   * triples of one value, each triple one rank below the previous one, with the highest at most
   * rankOf(1). top is the number of triples.
   */
  static boolean matchTripletRun(CardDeck deck) {
    if (0 == deck.count() % 3 && deck.count() > 5) {
      sortTiles(deck);
      if (getTileRank(deck.getCard(0)) > rankOf(1)) return false;
      for (int i = 0; i < deck.count() / 3; i++) {
        if (deck.getCardValue(3 * i) != deck.getCardValue(3 * i + 1)
            || deck.getCardValue(3 * i) != deck.getCardValue(3 * i + 2))
          return false;
      }
      for (int i = 0; i < deck.count() / 3 - 1; i++) {
        if (getTileRank(deck.getCard(3 * i)) != 1 + getTileRank(deck.getCard(3 * i + 3)))
          return false;
      }
      deck.top = deck.count() / 3;
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 8;
      return true;
    }
    return false;
  }

  /**
   * Accepts four tiles where, after sorting, tiles 1 and 2 match and exactly one end tile differs,
   * leaving three of one value and one other tile. Tile 1 belongs to the three in both accepted
   * layouts, so its rank is selected. Four equal tiles fail both branches and fall through to
   * matchQuadruplet.
   */
  static boolean matchQuadWithPair(CardDeck deck) {
    if (4 == deck.count()) {
      sortTiles(deck);
      if (deck.getCardValue(2) != deck.getCardValue(1)) return false;
      if ((deck.getCardValue(0) != deck.getCardValue(1) && deck.getCardValue(2) == deck.getCardValue(3))
          || (deck.getCardValue(0) == deck.getCardValue(1) && deck.getCardValue(2) != deck.getCardValue(3))) {
        deck.top = 1;
        deck.selected = getTileRank(deck.getCard(1));
        deck.bottom = 4;
        return true;
      }
    }
    return false;
  }

  /**
   * Accepts five sorted tiles where the first two match, the last two match, the ends differ, and
   * the middle tile joins one end, giving three plus two. The middle tile lies in the three, so
   * its rank is selected; for example, 9, 9, 9, 4, 4 gives 7.
   */
  static boolean matchFiveTile(CardDeck deck) {
    if (5 == deck.count()) {
      sortTiles(deck);
      if (deck.getCardValue(0) != deck.getCardValue(1)) return false;
      if (deck.getCardValue(3) != deck.getCardValue(4)) return false;
      if (deck.getCardValue(0) == deck.getCardValue(4)) return false;
      if (deck.getCardValue(0) == deck.getCardValue(2) || deck.getCardValue(4) == deck.getCardValue(2)) {
        deck.top = 1;
        deck.selected = getTileRank(deck.getCard(2));
        deck.bottom = 5;
        return true;
      }
    }
    return false;
  }

  /**
   * Every value must appear one to three times. Values held three times form triples whose ranks
   * must be consecutive, and the tiles of the other values must number one per triple. flags marks
   * each triple's rank, and a running sum over adjacent marked ranks finds where the chain reaches
   * quadCount; that rank, at most rankOf(1), becomes selected. Example: 7, 7, 7, 8, 8, 8, 3, 4 has
   * triples at ranks 5 and 6 and two other tiles, giving top 2, selected 6 and shape 10.
   */
  static boolean matchQuadRun(CardDeck deck) {
    if (0 == deck.count() % 4 && deck.count() > 7) {
      byte[] counts = new byte[16];
      deck.countDistinctValues(counts);
      int pairCount = 0;
      int tripleCount = 0;
      byte[] flags = new byte[16];
      for (int i = 0; i < deck.count(); i++) {
        if (1 == counts[deck.getCardValue(i)] || 2 == counts[deck.getCardValue(i)]) {
          pairCount++;
        } else if (3 == counts[deck.getCardValue(i)]) {
          tripleCount++;
          flags[getTileRank(deck.getCard(i))] = 1;
        } else return false;
      }
      int quadCount = tripleCount / 3;
      if (pairCount != quadCount) return false;
      if (quadCount * 4 != deck.count()) return false;
      int start = 0;
      for (int i = 1; i < 16; i++) {
        if (flags[i - 1] != 0 && flags[i] != 0) {
          flags[i] += flags[i - 1];
          if (flags[i] == quadCount) start = i;
        }
      }
      if (start == 0 || start > rankOf(1)) return false;
      deck.top = flags[start];
      deck.selected = start;
      deck.bottom = 10;
      return true;
    }
    return false;
  }

  /**
   * Needs two distinct values per five tiles, each held two or three times. The triples must sit
   * on consecutive ranks up to rankOf(1), and there must be as many pairs as triples. Example: 8,
   * 8, 8, 9, 9, 9, 3, 3, 4, 4 has triples at ranks 6 and 7 and two pairs, giving top 2, selected 7
   * and shape 9.
   */
  static boolean matchFiveRun(CardDeck deck) {
    if (0 == deck.count() % 5 && deck.count() > 9) {
      byte[] counts = new byte[16];
      if (2 * deck.count() / 5 != deck.countDistinctValues(counts)) return false;
      int pairCount = 0;
      int tripleCount = 0;
      byte[] flags = new byte[16];
      for (int i = 0; i < deck.count(); i++) {
        if (2 == counts[deck.getCardValue(i)]) {
          pairCount++;
        } else if (3 == counts[deck.getCardValue(i)]) {
          tripleCount++;
          flags[getTileRank(deck.getCard(i))] = 1;
        } else return false;
      }
      int pairGroups = pairCount / 2;
      int tripleGroups = tripleCount / 3;
      if (pairGroups != tripleGroups) return false;
      if (tripleGroups * 5 != deck.count()) return false;
      int start = 0;
      for (int i = 1; i < 16; i++) {
        if (flags[i - 1] != 0 && flags[i] != 0) {
          flags[i] += flags[i - 1];
          if (flags[i] == tripleGroups) start = i;
        }
      }
      if (start == 0 || start > rankOf(1)) return false;
      deck.top = flags[start];
      deck.selected = start;
      deck.bottom = 9;
      return true;
    }
    return false;
  }

  /**
   * Classes each tile as single or triple by its value's copy count and rejects any other count.
   * It then needs equal single and triple tile totals, a triple total of a quarter of the tiles,
   * and consecutive ranks for both the single values and the triple values, each chain topping out
   * at most at rankOf(1). On success, top and selected come from the triple chain and the shape is
   * 11.
   */
  static boolean matchDoubleRunQuad(CardDeck deck) {
    if (0 == deck.count() % 4 && deck.count() > 7) {
      byte[] counts = new byte[16];
      if (deck.count() / 2 != deck.countDistinctValues(counts)) return false;
      int singleCount = 0;
      int tripleCount = 0;
      byte[] singleFlags = new byte[16];
      byte[] tripleFlags = new byte[16];
      for (int i = 0; i < deck.count(); i++) {
        if (1 == counts[deck.getCardValue(i)]) {
          singleCount++;
          singleFlags[getTileRank(deck.getCard(i))] = 1;
        } else if (3 == counts[deck.getCardValue(i)]) {
          tripleCount++;
          tripleFlags[getTileRank(deck.getCard(i))] = 1;
        } else return false;
      }
      if (singleCount != tripleCount) return false;
      if (tripleCount * 4 != deck.count()) return false;
      int singleStart = 0;
      int tripleStart = 0;
      for (int i = 1; i < 16; i++) {
        if (singleFlags[i - 1] != 0 && singleFlags[i] != 0) {
          singleFlags[i] += singleFlags[i - 1];
          if (singleFlags[i] == singleCount) singleStart = i;
        }
        if (tripleFlags[i - 1] != 0 && tripleFlags[i] != 0) {
          tripleFlags[i] += tripleFlags[i - 1];
          if (tripleFlags[i] == tripleCount) tripleStart = i;
        }
      }
      if (singleStart == 0 || singleStart > rankOf(1)) return false;
      if (tripleStart == 0 || tripleStart > rankOf(1)) return false;
      deck.top = tripleFlags[tripleStart];
      deck.selected = tripleStart;
      deck.bottom = 11;
      return true;
    }
    return false;
  }

  /**
   * Counts as matchFiveRun does, but the pair values must also run on consecutive ranks. top and
   * selected come from the triple chain and the shape is 12. isWinningHand tries matchFiveRun
   * before this test.
   */
  static boolean matchDoubleRunFive(CardDeck deck) {
    if (0 == deck.count() % 5 && deck.count() > 9) {
      byte[] counts = new byte[16];
      if (2 * deck.count() / 5 != deck.countDistinctValues(counts)) return false;
      int pairCount = 0;
      int tripleCount = 0;
      byte[] pairFlags = new byte[16];
      byte[] tripleFlags = new byte[16];
      for (int i = 0; i < deck.count(); i++) {
        if (2 == counts[deck.getCardValue(i)]) {
          pairCount++;
          pairFlags[getTileRank(deck.getCard(i))] = 1;
        } else if (3 == counts[deck.getCardValue(i)]) {
          tripleCount++;
          tripleFlags[getTileRank(deck.getCard(i))] = 1;
        } else return false;
      }
      int pairGroups = pairCount / 2;
      int tripleGroups = tripleCount / 3;
      if (pairGroups != tripleGroups) return false;
      if (tripleGroups * 5 != deck.count()) return false;
      int pairStart = 0;
      int tripleStart = 0;
      for (int i = 1; i < 16; i++) {
        if (pairFlags[i - 1] != 0 && pairFlags[i] != 0) {
          pairFlags[i] += pairFlags[i - 1];
          if (pairFlags[i] == pairGroups) pairStart = i;
        }
        if (tripleFlags[i - 1] != 0 && tripleFlags[i] != 0) {
          tripleFlags[i] += tripleFlags[i - 1];
          if (tripleFlags[i] == tripleGroups) tripleStart = i;
        }
      }
      if (pairStart == 0 || pairStart > rankOf(1)) return false;
      if (tripleStart == 0 || tripleStart > rankOf(1)) return false;
      deck.top = tripleFlags[tripleStart];
      deck.selected = tripleStart;
      deck.bottom = 12;
      return true;
    }
    return false;
  }

  /**
   * Accepts six tiles in two or three values, one of them held four times: four plus a pair, or
   * four plus two different tiles. selected is the rank of the four; for example, 6, 6, 6, 6, 3,
   * 10 gives 4.
   */
  static boolean matchSixTile(CardDeck deck) {
    if (6 == deck.count()) {
      byte[] counts = new byte[16];
      int distinct = deck.countDistinctValues(counts);
      if (3 != distinct && 2 != distinct) return false;
      for (int i = 0; i < deck.count(); i++) {
        if (4 == counts[deck.getCardValue(i)]) {
          deck.top = 1;
          deck.selected = rankOf(deck.getCardValue(i));
          deck.bottom = 13;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Eight tiles in three values, each held an even number of times, can only split as four, two
   * and two. So the search for a value with four copies succeeds whenever this point is reached,
   * and its rank becomes selected.
   */
  static boolean matchEightTile(CardDeck deck) {
    if (8 == deck.count()) {
      byte[] counts = new byte[16];
      if (3 != deck.countDistinctValues(counts)) return false;
      for (int i = 0; i < deck.count(); i++) {
        if (counts[deck.getCardValue(i)] % 2 != 0) return false;
      }
      for (int i = 0; i < deck.count(); i++) {
        if (4 == counts[deck.getCardValue(i)]) {
          deck.top = 1;
          deck.selected = rankOf(deck.getCardValue(i));
          deck.bottom = 14;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Accepts four equal tiles. Shape 15 lets this group beat lower shapes in isBetterThan.
   */
  static boolean matchQuadruplet(CardDeck deck) {
    if (4 == deck.count()) {
      for (int i = 1; i < 4; i++) {
        if (deck.getCardValue(0) != deck.getCardValue(i)) return false;
      }
      deck.top = 1;
      deck.selected = getTileRank(deck.getCard(0));
      deck.bottom = 15;
      return true;
    }
    return false;
  }

  /**
   * After sorting, value 15 comes before 14, so this accepts exactly those two jokers. The
   * classification is written to deck itself.
   */
  static boolean matchLowHighPair(CardDeck deck) {
    if (2 == deck.count()) {
      sortTiles(deck);
      if (deck.getCardValue(0) == 15 && deck.getCardValue(1) == 14) {
        deck.top = 1;
        // selected is the rank of the 15, which rankOf keeps as 15.
        deck.selected = getTileRank(deck.getCard(0));
        deck.bottom = 16;
        return true;
      }
    }
    return false;
  }

  /**
   * Builds bestResult from the results of the last analysis. A single result is copied as it is,
   * and several results are reduced to their shared tiles by intersectCandidates. Returns whether
   * any result exists.
   */
  public boolean isReady(Vector pool, int count, Vector hand, int total) {
    if (pool == null || hand == null) return false;
    if (resultCount > 0) {
      bestResult.clear();
      if (resultCount == 1) {
        bestResult.addAllCards(results[0]);
      } else {
        intersectCandidates(bestResult);
      }
      return true;
    }
    return false;
  }

  /**
   * Starts from results[0]. For each further result, it keeps only the tiles that can be paired
   * one to one with an unused tile of equal value in that result, so a repeated value survives
   * only as many times as both hold it. used marks the matched positions of results[i] and is
   * cleared for each result.
   */
  void intersectCandidates(CardDeck result) {
    if (resultCount <= 0) return;
    CardDeck temp = new CardDeck();
    int[] used = new int[20];
    int flag = 0;
    result.clear();
    result.addAllCards(results[0]);
    for (int i = 1; i < resultCount; i++) {
      for (int s = 0; s < 20; s++) {
        used[s] = 0;
      }
      temp.clear();
      temp.addAllCards(result);
      result.clear();
      // Example: 5, 5, 7 against 5, 7, 7 leaves 5, 7, and a further result of 7, 9 leaves only 7.
      for (int a = 0; a < temp.count(); a++) {
        int found = 0;
        for (int b = 0; b < results[i].count(); b++) {
          if (used[b] == 0 && temp.getCardValue(a) == results[i].getCardValue(b)) {
            used[b] = 1;
            found = 1;
            break;
          }
        }
        if (found != 0) {
          result.addCard(temp.getCard(a));
        }
      }
    }
  }

  /**
   * Builds runs of runSize singles that beat a run topped at rank max. The loop uses raw values,
   * and for values 3 to 13 the rank is the value minus 2, so start = max + 3 is the lowest top
   * value one rank higher. Example: against 3 to 7, max is 5 and runSize 5, so tops 8 to 13 are
   * tried, each needing a tile of every value down to top - 4. Tiles are built from values rather
   * than taken from handDeck.
   */
  static int generateRunCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    int runSize = rankInfo.top;
    int max = rankInfo.selected;
    int start = max + 2 + 1;
    // Accepted lengths are 5 to 12. A max of 12 already sits at the highest run top, so nothing
    // can beat it.
    if (max >= 12 || max <= 4 || runSize <= 4 || runSize >= 13) return dIdx;
    for (int i = start; i < 14 && dIdx < 30; i++) {
      boolean match = true;
      for (int j = 0; j < runSize; j++) {
        if (counts[i - j] == 0) {
          match = false;
          break;
        }
      }
      if (match) {
        dest[dIdx].clear();
        for (int j = 0; j < runSize; j++) {
          dest[dIdx].addCardFaceUp(1, i - j, false);
        }
        dIdx++;
      }
    }
    if (dIdx >= 30 || counts[1] <= 0) return dIdx;
    // The wrapped run is 1 plus values 13 down to 15 - runSize. Its top rank of 12 beats any max
    // that got past the guard.
    boolean special = true;
    for (int i = 1; i < runSize; i++) {
      if (counts[14 - i] == 0) {
        special = false;
        break;
      }
    }
    if (counts[1] < 1) special = false;
    if (special) {
      dest[dIdx].clear();
      dest[dIdx].addCardFaceUp(1, 1, false);
      for (int i = 0; i < runSize - 1; i++)
        dest[dIdx].addCardFaceUp(1, 13 - i, false);
      dIdx++;
    }
    return dIdx;
  }

  /**
   * Proposes one pair per value. Values with exactly 2 copies come first, then 3, up to 8, and
   * within each count values 3 to 13 come before 1 and 2, which is ascending rank. Example: counts
   * 5:2, 9:3 and 1:2 give the order 5, 1, 9. Each pair is classified and kept if rankInfo is empty
   * or isBetterThan accepts it. found records that some pair exists at all, whether it beats or
   * not.
   */
  static int generatePairCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    CardDeck pair = new CardDeck();
    int found = 0;
    for (int count = 2; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          pair.clear();
          pair.addCardFaceUp(1, v, false);
          pair.addCardFaceUp(1, v, false);
          isWinningHand(pair);
          if (rankInfo.count() == 0 || isBetterThan(pair, rankInfo)) {
            if (dIdx >= 30) continue;
            dest[dIdx].clear();
            dest[dIdx].addAllCards(pair);
            dIdx++;
          }
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          pair.clear();
          pair.addCardFaceUp(1, v, false);
          pair.addCardFaceUp(1, v, false);
          isWinningHand(pair);
          if (rankInfo.count() == 0 || isBetterThan(pair, rankInfo)) {
            if (dIdx >= 30) continue;
            dest[dIdx].clear();
            dest[dIdx].addAllCards(pair);
            dIdx++;
          }
        }
      }
    }
    if (found == 0) allowPairs = false;
    return dIdx;
  }

  /**
   * Works like generateRunCandidates, but each value needs two copies and appears twice in the
   * candidate; lengths of 3 to 12 pairs are accepted. Example: against 4, 4, 5, 5, 6, 6, max is 4
   * (the rank of 6) and runSize is 3, so tops 7 to 13 are tried.
   */
  static int generateDoubleRunCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    int runSize = rankInfo.top;
    int max = rankInfo.selected;
    int start = max + 2 + 1;
    if (max >= 12 || max <= 2 || runSize <= 2 || runSize >= 13) return dIdx;
    for (int i = start; i < 14 && dIdx < 30; i++) {
      boolean match = true;
      for (int j = 0; j < runSize; j++) {
        if (counts[i - j] < 2) {
          match = false;
          break;
        }
      }
      if (match) {
        dest[dIdx].clear();
        for (int j = 0; j < runSize; j++) {
          dest[dIdx].addCardFaceUp(1, i - j, false);
          dest[dIdx].addCardFaceUp(1, i - j, false);
        }
        dIdx++;
      }
    }
    if (dIdx >= 30 || counts[1] <= 1) return dIdx;
    boolean special = true;
    for (int i = 1; i < runSize; i++) {
      if (counts[14 - i] < 2) {
        special = false;
        break;
      }
    }
    if (counts[1] < 2) special = false;
    if (special) {
      dest[dIdx].clear();
      dest[dIdx].addCardFaceUp(1, 1, false);
      dest[dIdx].addCardFaceUp(1, 1, false);
      for (int i = 0; i < runSize - 1; i++) {
        dest[dIdx].addCardFaceUp(1, 13 - i, false);
        dest[dIdx].addCardFaceUp(1, 13 - i, false);
      }
      dIdx++;
    }
    return dIdx;
  }

  /**
   * Uses the same ordering and filtering as generatePairCandidates, building three tiles per value
   * from values with three to eight copies. allowTriplets is cleared when no such value exists.
   */
  static int generateTripletCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    CardDeck trip = new CardDeck();
    int found = 0;
    for (int count = 3; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          trip.clear();
          trip.addCardFaceUp(1, v, false);
          trip.addCardFaceUp(1, v, false);
          trip.addCardFaceUp(1, v, false);
          isWinningHand(trip);
          if (rankInfo.count() == 0 || isBetterThan(trip, rankInfo)) {
            if (dIdx >= 30) continue;
            dest[dIdx].clear();
            dest[dIdx].addAllCards(trip);
            dIdx++;
          }
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          trip.clear();
          trip.addCardFaceUp(1, v, false);
          trip.addCardFaceUp(1, v, false);
          trip.addCardFaceUp(1, v, false);
          isWinningHand(trip);
          if (rankInfo.count() == 0 || isBetterThan(trip, rankInfo)) {
            if (dIdx >= 30) continue;
            dest[dIdx].clear();
            dest[dIdx].addAllCards(trip);
            dIdx++;
          }
        }
      }
    }
    if (found == 0) allowTriplets = false;
    return dIdx;
  }

  /**
   * Builds runs of triples, where each of runSize consecutive values needs three copies; lengths
   * of 2 to 12 are accepted. Example: against 5, 5, 5, 6, 6, 6, max is 4 and runSize is 2, so tops
   * 7 to 13 are tried, each needing three of the top value and three of top - 1.
   */
  static int generateTripleRunCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    int runSize = rankInfo.top;
    int max = rankInfo.selected;
    int start = max + 2 + 1;
    if (max >= 12 || max <= 1 || runSize <= 1 || runSize >= 13) return dIdx;
    for (int i = start; i < 14 && dIdx < 30; i++) {
      boolean match = true;
      for (int j = 0; j < runSize; j++) {
        if (counts[i - j] < 3) {
          match = false;
          break;
        }
      }
      if (match) {
        dest[dIdx].clear();
        for (int j = 0; j < runSize; j++) {
          dest[dIdx].addCardFaceUp(1, i - j, false);
          dest[dIdx].addCardFaceUp(1, i - j, false);
          dest[dIdx].addCardFaceUp(1, i - j, false);
        }
        dIdx++;
      }
    }
    if (dIdx >= 30 || counts[1] <= 2) return dIdx;
    boolean special = true;
    for (int i = 1; i < runSize; i++) {
      if (counts[14 - i] < 3) {
        special = false;
        break;
      }
    }
    if (counts[1] < 3) special = false;
    if (special) {
      dest[dIdx].clear();
      dest[dIdx].addCardFaceUp(1, 1, false);
      dest[dIdx].addCardFaceUp(1, 1, false);
      dest[dIdx].addCardFaceUp(1, 1, false);
      for (int i = 0; i < runSize - 1; i++) {
        dest[dIdx].addCardFaceUp(1, 13 - i, false);
        dest[dIdx].addCardFaceUp(1, 13 - i, false);
        dest[dIdx].addCardFaceUp(1, 13 - i, false);
      }
      dIdx++;
    }
    return dIdx;
  }

  /**
   * For each value with three to eight copies, in the order used by generatePairCandidates, builds
   * three of it plus one kicker. The hand is regrouped and the last tile of another value is
   * taken, which comes from the smallest group and lowest rank. The four-tile result is classified
   * and checked against rankInfo, but dest receives all four tiles only with showAll; otherwise it
   * gets just the triple, leaving the kicker to buildGroupsFromHand and combineGroups.
   * groupByValue reorders the caller's handDeck.
   */
  static int generateTripletPlusSingle(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    CardDeck result = new CardDeck();
    CardDeck temp = new CardDeck();
    int found = 0;
    for (int count = 3; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          groupByValue(handDeck);
          for (int j = handDeck.count() - 1; j >= 0; j--) {
            if (handDeck.getCardValue(j) != v) {
              result.addCard(handDeck.getCard(j));
              break;
            }
          }
          // If the hand holds nothing but value v, no kicker is found, the result stays at three
          // tiles and no candidate is made.
          if (result.count() == 4) {
            isWinningHand(result);
            if (rankInfo.count() != 0 && !isBetterThan(result, rankInfo)) continue;
            if (dIdx >= 30) continue;
            dest[dIdx].clear();
            if (showAll) {
              dest[dIdx].addAllCards(result);
            } else {
              dest[dIdx].addAllCards(temp);
            }
            dIdx++;
          }
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          groupByValue(handDeck);
          for (int j = handDeck.count() - 1; j >= 0; j--) {
            if (handDeck.getCardValue(j) != v) {
              result.addCard(handDeck.getCard(j));
              break;
            }
          }
          if (result.count() == 4) {
            isWinningHand(result);
            if (rankInfo.count() != 0 && !isBetterThan(result, rankInfo)) continue;
            if (dIdx >= 30) continue;
            dest[dIdx].clear();
            if (showAll) {
              dest[dIdx].addAllCards(result);
            } else {
              dest[dIdx].addAllCards(temp);
            }
            dIdx++;
          }
        }
      }
    }
    if (found == 0) allowTriplets = false;
    return dIdx;
  }

  /**
   * Builds three of each candidate value plus a pair of another value u. u is the first value, in
   * ascending rank (3 to 13, then 1 and 2), among the values with the fewest copies from two
   * upward. Example: counts 9:3, 4:4 and 12:2 give three 9s plus a pair of 12s, not 4s. Without
   * such a pair the result stays at three tiles and is dropped. dest receives the triple alone
   * unless showAll is set.
   */
  static int generateTripletPair(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    CardDeck result = new CardDeck();
    CardDeck temp = new CardDeck();
    int found = 0;
    for (int count = 3; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          for (int c = 2; c < 9; c++) {
            for (int u = 3; u < 14; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                // Setting c and u to 100 ends both loops once a pair has been added. The c == 100
                // test then skips the search over values 1 and 2.
                c = 100;
                u = 100;
              }
            }
            if (c == 100) continue;
            for (int u = 1; u < 3; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
          }
          if (result.count() == 5) {
            isWinningHand(result);
            if (rankInfo.count() == 0 || isBetterThan(result, rankInfo)) {
              if (dIdx >= 30) continue;
              dest[dIdx].clear();
              if (showAll) {
                dest[dIdx].addAllCards(result);
              } else {
                dest[dIdx].addAllCards(temp);
              }
              dIdx++;
            }
          }
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          for (int c = 2; c < 9; c++) {
            for (int u = 3; u < 14; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
            if (c == 100) continue;
            for (int u = 1; u < 3; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
          }
          if (result.count() == 5) {
            isWinningHand(result);
            if (rankInfo.count() == 0 || isBetterThan(result, rankInfo)) {
              if (dIdx >= 30) continue;
              dest[dIdx].clear();
              if (showAll) {
                dest[dIdx].addAllCards(result);
              } else {
                dest[dIdx].addAllCards(temp);
              }
              dIdx++;
            }
          }
        }
      }
    }
    if (found == 0) allowTriplets = false;
    return dIdx;
  }

  /**
   * Builds cores as runs of runSize triples, values i down to i - runSize + 1, each held at least
   * three times, with tops driven by max as in generateRunCandidates. Each core then takes runSize
   * kickers. A complete result has runSize * 4 tiles; shorter ones are dropped. A final candidate
   * wraps the run so that it ends on value 1.
   */
  static int generateRunWithPairs(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int runSize = rankInfo.top;
    int max = rankInfo.selected;
    int start = max + 2 + 1;
    int dIdx = 0;
    CardDeck result = new CardDeck();
    CardDeck temp = new CardDeck();
    CardDeck extra = new CardDeck();
    // Accepted lengths are 2 to 12 triples, and accepted tops are at most rank 11.
    if (max >= 12 || max <= 1 || runSize <= 1 || runSize >= 13) return dIdx;
    for (int i = start; i < 14; i++) {
      result.clear();
      temp.clear();
      if (dIdx >= 30) break;
      boolean match = true;
      for (int j = 0; j < runSize; j++) {
        if (counts[i - j] < 3) {
          match = false;
          break;
        }
      }
      if (!match) continue;
      for (int j = 0; j < runSize; j++) {
        result.addCardFaceUp(1, i - j, false);
        result.addCardFaceUp(1, i - j, false);
        result.addCardFaceUp(1, i - j, false);
        temp.addCardFaceUp(1, i - j, false);
        temp.addCardFaceUp(1, i - j, false);
        temp.addCardFaceUp(1, i - j, false);
      }
      groupByValue(handDeck);
      extra.clear();
      // For each triple, the regrouped hand is scanned from the end for a tile whose value is not
      // yet in result. The kickers therefore have distinct values that differ from the core's
      // values.
      for (int j = 0; j < runSize; j++) {
        for (int k = handDeck.count() - 1; k >= 0; k--) {
          boolean unique = true;
          for (int idx = 0; idx < result.count(); idx++) {
            if (result.getCardValue(idx) == handDeck.getCardValue(k)) {
              unique = false;
            }
          }
          if (unique) {
            result.addCard(handDeck.getCard(k));
            break;
          }
        }
      }
      result.addAllCards(extra);
      if (result.count() == runSize * 4) {
        isWinningHand(result);
        if ((rankInfo.count() != 0 && !isBetterThan(result, rankInfo)) || dIdx >= 30) continue;
        dest[dIdx].clear();
        if (showAll) {
          dest[dIdx].addAllCards(result);
        } else {
          dest[dIdx].addAllCards(temp);
        }
        dIdx++;
      }
    }
    result.clear();
    temp.clear();
    if (dIdx < 30 && counts[1] > 0) {
      boolean special = true;
      for (int i = 1; i < runSize; i++) {
        if (counts[14 - i] < 3) {
          special = false;
          break;
        }
      }
      if (counts[1] < 3) special = false;
      if (special) {
        result.addCardFaceUp(1, 1, false);
        result.addCardFaceUp(1, 1, false);
        result.addCardFaceUp(1, 1, false);
        temp.addCardFaceUp(1, 1, false);
        temp.addCardFaceUp(1, 1, false);
        temp.addCardFaceUp(1, 1, false);
        for (int i = 0; i < runSize - 1; i++) {
          result.addCardFaceUp(1, 13 - i, false);
          result.addCardFaceUp(1, 13 - i, false);
          result.addCardFaceUp(1, 13 - i, false);
          temp.addCardFaceUp(1, 13 - i, false);
          temp.addCardFaceUp(1, 13 - i, false);
          temp.addCardFaceUp(1, 13 - i, false);
        }
        groupByValue(handDeck);
        extra.clear();
        for (int i = 0; i < runSize; i++) {
          for (int k = handDeck.count() - 1; k >= 0; k--) {
            boolean unique = true;
            for (int idx = 0; idx < result.count(); idx++) {
              if (result.getCardValue(idx) == handDeck.getCardValue(k)) {
                unique = false;
              }
            }
            if (unique) {
              result.addCard(handDeck.getCard(k));
              k--;
              break;
            }
          }
        }
        result.addAllCards(extra);
        if (result.count() == runSize * 4) {
          isWinningHand(result);
          if ((rankInfo.count() == 0 || isBetterThan(result, rankInfo)) && dIdx < 30) {
            dest[dIdx].clear();
            if (showAll) {
              dest[dIdx].addAllCards(result);
            } else {
              dest[dIdx].addAllCards(temp);
            }
            dIdx++;
          }
        }
      }
    }
    return dIdx;
  }

  /**
   * Works like generateRunWithPairs, but each triple is matched with a pair. For every triple, the
   * value with the fewest copies from two upward that is not yet in result is added twice. A
   * complete candidate has runSize * 5 tiles.
   */
  static int generateRunWithTriplets(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int runSize = rankInfo.top;
    int max = rankInfo.selected;
    int start = max + 2 + 1;
    int dIdx = 0;
    CardDeck result = new CardDeck();
    CardDeck temp = new CardDeck();
    if (max >= 12 || max <= 1 || runSize <= 1 || runSize >= 13) return dIdx;
    for (int i = start; i < 14; i++) {
      result.clear();
      temp.clear();
      if (dIdx >= 30) break;
      boolean match = true;
      for (int j = 0; j < runSize; j++) {
        if (counts[i - j] < 3) {
          match = false;
          break;
        }
      }
      if (!match) continue;
      for (int j = 0; j < runSize; j++) {
        result.addCardFaceUp(1, i - j, false);
        result.addCardFaceUp(1, i - j, false);
        result.addCardFaceUp(1, i - j, false);
        temp.addCardFaceUp(1, i - j, false);
        temp.addCardFaceUp(1, i - j, false);
        temp.addCardFaceUp(1, i - j, false);
      }
      // Within each copy count, values 1 and 2 are scanned before 3 to 13. Setting c and k to 100
      // stops after one pair per triple.
      for (int j = 0; j < runSize; j++) {
        for (int c = 2; c < 9; c++) {
          for (int k = 1; k < 14; k++) {
            if (counts[k] == c) {
              boolean unique = true;
              for (int idx = 0; idx < result.count(); idx++) {
                if (result.getCardValue(idx) == k) {
                  unique = false;
                }
              }
              if (!unique) continue;
              result.addCardFaceUp(1, k, false);
              result.addCardFaceUp(1, k, false);
              c = 100;
              k = 100;
            }
          }
        }
      }
      if (result.count() == runSize * 5) {
        isWinningHand(result);
        if ((rankInfo.count() != 0 && !isBetterThan(result, rankInfo)) || dIdx >= 30) continue;
        dest[dIdx].clear();
        if (showAll) {
          dest[dIdx].addAllCards(result);
        } else {
          dest[dIdx].addAllCards(temp);
        }
        dIdx++;
      }
    }
    result.clear();
    temp.clear();
    if (dIdx < 30 && counts[1] > 0) {
      boolean special = true;
      for (int i = 1; i < runSize; i++) {
        if (counts[14 - i] < 3) {
          special = false;
          break;
        }
      }
      if (counts[1] < 3) special = false;
      if (special) {
        result.addCardFaceUp(1, 1, false);
        result.addCardFaceUp(1, 1, false);
        result.addCardFaceUp(1, 1, false);
        temp.addCardFaceUp(1, 1, false);
        temp.addCardFaceUp(1, 1, false);
        temp.addCardFaceUp(1, 1, false);
        for (int i = 0; i < runSize - 1; i++) {
          result.addCardFaceUp(1, 13 - i, false);
          result.addCardFaceUp(1, 13 - i, false);
          result.addCardFaceUp(1, 13 - i, false);
          temp.addCardFaceUp(1, 13 - i, false);
          temp.addCardFaceUp(1, 13 - i, false);
          temp.addCardFaceUp(1, 13 - i, false);
        }
        for (int i = 0; i < runSize; i++) {
          for (int c = 2; c < 9; c++) {
            for (int k = 1; k < 14; k++) {
              if (counts[k] == c) {
                boolean unique = true;
                for (int idx = 0; idx < result.count(); idx++) {
                  if (result.getCardValue(idx) == k) {
                    unique = false;
                  }
                }
                if (!unique) continue;
                result.addCardFaceUp(1, k, false);
                result.addCardFaceUp(1, k, false);
                c = 100;
                k = 100;
              }
            }
          }
        }
        if (result.count() == runSize * 5) {
          isWinningHand(result);
          if ((rankInfo.count() == 0 || isBetterThan(result, rankInfo)) && dIdx < 30) {
            dest[dIdx].clear();
            if (showAll) {
              dest[dIdx].addAllCards(result);
            } else {
              dest[dIdx].addAllCards(temp);
            }
            dIdx++;
          }
        }
      }
    }
    return dIdx;
  }

  /**
   * Builds four of each value with four to eight copies, plus two kickers from the end of the
   * regrouped hand. A complete candidate has six tiles. allowRuns is cleared when no value from 1
   * to 13 has four to eight copies.
   */
  static int generateQuadCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    CardDeck result = new CardDeck();
    CardDeck temp = new CardDeck();
    CardDeck extra = new CardDeck();
    int found = 0;
    for (int count = 4; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          groupByValue(handDeck);
          extra.clear();
          int j;
          // The explicit j-- steps past the first kicker, because break skips the loop's own
          // decrement. The while loop then takes the next tile of another value below it, so the
          // two kickers may share a value.
          for (j = handDeck.count() - 1; j >= 0; j--) {
            if (handDeck.getCardValue(j) != v) {
              extra.addCard(handDeck.getCard(j));
              j--;
              break;
            }
          }
          while (j >= 0) {
            if (handDeck.getCardValue(j) != v) {
              extra.addCard(handDeck.getCard(j));
              break;
            }
            j--;
          }
          result.addAllCards(extra);
          if (result.count() == 6) {
            isWinningHand(result);
            if ((rankInfo.count() != 0 && !isBetterThan(result, rankInfo)) || dIdx >= 30) continue;
            dest[dIdx].clear();
            if (showAll) {
              dest[dIdx].addAllCards(result);
            } else {
              dest[dIdx].addAllCards(temp);
            }
            dIdx++;
          }
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          extra.clear();
          int j;
          for (j = handDeck.count() - 1; j >= 0; j--) {
            if (handDeck.getCardValue(j) != v) {
              extra.addCard(handDeck.getCard(j));
              j--;
              break;
            }
          }
          while (j >= 0) {
            if (handDeck.getCardValue(j) != v) {
              extra.addCard(handDeck.getCard(j));
              break;
            }
            j--;
          }
          result.addAllCards(extra);
          if (result.count() == 6) {
            isWinningHand(result);
            if ((rankInfo.count() != 0 && !isBetterThan(result, rankInfo)) || dIdx >= 30) continue;
            dest[dIdx].clear();
            if (showAll) {
              dest[dIdx].addAllCards(result);
            } else {
              dest[dIdx].addAllCards(temp);
            }
            dIdx++;
          }
        }
      }
    }
    if (found == 0) allowRuns = false;
    return dIdx;
  }

  /**
   * Builds four of a value plus two pairs of other values, and a complete candidate has eight
   * tiles. The first pair is found as in generateTripletPair. Example: counts 6:4, 3:2 and 10:2
   * give four 6s, a pair of 3s and a pair of 10s.
   */
  static int generateQuadRunCandidates(CardDeck handDeck, CardDeck rankInfo, CardDeck[] dest, byte[] counts, boolean showAll) {
    int dIdx = 0;
    CardDeck result = new CardDeck();
    CardDeck temp = new CardDeck();
    int found = 0;
    for (int count = 4; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          for (int c = 2; c < 9; c++) {
            for (int u = 3; u < 14; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
            if (c == 100) continue;
            for (int u = 1; u < 3; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
          }
          // The second pair takes the fewest-copies value from two upward that differs both from v
          // and from the value just added.
          for (int c = 2; c < 9; c++) {
            for (int u = 1; u < 14; u++) {
              if (counts[u] == c && u != v && u != result.getCardValue(result.count() - 1)) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
            if (c == 100) continue;
            for (int u = 1; u < 14; u++) {
              if (counts[u] == c && u != v && u != result.getCardValue(result.count() - 1)) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
          }
          if (result.count() == 8) {
            isWinningHand(result);
            if ((rankInfo.count() == 0 || isBetterThan(result, rankInfo)) && dIdx < 30) {
              dest[dIdx].clear();
              if (showAll) {
                dest[dIdx].addAllCards(result);
              } else {
                dest[dIdx].addAllCards(temp);
              }
              dIdx++;
            }
          }
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          result.clear();
          temp.clear();
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          result.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          temp.addCardFaceUp(1, v, false);
          for (int c = 2; c < 9; c++) {
            for (int u = 1; u < 14; u++) {
              if (counts[u] == c && u != v) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
          }
          for (int c = 2; c < 9; c++) {
            for (int u = 1; u < 14; u++) {
              if (counts[u] == c && u != v && u != result.getCardValue(result.count() - 1)) {
                result.addCardFaceUp(1, u, false);
                result.addCardFaceUp(1, u, false);
                c = 100;
                u = 100;
              }
            }
          }
          if (result.count() == 8) {
            isWinningHand(result);
            if ((rankInfo.count() == 0 || isBetterThan(result, rankInfo)) && dIdx < 30) {
              dest[dIdx].clear();
              if (showAll) {
                dest[dIdx].addAllCards(result);
              } else {
                dest[dIdx].addAllCards(temp);
              }
              dIdx++;
            }
          }
        }
      }
    }
    if (found == 0) allowRuns = false;
    return dIdx;
  }

  /**
   * Builds single-tile extras and keeps repeated ranks.
   */
  static void buildGroupsFromHand(CardDeck handDeck) {
    buildGroups(handDeck, true);
  }

  /**
   * For each scratch core, offers hand tiles as single extras. The hand is regrouped and scanned
   * from the end, skipping ranks of 14 and up, tiles already taken, and tiles whose rank matches
   * one of the core's triples. usedMask is shared across all cores, so each hand tile becomes an
   * extra at most once, and a tile excluded for one core can still serve the next. pairSize is the
   * number of triples per core, since with showAll false the cores hold only their same-value
   * tiles.
   */
  static void buildGroups(CardDeck handDeck, boolean allowPairFlag) {
    groupByValue(handDeck);
    int lastRank = 0;
    int slotLimit = slotCount;
    int[] groupRanks = new int[slotLimit];
    int[] usedMask = new int[slotLimit];
    for (int s = 0; s < slotLimit; s++) {
      usedMask[s] = 0;
    }
    int pairSize = scratch[0].count() / 3;
    extraCount = 0;
    for (int g = 0; g < generated; g++) {
      for (int i = 0; i < pairSize; i++) {
        groupRanks[i] = getTileRank(scratch[g].getCard(i * 3));
      }
      for (int h = handDeck.count() - 1; h >= 0; h--) {
        if (usedMask[h] != 0 || extraCount >= 50) continue;
        boolean exclude = false;
        int rank = getTileRank(handDeck.getCard(h));
        if (rank >= 14) continue;
        for (int i = 0; i < pairSize; i++) {
          if (groupRanks[i] == rank) {
            exclude = true;
            break;
          }
        }
        if (exclude) continue;
        usedMask[h] = 1;
        // With allowPairFlag false, a tile with the same rank as the last one offered is marked
        // used but not offered, which leaves one extra per rank.
        if (allowPairFlag) {
          lastRank = rank;
          extras[extraCount].clear();
          extras[extraCount].addCard(handDeck.getCard(h));
          extraCount++;
        } else {
          if (lastRank == rank) continue;
          lastRank = rank;
          extras[extraCount].clear();
          extras[extraCount].addCard(handDeck.getCard(h));
          extraCount++;
        }
      }
    }
  }

  /**
   * Offers pairs as extras for the scratch cores. One pair per value with two to eight copies is
   * listed in generatePairCandidates' order. For each core, the list is then walked from its end,
   * so values with more copies come first, skipping pairs already taken and pairs whose rank
   * matches one of the core's triples. Here usedMask indexes the pair list, so each pair is
   * offered once across all cores.
   */
  static void buildPairGroups(CardDeck handDeck) {
    byte[] counts = new byte[16];
    int found = 0;
    handDeck.countDistinctValues(counts);
    CardDeck[] pairs = new CardDeck[30];
    for (int i = 0; i < pairs.length; i++)
      pairs[i] = new CardDeck();
    int pairCount = 0;
    CardDeck pair = new CardDeck();
    for (int count = 2; count < 9; count++) {
      for (int v = 3; v < 14; v++) {
        if (counts[v] == count) {
          found = 1;
          pair.clear();
          pair.addCardFaceUp(1, v, false);
          pair.addCardFaceUp(1, v, false);
          // isWinningHand only classifies the pair here; no comparison is made.
          isWinningHand(pair);
          if (pairCount >= 30) continue;
          pairs[pairCount].clear();
          pairs[pairCount].addAllCards(pair);
          pairCount++;
        }
      }
      for (int v = 1; v < 3; v++) {
        if (counts[v] == count) {
          found = 1;
          pair.clear();
          pair.addCardFaceUp(1, v, false);
          pair.addCardFaceUp(1, v, false);
          isWinningHand(pair);
          if (pairCount >= 30) continue;
          pairs[pairCount].clear();
          pairs[pairCount].addAllCards(pair);
          pairCount++;
        }
      }
    }
    if (found == 0) allowPairs = false;
    int slotLimit = slotCount;
    int[] groupRanks = new int[slotLimit];
    int[] usedMask = new int[slotLimit];
    for (int s = 0; s < slotLimit; s++) {
      usedMask[s] = 0;
    }
    int groupSize = scratch[0].count() / 3;
    extraCount = 0;
    for (int g = 0; g < generated; g++) {
      for (int i = 0; i < groupSize; i++) {
        groupRanks[i] = getTileRank(scratch[g].getCard(i * 3));
      }
      for (int p = pairCount - 1; p >= 0; p--) {
        if (usedMask[p] != 0 || extraCount >= 50) continue;
        boolean exclude = false;
        int rank = getTileRank(pairs[p].getCard(0));
        for (int i = 0; i < groupSize; i++) {
          if (groupRanks[i] == rank) {
            exclude = true;
            break;
          }
        }
        if (exclude) continue;
        usedMask[p] = 1;
        extras[extraCount].clear();
        extras[extraCount].addAllCards(pairs[p]);
        extraCount++;
      }
    }
  }

  /**
   * Joins each core with each single extra in turn and stores the union when it holds every needed
   * pool tile. An extra already contained in the core is skipped. No check is made for duplicates
   * among earlier results.
   */
  static void combineGroups(CardDeck[] groups, int groupCount, CardDeck[] extrasList, int extraListCount, CardDeck needed) {
    CardDeck current = new CardDeck();
    CardDeck candidate = new CardDeck();
    int startIdx = resultCount;
    for (int g = 0; g < groupCount; g++) {
      current.clear();
      current.addAllCards(groups[g]);
      for (int e = 0; e < extraListCount; e++) {
        if (current.containsAllCards(extrasList[e])) continue;
        candidate.clear();
        candidate.addAllCards(current);
        candidate.addAllCards(extrasList[e]);
        if (candidate.containsAllCards(needed)) {
          if (resultCount >= 50) return;
          results[resultCount].clear();
          results[resultCount].addAllCards(candidate);
          resultCount++;
        }
      }
    }
  }

  /**
   * For each core, attaches exactly max extras in every possible combination: two for a four-tile
   * core, otherwise one per triple (tiles / 3). A core that needs more extras than exist is
   * skipped. choice is a 0/1 mask over the extras. Example: with 2 triples and 3 extras, the masks
   * tried are 110, 101 and 011.
   */
  static void distributeGroups(CardDeck[] groups, int groupCount, CardDeck[] extrasList, int extraListCount, CardDeck needed) {
    CardDeck current = new CardDeck();
    int[] choice = new int[extraListCount];
    for (int g = 0; g < groupCount; g++) {
      int max;
      if (groups[g].count() == 4) {
        max = 2;
      } else {
        max = groups[g].count() / 3;
      }
      if (max > extraListCount) continue;
      current.clear();
      current.addAllCards(groups[g]);
      for (int i = 0; i < extraListCount; i++) {
        // Initial combination: the first max extras are selected. If max equals
        // extraListCount, every extra is selected and nextCombination returns false at once.
        if (i < max) {
          choice[i] = 1;
        } else {
          choice[i] = 0;
        }
      }
      addCombination(current, extrasList, needed, choice, extraListCount);
      while (nextCombination(choice, extraListCount)) {
        addCombination(current, extrasList, needed, choice, extraListCount);
      }
    }
  }

  /**
   * Moves a 0/1 mask to the next combination with the same number of ones. The first 1 followed by
   * a 0 moves one place right, and the ones before it are packed to the front. For four slots and
   * two ones, the order is 1100, 1010, 0110, 1001, 0101, 0011, and then false, since no 1 is
   * followed by a 0.
   */
  static boolean nextCombination(int[] choice, int length) {
    for (int i = 0; i < length - 1; i++) {
      if (choice[i] == 1 && choice[i + 1] == 0) {
        int count = 0;
        choice[i] = 0;
        choice[i + 1] = 1;
        for (int j = 0; j < i; j++) {
          if (choice[j] == 1) {
            count++;
          }
        }
        for (int j = 0; j < i; j++) {
          if (j < count) {
            choice[j] = 1;
          } else {
            choice[j] = 0;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the core plus the chosen extras only if no chosen extra is already inside the core, the
   * union holds every needed tile, and fewer than 50 results exist. The union is also skipped when
   * containsCards(candidate, true) reports that a stored result already contains it. The duplicate
   * test matters because extras of equal value in different masks can yield the same play.
   */
  static void addCombination(CardDeck current, CardDeck[] extrasList, CardDeck needed, int[] choice, int length) {
    boolean conflict = false;
    CardDeck candidate = new CardDeck();
    candidate.clear();
    candidate.addAllCards(current);
    for (int i = 0; i < length; i++) {
      if (choice[i] == 1) {
        if (current.containsAllCards(extrasList[i])) {
          conflict = true;
          break;
        }
        candidate.addAllCards(extrasList[i]);
      }
    }
    if (conflict || !candidate.containsAllCards(needed)) return;
    if (resultCount >= 50) return;
    boolean hasSimilar = false;
    for (int i = 0; i < resultCount; i++) {
      if (results[i].containsCards(candidate, true)) {
        hasSimilar = true;
        break;
      }
    }
    if (!hasSimilar) {
      results[resultCount].clear();
      results[resultCount].addAllCards(candidate);
      resultCount++;
    }
  }

  /**
   * Lists every run in which each value appears count times, for all lengths from startMax - 2 up
   * to 11 values. For a length L, tops go from value L + 2, whose bottom is value 3, up to 13, and
   * then a run wrapping to end on value 1 is added when the counts allow. Example: startMax 5 with
   * startCount 2 gives 3-4-5, 4-5-6 up to 11-12-13 as pairs, then 1 with 13 and 12. Adding stops
   * at 100 entries.
   */
  static int collectSequences(CardDeck[] dest, CardDeck needed, byte[] counts, int startMax, int startCount) {
    int count = startCount;
    int runLen = 1;
    int idx = 0;
    for (int startMax2 = startMax; startMax2 < 14; startMax2++) {
      runLen = startMax2 - 2;
      for (int i = startMax2; i < 14 && idx < 100; i++) {
        boolean match = true;
        for (int j = 0; j < runLen; j++) {
          if (counts[i - j] < count) {
            match = false;
            break;
          }
        }
        if (match) {
          dest[idx].clear();
          for (int j = 0; j < runLen; j++) {
            for (int c = 0; c < count; c++) {
              dest[idx].addCardFaceUp(1, i - j, false);
            }
          }
          idx++;
        }
      }
      if (idx >= 100 || counts[1] <= count - 1) continue;
      boolean special = true;
      for (int i = 1; i < runLen; i++) {
        if (counts[14 - i] < count) {
          special = false;
          break;
        }
      }
      if (special) {
        dest[idx].clear();
        for (int c = 0; c < count; c++) {
          dest[idx].addCardFaceUp(1, 1, false);
        }
        for (int i = 0; i < runLen - 1; i++) {
          for (int c = 0; c < count; c++) {
            dest[idx].addCardFaceUp(1, 13 - i, false);
          }
        }
        idx++;
      }
    }
    // This is the twelve-value run, 1 plus 13 down to 3; the method returns right after adding it.
    if (idx < 100 && counts[1] > count - 1) {
      boolean special = true;
      for (int i = 1; i < 12; i++) {
        if (counts[14 - i] < count) {
          special = false;
          break;
        }
      }
      if (special) {
        dest[idx].clear();
        for (int c = 0; c < count; c++) {
          dest[idx].addCardFaceUp(1, 1, false);
        }
        for (int i = 0; i < 11; i++) {
          for (int c = 0; c < count; c++) {
            dest[idx].addCardFaceUp(1, 13 - i, false);
          }
        }
        idx++;
        return idx;
      }
    }
    return idx;
  }

  /**
   * Appends to dest, from destIdx onward, the groups of four to eight tiles of a value that
   * isBetterThan accepts over result, for each value held at least four times. It then adds a pair
   * made of the two top-ranked tiles if both have value 14 or more, and four such tiles if the
   * hand has them; these are added without comparing to result. One pass of adjacent swaps moves
   * the new entry with the highest selected rank to the end. allowRuns is cleared when no value
   * has four copies, and allowSpecial when the top pair did not qualify either.
   */
  static int collectCandidates(CardDeck result, CardDeck currentHand, CardDeck[] dest, int destIdx) {
    byte[] counts = new byte[16];
    int idx = destIdx;
    boolean foundAny = false;
    currentHand.countDistinctValues(counts);
    CardDeck temp = new CardDeck();
    for (int j = 0; j < 16; j++) {
      if (idx < 30 && counts[j] >= 4) {
        foundAny = true;
        temp.clear();
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        isWinningHand(temp);
        if (isBetterThan(temp, result)) {
          dest[idx].clear();
          dest[idx].addAllCards(temp);
          // The final ordering pass reads selected, so it is set on every stored entry.
          dest[idx].selected = temp.selected;
          temp.clear();
          idx++;
        }
      }
      if (idx < 30 && counts[j] >= 5) {
        temp.clear();
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        isWinningHand(temp);
        if (isBetterThan(temp, result)) {
          dest[idx].clear();
          dest[idx].addAllCards(temp);
          dest[idx].selected = temp.selected;
          idx++;
        }
      }
      if (idx < 30 && counts[j] >= 6) {
        temp.clear();
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        isWinningHand(temp);
        if (isBetterThan(temp, result)) {
          dest[idx].clear();
          dest[idx].addAllCards(temp);
          dest[idx].selected = temp.selected;
          idx++;
        }
      }
      if (idx < 30 && counts[j] >= 7) {
        temp.clear();
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        isWinningHand(temp);
        if (isBetterThan(temp, result)) {
          dest[idx].clear();
          dest[idx].addAllCards(temp);
          dest[idx].selected = temp.selected;
          idx++;
        }
      }
      if (idx < 30 && counts[j] == 8) {
        temp.clear();
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        temp.addCardFaceUp(1, j, false);
        isWinningHand(temp);
        if (isBetterThan(temp, result)) {
          dest[idx].clear();
          dest[idx].addAllCards(temp);
          dest[idx].selected = temp.selected;
          idx++;
        }
      }
    }
    if (!foundAny) {
      allowRuns = false;
    }
    if (idx < 30 && currentHand.count() >= 2) {
      // sortTiles reorders currentHand in place so that its highest-ranked tiles come first;
      // values 14 and 15 have the highest ranks.
      sortTiles(currentHand);
      if (currentHand.getCardValue(0) >= 14 && currentHand.getCardValue(1) >= 14) {
        foundAny = true;
        dest[idx].clear();
        dest[idx].addCardFaceUp(0, currentHand.getCardValue(0), false);
        dest[idx].addCardFaceUp(0, currentHand.getCardValue(1), false);
        dest[idx].selected = rankOf(currentHand.getCardValue(0));
        idx++;
      }
    }
    if (idx < 30 && currentHand.count() >= 4) {
      sortTiles(currentHand);
      if (currentHand.getCardValue(0) >= 14 && currentHand.getCardValue(1) >= 14
          && currentHand.getCardValue(2) >= 14 && currentHand.getCardValue(3) >= 14) {
        dest[idx].clear();
        dest[idx].addCardFaceUp(0, currentHand.getCardValue(0), false);
        dest[idx].addCardFaceUp(0, currentHand.getCardValue(1), false);
        dest[idx].addCardFaceUp(0, currentHand.getCardValue(2), false);
        dest[idx].addCardFaceUp(0, currentHand.getCardValue(3), false);
        dest[idx].selected = rankOf(currentHand.getCardValue(0));
        idx++;
      }
    }
    for (int a = destIdx; a < idx - 1; a++) {
      if (dest[a].selected > dest[a + 1].selected) {
        CardDeck swap = dest[a];
        dest[a] = dest[a + 1];
        dest[a + 1] = swap;
      }
    }
    if (!foundAny) {
      allowSpecial = false;
    }
    return idx;
  }

  /**
   * Fills candidates with complete plays from the hand that answer meld, which the pool argument
   * supplies here, so nextCandidate or findGroupByTile can step through them. The generators run
   * with showAll true, so each entry carries its attached tiles as well as its core. A meld that
   * is not a recognised shape, including an empty one, leaves no candidates. Exceptions are
   * printed and swallowed, leaving candidateCount at whatever the last completed step stored.
   */
  public void evaluateHand(Vector pool, int poolSize, Vector meld, int midSize) {
    try {
      if (pool == null || meld == null) return;
      candidateCount = 0;
      cursor = 0;
      CardDeck handDeck = new CardDeck();
      fillTiles(pool, poolSize, handDeck);
      CardDeck meldDeck = new CardDeck();
      fillTiles(meld, midSize, meldDeck);
      if (!isWinningHand(meldDeck)) return;
      byte[] counts = new byte[16];
      handDeck.countDistinctValues(counts);
      switch (meldDeck.bottom) {
        case 1: {
          // For singles, the regrouped hand is scanned from the end, and each rank above the
          // meld's is offered once; lastRank skips neighbours of the same rank. Unlike the other
          // cases, these entries hold tiles taken from the hand. Example: against a single 9 (rank
          // 7), a hand of 10, 10, 4, 1 regroups to 10, 10, 1, 4 and yields 1, then 10.
          int lastRank = 0;
          int x = meldDeck.selected;
          groupByValue(handDeck);
          for (int i = handDeck.count() - 1; i >= 0; i--) {
            if (getTileRank(handDeck.getCard(i)) > x
                && lastRank != getTileRank(handDeck.getCard(i))
                && candidateCount < 30) {
              lastRank = getTileRank(handDeck.getCard(i));
              candidates[candidateCount].clear();
              candidates[candidateCount].addCard(handDeck.getCard(i));
              candidateCount++;
            }
          }
          break;
        }
        case 2:
          if (allowPairs) {
            // The generator's count replaces candidateCount, and with showAll true each play is
            // stored whole, core and attachments together.
            candidateCount = generatePairCandidates(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 3:
          if (allowTriplets) {
            candidateCount = generateTripletCandidates(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 4:
          if (allowTriplets) {
            candidateCount = generateTripletPlusSingle(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 5:
          if (allowTriplets) {
            candidateCount = generateTripletPair(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 6:
          candidateCount = generateRunCandidates(handDeck, meldDeck, candidates, counts, true);
          break;
        case 7:
          if (allowPairs) {
            candidateCount = generateDoubleRunCandidates(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 8:
          if (allowTriplets) {
            candidateCount = generateTripleRunCandidates(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 9:
          if (allowTriplets) {
            candidateCount = generateRunWithTriplets(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 10:
          if (allowTriplets) {
            candidateCount = generateRunWithPairs(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 13:
          if (allowRuns) {
            candidateCount = generateQuadCandidates(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        case 14:
          if (allowRuns) {
            candidateCount = generateQuadRunCandidates(handDeck, meldDeck, candidates, counts, true);
          }
          break;
        default:
          break;
      }
      if (allowRuns || allowSpecial) {
        // collectCandidates appends from candidateCount onward, so the shape-specific candidates
        // stay at the front.
        candidateCount = collectCandidates(meldDeck, handDeck, candidates, candidateCount);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}

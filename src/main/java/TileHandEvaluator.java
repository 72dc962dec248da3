/*
 * Classifies a hand of ranked tiles into a numeric type code, decides whether one hand outranks
 * another, and builds and cycles through playable suggestions from the current hand. evaluateHand
 * relies on countRanks filling shared static tables of per-rank counts, which findMatchingRank,
 * hasRunOfSuit and canBeatHand then read, so each evaluation overwrites what the previous one
 * left. For suggestions, countRanks must run with dirty set so the per-rank byte arrays exist, and
 * stage and targetValue must be set. buildCandidates then fills four lists indexed by the number
 * of identical tiles minus one, and each advancePlay call selects the next option in TileHand.
 */
import java.util.Hashtable;
import java.util.Vector;

public class TileHandEvaluator
{
    /**
     * Maps each rank in the last hand given to countRanks, as a decimal string, to its number of
     * copies, also as a string. Hashtable.contains tests values and containsKey tests keys, so
     * contains("1") asks whether some rank appears exactly once, while containsKey("2") asks
     * whether rank 2 is present.
     */
    private static Hashtable rankCounts = new Hashtable(20);
    /**
     * Maps each rank string to the position, as a string, of its first tile in the last counted
     * hand.
     */
    private static Hashtable rankIndices = new Hashtable(20);
    /**
     * Number of ranks whose count equaled the argument of the last findMatchingRank call; the
     * triple cases of evaluateHand compare the hand size with four times this value.
     */
    private static int matchCount;
    /**
     * Highest number of copies of any one rank from the last evaluateHand; canBeatHand reads it
     * right after each evaluation.
     */
    public static int maxGroupSize;
    private static String currentKey;
    /**
     * Selects which shape buildCandidates collects and which pairing rules advancePlay applies;
     * values without a case only get the final scan for fours and the 14/15 pair.
     */
    public static int stage;
    /**
     * Rank that a main-group candidate must be ordered above, by isHigherRank, to be offered;
     * companion tiles are not held to it.
     */
    public static int targetValue;
    public static int pendingCount;
    /**
     * Divided by the copies per rank to give the run length for stages 6 to 8; for example 6 with
     * stage 7 gives runs of three paired ranks.
     */
    public static int groupLimit;
    public static int pendingBonus;
    /**
     * Four lists of first tile positions; list g holds ranks offered as groups of g + 1 identical
     * tiles, so list 3 holds the fours.
     */
    public static Vector[] candidateGroups;
    /**
     * Per list, the entry where the next selection starts; advancePlay moves them like odometer
     * digits so companions cycle before the main group steps.
     */
    public static int[] groupCursors;
    /**
     * Per list, how many consecutive entries make up one selection; reset sets 1, and runs and
     * two-companion shapes raise it.
     */
    public static int[] groupLengths;
    public static boolean initialized;
    /**
     * 0 walks the lists, 1 offers fours, 2 offers the 14 and 15 pair, and -1 marks that the pair
     * was just offered so the next call starts over.
     */
    public static int sequenceState;
    /**
     * When true, the next countRanks rebuilds the three per-rank byte arrays and then clears it;
     * otherwise those arrays keep describing an earlier hand.
     */
    public static boolean dirty = false;
    /**
     * tileValues, tileCounts and tileIndices hold one entry per distinct rank, in reverse order of
     * first appearance: the rank, its copies and its first position.
     */
    static byte[] tileValues;
    static byte[] tileCounts;
    static byte[] tileIndices;
    /**
     * Positions of a lone 14 and a lone 15 tile, -1 when absent; both must be set for the pair to
     * be offered.
     */
    static byte[] pairTiles;
    /**
     * Set once a four has been offered since the last reset; decides whether running out of fours
     * restarts the cycle or moves on to the pair.
     */
    static boolean tookExtraTile;
    
    /**
     * Counts ranks, then picks a type code from the largest group size, the number of distinct
     * ranks, which other counts occur and the hand size. 99 means an empty hand or no rank in
     * 1..15 holding the largest count; 0 means no recognized shape. Afterwards rankCounts,
     * matchCount and maxGroupSize describe this hand for the caller.
     */
    public static int evaluateHand(Vector handCards)
    {
        int handType = 99;

        if (handCards.isEmpty())
            return handType;
        maxGroupSize = countRanks(handCards);
        int matchingRank = findMatchingRank(maxGroupSize);

        if (matchingRank == 0)
            return handType;

        handType = 0;

        switch (maxGroupSize)
        {
            case 1:
                // All tiles are distinct here: one rank alone is a single tile, exactly ranks 14
                // and 15 give code 16, and five or more consecutive ranks, with 1 counted above
                // 13, give 6.
                if (rankCounts.size() == 1)
                {
                    handType = 1;

                    break;
                }

                if (rankCounts.size() == 2 && rankCounts.containsKey("14") && rankCounts.containsKey("15"))
                {
                    handType = 16;

                    break;
                }

                if (findConsecutiveRun(handCards) > 0)
                    handType = 6;

                break;
            case 2:
                // A lone tile among pairs rules out every paired shape. With three or more pairs
                // and none of rank 2, 14 or 15, the paired ranks must form an unbroken run for
                // code 7, while exactly two different pairs stay at 0.
                if (rankCounts.contains("1"))
                {
                    handType = 0;

                    break;
                }

                if (rankCounts.size() == 1)
                    handType = 2;
                else if (rankCounts.size() > 2)
                {
                    if ((rankCounts.containsKey("2") || rankCounts.containsKey("14") || rankCounts.containsKey("15")))
                    {
                        handType = 0;

                        break;
                    }

                    if (rankCounts.contains("1"))
                    {
                        handType = 0;

                        break;
                    }

                    if (hasRunOfSuit(rankCounts, 2))
                        handType = 7;
                }

                break;
            case 3:
                if (rankCounts.size() == 1)
                {
                    handType = 3;

                    break;
                }

                // With exactly two ranks the other one is a single (4), a pair (5) or a second
                // triple, and two triples need adjacent ranks for code 8.
                if (rankCounts.size() == 2)
                {
                    if (rankCounts.contains("1"))
                    {
                        handType = 4;

                        break;
                    }

                    if (rankCounts.contains("2"))
                    {
                        handType = 5;

                        break;
                    }

                    if (!hasRunOfSuit(rankCounts, 3))
                    {
                        handType = 0;

                        break;
                    }

                    handType = 8;

                    break;
                }

                // Three or more ranks: the triples must form a run, counting only ranks with
                // exactly three copies, or the type stays 0.
                if (!hasRunOfSuit(rankCounts, 3))
                    break;

                // matchCount counts the triples here, so four tiles per triple gives 10, as with
                // triples of 3 and 4 plus pair 7: 8 tiles. Pairs with no singles and a size
                // divisible by 5 give 9, as triples 3 and 4 plus pairs 7 and 9: 10 tiles.
                if (rankCounts.contains("2"))
                {
                    if (handCards.size() == matchCount * 4)
                    {
                        handType = 10;

                        break;
                    }

                    if (!rankCounts.contains("1") && handCards.size() % 5 <= 0)
                        handType = 9;
                }
                else if (rankCounts.contains("1"))
                {
                    if (handCards.size() == matchCount * 4)
                        handType = 10;
                }
                else
                    handType = 8;

                break;
            case 4:
                // A four alone is 15. Otherwise, if some rank is single, only six tiles give 13;
                // if instead some rank is paired, six tiles give 13 and eight give 14.
                if (handCards.size() == 4)
                {
                    handType = 15;

                    break;
                }

                if (rankCounts.contains("1"))
                {
                    if (handCards.size() == 6)
                    {
                        handType = 13;

                        break;
                    }

                    handType = 0;

                    break;
                }

                if (rankCounts.contains("2"))
                {
                    if (rankCounts.contains("1"))
                    {
                        handType = 0;

                        break;
                    }

                    if (handCards.size() == 6)
                    {
                        handType = 13;

                        break;
                    }

                    if (handCards.size() == 8)
                        handType = 14;
                }

                break;
            default:
                handType = 0;
        }

        return handType;
    }

    /**
     * For each tile whose rank is new, counts its copies from that position on, which finds all of
     * them because an earlier copy would already have made the rank known. Returns the highest
     * count; ranks 5, 5, 9 store 5 to 2 and 9 to 1 and return 2.
     */
    public static int countRanks(Vector handCards)
    {
        int handSize = 0;
        int tileValue = 0;
        int tileCount = 0;
        int highestCount = 0;

        handSize = handCards.size();

        // Clearing both tables first means ranks from a previous hand do not linger, and
        // containsKey then misses only first occurrences.
        if (!rankCounts.isEmpty())
        {
            rankCounts.clear();
            rankIndices.clear();
        }

        Vector sortedIndices = new Vector();
        Vector uniqueValues = new Vector();
        Vector uniqueIndices = new Vector();

        for (int i = 0; i < handSize; ++i)
        {
            Tile currentTile = (Tile)handCards.elementAt(i);

            currentKey = String.valueOf(currentTile.rank);

            if (!rankCounts.containsKey(currentKey))
            {
                tileValue = 1;

                for (int j = i + 1; j < handCards.size(); ++j)
                    if (currentTile.rank == ((Tile)handCards.elementAt(j)).rank)
                        ++tileValue;
                try
                {
                    String value = new String();
                    String index = new String();

                    value = String.valueOf(currentTile.rank);
                    index = String.valueOf(tileValue);
                    rankCounts.put(value, index);
                    rankIndices.put(value, String.valueOf(i));
                    sortedIndices.addElement(value);
                    uniqueValues.addElement(index);
                    uniqueIndices.addElement(String.valueOf(i));
                }
                catch (Exception ex) {}

                if (highestCount < tileValue)
                    highestCount = tileValue;
            }
        }

        int uniqueCount = rankCounts.size();

        // The arrays are filled back to front; for ranks 5, 5, 9, tileValues becomes 9, 5,
        // tileCounts 1, 2 and tileIndices 2, 0.
        if (dirty)
        {
            tileValues = new byte[uniqueCount];
            tileCounts = new byte[uniqueCount];
            tileIndices = new byte[uniqueCount];
            for (int i = 0; i < uniqueCount; ++i)
            {
                tileValues[uniqueCount - i - 1] = (byte)Integer.parseInt((String)sortedIndices.elementAt(i));
                tileCounts[uniqueCount - i - 1] = (byte)Integer.parseInt((String)uniqueValues.elementAt(i));
                tileIndices[uniqueCount - i - 1] = (byte)Integer.parseInt((String)uniqueIndices.elementAt(i));
            }
            dirty = false;
        }
        return highestCount;
    }

    /**
     * Returns the top of a run, counting rank 1 as 14, when the tiles form consecutive ranks, else
     * 0. Fewer than five tiles, or any rank 2, 14, 15 or outside 3..13 other than 1, gives 0. It
     * assumes no rank repeats, which evaluateHand ensures by calling it only when the largest
     * group is 1.
     */
    private static int findConsecutiveRun(Vector handCards)
    {
        int i = 0;
        int j = 0;
        int highestValue = 0;
        int runLength = 0;

        if (handCards.size() < 5)
            return 0;
        for (i = 0; i < handCards.size(); ++i)
        {
            Tile currentTile = (Tile)handCards.elementAt(i);

            // Rank 1 sets the top to 14 outright; later ranks, at most 13, cannot lower it.
            if (currentTile.rank != 1)
            {
                if (currentTile.rank > 2 && currentTile.rank < 14)
                {
                    if (highestValue < currentTile.rank)
                        highestValue = currentTile.rank;
                }
                else
                    return 0;
            }
            else
                highestValue = 14;
        }
        i = 0;
        // The top tile itself is never searched for; the loop seeks the size - 1 ranks just below
        // it, so 1, 13, 12, 11, 10 finds 13 down to 10 and returns 14, and 3 to 7 returns 7.
        int checkValue = highestValue - 1;

        for (i = 0; i < handCards.size() - 1; ++i)
        {
            for (j = 0; j < handCards.size(); ++j)
            {
                Tile currentCard = (Tile)handCards.elementAt(j);

                if (checkValue == currentCard.rank)
                {
                    // runLength only flags that the sought rank was found.
                    runLength = checkValue;

                    break;
                }
            }

            if (runLength > 0)
            {
                runLength = 0;
                --checkValue;
            }
            else
                return 0;
        }

        return highestValue;
    }

    /**
     * Scans ranks 1 to 15 in rankCounts for those with exactly count copies, counts them into
     * matchCount and returns one as the key rank, 0 if none. The first match is kept unless a
     * later one qualifies: 2 replaces 1, and any later rank replaces a key in 3..13. So {4, 9}
     * gives 9, {1, 9} gives 1, {1, 2} gives 2, {9, 14} gives 14, {1, 14} gives 1 and {14, 15}
     * gives 14.
     */
    public static int findMatchingRank(int count)
    {
        String countStr = String.valueOf(count);
        int highRank = 0;

        matchCount = 0;

        for (int i = 1; i <= 15; ++i)
        {
            currentKey = String.valueOf(i);

            if (countStr.equals((String)rankCounts.get(currentKey)))
            {
                ++matchCount;

                if (highRank < i)
                {
                    if (highRank == 0)
                        highRank = i;
                    else if (i < 3)
                        highRank = i;
                    else if (highRank > 2 && highRank < 14)
                        highRank = i;
                }
            }
        }

        return highRank;
    }

    /**
     * Returns true when targetCards outranks handCards. A code-16 handCards gives false, a code-16
     * target beats anything else, and a code-15 target beats any other type. Equal types of equal
     * size compare key ranks, and the target wins only when its key rank is ordered strictly
     * above; other cases give false.
     */
    public static boolean canBeatHand(Vector handCards, Vector targetCards)
    {
        boolean canBeat = false;

        int handType1 = evaluateHand(handCards);

        if (handType1 == 16)
            return canBeat;

        // Read before the second evaluateHand, which overwrites the shared rank tables with the
        // target's counts.
        int comboValue1 = findMatchingRank(maxGroupSize);
        int handType2 = 0;
        int comboValue2 = 0;

        handType2 = evaluateHand(targetCards);
        if (handType2 == 16)
        {
            canBeat = true;

            return canBeat;
        }

        comboValue2 = findMatchingRank(maxGroupSize);

        if (handType1 == handType2)
        {
            if (handCards.size() != targetCards.size())
                return canBeat;

            // isHigherRank(a, b) is true when b is above a, so key ranks 9 and 1 make the target
            // win.
            if (isHigherRank(comboValue1, comboValue2))
                canBeat = true;
        }
        else if (handType2 == 15)
            canBeat = true;

        return canBeat;
    }

    /**
     * Allocates the four lists, cursors, lengths and pair slots on first use and empties them on
     * every call, so buildCandidates starts each stage from nothing.
     */
    public static void reset()
    {
        int i = 0;

        initialized = true;
        // pairTiles is allocated alongside the lists, so it exists only after the first reset.
        if(candidateGroups == null)
        {
            candidateGroups = new Vector[4];

            for (i = 0; i < candidateGroups.length; ++i)
                candidateGroups[i] = new Vector();

            groupCursors = new int[4];
            groupLengths = new int[4];
            pairTiles = new byte[2];
        }

        for (i = 0; i < candidateGroups.length; ++i)
        {
            candidateGroups[i].removeAllElements();
            groupCursors[i] = 0;
            groupLengths[i] = 1;
        }
        pairTiles[0] = -1;
        pairTiles[1] = -1;
        tookExtraTile = false;
    }

    /**
     * Needs the byte arrays from a countRanks run with dirty set, plus stage and targetValue.
     * Fills the main list with ranks above targetValue and, for shapes that need one, a companion
     * list, then adds every rank with four or more copies to list 3 and records lone 14 and 15
     * tiles. A failed size or pair-count check breaks out of the switch with the lists empty, but
     * the final scan still runs; stage 16 returns before it.
     */
    public static void buildCandidates()
    {
        reset();
        sequenceState = 0;
        int i = 0;
        int minCount = 0;
        int targetGroup = 0;
        int pairCount = 0;

        switch (stage)
        {
            case 1:
            case 2:
            case 3:
                // Stages 1 to 3 take every rank with at least stage copies ordered above
                // targetValue; stage 2 with target 9 admits a rank 10 held three times, later
                // offered as two of its tiles.
                for (i = 0; i < tileValues.length; ++i)
                    if (tileCounts[i] >= stage && isHigherRank(targetValue, tileValues[i]))
                        candidateGroups[stage - 1].addElement(new Integer(tileIndices[i]));
                break;
            case 4:
            case 5:
            case 13:
            case 14:
                // Stages 4 and 5 put triples in list 2 with a single (4) or pair (5) companion;
                // stages 13 and 14 put fours in list 3 with two singles or two pairs, so those
                // companion lists take two entries per selection.
                if (stage < 13)
                {
                    pairCount = 3;
                    targetGroup = stage - 3;
                    if (stage == 4)
                    {
                        if (TileHand.cards.size() < 4)
                            break;
                    }
                    else
                    {
                        if (TileHand.cards.size() < 5)
                            break;
                        int minCount2 = 0;

                        for (i = 0; i < tileValues.length; ++i)
                            if (tileCounts[i] >= 2)
                                ++minCount2;
                        if (minCount2 < 2)
                            break;
                    }
                }
                else
                {
                    pairCount = 4;
                    targetGroup = stage - 12;
                    if (stage == 13)
                    {
                        if (TileHand.cards.size() < 6)
                            break;
                        groupLengths[0] = 2;
                    }
                    else
                    {
                        int minCount2 = 0;

                        if (TileHand.cards.size() < 8)
                            break;
                        for (i = 0; i < tileValues.length; ++i)
                            if (tileCounts[i] >= 2)
                                ++minCount2;
                        if (minCount2 < 3)
                            break;
                        groupLengths[1] = 2;
                    }
                }
                for (i = 0; i < tileValues.length; ++i)
                    if (tileCounts[i] >= pairCount && isHigherRank(targetValue, tileValues[i]))
                        candidateGroups[pairCount - 1].addElement(new Integer(tileIndices[i]));

                // Companions are gathered only when a main group exists and are not checked
                // against targetValue; they may include the main rank itself, which advancePlay
                // steps past.
                if (candidateGroups[pairCount - 1].size() > 0)
                    for (i = 0; i < tileValues.length; ++i)
                        if (tileCounts[i] >= targetGroup)
                            candidateGroups[targetGroup - 1].addElement(new Integer(tileIndices[i]));
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // Stages 9 and 10 look for two adjacent triples with pairs (9) or singles (10) as
                // companions; stages 6 to 8 look for runs of singles, pairs or triples whose
                // length comes from groupLimit.
                if (stage >= 9)
                {
                    pairCount = 3;
                    groupLengths[pairCount - 1] = 2;
                    if (stage == 10)
                    {
                        if (TileHand.cards.size() < 8)
                            break;
                    }
                    else
                    {
                        int minCount2 = 0;

                        if (TileHand.cards.size() < 10)
                            break;
                        for (i = 0; i < tileValues.length; ++i)
                            if (tileCounts[i] >= 2)
                                ++minCount2;
                        if (minCount2 < 4)
                            break;
                    }
                }
                else
                {
                    pairCount = stage - 5;
                    groupLengths[pairCount - 1] = groupLimit / pairCount;
                }
                if (tileValues.length >= groupLengths[pairCount - 1])
                {
                    Vector sorted = new Vector();

                    // Only ranks 1 and 3..13 can join a run; they are copied into new Tile objects
                    // carrying rank and first position, sorted into descending order and then
                    // reversed so the list runs from 3 upward with 1 last.
                    for (i = 0; i < tileValues.length; ++i)
                        if (tileCounts[i] >= pairCount && tileValues[i] != 2 && tileValues[i] < 14)
                        {
                            Tile newTile = new Tile(tileValues[i]);

                            newTile.rank = tileValues[i];
                            newTile.index = tileIndices[i];
                            sorted.addElement(newTile);
                        }
                    sorted = sortTiles(sorted);
                    Vector ascending = new Vector();

                    for (i = sorted.size() - 1; i >= 0; --i)
                        ascending.addElement(sorted.elementAt(i));
                    sorted = ascending;
                    if (sorted.size() >= groupLengths[pairCount - 1])
                    {
                        Vector subset = null;

                        for (i = 0; i < sorted.size(); ++i)
                        {
                            Tile candidate = (Tile)sorted.elementAt(i);

                            // Each window of the needed length ending at a candidate above
                            // targetValue is tested, taken from the top down so isRunSequence sees
                            // descending ranks; ascending 5, 6, 7, 8 with length 3 and target 5
                            // yields windows 7-6-5 and 8-7-6.
                            if (isHigherRank(targetValue, candidate.rank) && i - groupLengths[pairCount - 1] + 1 >= 0)
                            {
                                subset = new Vector();
                                for (int j = i; j > i - groupLengths[pairCount - 1]; --j)
                                    subset.addElement((Tile)sorted.elementAt(j));
                                if (isRunSequence(subset))
                                {
                                    // Positions are added lowest first and without duplicates, so
                                    // overlapping windows leave one ordered list, 5, 6, 7, 8 in
                                    // the example, from which advancePlay takes three consecutive
                                    // entries per selection.
                                    for (int k = subset.size() - 1; k >= 0; --k)
                                    {
                                        Tile subCard = (Tile)subset.elementAt(k);
                                        boolean isNew = true;

                                        for (int m = 0; m < candidateGroups[pairCount - 1].size(); ++m)
                                            if (((Integer)candidateGroups[pairCount - 1].elementAt(m)).intValue() == subCard.index)
                                                isNew = false;
                                        if (isNew)
                                        {
                                            candidateGroups[pairCount - 1].addElement(new Integer(subCard.index));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The companion list is list 0 for stage 10 and list 1 for stage 9, two entries
                // per selection, drawn from ranks not already in the triple list.
                if (stage >= 9)
                {
                    int minCount2 = 0;

                    if (stage == 10)
                    {
                        minCount = 0;
                        groupLengths[minCount] = 2;
                    }
                    else
                    {
                        minCount = 1;
                        groupLengths[minCount] = 2;
                    }

                    if (candidateGroups[2].size() > 0)
                    {
                        for (i = 0; i < tileValues.length; ++i)
                        {
                            boolean isNew = true;

                            for (int j = 0; j < candidateGroups[pairCount - 1].size(); ++j)
                                if (((Integer)candidateGroups[pairCount - 1].elementAt(j)).intValue() == tileIndices[i])
                                    isNew = false;
                            if (isNew && tileCounts[i] >= minCount + 1)
                                candidateGroups[minCount].addElement(new Integer(tileIndices[i]));
                        }
                        // Too few companion ranks for the run: offer nothing of this shape.
                        if (candidateGroups[minCount].size() < groupLengths[minCount])
                        {
                            candidateGroups[minCount].removeAllElements();
                            candidateGroups[2].removeAllElements();
                        }
                    }
                }
                break;
            case 16:
                return;
            default:
                break;
        }

        // Every rank held four or more times joins list 3 once, and a rank 14 or 15 held exactly
        // once records its position for the pair.
        for (i = 0; i < tileValues.length; ++i)
        {
            if (tileCounts[i] >= 4)
            {
                boolean isNew = true;

                for (int j = 0; j < candidateGroups[3].size(); ++j)
                    if (((Integer)candidateGroups[3].elementAt(j)).intValue() == tileIndices[i])
                        isNew = false;
                if (isNew)
                    candidateGroups[3].addElement(new Integer(tileIndices[i]));
            }
            if (tileCounts[i] != 1)
                continue;
            if (tileValues[i] == 14)
                pairTiles[0] = tileIndices[i];
            if (tileValues[i] == 15)
                pairTiles[1] = tileIndices[i];
        }
    }

    /**
     * Expects tiles in descending order and returns true when each next rank is exactly one lower,
     * with 1 allowed only directly above 13, as in 1, 13, 12; in longer lists any rank 2 or above
     * 13 fails. Lists of zero or one tile return true.
     */
    public static boolean isRunSequence(Vector sorted)
    {
        int i = 0;

        for (i = 0; i < sorted.size(); ++i)
        {
            // The last tile has no successor; its rank was already checked as the previous tile's
            // next.
            if (i >= sorted.size() - 1)
                continue;

            Tile currentCard = (Tile)sorted.elementAt(i);
            Tile nextCard = (Tile)sorted.elementAt(i + 1);

            if (currentCard.rank > 13 || currentCard.rank == 2)
                return false;

            if (nextCard.rank > 13 || nextCard.rank == 2)
                return false;

            if (isHigherRank(currentCard.rank, nextCard.rank))
                return false;

            // isHigherRank above has already rejected upward steps, so this leaves the exact step:
            // 1 needs 13 next, any other rank needs itself minus one.
            if (currentCard.rank == 1)
            {
                if (nextCard.rank != 13)
                    return false;
            }
            else if (currentCard.rank - nextCard.rank != 1)
                return false;
        }

        return true;
    }

    /**
     * Each call clears the selection in TileHand and selects the next suggestion. In state 0 it
     * walks lists 0 up to groupEnd, selecting groupLengths[i] entries from each non-empty list,
     * each entry expanded to i + 1 adjacent tiles; companions come before the main group, so one
     * call selects a whole combination. Later states offer fours, then the 14 and 15 pair.
     */
    public static boolean advancePlay()
    {
        boolean canPlay = false;
        int i = 0;
        int j = 0;

        TileHand.selectedCards.removeAllElements();
        TileHand.clearSelection();

        int count = 0;
        int groupEnd = candidateGroups.length - 1;

        // List 3 holds the main fours for stages 13 and 14, so it joins the state 0 walk;
        // otherwise fours are left to state 1.
        if (stage == 13 || stage == 14)
            groupEnd = candidateGroups.length;

        // With lists 0 to 2 empty there is nothing to walk, so the call goes straight to fours.
        if (sequenceState != -1 && candidateGroups[0].size() <= 0 && candidateGroups[1].size() <= 0)
            if (candidateGroups[2].size() <= 0)
                sequenceState = 1;

        if (sequenceState == 0)
        {
            for (i = 0; i < groupEnd; ++i)
            {
                boolean moveToNext = true;

                if (candidateGroups[i].size() > 0)
                {
                    for (j = 0; j < groupLengths[i]; ++j)
                    {
                        int firstCardIdx = ((Integer)candidateGroups[i].elementAt(groupCursors[i] + j)).intValue();

                        // For a single-triple or four main group with companions, a companion at
                        // the main group's current position is the same rank, so that companion
                        // cursor steps forward, wrapping to 0 without the later step.
                        if (((stage == 4 || stage == 5) && candidateGroups[2].size() > 0 && groupLengths[2] < 2) || (candidateGroups[3].size() > 0 && (stage == 13 || stage == 14)))
                        {
                            int partnerGroup = 2;

                            if (stage == 13 || stage == 14)
                                partnerGroup = 3;
                            int fourthCardIdx = ((Integer)candidateGroups[partnerGroup].elementAt(groupCursors[partnerGroup])).intValue();

                            if (firstCardIdx == fourthCardIdx && i < 2)
                            {
                                ++groupCursors[i];
                                if (groupLengths[i] > 1)
                                {
                                    if (groupCursors[i] >= candidateGroups[i].size() - groupLengths[i] + 1)
                                    {
                                        groupCursors[i] = 0;
                                        moveToNext = false;
                                    }
                                }
                                else if (groupCursors[i] >= candidateGroups[i].size())
                                {
                                    groupCursors[i] = 0;
                                    moveToNext = false;
                                }
                                firstCardIdx = ((Integer)candidateGroups[i].elementAt(groupCursors[i] + j)).intValue();
                            }
                        }

                        // Group i spans i + 1 consecutive cards starting at the stored index
                        for (int k = 0; k < i + 1; ++k)
                            TileHand.setSelected(firstCardIdx + k, true);
                    }

                    canPlay = true;
                    // Cursors move like odometer digits: companion lists step every call, and the
                    // main list steps when a companion cursor has just wrapped to 0 or there are
                    // no companions. Companions a and b against triples 7 and 9 give 7+a, 7+b,
                    // 9+a, 9+b.
                    if (i < 2)
                    {
                        if (moveToNext)
                            ++groupCursors[i];
                    }
                    else
                    {
                        if (candidateGroups[0].size() > 0 && groupCursors[0] == 0)
                            ++groupCursors[i];
                        else if (candidateGroups[1].size() > 0 && groupCursors[1] == 0)
                            ++groupCursors[i];
                        if (candidateGroups[0].size() <= 0 && candidateGroups[1].size() <= 0)
                            ++groupCursors[i];
                    }
                    // A list of runs has size - length + 1 valid starting entries; past that the
                    // cursor wraps and, for the main list, state 1 begins, while stages with one
                    // list and no triples return right after one selection.
                    if (groupLengths[i] > 1)
                    {
                        if (groupCursors[i] >= candidateGroups[i].size() - groupLengths[i] + 1)
                        {
                            groupCursors[i] = 0;
                            if (i > 1)
                                sequenceState = 1;
                            else if (candidateGroups[i].size() > 0 && candidateGroups[2].size() <= 0 && stage != 13 && stage != 14)
                                sequenceState = 1;
                        }
                        else if (i < 2 && candidateGroups[2].size() <= 0 && stage != 13 && stage != 14)
                            return true;
                    }
                    else if (groupCursors[i] >= candidateGroups[i].size())
                    {
                        groupCursors[i] = 0;
                        if (i > 1)
                            sequenceState = 1;
                        else if (candidateGroups[i].size() > 0 && candidateGroups[2].size() <= 0 && stage != 13 && stage != 14)
                            sequenceState = 1;
                    }
                    else if (i < 2 && candidateGroups[2].size() <= 0 && stage != 13 && stage != 14)
                        return true;
                }
            }
        }
        else if (sequenceState == 1)
        {
            // State 1 offers each four in turn from groupCursors[3]; for stage 15 a four must also
            // be ranked above targetValue, found by matching its position in tileIndices.
            if (candidateGroups[3].size() <= 0)
                sequenceState = 2;
            else
            {
                for (i = groupCursors[3]; i < candidateGroups[3].size(); ++i)
                {
                    int firstCardIdx = ((Integer)candidateGroups[3].elementAt(i)).intValue();
                    boolean canAdd = true;

                    for (j = 0; j < tileIndices.length; ++j)
                    {
                        if (tileIndices[j] != firstCardIdx)
                            continue;
                        if (stage == 15 && !isHigherRank(targetValue, tileValues[j]))
                            canAdd = false;
                    }
                    if (canAdd)
                    {
                        for (j = 0; j < 4; ++j)
                            TileHand.setSelected(firstCardIdx + j, true);
                        ++groupCursors[3];
                        tookExtraTile = true;

                        return true;
                    }
                }

                // With no four left to offer the cursor wraps; if none was offered since reset and
                // the pair is incomplete, state 0 resumes and false is returned, otherwise the
                // pair comes next.
                groupCursors[3] = 0;
                if (!tookExtraTile)
                    if (pairTiles[0] == -1 || pairTiles[1] == -1)
                    {
                        sequenceState = 0;

                        return false;
                    }
                sequenceState = 2;
            }
        }
        // Also reached in the same call when state 1 found no fours; the pair is offered only when
        // both a lone 14 and a lone 15 exist, after which state -1 makes the following call return
        // true with nothing selected and restart.
        if (sequenceState == 2)
        {
            sequenceState = 0;
            if (pairTiles[0] != -1 && pairTiles[1] != -1)
            {
                TileHand.setSelected(pairTiles[0], true);
                TileHand.setSelected(pairTiles[1], true);
                sequenceState = -1;

                return true;
            }
        }
        else if (sequenceState == -1)
        {
            sequenceState = 0;

            return true;
        }

        // When no selection ended the call early, true means some list still holds entries to
        // cycle through.
        for (i = 0; i < candidateGroups.length; ++i)
        {
            if (candidateGroups[i].size() > 0)
            {
                canPlay = true;

                break;
            }
        }

        return canPlay;
    }

    // Ranks 3..13 are ordered below 1, 2, 14 and 15
    private static boolean isHigherRank(int rank1, int rank2)
    {
        boolean isHigher = false;

        // Subtracting 100 puts 3..13 below every other rank while keeping their order, so 13
        // becomes -87 and sits under 1; equal ranks give false.
        if (rank1 > 2 && rank1 < 14)
            rank1 -= 100;

        if (rank2 > 2 && rank2 < 14)
            rank2 -= 100;

        if (rank2 > rank1)
            isHigher = true;

        return isHigher;
    }

    /**
     * Collects ranks 1..13 whose count string equals suitValue, records 1 as 14, and returns true
     * only if at least two of them form consecutive ranks counting down from the highest, so 12,
     * 13 and 1 give 14, 13, 12. A rank 2 with that count, a gap or fewer than two such ranks give
     * false.
     */
    private static boolean hasRunOfSuit(Hashtable rankText, int suitValue)
    {
        String rankKey = null;
        String value = null;
        int runStart = 0;
        int runEnd = 0;
        boolean isRun = false;

        int foundCount = 0;
        int count = 0;
        int[] foundRanks = new int[15];

        for (int i = 1; i < 14; ++i)
        {
            rankKey = String.valueOf(i);

            value = (String)rankText.get(rankKey);
            if (value != null && value.equals(String.valueOf(suitValue)))
            {
                if (rankKey.equals("2"))
                    return false;
                if (1 == i)
                {
                    foundCount = 14;
                    foundRanks[count] = foundCount;
                }
                else
                    foundRanks[count] = i;
                ++count;
                if (i > foundCount)
                    foundCount = i;
            }
        }

        int runLength = count;

        // Each pass lowers foundCount by one and requires that rank among those found, count - 1
        // passes in all.
        do
        {
            if (runLength <= 1)
                break;

            isRun = false;
            --foundCount;
            for (int i = 0; i < count; ++i)
                if (foundRanks[i] == foundCount)
                    isRun = true;
            if (!isRun)
                return isRun;
            --runLength;
        }
        while (true);

        return isRun;
    }

    /**
     * Moves tiles out of handCards into a new vector ordered 15, 14, 2, 1, then 13 down to 3;
     * tiles of other ranks stay in handCards and are not returned. Within ranks 2 and below, tiles
     * are ordered by ascending order field, while 15 and 14 keep their input order.
     */
    public static Vector sortTiles(Vector handCards)
    {
        if (handCards.size() <= 0)
            return handCards;

        Vector sorted = new Vector(handCards.size());

        for (int rank = 15; rank >= 14; --rank)
            for (int i = 0; i < handCards.size(); ++i)
            {
                Tile currentCard = (Tile)handCards.elementAt(i);

                if (currentCard.rank == rank)
                {
                    sorted.addElement(currentCard);
                    handCards.removeElementAt(i);
                    // Stepping i back keeps the scan on the element that slid into the removed
                    // slot.
                    --i;
                }
            }

        for (int rank = 2; rank >= 1; --rank)
            for (int i = 0; i < handCards.size(); ++i)
            {
                Tile currentCard = (Tile)handCards.elementAt(i);

                if (currentCard.rank == rank)
                {
                    // Inserting before same-rank tiles with a larger order keeps each rank's block
                    // sorted; a tail of 7 (order 5), 7 (order 9) and a new 7 of order 6 gives
                    // count 1, so it lands between them.
                    sorted.insertElementAt(currentCard, sorted.size() - countLowerIndexSameRank(currentCard, sorted));
                    handCards.removeElementAt(i);
                    --i;
                }
            }

        for (int rank = 13; rank >= 3; --rank)
            for (int i = 0; i < handCards.size(); ++i)
            {
                Tile currentCard = (Tile)handCards.elementAt(i);

                if (currentCard.rank == rank)
                {
                    sorted.insertElementAt(currentCard, sorted.size() - countLowerIndexSameRank(currentCard, sorted));
                    handCards.removeElementAt(i);
                    --i;
                }
            }

        return sorted;
    }

    /**
     * Walks back from the end of cards over the trailing block of tiles with ref's rank and counts
     * those whose order exceeds ref's; it stops at the first different rank, so only that last
     * block is considered.
     */
    public static int countLowerIndexSameRank(Tile ref, Vector cards)
    {
        int count = 0;

        for (int i = cards.size() - 1; i >= 0; --i)
        {
            Tile currentCard = (Tile)cards.elementAt(i);

            if (ref.rank != currentCard.rank)
                break;

            if (ref.order < currentCard.order)
                ++count;
        }

        return count;
    }
}

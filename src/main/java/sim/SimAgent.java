package sim;

import app.anim.FixedMath;
import app.anim.ImageLoader;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.EncodedString;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Simulation state for the player and the other sims: needs, buffs, moods, relations, dreams,
 * jobs, quests and item counts. Static tables come from resource 75 and are kept for the object's
 * life. resetAll resets the mutable state and save/load persist it. In per-sim arrays index 0 is
 * the player. Many values are 16.16 fixed point, so 0x10000 is one whole unit.
 */
public final class SimAgent implements CodeTable, Housing {

    /**
     * One bit per day of the week, tested against a schedule rank's priority word.
     */
    public static final int[] DAY_MASKS = { 4, 8, 16, 32, 64, 128, 256 };
    public static final int[] DAY_TEXT_IDS = { 653, 654, 655, 656, 657, 658, 659 };
    public static final int[] CHOICE_IDS = { 1, 2 };
    public static final int[] ATTEND_TEXT_IDS = { 665, 666 };

    /**
     * Indexed by moodTier, 0..11.
     */
    private static final short[] MOOD_TEXT_IDS = {
        387, 388, 389, 390, 391, 392,
        393, 394, 395, 396, 397, 398
    };

    private static final short[] TRAIT_ICONS = { 580, 579, 578, 195, 581, 582, 583 };

    // pairs of (topic, phase mask)
    private static final short[] ACTION_WEIGHTS =
    {
        1, 5,
        2, 165,
        3, 9,
        7, 289,
        8, 261,
        9, 321,
        14, 257,
        11, 1,
        12, 289,
        15, 257,
        16, 261,
        17, 257,
        18, 257,
        19, 1,
        20, 513,
        21, 257,
        22, 257,
        24, 257,
        25, 305,
        26, 1073,
        27, 257,
        195, 2,
    };

    /**
     * The logging bodies are empty, so calls only evaluate their arguments.
     */
    public static final void logTrace(final String str)
    {
    }

    public static final void logNote(final String str)
    {
    }

    private static final void logDebug(final String str)
    {
    }

    private short[] dreamCosts;
    private short[] dreamDurations;
    private short[] dreamSlots;
    private short[] dreamTypes;
    private int buffCount;
    private short[] actionCosts;
    private int[] buffDurations;
    private int[] buffLimits;
    private short[] buffBonusFlags;
    private int[] buffAmounts;
    private short[] questCosts;
    private short[] questRewards;
    private byte[] dreamIds;
    private int personaCount;
    private short[] talkSlots;
    private int[] talkDurations;
    private byte[] talkTypes;
    private byte[] buffDreamSlots;
    private byte[] talkPhases;
    private byte[][] statIndices;
    private int[][] statThresholds;
    private byte[][] moodIndices;
    private byte[][] moodDeltas;
    private byte[][] needIndices;
    private int[][] needDeltas;
    private short[] personaIds;
    private short[] slotPrevIds;
    private int talkCount;
    private short[] roomTypes;
    private byte[] personaFlags;
    private short[] stateSprites;
    private short[] stateAnimIds;
    private byte[][] triggerActions;
    private byte[][] triggerIndices;
    private short[][] triggerThresholds;
    private int simCount;
    private short[] simAnimIds;
    private byte[] simFlagBits;
    private byte[][] personaSlots;
    private short[] simRoomIds;
    private byte[] roomFlags;
    private byte[] costTypes;
    private byte[] currentObject;
    private byte[] currentIndex;
    private byte[][] slotUses;
    private byte[][] slotBindings;
    private int pendingRoom;
    private byte[][] spotList;
    private short[] moodSprites;
    private int actionCount;
    private short[] actionIds;
    private short[] actionTypes;
    private int[] actionFlags;
    private short[] slotIds;
    private byte[][] actionCandidates;
    private byte[][] actionTargets;
    private int[][] actionMasks;
    private short[][] actionOptionFlags;
    private byte[][] actionDeltaA;
    private byte[][] actionDeltaB;
    private byte[][] actionNeedA;
    private byte[][] actionNeedB;
    private short[][] actionSprites;
    private byte[][] talkScripts;
    private short[] cardIds;
    private byte[] cardTypeA;
    private byte[] cardTypeB;
    private byte[] cardTypeC;
    private short[] outcomeA;
    private byte[] cardTypeD;
    private short[] outcomeB;
    private byte[] cardKindA;
    private short[] outcomeC;
    private byte[] cardKindB;
    private short[] outcomeD;
    private byte[] cardIconIds;
    private short[] questIds;
    private short[] questRewardIds;
    private short[] questNpcIds;
    private short[] questGiveItems;
    private short[] questCashRewards;
    private short[][] talkTriggers;
    private int flagBits;
    private int[] dreamTimers;
    private short clickCount;
    private short stressCount;
    private int[] cooldownSlots;
    private int unlockedMask;
    private int clockMs;
    private int moneyCents;
    private int totalEarned;
    private boolean dirtyFlag;
    private byte peakMood;
    private short lastCheckDay;
    private byte[] itemCounts;
    private int pendingDream;
    private int[] needLevels;
    private byte dayOff;
    private short workProgress;
    private short breakProgress;
    private byte[] lastVisitDays;
    private byte lastChosenIndex;
    private int dayLength;
    private byte personaIdx;
    private byte activeDream;
    private short dreamCursor;
    private int dreamProgress;
    private byte[] activeDreamSlots;
    private int completedBits;
    private byte[] questStates;
    private int[] questStartTimes;
    private int cooldownTicks;
    private short[] persistentKeys;
    private int[] persistentValues;
    private int[] persistentStamps;
    private short[] skillRankTable;
    private int[][] skillRankBonus;
    private short[][] skillStatCurve;
    private short[][] rankCurve;
    private short[] dreamTextIds;
    private short[] talkCooldowns;
    private short[] talkPrices;
    private byte[] dreamWeights;
    private short[] moodPositive;
    private short[] moodNegative;
    private short[] dreamPenalties;
    private short[][] scheduleTasks;
    private short[][] scheduleTimes;
    private short[][] schedulePriority;
    private short[][] scheduleStart;
    private short[][] scheduleEnd;
    private byte[][][] talkGates;
    private short[] talkAnimIds;
    private short[] talkSprites;
    private int moodTier;
	private int moodValue;
	private int[] moodLevels;
	private short[] activeBuffs;
	private int[] buffTimers;
	private int needTimer;
	private int[] needValues;
	private int[] buffTargets;
	private int[] needRates;
	private int[] needOffsets;
	private byte[] relationStates;
	private short[] relationFlags;
	private int[][] relationScores;
	private int[][] relationMoods;
	private short[][] relationHistory;
	private byte[][] relationCounters;
	private int cardTimer;
	private int talkTarget;
	private int talkElapsed;
	private int clockMinutes;
	private AppEngine game;

    public SimAgent(AppEngine game)
    {
        this.game = game;
        initAgent();
        resetAll();
    }

    /**
     * Puts buff j in slot i, or empties the slot when j is -1, and resets the slot timer. The old
     * buff's need-rate changes are added back before the new buff's are subtracted. This keeps
     * needRates matching exactly the buffs currently in slots.
     */
    private void setBuffEntry(int i, int j)
    {
        short word0 = activeBuffs[i];
        activeBuffs[i] = (short)j;
        buffTimers[i] = 0;
        Sim occupant = game.getGameScreen().getPlayerSim();
        occupant.removeBuff(word0);
        occupant.applyBuff(j);
        byte abyte0[][] = needIndices;
        int ai[][] = needDeltas;
        int ai1[] = needRates;
        if(word0 != -1)
        {
            for(int k = 0; k < abyte0[word0].length; k++)
                ai1[abyte0[word0][k]] += ai[word0][k];

        }
        if(j != -1)
        {
            for(int l = 0; l < abyte0[j].length; l++)
                ai1[abyte0[j][l]] -= ai[j][l];

            // These buffs exclude each other: 9 ends 8, 6 ends 3 and 7, and 3 ends 6 and 7.
            // deactivateBuff re-enters this method for another slot, which is why the rate update
            // above must already be complete.
            if(j == 9)
                deactivateBuff(8);
            else
            if(j == 6)
            {
                deactivateBuff(3);
                deactivateBuff(7);
            } else
            if(j == 3)
            {
                deactivateBuff(6);
                deactivateBuff(7);
            }
            GameScreen gamescreen = game.getGameScreen();
            if(j == 2)
                gamescreen.showMessageBox(801, 401);
            else
            if(j == 1)
                gamescreen.onMessage((byte)10);
            else
            if(j == 4)
                gamescreen.onMessage((byte)11);
            else
            if(j == 5)
                gamescreen.onMessage((byte)12);
            else
            if(j == 10)
                gamescreen.onMessage((byte)13);
            else
            if(j == 9)
                gamescreen.onMessage((byte)14);
            else
            if(j == 11)
                gamescreen.onMessage((byte)15);
        }
        // Moods are rebuilt from every slot after each change rather than adjusted in place.
        computeMoods();
    }

    private void decayMoods(int i, int j)
    {
        int ai[] = relationMoods[i];
        for(int k = 0; k < ai.length; k++)
        {
            ai[k] -= j;
            if(ai[k] < 0)
                ai[k] = 0;
        }

    }

    /**
     * Every state change zeroes the sim's scores, so later thresholds count from the change.
     * Leaving state 0, reaching 12, and gaining persona flag 0x10, 8 or 4 each begin a dream.
     */
    private void setRelationState(int i, int j)
    {
        byte abyte0[] = relationStates;
        byte byte0 = abyte0[i];
        abyte0[i] = (byte)j;
        AppEngine.fillInts(relationScores[i], 0);
        if(byte0 == 0)
            beginNeed(11);
        if(j == 12)
            beginNeed(65);
        if((personaFlagsOf(byte0) & 0x10) == 0 && (personaFlagsOf(j) & 0x10) != 0)
            beginNeed(12);
        if((personaFlagsOf(byte0) & 8) == 0 && (personaFlagsOf(j) & 8) != 0)
            beginNeed(14);
        if((personaFlagsOf(byte0) & 4) == 0 && (personaFlagsOf(j) & 4) != 0)
            beginNeed(13);
        // Index 0 is the player and is skipped. Dream 50 begins once no other sim is a stranger.
        if(AppEngine.indexOfFrom(0, abyte0, 1) == -1)
            beginNeed(50);
        // flag and flag1 stay true only if every non-player sim's state has persona flag 1 or 2
        // respectively. k counts sims whose state has flag 4.
        boolean flag = true;
        boolean flag1 = true;
        int k = 0;
        for(int l = 1; l < abyte0.length; l++)
        {
            byte byte1 = abyte0[l];
            if(flag && (personaFlags[byte1] & 1) != 0)
                flag = true;
            else
                flag = false;
            if(flag1 && (personaFlags[byte1] & 2) != 0)
                flag1 = true;
            else
                flag1 = false;
            if((personaFlags[byte1] & 4) != 0)
                k++;
        }

        if(flag)
            beginNeed(66);
        if(flag1)
            beginNeed(67);
        if(k >= 3)
            beginNeed(60);
        // State 12 queues a follow-up action instead of the usual announcement.
        if(j == 12)
        {
            game.getGameScreen().startActionMode(1, -1, i);
        } else
        {
            short word1 = stateAnimIds[j];
            short word2 = simAnimIds[i];
            game.setStringSlot(-11, word1, word2);
            game.getGameScreen().showMessageBox(-11, getStateTextId(j));
        }
    }

    private void clearRelationFlag(int i, int j)
    {
        relationFlags[i] &= ~j;
    }

    /**
     * Rows are tried from last to first, so the highest-indexed row that passes wins and later
     * resource rows take priority. Returns -1 when no row passes.
     */
    private int findActionIndex(int i, int j)
    {
        int k = dominantRelationMood(i);
        int l = stateToFlag(relationStates[i]);
        byte abyte0[] = actionCandidates[j];
        byte abyte1[] = actionTargets[j];
        int ai[] = actionMasks[j];
        short aword0[] = actionOptionFlags[j];
        for(int i1 = abyte0.length - 1; i1 >= 0; i1--)
        {
            byte byte0 = abyte0[i1];
            // A value of -1 in the mood or target filter means any.
            if(byte0 != -1 && byte0 != k)
                continue;
            byte byte1 = abyte1[i1];
            if(byte1 != -1 && slotIndexOf(i, byte1) == -1)
                continue;
            int k1 = ai[i1];
            // A mask of 0 accepts any state. Otherwise one of its bits must match the sim's state
            // flag.
            if(k1 != 0 && (k1 & l) == 0)
                continue;
            int j1 = aword0[i1];
            // Option bits 1, 4 and 2, in that priority, require this action to recur in the sim's
            // history: at least 2 of the last 4, 6 of the last 10, or 3 of the last 6 entries.
            if((j1 & 7) != 0)
            {
                int i2;
                int l1;
                if((j1 & 1) != 0)
                {
                    i2 = 2;
                    l1 = 4;
                } else
                if((j1 & 4) != 0)
                {
                    i2 = 6;
                    l1 = 10;
                } else
                {
                    i2 = 3;
                    l1 = 6;
                }
                if(!hasRepeatCount(i, j, i2, l1))
                    continue;
            }
            // Bits 0x10..0x100 pick the skill to check, with the lowest set bit winning and 0x100
            // meaning skill 4. Bit 0x200 raises the required level from 0x10000 to 0x30000, that
            // is score 1 to score 3.
            if((j1 & 0x1f0) != 0)
            {
                int j2;
                if((j1 & 0x10) != 0)
                    j2 = 0;
                else
                if((j1 & 0x20) != 0)
                    j2 = 1;
                else
                if((j1 & 0x40) != 0)
                    j2 = 2;
                else
                if((j1 & 0x80) != 0)
                    j2 = 3;
                else
                    j2 = 4;
                int k2 = (j1 & 0x200) == 0 ? 0x10000 : 0x30000;
                if(needLevels[j2] < k2)
                    continue;
            }
            // Bits 0xc00 require buff 4 (with 0x800) or buff 1 to be startable.
            if((j1 & 0xc00) != 0 && !((j1 & 0x800) != 0 ? canStartBuff(4) : canStartBuff(1)))
                continue;
            // The promotion action needs a current job, a rank above it, and that next rank's gate
            // open.
            if(j == 99 && (j1 & 8) != 0 && (j1 & 0x1000) == 0)
            {
                byte byte2 = currentObject[0];
                if(byte2 == -1)
                    continue;
                int l2 = currentIndex[0];
                if(l2 >= scheduleTasks[byte2].length - 1)
                    continue;
                l2++;
                if(!isScheduleOpen(byte2, l2))
                    continue;
            }
            return i1;
        }

        return -1;
    }

    /**
     * Starting clears the relation flag bit that isQuestSatisfied later checks for the same quest,
     * so progress made before the quest does not count. The two switches must list the same quest
     * ids, sims and bits. A quest can be restarted only with its current holder.
     */
    private void startQuest(int i, int j)
    {
        AppEngine.checkCondition(questStates[i] == -1 || questStates[i] == j, "quest already in progress");
        questStates[i] = (byte)j;
        game.getGameScreen().showQuest(i, j);
        switch(i)
        {
        case 0: // '\0'
            clearRelationFlag(1, 4096);
            break;

        case 1: // '\001'
            clearRelationFlag(1, 2048);
            break;

        case 4: // '\004'
            clearRelationFlag(2, 8192);
            break;

        case 19: // '\023'
            clearRelationFlag(2, 4096);
            break;

        case 20: // '\024'
            clearRelationFlag(2, 16384);
            break;

        case 21: // '\025'
            clearRelationFlag(2, 2048);
            break;

        case 29: // '\035'
            clearRelationFlag(7, 4096);
            break;

        case 9: // '\t'
            clearRelationFlag(13, 4096);
            break;

        case 16: // '\020'
            clearRelationFlag(4, 4096);
            break;

        case 17: // '\021'
            clearRelationFlag(4, 16384);
            break;

        case 18: // '\022'
            clearRelationFlag(4, 2048);
            break;
        }
    }

    // reads the static game tables from resource 75
    private void initAgent()
    {
        ImageLoader imageloader = game.getLoader();
        try
        {
            // Tables are read in one fixed order with no tags, so changing any read shifts every
            // later table. Counts are signed bytes, except the trigger count (unsigned byte) and
            // the action count (short). A byte count above 127 turns negative and fails the
            // allocation.
            DataInputStream datainputstream = new DataInputStream(imageloader.openResource(0x4b));
            int skill_num_ranks = datainputstream.readByte();
            short[] skillRankTable = new short[skill_num_ranks];
            int[][] skillRankBonus = new int[skill_num_ranks][];
            short[][] skillStatCurve = new short[skill_num_ranks][];
            short[][] rankCurve = new short[skill_num_ranks][];
            for(int i = 0; i < skill_num_ranks; i++)
            {
                skillRankTable[i] = readShortValue(datainputstream);
                AppEngine.checkCondition(true, "invalid SKILL_NUM_RANKS");
                short[] aword1 = new short[3];
                for(int l3 = 0; l3 < aword1.length; l3++)
                    aword1[l3] = readShortValue(datainputstream);

                skillStatCurve[i] = aword1;
                int ai[] = new int[5];
                for(int l2 = 0; l2 < 5; l2++)
                    ai[l2] = datainputstream.readInt();

                skillRankBonus[i] = ai;
                short[] aword2 = new short[6];
                for(int i3 = 0; i3 < 6; i3++)
                    aword2[i3] = readShortValue(datainputstream);

                rankCurve[i] = aword2;
            }

            byte byte1 = datainputstream.readByte();
            short[] dreamTextIds = new short[byte1];
            short[] talkCooldowns = new short[byte1];
            short[] talkPrices = new short[byte1];
            byte[] dreamWeights = new byte[byte1];
            short[] moodPositive = new short[byte1];
            short[] moodNegative = new short[byte1];
            short[] dreamPenalties = new short[byte1];
            short[][] scheduleTasks = new short[byte1][];
            short[][] scheduleTimes = new short[byte1][];
            short[][] schedulePriority = new short[byte1][];
            short[][] scheduleStart = new short[byte1][];
            short[][] scheduleEnd = new short[byte1][];
            byte[][][] talkGates = new byte[byte1][][];
            for(int i1 = 0; i1 < byte1; i1++)
            {
                dreamTextIds[i1] = readShortValue(datainputstream);
                talkCooldowns[i1] = readShortValue(datainputstream);
                talkPrices[i1] = readShortValue(datainputstream);
                dreamWeights[i1] = datainputstream.readByte();
                moodPositive[i1] = readShortValue(datainputstream);
                moodNegative[i1] = readShortValue(datainputstream);
                dreamPenalties[i1] = readShortValue(datainputstream);
                byte byte3 = datainputstream.readByte();
                short[] aword5 = new short[byte3];
                short[] aword6 = new short[byte3];
                short[] aword7 = new short[byte3];
                short[] aword8 = new short[byte3];
                short[] aword9 = new short[byte3];
                byte[][] abyte3 = new byte[byte3][];
                for(int l5 = 0; l5 < byte3; l5++)
                {
                    aword5[l5] = readShortValue(datainputstream);
                    aword6[l5] = datainputstream.readShort();
                    aword7[l5] = datainputstream.readShort();
                    short word0 = datainputstream.readShort();
                    short word1 = datainputstream.readShort();
                    // hhmm values converted to minutes
                    int i2 = word0 % 100;
                    int j2 = word0 / 100;
                    int k2 = j2 * 60 + i2;
                    int l2 = word1 % 100;
                    int i3 = word1 / 100;
                    int j3 = i3 * 60 + l2;
                    // Example: a stored 930 becomes 9 * 60 + 30 = 570 minutes, and 1745 becomes
                    // 1065.
                    aword8[l5] = (short)k2;
                    aword9[l5] = (short)j3;
                    // Gate bytes are (requirement, minimum, requirement, minimum) and are read by
                    // isScheduleOpen. A requirement of -1 disables that half.
                    abyte3[l5] = new byte[] {
                        (byte)readShortValue(datainputstream), datainputstream.readByte(), (byte)readShortValue(datainputstream), datainputstream.readByte()
                    };
                }

                scheduleTasks[i1] = aword5;
                scheduleTimes[i1] = aword6;
                schedulePriority[i1] = aword7;
                scheduleStart[i1] = aword8;
                scheduleEnd[i1] = aword9;
                talkGates[i1] = abyte3;
            }

            byte byte2 = datainputstream.readByte();
            short[] talkAnimIds = new short[byte2];
            short[] talkSprites = new short[byte2];
            short[] dreamCosts = new short[byte2];
            short[] dreamDurations = new short[byte2];
            for(int j1 = 0; j1 < byte2; j1++)
            {
                talkAnimIds[j1] = readShortValue(datainputstream);
                talkSprites[j1] = readShortValue(datainputstream);
                dreamCosts[j1] = readShortValue(datainputstream);
                dreamDurations[j1] = datainputstream.readShort();
            }

            byte byte5 = datainputstream.readByte();
            short[] dreamSlots = new short[byte5];
            short[] dreamTypes = new short[byte5];
            for(int k1 = 0; k1 < byte5; k1++)
            {
                dreamSlots[k1] = readShortValue(datainputstream);
                dreamTypes[k1] = datainputstream.readShort();
            }

            byte byte6 = datainputstream.readByte();
            short[] actionCosts = new short[byte6];
            int[] buffDurations = new int[byte6];
            int[] buffLimits = new int[byte6];
            short[] buffBonusFlags = new short[byte6];
            int[] buffAmounts = new int[byte6];
            short[] questCosts = new short[byte6];
            short[] questRewards = new short[byte6];
            for(int l1 = 0; l1 < byte6; l1++)
            {
                actionCosts[l1] = readShortValue(datainputstream);
                buffDurations[l1] = datainputstream.readInt();
                buffLimits[l1] = datainputstream.readInt();
                buffBonusFlags[l1] = datainputstream.readShort();
                buffAmounts[l1] = datainputstream.readInt();
                questCosts[l1] = readShortValue(datainputstream);
                questRewards[l1] = readShortValue(datainputstream);
            }

            byte i4 = datainputstream.readByte();
            byte[] dreamIds = new byte[i4];
            datainputstream.readFully(dreamIds);
            byte j4 = datainputstream.readByte();
            short[] talkSlots = new short[j4];
            int[] talkDurations = new int[j4];
            byte[] talkTypes = new byte[j4];
            byte[] buffDreamSlots = new byte[j4];
            byte[] talkPhases = new byte[j4];
            byte[][] statIndices = new byte[j4][];
            int[][] statThresholds = new int[j4][];
            byte[][] moodIndices = new byte[j4][];
            byte[][] moodDeltas = new byte[j4][];
            byte[][] needIndices = new byte[j4][];
            int[][] needDeltas = new int[j4][];
            for(int j5 = 0; j5 < j4; j5++)
            {
                talkSlots[j5] = readShortValue(datainputstream);
                talkDurations[j5] = datainputstream.readInt();
                talkTypes[j5] = datainputstream.readByte();
                buffDreamSlots[j5] = datainputstream.readByte();
                talkPhases[j5] = datainputstream.readByte();
                byte byte7 = datainputstream.readByte();
                byte abyte2[] = new byte[byte7];
                int ai1[] = new int[byte7];
                for(int k6 = 0; k6 < byte7; k6++)
                {
                    abyte2[k6] = datainputstream.readByte();
                    ai1[k6] = datainputstream.readInt();
                }

                statIndices[j5] = abyte2;
                statThresholds[j5] = ai1;
                byte byte8 = datainputstream.readByte();
                byte abyte3[] = new byte[byte8];
                byte abyte10[] = new byte[byte8];
                for(int l6 = 0; l6 < byte8; l6++)
                {
                    abyte3[l6] = (byte)readShortValue(datainputstream);
                    abyte10[l6] = datainputstream.readByte();
                }

                moodIndices[j5] = abyte3;
                moodDeltas[j5] = abyte10;
                byte byte9 = datainputstream.readByte();
                byte abyte11[] = new byte[byte9];
                int ai2[] = new int[byte9];
                for(int i7 = 0; i7 < byte9; i7++)
                {
                    abyte11[i7] = datainputstream.readByte();
                    ai2[i7] = datainputstream.readInt();
                }

                needIndices[j5] = abyte11;
                needDeltas[j5] = ai2;
            }

            byte byte10 = datainputstream.readByte();
            short[] personaIds = new short[byte10];
            short[] slotPrevIds = new short[byte10];
            for(int j7 = 0; j7 < byte10; j7++)
            {
                personaIds[j7] = readShortValue(datainputstream);
                slotPrevIds[j7] = (short)datainputstream.readByte();
            }

            byte byte11 = datainputstream.readByte();
            byte byte12 = datainputstream.readByte();
            short[] roomTypes = new short[byte12];
            byte[] personaFlags = new byte[byte12];
            short[] stateSprites = new short[byte12];
            short[] stateAnimIds = new short[byte12];
            byte[][] triggerActions = new byte[byte12][];
            byte[][] triggerIndices = new byte[byte12][];
            short[][] triggerThresholds = new short[byte12][];
            for(int j6 = 0; j6 < byte12; j6++)
            {
                roomTypes[j6] = readShortValue(datainputstream);
                personaFlags[j6] = datainputstream.readByte();
                stateSprites[j6] = readShortValue(datainputstream);
                stateAnimIds[j6] = readShortValue(datainputstream);
                int j8 = datainputstream.readUnsignedByte();
                byte abyte4[] = new byte[j8];
                byte abyte12[] = new byte[j8];
                short aword3[] = new short[j8];
                for(int k7 = 0; k7 < j8; k7++)
                {
                    abyte4[k7] = datainputstream.readByte();
                    abyte12[k7] = datainputstream.readByte();
                    aword3[k7] = datainputstream.readShort();
                }

                triggerActions[j6] = abyte4;
                triggerIndices[j6] = abyte12;
                triggerThresholds[j6] = aword3;
            }

            byte byte13 = datainputstream.readByte();
            short[] simAnimIds = new short[byte13];
            byte[] simFlagBits = new byte[byte13];
            // Every sim gets exactly 10 persona slot bytes. Save and load copy only sim 0's.
            byte[][] personaSlots = new byte[byte13][10];
            short[] simRoomIds = new short[byte13];
            byte[] roomFlags = new byte[byte13];
            byte[] costTypes = new byte[byte13];
            byte[] currentObject = new byte[byte13];
            byte[] currentIndex = new byte[byte13];
            byte[][] slotUses = new byte[byte13][];
            byte[][] slotBindings = new byte[byte13][];
            for(int k5 = 0; k5 < byte13; k5++)
            {
                simAnimIds[k5] = readShortValue(datainputstream);
                simFlagBits[k5] = (byte)datainputstream.readByte();
                for(int k8 = 0; k8 < 10; k8++)
                    personaSlots[k5][k8] = datainputstream.readByte();

                simRoomIds[k5] = readShortValue(datainputstream);
                roomFlags[k5] = datainputstream.readByte();
                costTypes[k5] = datainputstream.readByte();
                currentObject[k5] = datainputstream.readByte();
                currentIndex[k5] = datainputstream.readByte();
                byte abyte5[] = new byte[datainputstream.readByte()];
                datainputstream.readFully(abyte5);
                slotUses[k5] = abyte5;
                byte abyte13[] = new byte[datainputstream.readByte()];
                datainputstream.readFully(abyte13);
                slotBindings[k5] = abyte13;
            }

            byte byte14 = datainputstream.readByte();
            byte spotList[][] = new byte[byte14][12];
            for(int l7 = 0; l7 < byte14; l7++)
            {
                for(int l8 = 0; l8 < 12; l8++)
                    spotList[l7][l8] = (byte)datainputstream.readByte();

            }

            byte byte15 = datainputstream.readByte();
            short[] moodSprites = new short[byte15];
            for(int i9 = 0; i9 < byte15; i9++)
                moodSprites[i9] = readShortValue(datainputstream);

            short word2 = datainputstream.readShort();
            short[] actionIds = new short[word2];
            short[] actionTypes = new short[word2];
            int[] actionFlags = new int[word2];
            short[] slotIds = new short[word2];
            byte[][] talkScripts = new byte[word2][];
            byte[][] actionCandidates = new byte[word2][];
            byte[][] actionTargets = new byte[word2][];
            int[][] actionMasks = new int[word2][];
            short[][] actionOptionFlags = new short[word2][];
            byte[][] actionDeltaA = new byte[word2][];
            byte[][] actionDeltaB = new byte[word2][];
            byte[][] actionNeedA = new byte[word2][];
            byte[][] actionNeedB = new byte[word2][];
            short[][] actionSprites = new short[word2][];
            for(int j9 = 0; j9 < word2; j9++)
            {
                actionIds[j9] = readShortValue(datainputstream);
                actionTypes[j9] = readShortValue(datainputstream);
                actionFlags[j9] = datainputstream.readInt();
                slotIds[j9] = readShortValue(datainputstream);
                byte byte16 = datainputstream.readByte();
                byte abyte14[] = new byte[byte16];
                byte abyte15[] = new byte[byte16];
                int ai3[] = new int[byte16];
                short aword10[] = new short[byte16];
                byte abyte16[] = new byte[byte16];
                byte abyte17[] = new byte[byte16];
                byte abyte18[] = new byte[byte16];
                byte abyte19[] = new byte[byte16];
                short aword11[] = new short[byte16];
                for(int j10 = 0; j10 < byte16; j10++)
                {
                    abyte14[j10] = datainputstream.readByte();
                    abyte15[j10] = datainputstream.readByte();
                    int k10 = datainputstream.readInt();
                    aword10[j10] = datainputstream.readShort();
                    abyte16[j10] = datainputstream.readByte();
                    abyte17[j10] = datainputstream.readByte();
                    abyte18[j10] = datainputstream.readByte();
                    abyte19[j10] = datainputstream.readByte();
                    aword11[j10] = datainputstream.readShort();
                    // Masks with bit 0 set are stored complemented. stateToFlag never yields bit
                    // 0, so that bit only marks inversion. A stored 5 becomes ~5, which matches
                    // every relation state except state 1 (flag 4).
                    if((k10 & 1) != 0)
                        k10 = ~k10;
                    ai3[j10] = k10;
                }

                byte byte17 = datainputstream.readByte();
                byte abyte20[];
                if((actionFlags[j9] & 0x40000000) != 0)
                {
                    // Generic talk rows share row 26's script array. They must therefore come
                    // after row 26 in the resource and carry a zero-length script.
                    AppEngine.checkCondition(talkScripts[26] != null && byte17 == 0, "invalid generic talk");
                    abyte20 = talkScripts[26];
                } else
                {
                    abyte20 = new byte[byte17];
                    datainputstream.readFully(abyte20);
                }
                actionCandidates[j9] = abyte14;
                actionTargets[j9] = abyte15;
                actionMasks[j9] = ai3;
                actionOptionFlags[j9] = aword10;
                actionDeltaA[j9] = abyte16;
                actionDeltaB[j9] = abyte17;
                actionNeedA[j9] = abyte18;
                actionNeedB[j9] = abyte19;
                actionSprites[j9] = aword11;
                talkScripts[j9] = abyte20;
            }

            byte byte18 = datainputstream.readByte();
            short[] cardIds = new short[byte18];
            byte[] cardTypeA = new byte[byte18];
            byte[] cardTypeB = new byte[byte18];
            byte[] cardTypeC = new byte[byte18];
            short[] outcomeA = new short[byte18];
            byte[] cardTypeD = new byte[byte18];
            short[] outcomeB = new short[byte18];
            byte[] cardKindA = new byte[byte18];
            short[] outcomeC = new short[byte18];
            byte[] cardKindB = new byte[byte18];
            short[] outcomeD = new short[byte18];
            for(int k9 = 0; k9 < byte18; k9++)
            {
                cardIds[k9] = readShortValue(datainputstream);
                cardTypeA[k9] = datainputstream.readByte();
                cardTypeB[k9] = datainputstream.readByte();
                cardTypeC[k9] = datainputstream.readByte();
                outcomeA[k9] = readShortValue(datainputstream);
                cardTypeD[k9] = datainputstream.readByte();
                outcomeB[k9] = readShortValue(datainputstream);
                cardKindA[k9] = datainputstream.readByte();
                outcomeC[k9] = readShortValue(datainputstream);
                cardKindB[k9] = datainputstream.readByte();
                outcomeD[k9] = readShortValue(datainputstream);
            }

            byte byte19 = datainputstream.readByte();
            byte[] cardIconIds = new byte[byte19];
            short[] questIds = new short[byte19];
            short[] questRewardIds = new short[byte19];
            short[] questNpcIds = new short[byte19];
            short[] questGiveItems = new short[byte19];
            short[] questCashRewards = new short[byte19];
            short[][] talkTriggers = new short[byte19][];
            for(int l9 = 0; l9 < byte19; l9++)
            {
                cardIconIds[l9] = datainputstream.readByte();
                questIds[l9] = readShortValue(datainputstream);
                questRewardIds[l9] = readShortValue(datainputstream);
                questNpcIds[l9] = datainputstream.readShort();
                questGiveItems[l9] = readShortValue(datainputstream);
                questCashRewards[l9] = datainputstream.readShort();
                byte byte20 = datainputstream.readByte();
                short aword12[] = new short[byte20];
                for(int i10 = 0; i10 < byte20; i10++)
                    aword12[i10] = datainputstream.readShort();

                talkTriggers[l9] = aword12;
            }

            datainputstream.close();
            // Fields are assigned only after the whole stream has been read. A failed read
            // therefore leaves every table null rather than half filled.
            this.skillRankTable = skillRankTable;
            this.skillRankBonus = skillRankBonus;
            this.skillStatCurve = skillStatCurve;
            this.rankCurve = rankCurve;
            this.dreamTextIds = dreamTextIds;
            this.talkCooldowns = talkCooldowns;
            this.talkPrices = talkPrices;
            this.dreamWeights = dreamWeights;
            this.moodPositive = moodPositive;
            this.moodNegative = moodNegative;
            this.dreamPenalties = dreamPenalties;
            this.scheduleTasks = scheduleTasks;
            this.scheduleTimes = scheduleTimes;
            this.schedulePriority = schedulePriority;
            this.scheduleStart = scheduleStart;
            this.scheduleEnd = scheduleEnd;
            this.talkGates = talkGates;
            this.talkAnimIds = talkAnimIds;
            this.talkSprites = talkSprites;
            this.dreamCosts = dreamCosts;
            this.dreamDurations = dreamDurations;
            this.dreamSlots = dreamSlots;
            this.dreamTypes = dreamTypes;
            this.buffCount = byte6;
            this.actionCosts = actionCosts;
            this.buffDurations = buffDurations;
            this.buffLimits = buffLimits;
            this.buffBonusFlags = buffBonusFlags;
            this.buffAmounts = buffAmounts;
            this.questCosts = questCosts;
            this.questRewards = questRewards;
            this.dreamIds = dreamIds;
            this.personaCount = j4;
            this.talkSlots = talkSlots;
            this.talkDurations = talkDurations;
            this.talkTypes = talkTypes;
            this.buffDreamSlots = buffDreamSlots;
            this.talkPhases = talkPhases;
            this.statIndices = statIndices;
            this.statThresholds = statThresholds;
            this.moodIndices = moodIndices;
            this.moodDeltas = moodDeltas;
            this.needIndices = needIndices;
            this.needDeltas = needDeltas;
            this.personaIds = personaIds;
            this.slotPrevIds = slotPrevIds;
            this.talkCount = byte11;
            this.roomTypes = roomTypes;
            this.personaFlags = personaFlags;
            this.stateSprites = stateSprites;
            this.stateAnimIds = stateAnimIds;
            this.triggerActions = triggerActions;
            this.triggerIndices = triggerIndices;
            this.triggerThresholds = triggerThresholds;
            this.simCount = byte13;
            this.simAnimIds = simAnimIds;
            this.simFlagBits = simFlagBits;
            this.personaSlots = personaSlots;
            this.simRoomIds = simRoomIds;
            this.roomFlags = roomFlags;
            this.costTypes = costTypes;
            this.currentObject = currentObject;
            this.currentIndex = currentIndex;
            this.slotUses = slotUses;
            this.slotBindings = slotBindings;
            this.pendingRoom = byte14;
            this.spotList = spotList;
            this.moodSprites = moodSprites;
            this.actionCount = word2;
            this.actionIds = actionIds;
            this.actionTypes = actionTypes;
            this.actionFlags = actionFlags;
            this.slotIds = slotIds;
            this.actionCandidates = actionCandidates;
            this.actionTargets = actionTargets;
            this.actionMasks = actionMasks;
            this.actionOptionFlags = actionOptionFlags;
            this.actionDeltaA = actionDeltaA;
            this.actionDeltaB = actionDeltaB;
            this.actionNeedA = actionNeedA;
            this.actionNeedB = actionNeedB;
            this.actionSprites = actionSprites;
            this.talkScripts = talkScripts;
            this.cardIds = cardIds;
            this.cardTypeA = cardTypeA;
            this.cardTypeB = cardTypeB;
            this.cardTypeC = cardTypeC;
            this.outcomeA = outcomeA;
            this.cardTypeD = cardTypeD;
            this.outcomeB = outcomeB;
            this.cardKindA = cardKindA;
            this.outcomeC = outcomeC;
            this.cardKindB = cardKindB;
            this.outcomeD = outcomeD;
            this.cardIconIds = cardIconIds;
            this.questIds = questIds;
            this.questRewardIds = questRewardIds;
            this.questNpcIds = questNpcIds;
            this.questGiveItems = questGiveItems;
            this.questCashRewards = questCashRewards;
            this.talkTriggers = talkTriggers;
        }
        catch(IOException ioexception) { }
    }

    public static int roundDownMinutes(int i)
    {
        return i % 1440;
    }

    /**
     * Menu arrays keep the item count at [0] and items from [5] on.
     */
    private int countMatchingActions(short aword0[], int i)
    {
        short aword1[] = actionTypes;
        short word1 = aword0[0];
        int j = 0;
        for(int k = 0; k < word1; k++)
            if(aword1[aword0[k + 5]] == i)
                j++;

        return j;
    }

    /**
     * Checks the quests bound to sim i against action j, and at most one quest starts per call. A
     * quest this sim already holds advances when j is its NPC action, and may retrigger after 1440
     * minutes without the chance roll. A new quest needs j in its trigger list, no other quest
     * held by the sim, 1440 minutes since its last start or completion, and a random tick of 30 or
     * less.
     */
    private void tryTriggerAction(int i, int j, boolean flag)
    {
        int k = clock();
        byte abyte0[] = slotBindings[i];
        for(int l = 0; l < abyte0.length; l++)
        {
            byte byte0 = abyte0[l];
            int i1 = questStartTimes[byte0];
            boolean flag1;
            // questStates holds the index of the sim holding the quest: -1 when free and -2 when
            // closed for good. Any value other than i or -1 blocks it.
            if(questStates[byte0] == i)
            {
                if(questNpcIds[byte0] == j)
                {
                    completeQuest(byte0);
                    game.getGameScreen().queueQuestReward(byte0, i);
                    return;
                }
                if(k - i1 < 1440)
                {
                    logNote("skip sim currently active");
                    continue;
                }
                logNote("retrigger?");
                flag1 = true;
            } else
            if(questStates[byte0] != -1)
            {
                logNote("skip active");
                continue;
            } else
            {
                flag1 = false;
            }
            if(!flag)
            {
                logNote("skip supressed");
                continue;
            }
            if(AppEngine.indexOf(j, talkTriggers[byte0]) == -1)
                continue;
            if(!flag1)
            {
                if(AppEngine.indexOf(i, questStates) != -1)
                {
                    logNote("other active");
                    continue;
                }
                if(i1 != -1 && k - i1 < 1440)
                {
                    logNote("skip time");
                    continue;
                }
                if(game.getRandomPercent() > 30)
                {
                    logNote("skip chance");
                    continue;
                }
            }
            questStartTimes[byte0] = clock();
            startQuest(byte0, i);
            return;
        }

    }

    /**
     * Fills two parallel menus: labels (action ids) and action indices. While the dialog is busy,
     * only action 155 is offered.
     */
    private void addSimActions(Sim occupant, short aword0[], short aword1[])
    {
        int i = actionCount;
        short aword2[] = actionIds;
        int ai[] = actionFlags;
        int j = occupant.getSlot();
        boolean flag = occupant.isAsleep();
        setTalkSim(j);
        short word0 = simAnimIds[j];
        AppEngine.initMenuNoSelect(aword0, word0);
        AppEngine.initMenuNoSelect(aword1, word0);
        if(game.getGameScreen().isBusy())
        {
            AppEngine.appendMenuItem(aword0, aword2[155]);
            AppEngine.appendMenuItem(aword1, 155);
        } else
        {
            // A sim action needs flag bit 1 and a bit 4 equal to whether the sim has a free
            // direction. Its label must not be 24, which buildGroupedMenu reserves for groups.
            for(int k = 0; k < i; k++)
                if((ai[k] & 1) != 0 && ((ai[k] & 4) != 0 || !flag) && ((ai[k] & 4) == 0 || flag) && aword2[k] != 24)
                {
                    boolean first = true;
                    int i1 = ai[k];
                    // Bits 8 and 0x10 require the sim to be outside or inside the current
                    // conversation, as marked by relation flag 1.
                    if(first)
                        if((i1 & 8) != 0)
                            first = !hasRelationFlag(j, 1);
                        else
                        if((i1 & 0x10) != 0)
                            first = hasRelationFlag(j, 1);
                    // Bits in 0x3f000000 restrict the action to personas; see personaMask.
                    if(first && (0x3f000000 & i1) != 0)
                        first = (personaMask() & i1) != 0;
                    if(first)
                        first = findActionIndex(j, k) != -1;
                    if(first)
                    {
                        byte byte1 = currentObject[0];
                        // 0x4000 needs the sim tied to the player's job. 0x8000 needs the sim to
                        // hold that same job.
                        if((i1 & 0x4000) != 0)
                            first = byte1 != -1 && getJobSim(byte1) == j;
                        if(first && (0x8000 & i1) != 0)
                            first = byte1 != -1 && currentObjectOf(j) == byte1;
                    }
                    if(first)
                    {
                        int j1 = game.getHouse().getStyleId();
                        int l1 = getSimRoomId(j);
                        // 0x10000 and 0x20000 together require relation flag 2. 0x10000 alone
                        // needs house style 0 and a sim with a room. 0x20000 alone needs a nonzero
                        // style equal to the sim's room.
                        if((0x30000 & i1) == 0x30000)
                            first = hasRelationFlag(j, 2);
                        else
                        if((0x10000 & i1) != 0)
                            first = j1 == 0 && l1 != 0;
                        else
                        if((0x20000 & i1) != 0)
                            first = j1 != 0 && l1 == j1;
                    }
                    // The sim must hold the quest tied to this action, and the quest must be
                    // satisfied.
                    if(first && (0x800000 & i1) != 0)
                    {
                        int i2 = indexOfQuestNpc(k);
                        first = questStates[i2] == j && isQuestSatisfied(i2);
                    }
                    if(first)
                        switch(k)
                        {
                        case 85: // 'U'
                            first = AppEngine.indexOf(12, relationStates) == -1;
                            break;

                        case 94: // '^'
                            Sim occupant1 = game.getGameScreen().getPlayerSim();
                            // 2097152 is 0x200000, 32 units in 16.16. The action appears only when
                            // the sim is farther than that from the town occupant, by Manhattan
                            // distance.
                            first = Math.abs(occupant.getPosX() - occupant1.getPosX()) + Math.abs(occupant.getPosY() - occupant1.getPosY()) > 2097152;
                            break;

                        case 97: // 'a'
                            first = AppEngine.indexOfMasked(2, relationFlags) == -1;
                            break;

                        case 98: // 'b'
                            first = relationStates[j] != 12;
                            break;
                        }
                    if(first)
                    {
                        AppEngine.appendMenuItem(aword0, aword2[k]);
                        AppEngine.appendMenuItem(aword1, k);
                    }
                }

        }
    }

    /**
     * Counts the first l history entries equal to action j. Empty history slots hold -1 and never
     * match.
     */
    private boolean hasRepeatCount(int i, int j, int k, int l)
    {
        short aword0[] = relationHistory[i];
        int i1 = 0;
        for(int j1 = 0; j1 < l; j1++)
        {
            if(aword0[j1] != j)
                continue;
            i1++;
            if(i1 >= k)
                return true;
        }

        return false;
    }

    public void advanceClock(int i)
    {
        clockMs += i;
        // Whole seconds of accumulated real time become game minutes: clockMs 2350 adds 2 minutes
        // and keeps 350. The test is strict, so a remainder of exactly 1000 waits for the next
        // call.
        if(clockMs > 1000)
        {
            int j = clockMs / 1000;
            clockMs -= j * 1000;
            int k = clockMinutes;
            clockMinutes += j;
            game.getGameScreen().checkWinCondition(k, clockMinutes);
        }
    }

    private void advanceDayTimer(int i)
    {
        dayLength += i;
        // 0x15f900 is 1,440,000 ms, which is 1440 game minutes at 1000 ms each, one game day.
        // resetCurrentState starts dayLength at that value, so the first positive update rolls a
        // job offer immediately.
        if(dayLength > 0x15f900)
        {
            dayLength = 0;
            int j = dreamTextIds.length;
            int k = !game.isGameWon() ? j - 1 : j;
            // The result runs from -1 upward, and -1 means no offer. Before the game is won the
            // upper bound is one lower, so the last job can be offered only after winning.
            lastChosenIndex = (byte)(game.randomInRange(0, k) - 1);
        }
    }

    private void advanceDreams(int i)
    {
        dreamProgress += i;
        if(activeDream != -1)
        {
            // 0x3a980 is 240,000 ms that an offered dream stays up before it is withdrawn with a
            // hint. 0x1d4c0 is 120,000 ms of quiet before the next offer. initDreams starts
            // progress at 115,000, so the first offer comes 5,000 ms after a reset.
            if(dreamProgress > 0x3a980)
            {
                game.getGameScreen().showDreamExpired(activeDream);
                activeDream = -1;
                dreamProgress = 0;
            }
        } else
        if(dreamProgress > 0x1d4c0)
        {
            activeDream = (byte)pickNextDream();
            dreamProgress = 0;
            game.getGameScreen().requestStop();
        }
        int k = clock();
        for(int j = 0; j < dreamTimers.length; j++)
        {
            int i1 = dreamTimers[j];
            // 4320 minutes is three game days. activateBuff pauses a timer at -1 while its buff
            // runs, and deactivateBuff restarts it from the current clock.
            if(i1 != -1 && k - i1 > 4320)
            {
                dreamTimers[j] = k;
                beginNeed(dreamIds[j]);
            }
        }

    }

    /**
     * Returns true while the dream's goal is still unmet, so it is worth offering.
     */
    private boolean checkDreamCondition(int i)
    {
        House house = game.getHouse();
        switch(i)
        {
        case 0: // '\0'
            return !hasFlag(4);

        case 1: // '\001'
            return !hasFlag(8);

        case 2: // '\002'
            return itemCount(2) == 0;

        case 3: // '\003'
            return itemCount(3) == 0;

        case 4: // '\004'
            return itemCount(1) == 0;

        case 5: // '\005'
            return !house.hasObjectOfType(19);

        case 6: // '\006'
            return !house.hasObjectOfType(3);

        case 7: // '\007'
            return needScore(0) < 5;

        case 8: // '\b'
            return needScore(2) < 5;

        case 9: // '\t'
            return needScore(1) < 5;

        case 10: // '\n'
            return needScore(3) < 5;

        case 11: // '\013'
        case 50: // '2'
            AppEngine.checkCondition(true, "stranger should be 0");
            AppEngine.checkCondition(relationStates[0] == 0, "player rel state should be stranger");
            // The player is always a stranger, so more than one stranger means another sim is
            // still unmet.
            return AppEngine.countByte(0, relationStates) > 1;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            // Dreams 12, 13 and 14 map to persona flags 16, 4 and 8, the same pairs
            // setRelationState uses to begin them.
            int j = i != 12 ? i != 13 ? 8 : 4 : 16;
            for(int k = 1; k < simCount; k++)
                if((personaFlagsOf(relationStates[k]) & j) == 0)
                    return true;

            return false;

        case 41: // ')'
            return house.hasObjectOfType(9) && !house.containsObject(43) && !house.containsObject(44) && !house.containsObject(45);

        case 42: // '*'
            return house.hasObjectOfType(22) && !house.containsObject(95) && !house.containsObject(96) && !house.containsObject(97);

        case 27: // '\033'
            for(int l = 0; l < itemCounts.length; l++)
                if(itemCounts[l] == 0 && (house.getCost(l) & 0x800) != 0)
                    return true;

            return false;

        case 20: // '\024'
            return currentObjectOf(0) == -1;

        case 43: // '+'
            return moneyCents < 500;

        case 54: // '6'
        case 55: // '7'
            return currentObjectOf(0) != -1 && currentIndexOf(0) < scheduleLength(currentObjectOf(0)) - 1;
        }
        return true;
    }

    private void updateNeeds(int i)
    {
        needTimer += i;
        if(needTimer > 500)
        {
            needTimer -= 500;
            int ai[] = buffTargets;
            int ai1[] = needRates;
            int ai2[] = needOffsets;
            // At most one step happens per call. If one update spans several 500 ms intervals, the
            // surplus carries over to later calls.
            for(int j = 0; j < buffCount; j++)
                setNeedValue(j, FixedMath.mul(ai1[j], ai[j]) + ai2[j] >> 1);

        }
    }

    private void updateBuffs(int i)
    {
        AppEngine game = this.game;
        short aword0[] = activeBuffs;
        int ai[] = buffTimers;
        byte abyte0[] = talkPhases;
        int ai1[] = talkDurations;
        byte abyte1[] = talkTypes;
        for(int j = 0; j < 6; j++)
        {
            short word0 = aword0[j];
            if(word0 == -1)
                continue;
            // Buffs without phase bit 2 are dropped as soon as their requirements fail, even
            // before expiry.
            if((abyte0[word0] & 2) == 0 && !canStartBuff(word0))
            {
                deactivateBuff(word0);
                continue;
            }
            // talkDurations are in seconds, while timers count ms.
            int i1 = ai1[word0] * 1000;
            ai[j] += i;
            if(ai[j] <= i1)
                continue;
            // The timer is held at the limit, so a buff that stays in place after expiry is
            // handled again on the next call.
            ai[j] = i1;
            // talkTypes names the successor buff, which takes over this same slot.
            if(abyte1[word0] != -1)
            {
                setBuffEntry(j, abyte1[word0]);
                continue;
            }
            if(!canStartBuff(word0))
            {
                deactivateBuff(word0);
                continue;
            }
            // Buffs 2, 5 and 10 run their ending and return at once. markTalkDone then pauses
            // further updates for its cooldown.
            switch(word0)
            {
            case 2: // '\002'
                game.setStringSlotText(-11, 802, game.getActiveSaveName());
                game.getGameScreen().startActionMode(0, -11, -1);
                markTalkDone();
                return;

            case 5: // '\005'
                game.vibrate();
                markTalkDone();
                setBuffEntry(j, 4);
                return;

            case 10: // '\n'
                setNeedValue(2, 3276800);
                deactivateBuff(word0);
                GameScreen gamescreen = game.getGameScreen();
                if(!gamescreen.isBusy())
                {
                    Sim occupant1 = gamescreen.getPlayerSim();
                    if(!occupant1.isReplaceable())
                        occupant1.interrupt();
                    occupant1.queueInteraction(4, null, 0, 0);
                }
                markTalkDone();
                return;
            }
        }

        // After the slot pass, at most one new buff starts per update: the first entry whose
        // requirements hold. Entries with phase bit 8 are skipped.
        int slotCount = personaCount;
        for(int k = 0; k < slotCount; k++)
        {
            if((abyte0[k] & 8) != 0)
                continue;
            if(!canStartBuff(k))
                continue;
            int l;
            // Buff 3 is swapped for 6 while the town occupant is on action 50 or buff 6 already
            // runs. Triggering 6 again only restarts its timer.
            if(k == 3 && (this.game.getGameScreen().getPlayerSim().getActionId() == 50 || indexOfBuff(6) != -1))
                l = 6;
            else
                l = k;
            int i2 = indexOfBuff(l);
            if(i2 == -1)
            {
                activateBuff(l);
                markTalkDone();
                break;
            }
            if(l == 6)
                buffTimers[i2] = 0;
        }

    }

    private void activateBuff(int i)
    {
        byte slot = buffDreamSlots[i];
        if(slot != -1)
            dreamTimers[slot] = -1;
        int free = AppEngine.indexOf(-1, activeBuffs);
        AppEngine.checkCondition(free != -1, "no free buff slots");
        setBuffEntry(free, i);
    }

    private void deactivateBuff(int i)
    {
        byte abyte0[] = buffDreamSlots;
        if(abyte0[i] != -1)
            dreamTimers[abyte0[i]] = clock();
        int j = AppEngine.indexOf(i, activeBuffs);
        if(j != -1)
            setBuffEntry(j, -1);
    }

    /**
     * A buff cannot start while its successor (talkTypes) is active. Otherwise one requirement met
     * is enough. An empty requirement list always passes, and a threshold of 0 never does.
     */
    private boolean canStartBuff(int buffId)
	{
		boolean valid;
		int targetBuff = talkTypes[buffId];
		
		if (targetBuff == -1 || indexOfBuff(targetBuff) == -1)
		{
			int[] needs = needValues;
			byte[] stats = statIndices[buffId];
			int[] thrsh = statThresholds[buffId];
			
			int length;
			if ((length = stats.length) != 0)
			{
				for (int i = 0; i < length; i++)
				{
					final int idx = stats[i];
					final int threshold = thrsh[i];
					final int val = needs[idx];
					
					// positive thresholds are lower bounds, negative ones upper bounds
					if (threshold > 0 && val > threshold) return true;
					if (threshold < 0 && val < -threshold) return true;
				}
				valid = false;
			}
			else
			{
				valid = true; //no reqs
			}
		}
		else
		{
			valid = false;
		}

		return valid;
	}

    /**
     * cardTimer grows by the dialog score and clears talkTarget once it reaches 10000. Every 3000
     * ms all moods decay by 5.0. While the timer runs, a change in the talk target's dominant mood
     * is announced.
     */
    private void updateRelations(int i)
    {
        if(cardTimer < 10000)
        {
            cardTimer += game.getGameScreen().getLastDelta();
            if(cardTimer >= 10000)
                talkTarget = -1;
        }
        talkElapsed += i;
        if(talkElapsed > 3000)
            talkElapsed = 0;
        int j = simCount;
        for(int k = 1; k < j; k++)
        {
            checkRelationThreshold(k);
            if(talkElapsed == 0)
            {
                int l = dominantRelationMood(k);
                decayMoods(k, 0x50000);
                int i1 = dominantRelationMood(k);
                if(talkTarget == k && cardTimer < 10000 && l != i1)
                {
                    short word0 = moodSprites[i1];
                    int j1 = getSimAnimId(k);
                    game.setStringSlot(-12, word0, j1);
                    game.getGameScreen().showTicker(-12, -1);
                }
            }
        }

    }

    /**
     * A stranger becomes state 1, or state 2 when score 0 is negative.
     */
    private boolean advanceRelationIfNew(int i)
    {
        if(relationStates[i] == 0)
        {
            setRelationState(i, relationScores[i][0] >= 0 ? 1 : 2);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Rows for the current state are tried in order, and the first one met wins. Thresholds are
     * whole units shifted into 16.16. A negative threshold fires at or below it, a non-negative
     * one at or above it; for example, 12 fires once the score reaches 0xc0000. A target of state
     * 1 becomes 2 while score 0 is negative.
     */
    private boolean checkRelationThreshold(int i)
    {
        byte byte0 = relationStates[i];
        int ai[] = relationScores[i];
        byte abyte0[] = triggerActions[byte0];
        byte abyte1[] = triggerIndices[byte0];
        short aword0[] = triggerThresholds[byte0];
        int j = abyte0.length;
        for(int k = 0; k < j; k++)
        {
            byte byte1 = abyte1[k];
            short word0 = aword0[k];
            int l = ai[byte1];
            boolean flag = word0 < 0;
            int i1 = word0 << 16;
            if(flag && l > i1 || !flag && l < i1)
                continue;
            byte byte2 = abyte0[k];
            setRelationState(i, byte2 != 1 || ai[0] >= 0 ? byte2 : 2);
            return true;
        }

        return false;
    }

    private void clearAllRelationFlags(int i)
    {
        for(int j = 1; j < simCount; j++)
            relationFlags[j] &= ~i;

    }

    /**
     * Walks sims from last to first, ignoring those without a room. Returns -1 when every roomed
     * sim has the flag, including when none has a room. Otherwise it counts flagged rooms, each
     * only at its highest-indexed sim.
     */
    private int countRelationFlag(int i)
    {
        int count = 0;
        boolean flag = true;
        int j = simCount - 1;

        do
        {
            if(j < 1)
                break;
            int k = getSimRoomId(j);
            if(k != 0)
            {
                boolean flag1;
                if((relationFlags[j] & i) != 0)
                    flag1 = true;
                else
                    flag1 = false;
                if(flag && flag1)
                    flag = true;
                else
                    flag = false;
                if(flag1 && AppEngine.indexOfFrom(k, simRoomIds, j + 1) == -1)
                    count++;
            }
            j--;
        } while(true);
        return flag ? -1 : count;
    }

    /**
     * Maps relation states 0..14 to single bits from 2 up to 0x8000. Bit 1 is never produced,
     * which frees it to mark inverted masks in initAgent. An unknown state asserts and then maps
     * like state 0.
     */
    private int stateToFlag(int i)
    {
        switch(i)
        {
        default:
            AppEngine.checkCondition(false, "invalid state");
            // fall through

        case 0: // '\0'
            i = 2;
            break;

        case 1: // '\001'
            i = 4;
            break;

        case 8: // '\b'
            i = 16;
            break;

        case 5: // '\005'
            i = 8;
            break;

        case 6: // '\006'
            i = 64;
            break;

        case 7: // '\007'
            i = 128;
            break;

        case 2: // '\002'
            i = 32;
            break;

        case 9: // '\t'
            i = 256;
            break;

        case 10: // '\n'
            i = 512;
            break;

        case 3: // '\003'
            i = 1024;
            break;

        case 4: // '\004'
            i = 2048;
            break;

        case 11: // '\013'
            i = 4096;
            break;

        case 12: // '\f'
            i = 8192;
            break;

        case 13: // '\r'
            i = 16384;
            break;

        case 14: // '\016'
            i = 32768;
            break;
        }
        return i;
    }

    /**
     * Demotion cards are excluded at the lowest rank and promotion cards at the top rank,
     * whichever outcome carries the kind.
     */
    private boolean isCardAllowed(int i)
    {
        byte byte0 = cardKindA[i];
        byte byte1 = cardKindB[i];
        byte byte2 = cardTypeC[i];
        byte byte3 = cardTypeD[i];
        int j = currentObjectOf(0);
        AppEngine.checkCondition(j != -1, "chance card means sim should have a job");
        int k = currentIndexOf(0);
        if((byte0 == 2 || byte1 == 2 || byte2 == 2 || byte3 == 2) && k == 0)
        {
            logTrace("avoiding demotion card");
            return false;
        }
        int l = scheduleTasks[j].length - 1;
        if((byte0 == 1 || byte1 == 1 || byte2 == 1 || byte3 == 1) && k == l)
        {
            logTrace("avoiding promotion card");
            return false;
        } else
        {
            return true;
        }
    }

    private int indexOfQuestNpc(int i)
    {
        return AppEngine.indexOf(i, questNpcIds);
    }

    private boolean isQuestSatisfied(int i)
    {
        short aword0[] = relationFlags;
        switch(i)
        {
        case 0: // '\0'
            return (aword0[1] & 0x1000) != 0;

        case 1: // '\001'
            return (aword0[1] & 0x800) != 0;

        case 4: // '\004'
            return (aword0[2] & 0x2000) != 0;

        case 19: // '\023'
            return (aword0[2] & 0x1000) != 0;

        case 20: // '\024'
            return (aword0[2] & 0x4000) != 0;

        case 21: // '\025'
            return (aword0[2] & 0x800) != 0;

        case 29: // '\035'
            return (aword0[7] & 0x1000) != 0;

        case 9: // '\t'
            return (aword0[13] & 0x1000) != 0;

        case 16: // '\020'
            return (aword0[4] & 0x1000) != 0;

        case 17: // '\021'
            return (aword0[4] & 0x4000) != 0;

        case 18: // '\022'
            return (aword0[4] & 0x800) != 0;
        }
        // Quests without a flag bit are satisfied by owning at least one of their give item.
        AppEngine.checkCondition(questGiveItems[i] != -1, "invalid quest items");
        return itemCount(questGiveItems[i]) > 0;
    }

    private void resetSimStats()
    {
        // 0x348 is 840 minutes, 14:00, the origin getDayNumber subtracts.
        clockMinutes = 0x348;
        moneyCents = 700;
        totalEarned = 0;
        dirtyFlag = false;
        peakMood = 0;
        lastCheckDay = -1;
    }

    private void initItemCounts()
    {
        if(itemCounts == null)
            itemCounts = new byte[game.getHouse().getObjectCount()];
        AppEngine.fillBytes(itemCounts, 0);
    }

    private void initNeedLevels()
    {
        int i = talkStateCount();
        if(needLevels == null)
            needLevels = new int[i];
        AppEngine.fillInts(needLevels, 0);
    }


    /**
     * Only the low four bits are used, and they must be 0..6 because the table has 7 entries.
     */
    public static int traitIconFor(int i)
    {
        return TRAIT_ICONS[i & 0xf];
    }

    private void resetCurrentState()
    {
        currentObject[0] = -1;
        currentIndex[0] = 0;
        dayOff = -1;
        workProgress = 0;
        breakProgress = 0;
        if(lastVisitDays == null)
            lastVisitDays = new byte[dreamTextIds.length];
        AppEngine.fillBytes(lastVisitDays, 0);
        lastChosenIndex = -1;
        dayLength = 0x15f900;
    }

    /**
     * Each persona owns one bit of 0x3f000000. resetAll leaves personaIdx at -1, which hits the
     * assertion, so it must be set before action menus are built. Unknown values fall back to
     * persona 5's bit.
     */
    private int personaMask()
    {
        int mask;

        switch(personaIdx)
        {
        case 0: // '\0'
            mask = 0x20000000;
            break;

        case 1: // '\001'
            mask = 0x8000000;
            break;

        case 2: // '\002'
            mask = 0x10000000;
            break;

        case 3: // '\003'
            mask = 0x2000000;
            break;

        case 4: // '\004'
            mask = 0x4000000;
            break;

        default:
            AppEngine.checkCondition(false, "invalid persona");
            // fall through

        case 5: // '\005'
            mask = 0x1000000;
            break;
        }
        return mask;
    }

    private void initDreams()
    {
        activeDream = -1;
        dreamCursor = (short)game.randomInRange(0, dreamTypes.length - 1);
        dreamProgress = 115000;
        if(activeDreamSlots == null)
        {
            activeDreamSlots = new byte[4];
            dreamTimers = new int[dreamIds.length];
            cooldownSlots = new int[10];
        }
        AppEngine.fillBytes(activeDreamSlots, -1);
        completedBits = 0;
        flagBits = 0;
        AppEngine.fillInts(dreamTimers, clock());
        clickCount = 0;
        stressCount = 0;
        AppEngine.fillInts(cooldownSlots, -1);
        unlockedMask = 0;
    }

    private int pickNextDream()
    {
        int randSauce = 0;
        int oilFlip = 0;
        int randCooking = 0;
        for(int k = 0; k < 4; k++)
        {
            byte byte0 = activeDreamSlots[k];
            if(byte0 == -1)
                continue;
            int i1 = dreamTypes[byte0];
            if((i1 & 1) != 0)
                randCooking++;
            if((i1 & 2) != 0)
                oilFlip++;
            if((i1 & 4) != 0)
                randSauce++;
        }

        int length = dreamTypes.length;
        // The walk covers residues modulo 257, so any index of 257 or more would never be reached.
        AppEngine.checkCondition(length <= 257, "LGC isn't big enough for dreams list");
        int k1 = dreamCursor;
        int j1;
        // walks the dream list in pseudo-random order with a linear congruential step
        for(j1 = 0; j1 < length; j1++)
        {
            // 1543 is 1 and 3571 is 230 modulo 257, so each step adds 230 modulo 257. Because 257
            // is prime, the sequence passes through all 257 residues before repeating. Residues at
            // or above length are skipped, so the outer loop sees every dream index exactly once
            // per pass, starting just after dreamCursor.
            do
                k1 = (k1 * 1543 + 3571) % 257;
            while(k1 >= length);
            // Filters in order: not already active, not a persona dream, goal not yet met. A dream
            // never unlocked is then accepted outright. An unlocked one is accepted only when the
            // random tick is 70 or more.
            if(indexOfActiveDream(k1) != -1)
                logDebug("already active");
            else
            if((dreamTypes[k1] & 8) != 0)
                logDebug("persona dream");
            else
            if(!checkDreamCondition(k1))
                logDebug("unsuitable");
            else
            if(!game.hasUnlocked(k1) || game.getRandomPercent() >= 70)
            {
                logDebug("   accepted");
                dreamCursor = (short)k1;
                break;
            } else
            {
                logDebug("already completed");
            }
        }

        // If a full pass accepts nothing, k1 is -1 and the check below fails.
        if(j1 >= length)
            k1 = -1;
        // Picking one of these dreams restarts the counter that completes it. 52 clears flags 512
        // and 1024 on every non-player sim (setFlagForRoom awards 52). 45 zeroes stressCount
        // (addStress). 44 zeroes clickCount (beginNeed on reason 22).
        switch(k1)
        {
        case 52: // '4'
            clearAllRelationFlags(1536);
            break;

        case 45: // '-'
            stressCount = 0;
            break;

        case 44: // ','
            clickCount = 0;
            break;
        }
        // An offered timed dream has its three-day timer restarted so advanceDreams does not also
        // fire it at once. A timer paused at -1 stays paused.
        int k2 = AppEngine.indexOf(k1, dreamIds);
        if(k2 != -1 && dreamTimers[k2] != -1)
            dreamTimers[k2] = clock();
        AppEngine.checkCondition(k1 != -1, "couldn't find a new dream");
        game.markCollected(k1);
        return k1;
    }

    /**
     * Needs start from buffDurations and targets from buffLimits. Rates start at 0x10000, one
     * whole unit.
     */
    private void initBuffs()
    {
        if(needValues == null)
        {
            needValues = new int[buffCount];
            buffTargets = new int[buffCount];
            needOffsets = new int[buffCount];
            needRates = new int[buffCount];
        }
        System.arraycopy(buffDurations, 0, needValues, 0, buffCount);
        System.arraycopy(buffLimits, 0, buffTargets, 0, buffCount);
        AppEngine.fillInts(needOffsets, 0);
        AppEngine.fillInts(needRates, 0x10000);
        needTimer = 0;
    }

    /**
     * Six buff slots, -1 when empty. Save and load use the same count.
     */
    private void initActiveBuffs()
    {
        if(activeBuffs == null)
        {
            activeBuffs = new short[6];
            buffTimers = new int[6];
        }
        AppEngine.fillShorts(activeBuffs, -1);
        AppEngine.fillInts(buffTimers, 0);
    }

    /**
     * Mood levels are the sums of the active buffs' deltas in 16.16. Only moods 0 and 1 are
     * clamped, to -100..100 (0xff9c0000..0x640000).
     */
    private void computeMoods()
    {
        int ai[] = moodLevels;
        AppEngine.fillInts(ai, 0);
        for(int i = 0; i < 6; i++)
        {
            short buffId = activeBuffs[i];
            if(buffId == -1)
                continue;
            byte statIndices[] = moodIndices[buffId];
            byte moodDeltas[] = this.moodDeltas[buffId];
            int j = statIndices.length;
            for(int k = 0; k < j; k++)
                ai[statIndices[k]] += moodDeltas[k] << 16;

        }

        for(int l = 0; l < 2; l++)
            ai[l] = FixedMath.clamp(ai[l], 0xff9c0000, 0x640000);

        computeMoodTier();
    }

    /**
     * Values start at 25.0 (0x190000), but the first computeMoods rebuilds them from zero.
     */
    private void initMoods()
    {
        if(moodLevels == null)
            moodLevels = new int[4];
        AppEngine.fillInts(moodLevels, 0x190000);
    }

    /**
     * Picks one of 12 tiers, matching MOOD_TEXT_IDS. If the lowest mood is below -10.0
     * (0xfff60000), the tier names that mood: 4, 6, 8 or 10 for moods 0 to 3, plus one when it is
     * also below -50.0 (0xffce0000). Ties go to the lower mood index. Otherwise the highest mood
     * decides: above 75.0 is tier 0, above 40.0 tier 1, above 10.0 tier 2, and anything else tier
     * 3.
     */
    private void computeMoodTier()
    {
        int ai[] = moodLevels;
        int i = 0x80000000;
        int j = 0x7fffffff;
        int j2 = -1;
        for(int k = 0; k < 4; k++)
        {
            if(ai[k] > i)
                i = ai[k];
            if(ai[k] < j)
            {
                j = ai[k];
                j2 = k;
            }
        }

        int k1;
        if(j < 0xfff60000)
        {
            if(j < 0xffce0000)
                switch(j2)
                {
                case 0: // '\0'
                    k1 = 5;
                    break;

                case 1: // '\001'
                    k1 = 7;
                    break;

                case 2: // '\002'
                    k1 = 9;
                    break;

                case 3: // '\003'
                    k1 = 11;
                    break;

                default:
                    AppEngine.checkCondition(false, "invalid mood");
                    k1 = 5;
                    break;
                }
            else
                switch(j2)
                {
                case 0: // '\0'
                    k1 = 4;
                    break;

                case 1: // '\001'
                    k1 = 6;
                    break;

                case 2: // '\002'
                    k1 = 8;
                    break;

                case 3: // '\003'
                    k1 = 10;
                    break;

                default:
                    AppEngine.checkCondition(false, "invalid mood");
                    k1 = 4;
                    break;
                }
        } else
        if(i > 0xa0000)
        {
            if(i > 0x4b0000)
                k1 = 0;
            else
            if(i > 0x280000)
                k1 = 1;
            else
                k1 = 2;
            j = i;
        } else
        {
            k1 = 3;
            j = i;
        }
        moodTier = k1;
        // moodValue holds the lowest mood for the negative tiers and the highest mood otherwise.
        moodValue = j;
    }

    /**
     * The player at index 0 gets no scores, moods, history or counters, which is why per-sim loops
     * start at 1. Arrays are allocated once and only refilled on later resets.
     */
    private void initRelations()
    {
        int j = simCount;
        if(relationStates == null)
        {
            byte abyte0[] = new byte[j];
            short aword0[] = new short[j];
            int ai[][] = new int[j][];
            int ai1[][] = new int[j][];
            short aword1[][] = new short[j][];
            byte abyte2[][] = new byte[j][];
            for(int i = 1; i < j; i++)
            {
                ai[i] = new int[talkCount];
                ai1[i] = new int[moodSprites.length];
                aword1[i] = new short[10];
                abyte2[i] = new byte[slotUses[i].length];
            }

            relationStates = abyte0;
            relationFlags = aword0;
            relationScores = ai;
            relationMoods = ai1;
            relationHistory = aword1;
            relationCounters = abyte2;
        }
        for(int k = 1; k < j; k++)
        {
            relationStates[k] = 0;
            relationFlags[k] = 0;
            AppEngine.fillInts(relationScores[k], 0);
            AppEngine.fillShorts(relationHistory[k], -1);
            AppEngine.fillBytes(relationCounters[k], 0);
        }

        talkElapsed = 0;
        talkTarget = -1;
        cardTimer = 0;
    }

    private void initQuests()
    {
        if(questStates == null)
        {
            questStates = new byte[questIds.length];
            questStartTimes = new int[questIds.length];
        }
        AppEngine.fillBytes(questStates, -1);
        AppEngine.fillInts(questStartTimes, -1);
    }

    /**
     * Guarantees a 5-entry player slot list, the size save and load use, whatever the resource
     * held.
     */
    private void ensureSlotArray()
    {
        if(slotUses[0].length != 5)
        {
            slotUses[0] = new byte[5];
            AppEngine.fillBytes(slotUses[0], -1);
        }
    }

    private void initPersistent()
    {
        if(persistentKeys == null)
        {
            persistentKeys = new short[100];
            persistentValues = new int[100];
            persistentStamps = new int[100];
        }
        AppEngine.fillShorts(persistentKeys, -1);
        AppEngine.fillInts(persistentValues, 0);
        AppEngine.fillInts(persistentStamps, 0);
    }

    public static int dayOfWeek(int i)
    {
        return i / 1440 % 7;
    }

    /**
     * Same as readShort.
     */
    private static final short readShortValue(final DataInputStream dis) throws IOException
    {
        return dis.readShort();
    }

    /**
     * Uses the same two-menu layout as addSimActions. Actions 110 and 109 come first when the
     * object's type flag and state flag agree. An empty menu gets entry 274 with index -4.
     */
    private void addObjectActions(HouseObject houseobject, short aword0[], short aword1[])
    {
        Sim occupant = game.getGameScreen().getPlayerSim();
        short aword2[] = actionIds;
        int ai[] = actionFlags;
        int i = houseobject.getNameId();
        AppEngine.initMenuNoSelect(aword0, i);
        AppEngine.initMenuNoSelect(aword1, i);
        int j = houseobject.getType();
        House housegraph = game.getHouse();
        short defs[] = housegraph.getSpriteDef(j);
        int k = housegraph.getObjectFlags(j);
        int l = defs.length;
        if((0x4000000 & k) != 0 && houseobject.hasStateFlag(256))
        {
            AppEngine.appendMenuItem(aword0, aword2[110]);
            AppEngine.appendMenuItem(aword1, 110);
        }
        if((0x8000000 & k) != 0 && houseobject.hasStateFlag(512))
        {
            AppEngine.appendMenuItem(aword0, aword2[109]);
            AppEngine.appendMenuItem(aword1, 109);
        }
        for(int i1 = 0; i1 < l; i1++)
        {
            short word0 = defs[i1];
            AppEngine.checkCondition(aword2[word0] != 24, "invalid action");
            int j1 = ai[word0];
            // Bit 1 marks sim actions, which never appear on objects.
            if((j1 & 1) != 0)
                continue;
            if((j1 & 0x20) != 0 && !houseobject.hasStateFlag(64))
                continue;
            if((j1 & 0x40) != 0 && houseobject.hasStateFlag(64))
                continue;
            if((j1 & 0x80) != 0 && !houseobject.isIdleState())
                continue;
            if((j1 & 0x100) != 0 && !houseobject.isActiveState())
                continue;
            if((j1 & 0x200) != 0 && houseobject.hasStateFlag(256))
                continue;
            if((j1 & 0x400) != 0 && houseobject.hasStateFlag(512))
                continue;
            if((j1 & 0x1000) != 0 && !matchesBuffObject(houseobject, 0))
                continue;
            if((j1 & 0x2000) != 0 && !hasObjectFor(houseobject, 0))
                continue;
            if((j1 & 0x800) != 0 && matchesBuffObject(houseobject, 0))
                continue;
            if((0x20000 & j1) != 0 && housegraph.getStyleId() != 0)
                continue;
            if((0x10000 & j1) != 0 && housegraph.getStyleId() == 0)
                continue;
            if(word0 == 142 && j == 114 && !game.isGameWon())
                continue;
            if((0x3f000000 & j1) != 0 && (j1 & personaMask()) == 0)
                continue;
            if(word0 == 130 && houseobject.hasStateFlag(16384))
                continue;
            if(word0 == 131 && houseobject.hasStateFlag(32768))
                continue;
            if(word0 == 150 && !hasRelationFlag(0, 1) && housegraph.getStyleId() != 0)
                continue;
            if(word0 == 153 && (hasRelationFlag(0, 1) || housegraph.getStyleId() == 0))
                continue;
            if(word0 == 152 && (housegraph.getTileFlags(housegraph.toGridColumn(occupant.getPosX()), housegraph.toGridRow(occupant.getPosY())) & 0x10) != 0)
                continue;
            AppEngine.appendMenuItem(aword0, aword2[word0]);
            AppEngine.appendMenuItem(aword1, word0);
        }

        if((k & 0x1000) != 0)
        {
            AppEngine.appendMenuItem(aword0, aword2[106]);
            AppEngine.appendMenuItem(aword1, 106);
        }
        if(aword0[0] == 0)
        {
            AppEngine.appendMenuItem(aword0, 274);
            AppEngine.appendMenuItem(aword1, -4);
        }
    }

    /**
     * Compares the object's type with the job's object type. No job or a null object never
     * matches.
     */
    private boolean matchesBuffObject(HouseObject houseobject, int i)
    {
        byte byte0 = currentObject[i];
        if(byte0 == -1)
            return false;
        if(houseobject != null)
        {
            int j = getObjectForBuff(byte0);
            return houseobject.getType() == j;
        } else
        {
            return false;
        }
    }

    public static int roundDown(int i)
    {
        return i / 1440 * 1440;
    }

    private void applyMoodDelta(int i, int j, int k)
    {
        if(indexOfBuff(k) == -1)
            setNeedValue(i, j);
    }

    /**
     * Only the state changes 10 to 11, 11 to 12, 12 to 13 and 9, 10 or 11 to 14 return true.
     */
    private boolean applyActionEffect(int other, int aid, int af)
    {
        GameScreen gamescreen = game.getGameScreen();
        byte rel = relationStates[other];
        int i = -1;
        if(aid == 85)
        {
            AppEngine.checkCondition(rel == 10, "non-partners becoming fiancees");
            i = 11;
        } else
        if(aid == 86)
        {
            AppEngine.checkCondition(rel == 11, "non-fiancees getting married");
            i = 12;
        } else
        if(aid == 96)
        {
            AppEngine.checkCondition(rel == 12, "non-spouse getting divorced");
            i = 13;
        } else
        if(aid == 95)
        {
            AppEngine.checkCondition(rel == 9 || rel == 10 || rel == 11, "non-date/partner/fiancee breakup");
            i = 14;
        } else
        if(aid == 97)
        {
            setRelationFlag(other, 2);
            gamescreen.showMessageBox(769, 768);
        } else
        if(aid == 98)
        {
            clearRelationFlag(other, 2);
            gamescreen.showMessageBox(770, 765);
        } else
        if(aid == 99)
        {
            if((af & 0x1000) != 0)
            {
                gamescreen.showMessageBox(636, getSimAnimId(other));
            } else
            {
                byte byte1 = currentObject[0];
                int j = currentIndex[0];
                if(j < schedulePriority[byte1].length - 1)
                {
                    j++;
                    gamescreen.choosePlot(byte1, j, false);
                }
            }
        } else
        if(aid == 100)
        {
            gamescreen.showQuitConfirm();
        }
        if(i != -1)
        {
            setRelationState(other, i);
            return true;
        } else
        {
            return false;
        }
    }

    public int personaDreamIndex()
    {
        return AppEngine.indexOfMasked(currentIndexMask(), dreamTypes);
    }

    public int getObjectForBuff(int i)
    {
        return talkPrices[i];
    }

    public int getSlotUse(int i, int j)
    {
        return slotUses[i][j];
    }

    public int getJobSim(int i)
    {
        return dreamWeights[i];
    }

    // persistent object data is keyed by (type << 8 | id)
    public int getPersistentValue(int i, int j)
    {
        // Missing keys read as 0. Types must stay below 128 and ids below 256 so a key fits a
        // positive short and equals its stored value. -1 marks a free slot.
        AppEngine.checkCondition(j >= 0, "invalid id");
        int k = AppEngine.indexOf(i << 8 | j, persistentKeys);
        return k != -1 ? persistentValues[k] : 0;
    }

    public boolean claimCompletionBonus()
    {
        if(hasFlag(1) && !hasFlag(2))
        {
            addFlag(2);
            return true;
        } else
        {
            return false;
        }
    }

    public int getDreamPenalty(int i)
    {
        return dreamPenalties[i];
    }

    public int getPersistentStamp(int i, int j)
    {
        AppEngine.checkCondition(j >= 0, "invalid id");
        int k = AppEngine.indexOf(i << 8 | j, persistentKeys);
        return k != -1 ? persistentStamps[k] : -1;
    }

    public void acceptActiveDream()
    {
        int i = indexOfActiveDream(-1);
        if(i != -1 && activeDream != -1)
        {
            activeDreamSlots[i] = activeDream;
            activeDream = -1;
            dreamProgress = 0;
            game.getGameScreen().markDreamActive(i);
        }
    }

    public void setPersonaIdx(int i)
    {
        personaIdx = (byte)i;
    }

    public void removePersistent(int i, int j)
    {
        int k = AppEngine.indexOf(i << 8 | j, persistentKeys);
        if(k != -1)
        {
            persistentKeys[k] = -1;
            persistentValues[k] = 0;
            persistentStamps[k] = 0;
        }
    }

    public boolean hasFreeDreamSlot()
    {
        return AppEngine.indexOf(-1, activeDreamSlots) != -1;
    }

    public int getActiveDream()
    {
        return activeDream;
    }

    public short getTalkAnimId(int i)
    {
        if(i == 1 && getPersonaSlot(0, 0) == 1)
        {
            return 534;
        } else
        {
            return talkAnimIds[i];
        }
    }

    public int getDreamSlotCount()
    {
        return dreamSlots.length;
    }

    public short getTalkSprite(int i)
    {
        return talkSprites[i];
    }

    public int personaDreamIndex(int i)
    {
        return AppEngine.indexOfNthMaskedShort(i, dreamTypes, currentIndexMask());
    }

    /**
     * Keeps up to 10 use timestamps from the last 1440 minutes. Older ones are freed before the
     * first free slot is claimed. Returns true when no slot was free or the claim filled the last
     * one. Otherwise it begins dream 53, plus 61 once 8 or more slots are in use, counting the new
     * one.
     */
    public boolean registerCooldownUse()
    {
        int ai[] = cooldownSlots;
        int i = clock();
        int j = -1;
        int k = 0;
        for(int l = 0; l < 10; l++)
        {
            if(i - ai[l] > 1440)
                ai[l] = -1;
            if(ai[l] == -1 && j == -1)
            {
                ai[l] = i;
                j = l;
            }
            if(ai[l] != -1)
                k++;
        }

        if(j == -1 || k >= 10)
        {
            return true;
        } else
        {
            if(k >= 8)
                beginNeed(61);
            beginNeed(53);
            return false;
        }
    }

    public int getBuffCount()
    {
        return buffCount;
    }

    public boolean hasFlag(int i)
    {
        return (flagBits & i) != 0;
    }

    /**
     * ORs the bonus flags of every need below its amount.
     */
    public int getLowNeedFlags()
    {
        int ai[] = needValues;
        short aword0[] = buffBonusFlags;
        int ai1[] = buffAmounts;
        int i = 0;
        for(int j = 0; j < ai.length; j++)
            if(ai[j] < ai1[j])
                i |= aword0[j];

        return i;
    }

    public void addFlag(int i)
    {
        flagBits |= i;
    }

    public int getFixedValue()
    {
        return 17;
    }

    public int indexOfActiveDream(int i)
    {
        return AppEngine.indexOf(i, activeDreamSlots);
    }

    public int getMoodTextId()
    {
        return MOOD_TEXT_IDS[moodTier];
    }

    public int getActiveDreamSlot(int i)
    {
        return activeDreamSlots[i];
    }

    public int getMoodValue()
    {
        return moodValue;
    }

    /**
     * Ids out of range fall back to 548.
     */
    public int getDreamSlotId(int i)
    {
        return i >= 0 && i < dreamSlots.length ? dreamSlots[i] : 548;
    }

    public int getTalkTarget()
    {
        return talkTarget;
    }

    public int getDreamType(int i)
    {
        return dreamTypes[i];
    }

    /**
     * reason is a dream index. Reaching it withdraws the dream from the active slots or the
     * current offer. Dreams 0 and 1 also set flags 4 and 8, which stop checkDreamCondition from
     * offering them again.
     */
    public void beginNeed(int reason)
    {
        AppEngine game = this.game;
        GameScreen dialog = game.getGameScreen();
        boolean dirty = false;
        int i = 0;
        int dSlotNum = indexOfActiveDream(reason);
        if(dSlotNum != -1)
        {
            activeDreamSlots[dSlotNum] = -1;
            dirty = true;
        } else
        if(activeDream == reason)
        {
            activeDream = -1;
            dreamProgress = 0;
            dirty = true;
        }
        switch(reason)
        {
        case 0: // '\0'
            i |= 4;
            break;

        case 1: // '\001'
            i |= 8;
            break;

        default:
            break;
        }
        addFlag(i);
        int s = getDreamSlotCount();
        int mask = currentIndexMask();
        int k = 0;
        int m = 0;
        // Completion bits are numbered by position among the dreams matching the persona mask, not
        // by dream index: if dreams 2, 5 and 7 match, dream 5 sets bit 1. More than 32 matching
        // dreams would wrap, since Java keeps only five bits of a shift count.
        for(int n = 0; n < s; n++)
        {
            if((getDreamType(n) & mask) == 0)
                continue;
            int z = 1 << m;
            if(reason == n && (completedBits & z) == 0)
            {
                completedBits |= z;
                dirty = true;
            }
            if((z & completedBits) != 0)
                k++;
            m++;
        }

        if(dirty)
        {
            game.markUnlocked(reason);
            dialog.showDreamFulfilled(reason, dSlotNum);
        }
        // Flag 1 marks every matching dream done. claimCompletionBonus pays out once, through flag
        // 2.
        if(k == m)
            addFlag(1);
        if(!game.isGameWon())
        {
            int u = dreamSlots.length;
            if(game.countUnlocked() == u)
                dialog.requestSave();
        }
        switch(reason)
        {
            // Reason 22 is counted, and the 15th time begins dream 44 through a nested call.
            case 22: // '\026'
                clickCount++;
                if(clickCount >= 15)
                    beginNeed(44);
            break;
        }
    }

    public boolean isCardTimerRunning()
    {
        return cardTimer < 10000;
    }

    public void onObjectPlaced(int i)
    {
        House house = game.getHouse();
        int j = house.getTileType(i);
        if(j == 3)
            beginNeed(6);
        else
        if(j == 9)
        {
            if(i != 42)
                beginNeed(41);
        } else
        if(j == 19)
            beginNeed(5);
        else
        if(j == 22 && i != 94)
            beginNeed(42);
        if(house.hasRequiredObjects())
            beginNeed(64);
        beginNeed(21);
    }

    /**
     * Outside mode zero this is always true.
     */
    public boolean hasHomeCompanion()
    {
        if(game.getGameScreen().isModeZero())
        {
            int i = game.getHouse().getStyleId();
            int j = getSimCount();
            for(int k = 1; k < j; k++)
            {
                if(getSimRoomId(k) != i)
                    continue;
                int flags = personaFlagsOf(getRelationState(k));
                if((flags & 0x20) != 0)
                    return true;
            }

            return i == 0;
        } else
        {
            return true;
        }
    }

    /**
     * The player counts as a stranger, so this is the number of non-strangers.
     */
    public int getKnownSimCount()
    {
        AppEngine.checkCondition(true, "stranger should be 0");
        AppEngine.checkCondition(relationStates[0] == 0, "player rel state should be stranger");
        return relationStates.length - AppEngine.countByte(0, relationStates);
    }

    /**
     * The sim index of the i-th non-stranger, in the order getKnownSimCount counts them.
     */
    public int getSlotItem(int i)
    {
        return AppEngine.indexOfNthNotByte(i, relationStates, 0);
    }

    public void onPurchase(int i)
    {
        beginNeed(21);
        if(i == 2)
            beginNeed(2);
        if(i == 3)
            beginNeed(3);
        if(i == 1)
            beginNeed(4);
    }

    /**
     * At least one card must pass isCardAllowed, or this loop never ends.
     */
    public int pickChanceCard()
    {
        int i;
        while(true)
        {
            i = game.randomInRange(0, cardIds.length - 1);
            logTrace("trying card: " + i);
            if(isCardAllowed(i))
                break;
        }
        logTrace("final card: " + i);
        return i;
    }

    public void addStress(int i)
    {
        stressCount += i;
        if(stressCount > 30)
            beginNeed(45);
    }

    public int getSimCount()
    {
        return simCount;
    }

    public boolean isDreamCompleted(int i)
    {
        return (completedBits & 1 << i) != 0;
    }

    public int getSpotCount()
    {
        return pendingRoom;
    }

    public void markObjectUnlocked(int i)
    {
        i = game.getHouse().getObjectTypeIndex(i);
        if(i != -1)
            unlockedMask |= 1 << i;
    }

    public int getUsedSlotCount()
    {
        byte abyte0[] = slotUses[0];
        return abyte0.length - AppEngine.countByte(-1, abyte0);
    }

    public short getActionCost(int i)
    {
        return actionCosts[i];
    }

    public short getQuestCost(int i)
    {
        return questCosts[i];
    }

    public void endConversation()
    {
        setTalkDisabled(false);
        setTalkSim(-1);
        AppEngine.fillInts(needOffsets, 0);
        for(int j = 1; j < simCount; j++)
        {
            clearRelationFlag(j, 1);
            AppEngine.fillInts(relationMoods[j], 0);
            AppEngine.fillShorts(relationHistory[j], -1);
        }

        clearRelationFlag(0, 1);
        markTalkDone();
    }

    public short getQuestReward(int i)
    {
        return questRewards[i];
    }

    /**
     * A 2500 ms pause for needs, buffs, relations and dreams, counted down in update.
     */
    public void markTalkDone()
    {
        cooldownTicks = 2500;
    }

    public int getNeedValue(int i)
    {
        return needValues[i];
    }

    public boolean cooldownActive()
    {
        return cooldownTicks != 0;
    }

    public int indexOfBuff(int i)
    {
        short aword0[] = activeBuffs;
        int j = 0;
        do
        {
            if(j >= 6)
                break;
            if(aword0[j] == i)
                return j;
            j++;
        } while(true);
        return -1;
    }

    public void markPersonaDreamsCollected()
    {
        int slots = getDreamSlotCount();
        int mask = currentIndexMask();
        for(int n = 0; n < slots; n++)
        {
            if((getDreamType(n) & mask) == 0)
                continue;
            game.markCollected(n);
        }

        markObjectUnlocked(99);
    }

    public int getActiveBuff(int i)
    {
        return activeBuffs[i];
    }

    /**
     * Order matters. resetSimStats sets the clock before initDreams stamps its timers with it. The
     * tables from initAgent must already be present.
     */
    public void resetAll()
    {
        resetSimStats();
        initItemCounts();
        initNeedLevels();
        resetCurrentState();
        personaIdx = -1;
        AppEngine.fillBytes(slotUses[0], -1);
        initDreams();
        initBuffs();
        initActiveBuffs();
        initMoods();
        initQuests();
        ensureSlotArray();
        initRelations();
        initPersistent();
        AppEngine.fillBytes(personaSlots[0], 0);
    }

    public int getTalkSlot(int i)
    {
        return talkSlots[i];
    }

    public int clock()
    {
        return clockMinutes;
    }

    /**
     * With flag set the outcome is 0 or 1, decided by cardTypeA. Otherwise it is 2 or 3, decided
     * by cardTypeB.
     */
    public int rollCardOutcome(int i, boolean flag)
    {
        int j = game.getRandomPercent();
        if(!flag)
        {
            if(j < cardTypeB[i])
                return 2;
            else
                return 3;
        }
        return j >= cardTypeA[i] ? 1 : 0;
    }

    /**
     * An object other than type 77 maps to the job using that object type. Otherwise, between
     * minutes 450 and 1110, the day's offer is returned unless it is the current job.
     */
    public int jobIndexFor(HouseObject houseobject)
    {
        byte currentTarget = currentObject[0];
        if(houseobject != null && houseobject.getType() != 77)
            return AppEngine.indexOf(houseobject.getType(), talkPrices);
        int i = currentMinutes();
        if(i >= 450 && i <= 1110)
        {
            if(lastChosenIndex == currentTarget)
                return -1;
            else
                return lastChosenIndex;
        } else
        {
            return -1;
        }
    }

    /**
     * i is a full key. Only its low byte, the id, is replaced.
     */
    public void setPersistentLowByte(int i, int j)
    {
        int k = AppEngine.indexOf(i | 0, persistentKeys);
        if(k != -1)
        {
            int l = persistentKeys[k] & 0xff00;
            persistentKeys[k] = (short)(l | j);
        }
    }

    /**
     * Writes (target state, score-to-threshold ratio) pairs for the thresholds whose sign matches
     * the score, then -1. j needs two entries per row plus one.
     */
    public void getRelationProgress(int i, int j[])
    {
        int k = getRelationState(i);
        int ai[] = relationScores[i];
        byte abyte0[] = triggerActions[k];
        byte abyte1[] = triggerIndices[k];
        short aword0[] = triggerThresholds[k];
        int l = abyte0.length;
        int i1 = 0;
        for(int j1 = 0; j1 < l; j1++)
        {
            byte byte0 = abyte1[j1];
            short word0 = aword0[j1];
            int k1 = ai[byte0] >> 16;
            if(word0 <= 0 || k1 <= 0)
            {
                if(word0 >= 0 || k1 >= 0)
                    continue;
            }
            j[i1 + 0] = abyte0[j1];
            j[i1 + 1] = FixedMath.div(k1 << 16, word0 << 16);
            i1 += 2;
        }

        j[i1] = -1;
    }

    public void buildActionMenu(HouseObject houseobject, short aword0[], short aword1[])
    {
        if(houseobject.hasFlag(16384))
            addSimActions((Sim)houseobject, aword0, aword1);
        else
            addObjectActions(houseobject, aword0, aword1);
    }

    /**
     * Fields are read in exactly the order save writes them. Array lengths come from the loaded
     * resource, not the stream, so a save loads only against the same tables.
     */
    public void load(DataInputStream datainputstream)
    throws IOException
    {
        for(int i = 0; i < 10; i++)
            personaSlots[0][i] = (byte)datainputstream.readByte();

        byte abyte0[] = slotUses[0];
        for(int j = 0; j < 5; j++)
            abyte0[j] = (byte)datainputstream.readByte();

        clockMs = datainputstream.readInt();
        clockMinutes = datainputstream.readInt();
        moneyCents = datainputstream.readInt();
        totalEarned = datainputstream.readInt();
        peakMood = datainputstream.readByte();
        lastCheckDay = datainputstream.readShort();
        for(int k = 0; k < itemCounts.length; k++)
            itemCounts[k] = (byte)datainputstream.readByte();

        for(int l = 0; l < needLevels.length; l++)
            needLevels[l] = datainputstream.readInt();

        currentObject[0] = datainputstream.readByte();
        currentIndex[0] = datainputstream.readByte();
        dayOff = (byte)datainputstream.readByte();
        workProgress = datainputstream.readShort();
        breakProgress = datainputstream.readShort();
        for(int i1 = 0; i1 < lastVisitDays.length; i1++)
            lastVisitDays[i1] = (byte)datainputstream.readByte();

        lastChosenIndex = datainputstream.readByte();
        dayLength = datainputstream.readInt();
        personaIdx = datainputstream.readByte();
        activeDream = (byte)datainputstream.readByte();
        dreamCursor = datainputstream.readShort();
        dreamProgress = datainputstream.readInt();
        for(int j1 = 0; j1 < activeDreamSlots.length; j1++)
            activeDreamSlots[j1] = (byte)datainputstream.readByte();

        completedBits = datainputstream.readInt();
        flagBits = datainputstream.readInt();
        for(int k1 = 0; k1 < dreamTimers.length; k1++)
            dreamTimers[k1] = datainputstream.readInt();

        clickCount = datainputstream.readShort();
        stressCount = datainputstream.readShort();
        for(int l1 = 0; l1 < cooldownSlots.length; l1++)
            cooldownSlots[l1] = datainputstream.readInt();

        unlockedMask = datainputstream.readInt();
        for(int i2 = 0; i2 < needValues.length; i2++)
            needValues[i2] = datainputstream.readInt();

        // Need rates are rebuilt from the buffs just read, as setBuffEntry keeps them.
        AppEngine.fillInts(needRates, 0x10000);
        for(int j2 = 0; j2 < 6; j2++)
        {
            activeBuffs[j2] = datainputstream.readShort();
            buffTimers[j2] = datainputstream.readInt();
            short buff = activeBuffs[j2];
            if(buff != -1)
                for(int k2 = 0; k2 < needIndices[buff].length; k2++)
                    needRates[needIndices[buff][k2]] -= needDeltas[buff][k2];
        }

        // Moods are rebuilt from the buffs just read. They are not stored.
        computeMoods();
        int sims = simCount;
        for(int sim = 1; sim < sims; sim++)
        {
            relationStates[sim] = (byte)datainputstream.readByte();
            relationFlags[sim] = datainputstream.readShort();
            int rsc[] = relationScores[sim];
            for(int k2 = 0; k2 < rsc.length; k2++)
                rsc[k2] = datainputstream.readInt();

            byte ctr[] = relationCounters[sim];
            for(int l2 = 0; l2 < ctr.length; l2++)
                ctr[l2] = (byte)datainputstream.readByte();

        }

        for(int i3 = 0; i3 < 100; i3++)
        {
            persistentKeys[i3] = datainputstream.readShort();
            persistentValues[i3] = datainputstream.readInt();
            persistentStamps[i3] = datainputstream.readInt();
        }

        for(int j3 = 0; j3 < questStates.length; j3++)
        {
            questStates[j3] = (byte)datainputstream.readByte();
            questStartTimes[j3] = datainputstream.readInt();
        }

    }

    /**
     * Must stay in step with load, field by field and in the same order.
     */
    public void save(DataOutputStream dataoutputstream)
    throws IOException
    {
        for(int i = 0; i < 10; i++)
            dataoutputstream.writeByte((byte)personaSlots[0][i]);

        byte abyte0[] = slotUses[0];
        for(int j = 0; j < 5; j++)
            dataoutputstream.writeByte((byte)abyte0[j]);

        dataoutputstream.writeInt(clockMs);
        dataoutputstream.writeInt(clockMinutes);
        dataoutputstream.writeInt(moneyCents);
        dataoutputstream.writeInt(totalEarned);
        dataoutputstream.writeByte((byte)peakMood);
        dataoutputstream.writeShort((short)lastCheckDay);
        for(int k = 0; k < itemCounts.length; k++)
            dataoutputstream.writeByte(itemCounts[k]);

        for(int l = 0; l < needLevels.length; l++)
            dataoutputstream.writeInt(needLevels[l]);

        dataoutputstream.writeByte((byte)currentObject[0]);
        dataoutputstream.writeByte((byte)currentIndex[0]);
        dataoutputstream.writeByte(dayOff);
        dataoutputstream.writeShort(workProgress);
        dataoutputstream.writeShort(breakProgress);
        for(int i1 = 0; i1 < lastVisitDays.length; i1++)
            dataoutputstream.writeByte(lastVisitDays[i1]);

        dataoutputstream.writeByte(lastChosenIndex);
        dataoutputstream.writeInt(dayLength);
        dataoutputstream.writeByte(personaIdx);
        dataoutputstream.writeByte(activeDream);
        dataoutputstream.writeShort(dreamCursor);
        dataoutputstream.writeInt(dreamProgress);
        for(int j1 = 0; j1 < activeDreamSlots.length; j1++)
            dataoutputstream.writeByte(activeDreamSlots[j1]);

        dataoutputstream.writeInt(completedBits);
        dataoutputstream.writeInt(flagBits);
        for(int k1 = 0; k1 < dreamTimers.length; k1++)
            dataoutputstream.writeInt(dreamTimers[k1]);

        dataoutputstream.writeShort(clickCount);
        dataoutputstream.writeShort(stressCount);
        for(int l1 = 0; l1 < cooldownSlots.length; l1++)
            dataoutputstream.writeInt(cooldownSlots[l1]);

        dataoutputstream.writeInt(unlockedMask);
        for(int i2 = 0; i2 < needValues.length; i2++)
            dataoutputstream.writeInt(needValues[i2]);

        for(int j2 = 0; j2 < 6; j2++)
        {
            dataoutputstream.writeShort(activeBuffs[j2]);
            dataoutputstream.writeInt(buffTimers[j2]);
        }

        int sims = simCount;
        for(int sim = 1; sim < sims; sim++)
        {
            dataoutputstream.writeByte(relationStates[sim]);
            dataoutputstream.writeShort(relationFlags[sim]);
            int rsc[] = relationScores[sim];
            for(int k2 = 0; k2 < rsc.length; k2++)
                dataoutputstream.writeInt(rsc[k2]);

            byte ctr[] = relationCounters[sim];
            for(int l2 = 0; l2 < ctr.length; l2++)
                dataoutputstream.writeByte(ctr[l2]);

        }

        for(int i3 = 0; i3 < 100; i3++)
        {
            dataoutputstream.writeShort(persistentKeys[i3]);
            dataoutputstream.writeInt(persistentValues[i3]);
            dataoutputstream.writeInt(persistentStamps[i3]);
        }

        for(int j3 = 0; j3 < questStates.length; j3++)
        {
            dataoutputstream.writeByte(questStates[j3]);
            dataoutputstream.writeInt(questStartTimes[j3]);
        }

    }

    public void setTalkDisabled(boolean flag)
    {
        dirtyFlag = flag;
    }

    /**
     * ai receives the result bits, a sprite id (-1 for none) and a relation-state sprite (-1 for
     * none). i is the actor and j the target, with 0 being the player. Only player-on-sim actions
     * look up a response row and apply its effects.
     */
    public void performInteraction(int ai[], int i, int j, int k)
    {
        GameScreen gamescreen = game.getGameScreen();
        int i1 = 0;
        short word0 = -1;
        int l1 = actionFlags[k];
        short word1;
        boolean flag;
        short word2;
        if(j == 0)
        {
            int j2;
            if((0x80000 & l1) == 0)
            {
                if(k == 19)
                {
                    i1 = 35;
                    j2 = 11;
                } else
                {
                    i1 = 19;
                    j2 = 10;
                }
            } else
            {
                j2 = -1;
            }
            setRelationFlag(i, 1);
            setRelationFlag(0, 1);
            flag = advanceRelationIfNew(i);
            word1 = (short)j2;
            word2 = 0;
        } else
        if(i != 0)
        {
            if((0x80000 & l1) == 0)
            {
                word1 = 10;
                i1 = 20;
            } else
            {
                word1 = -1;
            }
            word2 = 0;
            flag = false;
        } else
        {
            int i2 = findActionIndex(j, k);
            if(i2 == -1)
            {
                word1 = -1;
                word2 = 0;
                flag = false;
            } else
            {
                boolean flag1 = false;
                byte byte0 = actionTargets[k][i2];
                if(byte0 != -1)
                    flag1 = incrementSlotCounter(j, byte0);
                short aword0[] = relationHistory[j];
                // History is a 10-entry newest-first list, and the oldest entry falls off.
                for(int k2 = 9; k2 > 0; k2--)
                    aword0[k2] = aword0[k2 - 1];

                aword0[0] = (short)k;
                if((l1 & 0x10) != 0)
                {
                    clearRelationFlag(j, 1);
                } else
                {
                    setRelationFlag(j, 1);
                    setRelationFlag(0, 1);
                }
                word1 = actionSprites[k][i2];
                Sim occupant = gamescreen.findSimByTag(j);
                // With no response sprite and the target asleep, the effects are
                // skipped and the result stays neutral.
                boolean flag2 = word1 == -1 && occupant != null && occupant.isAsleep();
                int j3;
                if(!flag2)
                {
                    byte byte1 = actionDeltaA[k][i2];
                    byte byte2 = actionDeltaB[k][i2];
                    setNeedDelta(j, byte1, byte2);
                    j3 = byte1 + byte2;
                    if(byte2 > 0)
                        i1 = 0x40;
                    int k3 = dominantRelationMood(j);
                    byte byte3 = actionNeedA[k][i2];
                    byte byte4 = actionNeedB[k][i2];
                    int ai1[] = relationMoods[j];
                    // The chosen mood rises by its delta, capped at 200.0 (0xc80000). Every other
                    // mood drops 10.0, flooring at 0.
                    for(int i4 = 0; i4 < ai1.length; i4++)
                    {
                        if(i4 == byte3)
                        {
                            ai1[byte3] += byte4 << 16;
                            if(ai1[byte3] > 0xc80000)
                                ai1[byte3] = 0xc80000;
                            continue;
                        }
                        ai1[i4] -= 0xa0000;
                        if(ai1[i4] < 0)
                            ai1[i4] = 0;
                    }

                    int l4 = dominantRelationMood(j);
                    // A slot counter that reached 3 in this call has already shown a message, so
                    // the mood-change message is left out.
                    if(l4 != k3 && !flag1)
                    {
                        short word4 = moodSprites[l4];
                        int j5 = getSimAnimId(j);
                        game.setStringSlot(-12, word4, j5);
                        gamescreen.showTicker(-12, -1);
                        if(l4 == 1 || l4 == 2 || l4 == 8)
                        {
                            beginNeed(16);
                            setRelationFlag(j, 0x4000);
                        }
                        if(l4 == 2)
                        {
                            beginNeed(17);
                            setRelationFlag(j, 0x40);
                        }
                        if(l4 == 1)
                        {
                            beginNeed(18);
                            setRelationFlag(j, 0x80);
                        }
                    }
                } else
                {
                    i1 = 0;
                    j3 = 0;
                }
                word2 = actionOptionFlags[k][i2];
                if((word2 & 8) != 0)
                {
                    flag = applyActionEffect(j, k, word2);
                } else
                {
                    if(k == 99)
                    {
                        byte byte5 = currentObject[0];
                        int l5 = currentIndex[0];
                        if(l5 < schedulePriority[byte5].length - 1)
                        {
                            l5++;
                            gamescreen.choosePlot(byte5, l5, false);
                        }
                    }
                    flag = false;
                }
                if(checkRelationThreshold(j))
                    flag = true;
                else
                if((0x200000 & l1) == 0 && advanceRelationIfNew(j))
                    flag = true;
                if(flag)
                    word0 = stateSprites[relationStates[j]];
                // Result: 3 for a state change, otherwise the activity and frequency deltas plus
                // 3, clamped to 0..6. For example, deltas -2 and -3 give 0, and 1 and 1 give 5.
                // Below 3 adds 0x20, otherwise 0x10. With 0x40 already set the value is at least
                // 0x40, so 0x10 is used.
                int i6;
                if(word0 != -1)
                {
                    i6 = i1 | 3;
                } else
                {
                    j3 += 3;
                    i6 = FixedMath.clamp(j3, 0, 6) | i1;
                }
                if(i6 < 3)
                    i1 = i6 | 0x20;
                else
                    i1 = i6 | 0x10;
            }
        }
        if(word1 != -1)
        {
            int k1 = -1;
            if(i == 0)
                k1 = j;
            else
            if(j == 0)
                k1 = i;
            if(k1 != -1)
            {
                // Adds 20.0 to need 4 whenever exactly one side is the player and a sprite is
                // shown.
                setNeedValue(4, 0x140000);
                setTalkSim(k1);
            }
        }
        // Quest triggers are suppressed when this interaction changed the relation state.
        if(i == 0 && (word2 & 0x2000) != 0)
            tryTriggerAction(j, k, !flag);
        ai[0] = i1;
        ai[1] = word1;
        ai[2] = word0;
    }

    public void buildGiftMenu(short aword0[], short aword1[], int i)
    {
        short word0 = actionIds[i];
        AppEngine.initMenuNoSelect(aword0, word0);
        AppEngine.initMenuNoSelect(aword1, word0);
        House house = game.getHouse();
        byte abyte0[] = itemCounts;
        for(int i1 = 0; i1 < abyte0.length; i1++)
            if(abyte0[i1] > 0 && (house.getCost(i1) & 0x40) != 0)
            {
                AppEngine.appendMenuItem(aword0, house.getObjectGroup(i1));
                AppEngine.appendMenuItem(aword1, i);
            }

    }

    /**
     * Actions whose type is shared by at least one other listed action collapse into one entry,
     * labelled with the type and marked -2. Type 24 is never grouped. The title comes from [1] of
     * the source menu.
     */
    public void buildGroupedMenu(short aword0[], short aword1[], short aword2[])
    {
        AppEngine.initMenuNoSelect(aword0, aword2[1]);
        AppEngine.initMenuNoSelect(aword1, 24);
        short aword4[] = actionIds;
        short aword3[] = actionTypes;
        int j = aword2[0];
        for(int k = 0; k < j; k++)
        {
            short word1 = aword2[k + 5];
            short word2 = aword3[word1];
            if(word2 == 24 || countMatchingActions(aword2, word2) < 2)
            {
                AppEngine.appendMenuItem(aword0, aword4[word1]);
                AppEngine.appendMenuItem(aword1, word1);
            } else
            if(!AppEngine.containsValue(aword0, word2))
            {
                AppEngine.appendMenuItem(aword0, word2);
                AppEngine.appendMenuItem(aword1, -2);
            }
        }

    }

    public void buildSubMenu(short aword0[], short aword1[], short aword2[], int i)
    {
        AppEngine.initMenuNoSelect(aword0, i);
        AppEngine.initMenuNoSelect(aword1, i);
        short aword4[] = actionIds;
        short aword3[] = actionTypes;
        int j = aword2[0];
        for(int l = 0; l < j; l++)
        {
            int i1 = aword2[5 + l];
            if(aword3[i1] == i)
            {
                AppEngine.appendMenuItem(aword0, aword4[i1]);
                AppEngine.appendMenuItem(aword1, i1);
            }
        }

    }

    /**
     * The window is inclusive on a 1440-minute day, and bounds are normalized first, so they may
     * be as low as -1440. When start is after end the window wraps midnight: 1320..480 matches
     * 1400 and 100. Equal bounds match every minute.
     */
    public boolean clampWindow(int i, int j, int k)
    {
        int l = (j + 1440) % 1440;
        int i1 = (k + 1440) % 1440;
        if(l < i1)
            if(i >= l && i <= i1)
                return true;
            else
                return false;
        if(i >= l || i <= i1)
            return true;
        else
            return false;
    }

    /**
     * Status bits 1 or 2 mean just before or at the start of the shift.
     */
    public boolean hasObjectFor(HouseObject houseobject, int i)
    {
        if(houseobject != null && !matchesBuffObject(houseobject, i))
            return false;
        return (statFlagsOf(i) & 3) != 0;
    }

    public int getSlotUseCount(int i)
    {
        return slotUses[i].length;
    }

    /**
     * Adding an id first removes the id it supersedes (slotPrevIds). Nothing is added when the id
     * is already present or all 5 slots are used.
     */
    public void addSlotUse(int i)
    {
        if(slotIndexOf(0, i) == -1)
        {
            short word0 = slotPrevIds[i];
            if(word0 != -1)
                removeSlotUse(word0);
            int k = slotIndexOf(0, -1);
            if(k != -1)
                slotUses[0][k] = (byte)i;
        }
    }

    public void removeSlotUse(int i)
    {
        int j = slotIndexOf(0, i);
        if(j != -1)
            slotUses[0][j] = -1;
    }

    public int indexOfSimAnim(int i)
    {
        return AppEngine.indexOfFrom(i, simAnimIds, 1);
    }

    /**
     * Excludes states 2, 3 and 4. The status must be off duty (8) and outside the pre-shift window
     * (0x10).
     */
    public boolean canVisit(int i)
    {
        byte byte0 = relationStates[i];
        return byte0 != 2 && byte0 != 3 && byte0 != 4 && (statFlagsOf(i) & 0x10) == 0 && (statFlagsOf(i) & 8) != 0;
    }

    /**
     * The clock and day timer always run. The cooldown is checked again before each later step
     * because updateBuffs can start it through markTalkDone, in which case relations and dreams
     * also wait.
     */
    public void update(int elapsed)
    {
        advanceClock(elapsed);
        advanceDayTimer(elapsed);
        if(!cooldownActive())
        {
            updateNeeds(elapsed);
            updateBuffs(elapsed);
        }
        if(!cooldownActive())
            updateRelations(elapsed);
        if(!cooldownActive())
            advanceDreams(elapsed);
        if(cooldownActive())
            cooldownTicks = Math.max(cooldownTicks - elapsed, 0);
    }

    public void applyCheat(int i)
    {
        int target = talkTarget;
        int needs[] = needLevels;
        switch(i)
        {
        case 0: // '\0'
            advanceClock(60000);
            break;

        case 1: // '\001'
            advanceClock(0x15f900);
            break;

        case 2: // '\002'
            for(int k = 0; k < needValues.length; k++)
                needValues[k] = 3276800;

            break;

        case 3: // '\003'
            setRelationState(target, 5);
            break;

        case 4: // '\004'
            setRelationState(target, 2);
            break;

        case 5: // '\005'
            setRelationState(target, 8);
            break;

        case 6: // '\006'
            setRelationState(target, 6);
            break;

        case 7: // '\007'
            setRelationState(target, 3);
            break;

        case 8: // '\b'
            setRelationState(target, 9);
            break;

        case 9: // '\t'
            setRelationState(target, 7);
            break;

        case 10: // '\n'
            setRelationState(target, 4);
            break;

        case 11: // '\013'
            setRelationState(target, 0xa);
            break;

        case 12: // '\f'
            for(int i1 = 1; i1 < simCount; i1++)
                if(relationStates[i1] == 0)
                    setRelationState(i1, 5);

            break;

        case 13: // '\r'
            needs[0] = Math.max(needs[0] - 0x10000, 0);
            needs[0] = 0x4fffb;
            break;

        case 14: // '\016'
            needs[0] = Math.min(needs[0] + 0x10000, 0x50000);
            break;

        case 15: // '\017'
            needs[1] = Math.max(needs[1] - 0x10000, 0);
            needs[1] = 0x4fffb;
            break;

        case 16: // '\020'
            needs[1] = Math.min(needs[1] + 0x10000, 0x50000);
            break;

        case 17: // '\021'
            needs[2] = Math.max(needs[2] - 0x10000, 0);
            needs[2] = 0x4fffb;
            break;

        case 18: // '\022'
            needs[2] = Math.min(needs[2] + 0x10000, 0x50000);
            break;

        case 19: // '\023'
            needs[3] = Math.max(needs[3] - 0x10000, 0);
            needs[3] = 0x4fffb;
            break;

        case 20: // '\024'
            needs[3] = Math.min(needs[3] + 0x10000, 0x50000);
            break;

        case 21: // '\025'
            needs[4] = Math.max(needs[4] - 0x10000, 0);
            needs[4] = 0x4fffb;
            break;

        case 22: // '\026'
            needs[4] = Math.min(needs[4] + 0x10000, 0x50000);
            break;

        case 23: // '\027'
            activeDream = (byte)pickNextDream();
            dreamProgress = 0;
            break;

        case 24: // '\030'
            for(int j = 0; j < dreamSlots.length; j++)
            {
                game.markCollected(j);
                game.markUnlocked(j);
            }

            game.markGameWon();
            break;

        case 25: // '\031'
            for(int i2 = 0; i2 < itemCounts.length; i2++)
                itemCounts[i2] = (byte)game.getHouse().getSpriteLayer(i2);

            break;
        }
    }

    public int getTalkPhase(int i)
    {
        return talkPhases[i];
    }

    public short getPersonaId(int i)
    {
        return personaIds[i];
    }

    public int getPersonaCount()
    {
        return personaIds.length;
    }

    public void setTalkSim(int sim)
    {
        talkTarget = sim;
        cardTimer = 0;
    }

    public int getStateTextId(int i)
    {
        return roomTypes[i];
    }

    public int personaFlagsOf(int i)
    {
        return personaFlags[i];
    }

    public int getRelationState(int i)
    {
        return relationStates[i];
    }

    public int countRelationState(int i)
    {
        return AppEngine.countByte(i, relationStates);
    }

    public int getSlotId(int i)
    {
        return slotIds[i];
    }

    public int getActionId(int i)
    {
        return actionIds[i];
    }

    public int getActionFlags(int i)
    {
        return actionFlags[i];
    }

    public int getTalkScriptLength(int i)
    {
        return talkScripts[i].length;
    }

    /**
     * Returns the index of the largest positive mood, with the lowest index winning ties, or 3
     * when none is positive.
     */
    public int dominantRelationMood(int i)
    {
        int k = 0;
        int j = 3;
        int ai[] = relationMoods[i];
        for(int l = 0; l < ai.length; l++)
        {
            if(ai[l] > k)
            {
                k = ai[l];
                j = l;
            }
        }

        return j;
    }

    /**
     * Maps the action to a phase mask, then picks uniformly among ACTION_WEIGHTS topics whose mask
     * shares a bit. Example: mask 16 matches 305 and 1073, giving topics 25 and 26 one chance in
     * two each. Mask -1 (action 112) accepts all 22 entries, and 195 is returned only if nothing
     * matches.
     */
    public int pickTalkTopic(int i)
    {
        int j = 256;
        switch(i)
        {
        case 26: // '\032'
            j = 1;
            break;

        case 27: // '\033'
            j = 1;
            break;

        case 28: // '\034'
            j = 16;
            break;

        case 20: // '\024'
            j = 16;
            break;

        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
            j = 1;
            break;

        case 59: // ';'
            j = 4;
            break;

        case 60: // '<'
            j = 64;
            break;

        case 61: // '='
            j = 1;
            break;

        case 62: // '>'
            j = 1;
            break;

        case 63: // '?'
            j = 1;
            break;

        case 64: // '@'
            j = 1;
            break;

        case 65: // 'A'
            j = 1;
            break;

        case 66: // 'B'
            j = 1;
            break;

        case 67: // 'C'
            j = 4;
            break;

        case 68: // 'D'
            j = 128;
            break;

        case 69: // 'E'
            j = 512;
            break;

        case 72: // 'H'
            j = 4;
            break;

        case 73: // 'I'
            j = 128;
            break;

        case 74: // 'J'
            j = 512;
            break;

        case 76: // 'L'
            j = 32;
            break;

        case 77: // 'M'
            j = 32;
            break;

        case 78: // 'N'
            j = 32;
            break;

        case 80: // 'P'
            j = 1;
            break;

        case 81: // 'Q'
            j = 1;
            break;

        case 85: // 'U'
            j = 1;
            break;

        case 86: // 'V'
            j = 1;
            break;

        case 87: // 'W'
            j = 1;
            break;

        case 88: // 'X'
            j = 1;
            break;

        case 89: // 'Y'
            j = 1;
            break;

        case 90: // 'Z'
            j = 16;
            break;

        case 91: // '['
            j = 16;
            break;

        case 92: // '\\'
            j = 16;
            break;

        case 94: // '^'
            j = 8;
            break;

        case 95: // '_'
            j = 1;
            break;

        case 96: // '`'
            j = 1;
            break;

        case 97: // 'a'
            j = 1;
            break;

        case 98: // 'b'
            j = 1;
            break;

        case 99: // 'c'
            j = 1;
            break;

        case 100: // 'd'
            j = 1;
            break;

        case 101: // 'e'
            j = 1;
            break;

        case 102: // 'f'
            j = 1;
            break;

        case 103: // 'g'
            j = 1;
            break;

        case 112: // 'p'
            j = -1;
            break;

        case 136: // '\210'
            j = 1;
            break;

        case 137: // '\211'
            j = 1;
            break;

        case 140: // '\214'
            j = 1;
            break;

        case 71: // 'G'
        case 75: // 'K'
        case 138: // '\212'
        case 139: // '\213'
            break;

        default:
            AppEngine.checkCondition(false, "unknown action with talk phase");
            // fall through

        case 19: // '\023'
            j = 16;
            break;
        }
        int j3 = 0;
        for(int l3 = 0; l3 < ACTION_WEIGHTS.length; l3 += 2)
            if((ACTION_WEIGHTS[l3 + 1] & j) != 0)
                j3++;

        int j1 = game.randomInRange(0, j3 - 1);
        int k3 = 0;
        for(int k = 0; k < ACTION_WEIGHTS.length; k += 2)
            if((ACTION_WEIGHTS[k + 1] & j) != 0)
            {
                if(k3 == j1)
                    return ACTION_WEIGHTS[k];
                k3++;
            }

        return 195;
    }

    public int getCardId(int i)
    {
        return cardIds[i];
    }

    public int getQuestId(int i)
    {
        return questIds[i];
    }

    public int getQuestRewardId(int i)
    {
        return questRewardIds[i];
    }

    public int getCardIconId(int i)
    {
        return cardIconIds[i];
    }

    /**
     * Pays the cash reward and takes one of the give item. It then frees the quest (-1), or closes
     * it for good (-2) when bit 1 of its card icon id is set. The new timestamp restarts the
     * 1440-minute wait in tryTriggerAction.
     */
    public void completeQuest(int sim)
    {
        short cash = questCashRewards[sim];
        if(cash != 0)
            addMoney(cash);
        short giveItem = questGiveItems[sim];
        if(giveItem != -1)
        {
            AppEngine.checkCondition(itemCounts[giveItem] > 0, "invalid giving");
            addItemCount(giveItem, -1);
        }
        int j1 = (cardIconIds[sim] & 1) != 0 ? -2 : -1;
        questStates[sim] = (byte)j1;
        questStartTimes[sim] = clock();
        if(sim == 22)
            addItemCount(48, 1);
    }

    public int getSimAnimId(int i)
    {
        return simAnimIds[i];
    }

    public int getCostType(int i)
    {
        return costTypes[i];
    }

    public int getSimFlagBits(int i)
    {
        return simFlagBits[i];
    }

    /**
     * Sims with relation flag 2 report room 0.
     */
    public int getSimRoomId(int sim)
    {
        return !hasRelationFlag(sim, 2) ? simRoomIds[sim] : 0;
    }

    /**
     * After the game is won, index 10 reports job 4 at its top rank.
     */
    public int currentObjectOf(int i)
    {
        if(i == 10 && game.isGameWon())
            return 4;
        else
            return currentObject[i];
    }

    public int currentIndexOf(int i)
    {
        if(i == 10 && game.isGameWon())
            return scheduleTasks[4].length - 1;
        else
            return currentIndex[i];
    }

    public byte[] getSpot(int i)
    {
        return spotList[i];
    }

    public int currentMinutes()
    {
        return roundDownMinutes(clockMinutes);
    }

    /**
     * Counts are capped at the item's max stack. Adding items with cost bit 0x800 begins dream 27.
     */
    public void addItemCount(int item, int amount)
    {
        int max = game.getHouse().getSpriteLayer(item);
        itemCounts[item] = (byte)Math.min(max, itemCounts[item] + amount);
        if(amount > 0 && (game.getHouse().getCost(item) & 0x800) != 0)
            beginNeed(27);
    }

    /**
     * Adds whole-unit deltas to relation scores 0 and 1 in 16.16. Score 0 stays within -30..30 and
     * score 1 within -5..30.
     */
    public void setNeedDelta(int i, int activity, int frequency)
    {
        int ai[] = relationScores[i];
        int v0 = ai[0] + (activity << 16);
        int v1 = ai[1] + (frequency << 16);
        ai[0] = FixedMath.clamp(v0, 0xffe20000, 0x1e0000);
        ai[1] = FixedMath.clamp(v1, 0xfffb0000, 0x1e0000);
    }

    public void buildUsableItemMenu(short aword0[], short aword1[], int i)
    {
        short word0 = actionIds[i];
        AppEngine.initMenuNoSelect(aword0, word0);
        AppEngine.initMenuNoSelect(aword1, word0);
        House house = game.getHouse();
        byte abyte0[] = itemCounts;
        for(int i1 = 0; i1 < abyte0.length; i1++)
            if(abyte0[i1] > 0 && (house.getCost(i1) & 0x800) != 0)
            {
                AppEngine.appendMenuItem(aword0, house.getObjectGroup(i1));
                AppEngine.appendMenuItem(aword1, i);
            }

    }

    public int dayOfWeekNow()
    {
        return dayOfWeek(clockMinutes);
    }

    /**
     * Changing job makes today the player's day off, so the first shift is never the same day.
     * Message 634 announces a new job, 635 a promotion, and 637 the same or a lower rank. Day text
     * 660 is used when the next shift is tomorrow.
     */
    public void setJob(int slot, int index)
    {
        byte prevSlot = currentObject[0];
        byte preIndex = currentIndex[0];
        currentObject[0] = (byte)slot;
        currentIndex[0] = (byte)index;
        if(slot != -1)
            lastVisitDays[slot] = (byte)index;
        workProgress = 0;
        breakProgress = 0;
        if(slot != -1)
        {
            if(prevSlot != slot)
                dayOff = (byte)dayOfWeekNow();
            AppEngine game = this.game;
            GameScreen dialog = game.getGameScreen();
            int n;
            if(prevSlot == slot)
            {
                n = index <= preIndex ? 637 : 635;
            } else
            {
                n = 634;
            }
            int dayIndex = dayOfWeek(getNextWorkStart(0, clock()));
            EncodedString day = game.getStringSlot(dayOfWeek(clock() + 1440) == dayIndex ? 660 : DAY_TEXT_IDS[dayIndex]);
            EncodedString roomName = game.nextBuffer();
            game.appendTime(scheduleStart[slot][index]);
            int flags = game.getHouse().getObjectWidth(talkPrices[slot]);
            game.setStringSlotTriple(-11, n, day, roomName, game.getStringSlot(flags));
            int j1 = prevSlot == slot && index > preIndex ? 4 : slot != -1 ? 3 : 0;
            final int text = getScheduleTask(slot, index);
            dialog.showTimedMessage(text, -11, j1);
        }
    }

    public void buildInviteMenu(short aword0[], short aword1[], int i)
    {
        short word0 = actionIds[i];
        AppEngine.initMenuNoSelect(aword0, word0);
        AppEngine.initMenuNoSelect(aword1, word0);
        int j = game.getHouse().getStyleId();
        for(int l = 1; l < simCount; l++)
            if(relationStates[l] != 0 && getSimRoomId(l) != j)
            {
                AppEngine.appendMenuItem(aword0, simAnimIds[l]);
                AppEngine.appendMenuItem(aword1, i);
            }

    }

    /**
     * For player actions a matching row must exist; -1 from findActionIndex would be used as an
     * array index.
     */
    public boolean allowsInterrupt(int i, int j, int k)
    {
        if(i == 0)
        {
            int l = findActionIndex(j, k);
            int i1 = actionOptionFlags[k][l];
            return (i1 & 0x1000) == 0;
        } else
        {
            return true;
        }
    }

    /**
     * The clock starts at 840, so the starting day is day 0.
     */
    public int getDayNumber()
    {
        return (clock() - 840) / 1440;
    }

    /**
     * Negative amounts are added to totalEarned as positive values. Positive amounts check the
     * 1000 and 5000 thresholds.
     */
    public void addMoney(int amt)
    {
        moneyCents += amt;
        if(amt < 0)
            totalEarned -= amt;
        else
        {
            if(moneyCents >= 1000)
                beginNeed(43);
            if(moneyCents >= 5000)
                beginNeed(62);
        }
    }

    /**
     * Storing 0 under an existing key frees its slot, while storing 0 under a new key still takes
     * one. Each write stamps the current clock. With all 100 slots used the assertion fails.
     */
    public void setPersistent(int i, int j, int k)
    {
        AppEngine.checkCondition(j >= 0, "invalid id");
        int l = i << 8 | j;
        int i1 = AppEngine.indexOf(l, persistentKeys);
        if(k == 0 && i1 != -1)
        {
            removePersistent(i, j);
        } else
        {
            if(i1 == -1)
            {
                i1 = AppEngine.indexOf(-1, persistentKeys);
                AppEngine.checkCondition(i1 != -1, "no room in persistant object data");
            }
            persistentKeys[i1] = (short)l;
            persistentValues[i1] = k;
            persistentStamps[i1] = clock();
        }
    }

    /**
     * Both gate halves must meet their minimums, and the sim tied to the job must not be in a
     * state with persona flag 2.
     */
    public boolean isScheduleOpen(int i, int j)
    {
        byte abyte0[] = talkGates[i][j];
        byte byte0 = abyte0[0];
        byte byte1 = abyte0[1];
        if(byte0 != -1 && moodOfStat(byte0) < byte1)
            return false;
        byte byte2 = abyte0[2];
        byte byte3 = abyte0[3];
        if(byte2 != -1 && moodOfStat(byte2) < byte3)
        {
            return false;
        } else
        {
            int k = getJobSim(i);
            return (personaFlagsOf(relationStates[k]) & 2) == 0;
        }
    }

    public int getMoney()
    {
        return moneyCents;
    }

    /**
     * Action 125 costs 10. Action 158 costs 15 when the rank's priority word has bit 2, otherwise
     * 30.
     */
    public int getActionPrice(int index)
    {
        int j = 0;
        if(index == 125)
            j = 10;
        else
        if(index == 158)
        {
            int i = currentObjectOf(0);
            j = i != -1 && (getSchedulePriority(i, currentIndexOf(0)) & 2) != 0 ? 15 : 30;
        } else
        {
            AppEngine.checkCondition(false, "unknown cost for action");
        }
        return j;
    }

    /**
     * Returns status bits for the given minute: 8 means off duty or no job, 1 the 30 minutes
     * before the shift, 2 its first hour, and 4 the rest until it ends. 0x10 is added inside the
     * window from 11 hours to 1 hour before the start. Without a job, the window runs from 600
     * minutes before getDayStartTime up to it.
     */
    public int dailyBaseScore(int slot, int index)
    {
        final int day = dayOfWeek(index);
        final int now = roundDownMinutes(index);
        int activeStart = getDayStartTime(slot);
        int startef = activeStart - 600;
        byte target = currentObject[slot];
        int j2;
        if(target == -1)
        {
            j2 = 8;
        }
        else
        {
            byte targetIndex = currentIndex[slot];
            short dayStart2 = scheduleStart[target][targetIndex];
            if(slot == 0 && day == dayOff)
            {
                j2 = 8;
            }
            else
            {
                // Reaching any other day clears the player's day off, so it lasts only the day
                // setJob set it.
                if(slot == 0)
                {
                    dayOff = -1;
                }
                // DAY_MASKS uses bits 2..8 for days 0..6, leaving bits 0 and 1 of the priority
                // word for other flags.
                if((DAY_MASKS[day] & schedulePriority[target][targetIndex]) != 0)
                {
                    short activeEnd = scheduleEnd[target][targetIndex];
                    j2 = now < dayStart2 - 30 ? 8 : now < dayStart2 ? 1 : now < dayStart2 + 60 ? 2 : now < activeEnd ? 4 : 8;
                }
                else
                {
                    j2 = 8;
                }
            }
            activeStart = dayStart2 - 60;
            startef = dayStart2 - 11 * 60;
        }
        // Example: a shift starting at 540 gives bounds -120 and 480, so the window runs from 1320
        // the day before through 480.
        return clampWindow(now, startef, activeStart) ? j2 | 0x10 : j2;
    }

    public int getTotalEarned()
    {
        return totalEarned;
    }

    /**
     * 480 by default, 540 or 420 when slot 10 or 11 is held.
     */
    public int getDayStartTime(int sim)
    {
        int j = 480;
        if(slotIndexOf(sim, 10) != -1)
            j = 540;
        else
        if(slotIndexOf(sim, 11) != -1)
            j = 420;
        return j;
    }

    /**
     * Searches up to 7 days from the day of i for a scheduled work day. It skips sim 0's day off,
     * and today once the start time has passed. Example: a start of 540 scheduled on day 3 only,
     * asked at minute 600 of day 1, gives the current midnight + 540 + 2 * 1440.
     */
    public int getNextWorkStart(int sim, int i)
    {
        int start = currentObjectOf(sim);
        AppEngine.checkCondition(start != -1, "Can't get the start time for a slacker");
        int j = currentIndexOf(sim);
        int scheule = getSchedulePriority(start, j);
        int workstart = getScheduleStart(start, j);
        int k = dayOfWeek(i);
        int l = dayOfWeek(i);
        // With no other day found, today's weekday comes again in 7 days.
        int days = 7;
        for(int j1 = 0; j1 < 7; j1++)
        {
            k = (l + j1) % 7;
            if((DAY_MASKS[k] & scheule) == 0 || sim == 0 && k == dayOff)
                continue;
            if(k == l && roundDownMinutes(i) >= workstart)
                continue;
            days = j1;
            break;
        }

        int nextWork = workstart + roundDown(clock());
        int int11 = nextWork;
        if(days != 0)
            int11 = nextWork + days * 1440;
        return int11;
    }

    /**
     * The player sleeps a 600-minute span, shortened the fuller need 1 is relative to 0x640000.
     * Other sims sleep 600 minutes. Waking moves to 60 minutes before the next shift when that
     * comes sooner and within a day.
     */
    public int getWakeTime(int sim)
    {
        int threshold = clock();
        int inNeed2;
        if(sim == 0)
            inNeed2 = threshold + FixedMath.mul(0x10000 - FixedMath.div(needValues[1], 0x640000), 600);
        else
            inNeed2 = threshold + 600;
        if(currentObjectOf(sim) != -1)
        {
            int offTime = getNextWorkStart(sim, threshold) - 60;
            if(offTime > threshold && offTime - threshold < 1440)
                inNeed2 = Math.min(offTime, inNeed2);
        }
        AppEngine.checkCondition(inNeed2 >= threshold, "can't wake up in the past!");
        return inNeed2;
    }

    public int getScheduleTask(int sim, int index)
    {
        int task = scheduleTasks[sim][index];
        return task;
    }

    public boolean isTalkDisabled()
    {
        return dirtyFlag;
    }

    /**
     * Adds the day number and all skill scores. A total of 5 is tier 1 and 15 is tier 2; for
     * example, day 3 with two skills at score 1 gives tier 1.
     */
    public int getCareerTier()
    {
        int i = getDayNumber();

        for(int k1 = 0; k1 < talkStateCount(); k1++)
            i += needScore(k1);

        return i >= 15 ? 2 : i >= 5 ? 1 : 0;
    }

    public int getScheduleTime(int sim, int index)
    {
        return scheduleTimes[sim][index];
    }

    /**
     * Minutes are converted to ms for advanceClock. Only the clock moves, so needs and buffs do
     * not tick over the skipped time. Need 1 then rises by 100 and need 2 drops by 10. Need 0
     * drops 20 unless buff 0 runs, and need 3 drops 15 unless buff 8 runs.
     */
    public void sleepUntil(int inNeed2)
    {
        int zTime = clock();
        AppEngine.checkCondition(inNeed2 >= zTime, "Can't wake up *before* we go to sleep!");
        int v1 = inNeed2 - zTime;
        advanceClock(v1 * 1000);
        setNeedValue(1, 0x640000);
        setNeedValue(2, 0xfff60000);
        applyMoodDelta(0, 0xffec0000, 0);
        applyMoodDelta(3, 0xfff10000, 8);
        markTalkDone();
    }

    public int itemCount(int needType)
    {
        return itemCounts[needType];
    }

    public int getSchedulePriority(int slot, int index)
    {
        return schedulePriority[slot][index];
    }

    /**
     * Returns true only when the tier rises above the best seen.
     */
    public boolean updatePeakMood()
    {
        int value = getCareerTier();
        if(value > peakMood)
        {
            peakMood = (byte) value;
            return true;
        } else
        {
            return false;
        }
    }

    public int countItem(int i)
    {
        return AppEngine.countByte(i, itemCounts);
    }

    public int getScheduleStart(int slot, int index)
    {
        return scheduleStart[slot][index];
    }

    public void markCheckDay()
    {
        lastCheckDay = (short)getDayNumber();
    }

    /**
     * Home level 0 yields 777 once, from day 3. Level 1 yields 778 once, 5 days after
     * markCheckDay. lastCheckDay starts at -1, so without a mark 778 comes at day 4.
     */
    public int checkMilestone()
    {
        int day = getDayNumber();
        int home = game.getHouse().getUpgradeLevel();
        if(home == 0)
        {
            if(day >= 3 && !hasFlag(16))
            {
                addFlag(16);
                return 777;
            }
        } else
        if(home == 1 && day - lastCheckDay >= 5 && !hasFlag(32))
        {
            addFlag(32);
            return 778;
        }
        return -1;
    }

    public int getScheduleEnd(int slot, int index)
    {
        return scheduleEnd[slot][index];
    }

    /**
     * All ingredients are checked before any is consumed, so a failed craft changes nothing.
     */
    public boolean tryCraft(int recipe)
    {
        House house = game.getHouse();
        int i = house.getSlotCount(recipe);
        for(int x = 0; x < i; x++)
            if(itemCount(house.getSlotValue(recipe, x)) < 1)
                return false;

        for(int x = 0; x < i; x++)
            addItemCount(house.getSlotValue(recipe, x), -1);

        pendingDream = recipe;
        return true;
    }

    public int getNeedLevel(int i)
    {
        return needLevels[i];
    }

    /**
     * Jumps to the end of the current shift, wrapping past midnight when needed. Changes are in
     * whole units: need 1 -15 unless buff 3, need 3 -20 unless buff 8, and need 5 -25. Need 2
     * gains 50 when below 35 and otherwise loses 15. Need 0 drops 20 for any job but 0.
     */
    public void finishWork()
    {
        final int workStart = getScheduleEnd(currentObjectOf(0), currentIndexOf(0));
        final int time = currentMinutes();
        int v0 = workStart - time;
        int diff = v0 < 0 ? v0 + 1440 : v0;
        AppEngine.checkCondition(workStart >= time, "Can't knock-off *before* we go to work!");
        int v1 = diff * 1000;
        advanceClock(v1);
        int v2 = 0xfff10000;
        applyMoodDelta(1, v2, 3);
        int v3 = 0xffec0000;
        applyMoodDelta(3, v3, 8);
        int v4 = 0xffe70000;
        setNeedValue(5, v4);
        int duty = getNeedValue(2) < 0x230000 ? 0x320000 : 0xfff10000;
        setNeedValue(2, duty);
        if(currentObjectOf(0) != 0)
        {
            applyMoodDelta(0, 0xffec0000, 0);
        }
        markTalkDone();
    }

    public byte[] getTalkGate(int slot, int index)
    {
        return talkGates[slot][index];
    }

    public int getOwnedItemTypeCount()
    {
        return itemCounts.length - AppEngine.countByte(0, itemCounts);
    }

    /**
     * The item id of the i-th item held, in the order getOwnedItemTypeCount counts them.
     */
    public int getOwnedItem(int i)
    {
        return AppEngine.indexOfNthNotByte(i, itemCounts, 0);
    }

    public int getSkillRank(int i)
    {
        return skillRankTable[i];
    }

    /**
     * Adds amount to the current value, so callers pass deltas. The result is clamped to
     * 0..0x640000, that is 0..100 whole units.
     */
    public void setNeedValue(int mood, int amount)
    {
        int ai[] = needValues;
        ai[mood] += amount;
        ai[mood] = FixedMath.clamp(ai[mood], 0, 0x640000);
    }

    public int getPendingDream()
    {
        return pendingDream;
    }

    public int getSkillStatFirst(int i)
    {
        return skillStatCurve[i][0];
    }

    public void setNeedOffset(int slot, int value)
    {
        needOffsets[slot] = value;
    }

    public int getSkillStatSecond(int i)
    {
        return skillStatCurve[i][1];
    }

    /**
     * Begins 56, 57 or 70 when flag 4, 8 or 16 covers every roomed sim. Flags 512 and 1024 begin
     * 52 when either covers all, or when their room counts together reach 3.
     */
    public void setFlagForRoom(int room, int flag)
    {
        for(int ng2 = 1; ng2 < simCount; ng2++)
        {
            if(simRoomIds[ng2] == room)
                relationFlags[ng2] |= flag;
        }

        int room2 = countRelationFlag(flag);
        if(room2 == -1) {
			switch(flag)
			{
			case 4: // '\004'
				beginNeed(56);
				break;
			case 8: // '\b'
				beginNeed(57);
				break;
			case 16: // '\020'
				beginNeed(70);
				break;
			}
		}
        if(flag == 512 || flag == 1024)
            if(room2 == -1) {
				beginNeed(52);
			} else {
				int furnitureSum = countRelationFlag(flag == 512 ? 1024 : 512);
                if(room2 + furnitureSum >= 3) {
					beginNeed(52);
				}
			}
    }

    public boolean hasItemTwo()
    {
        return itemCount(2) > 0;
    }

    public int getSkillStatThird(int i)
    {
        return skillStatCurve[i][2];
    }

    /**
     * The player must never carry flags 32, 64, 128 or 256. The counts include every sim holding
     * the flag.
     */
    public void setRelationFlag(int i, int j)
    {
        relationFlags[i] |= j;
        int k = AppEngine.countMaskedShorts(j, relationFlags, 0);
        switch(j)
        {
        case 32: // ' '
            AppEngine.checkCondition((relationFlags[0] & j) == 0, "player shouldn't have slap flag");
            if(k >= 4)
                beginNeed(68);
            break;

        case 64: // '@'
            AppEngine.checkCondition((relationFlags[0] & j) == 0, "player shouldn't have insulted flag");
            if(k >= 5)
                beginNeed(69);
            break;

        case 128: // '\200'
            AppEngine.checkCondition((relationFlags[0] & j) == 0, "player shouldn't have creeped flag");
            if(k >= 5)
                beginNeed(58);
            break;

        case 256: // '\u0100'
            AppEngine.checkCondition((relationFlags[0] & j) == 0, "player shouldn't have watch flag");
            if(k >= 3)
                beginNeed(59);
            break;
        }
    }

    public boolean hasItemOne()
    {
        return itemCount(1) > 0;
    }

    public int getRankCurveValue(int i)
    {
        return rankCurve[i][needScore(i)];
    }

    public boolean hasItemZero()
    {
        return itemCount(0) > 0;
    }

    public boolean hasRelationFlag(int sim, int flag)
    {
        return (relationFlags[sim] & flag) != 0;
    }

    public int talkStateCount()
    {
        return skillRankTable.length;
    }

    /**
     * Levels are 16.16, so the score is the whole part.
     */
    public int needScore(int i)
    {
        return needLevels[i] / 65536;
    }

    public int getTalkScriptByte(int i, int j)
    {
        return talkScripts[i][j];
    }

    /**
     * Pays the rank's per-shift amount. Every third shift (counts 2, 5, 8, ...) forgives one skip.
     */
    public int doWorkShift()
    {
        int i = getScheduleTime(currentObjectOf(0), currentIndexOf(0));
        addMoney(i);
        workProgress++;
        if(workProgress % 3 == 2 && breakProgress > 0)
            breakProgress--;
        return i;
    }

    public int getCardOutcome(int i, int j)
    {
        short word0;
        switch(j)
        {
        default:
            AppEngine.checkCondition(false, "invalid outcome");
            // fall through

        case 0: // '\0'
            word0 = outcomeA[i];
            break;

        case 1: // '\001'
            word0 = outcomeB[i];
            break;

        case 2: // '\002'
            word0 = outcomeC[i];
            break;

        case 3: // '\003'
            word0 = outcomeD[i];
            break;
        }
        return word0;
    }

    /**
     * Adds the rank bonus but never passes the next whole score; at score 2 the level is capped at
     * 0x30000. Training stops at score 5.
     */
    public void trainSkill(int needType)
    {
        int ai[] = needLevels;
        int i = needScore(needType);
        if(i < 5)
        {
            ai[needType] += skillRankBonus[needType][i];
            int j = ai[needType];
            i++;
            ai[needType] = Math.min(j, i * 65536);
        }
    }

    /**
     * Requirements 0, 1, 5 and 4 are the scores of skills 0, 2, 3 and 4. Requirement 2 is shifts
     * worked at this rank, and 3 counts sims whose state has persona flag 0x10. Keep in step with
     * getRequirementTextId.
     */
    public int moodOfStat(int i)
    {
        int byte0 = 0;
        switch(i)
        {
        default:
            AppEngine.checkCondition(false, "invalid requirement");
            // fall through

        case 0: // '\0'
            byte0 = needScore(0);
            break;

        case 1: // '\001'
            byte0 = needScore(2);
            break;

        case 5: // '\005'
            byte0 = needScore(3);
            break;

        case 4: // '\004'
            byte0 = needScore(4);
            break;

        case 2: // '\002'
            byte0 = workProgress;
            break;

        case 3: // '\003'
            for(int k = 1; k < simCount; k++)
                if((personaFlagsOf(relationStates[k]) & 0x10) != 0)
                    byte0++;

            break;
        }
        return byte0;
    }

    /**
     * The third skip since the last forgiveness loses the job.
     */
    public void skipWork()
    {
        breakProgress++;
        if(breakProgress >= 3)
            setJob(-1, 0);
    }

    /**
     * Effect kinds: 1 promotes and begins dream 54, 2 demotes, 3 fires, 4 gives the job's item,
     * and 5 adds 1000.
     */
    public void applyCardOutcome(int i, int j)
    {
        byte byte0;
        switch(j)
        {
        default:
            AppEngine.checkCondition(false, "invalid outcome");
            // fall through

        case 0: // '\0'
            byte0 = cardTypeC[i];
            break;

        case 1: // '\001'
            byte0 = cardTypeD[i];
            break;

        case 2: // '\002'
            byte0 = cardKindA[i];
            break;

        case 3: // '\003'
            byte0 = cardKindB[i];
            break;
        }

        byte destinationJob = currentObject[0];
        byte currentPoint = currentIndex[0];
        switch(byte0)
        {
        case 1: // '\001'
            beginNeed(54);
            setJob(destinationJob, currentPoint + 1);
            break;

        case 2: // '\002'
            setJob(destinationJob, currentPoint - 1);
            break;

        case 3: // '\003'
            setJob(-1, 0);
            break;

        case 4: // '\004'
        {
            int jobID;
            switch(destinationJob)
            {
            case 0: // '\0'
                jobID = 21;
                break;

            case 1: // '\001'
                jobID = 10;
                break;

            case 2: // '\002'
                jobID = 22;
                break;

            case 3: // '\003'
                jobID = 32;
                break;

            case 4: // '\004'
                jobID = 17;
                break;

            default:
                jobID = -1;
                break;
            }
            addItemCount(jobID, 1);
            break;
        }

        case 5: // '\005'
            addMoney(1000);
            break;
        }
    }

    public int getRequirementTextId(int i)
    {
        switch(i)
        {
        default:
            AppEngine.checkCondition(false, "invalid requirement");
            // fall through

        case 0: // '\0'
            return 0x1e6;

        case 1: // '\001'
            return 0x1f4;

        case 2: // '\002'
            return 0x2c4;

        case 3: // '\003'
            return 0x2c3;

        case 4: // '\004'
            return 0x202;

        case 5: // '\005'
            return 0x1fb;
        }
    }

    public int getPersonaSlot(int slot, int index)
    {
        return personaSlots[slot][index];
    }

    /**
     * Needs a rank above the current one whose gate is open, and at least 10 shifts at this rank.
     */
    public boolean canPromote()
    {
        int i = currentObjectOf(0);
        int j = currentIndexOf(0);
        if(j < scheduleLength(i) - 1)
        {
            j++;
            if(isScheduleOpen(i, j) && workProgress >= 10)
                return true;
        }
        return false;
    }

    public int pickWorkText()
    {
        byte byte0 = currentObject[0];
        if(game.getRandomPercent() < 50)
            return moodPositive[byte0];
        else
            return moodNegative[byte0];
    }

    /**
     * Stored ranks are reported one lower, floored at 0. -1 means no job.
     */
    public int getLastVisitLevel(int i)
    {
        return i != -1 ? Math.max(lastVisitDays[i] - 1, 0) : 0;
    }

    public void setPersonaSlot(int slot, int value)
    {
        personaSlots[0][slot] = (byte)value;
    }

    public int getPersonaIdx()
    {
        return personaIdx;
    }

    public int statFlagsOf(int i)
    {
        return dailyBaseScore(i, clock());
    }

    public boolean hasRoomFlag(int slot, int flag)
    {
        return (roomFlags[slot] & flag) != 0;
    }

    public int getTalkCount()
    {
        return talkAnimIds.length;
    }

    public int scheduleLength(int i)
    {
        return scheduleTasks[i].length;
    }

    public int slotIndexOf(int slot, int value)
    {
        return AppEngine.indexOf(value, slotUses[slot]);
    }

    public int getDreamCost()
    {
        return dreamCosts[personaIdx];
    }

    public int getJobNameId(int i)
    {
        if(i == -1)
            return 0x29b;
        return dreamTextIds[i];
    }

    public boolean isSlotMastered(int slot, int value)
    {
        int idx = slotIndexOf(slot, value);
        if(idx != -1)
            return relationCounters[slot][idx] >= 3;
        else
            return false;
    }

    public int currentIndexMask()
    {
        return dreamDurations[personaIdx];
    }

    public int getTalkCooldown(int i)
    {
        return talkCooldowns[i];
    }

    /**
     * value must be in the sim's slot list, since a missing value gives index -1. The counter
     * stops at 3, and only the call that reaches 3 shows the message and returns true.
     */
    public boolean incrementSlotCounter(int sim, int value)
    {
        byte rgc[] = relationCounters[sim];
        final int index = slotIndexOf(sim, value);
        if(rgc[index] < 3)
        {
            rgc[index]++;
            if(rgc[index] == 3)
            {
                final int anim = getSimAnimId(sim);
                final short sprite = personaIds[value];
                game.setStringSlotArgs(-12, 412, anim, sprite);
                game.getGameScreen().showTicker(-12, -1);
                return true;
            }
        }
        return false;
    }

}

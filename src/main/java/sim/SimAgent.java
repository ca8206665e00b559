/*
 * Holds the simulation state for the player sim and the other sims. The constructor runs
 * initAgent, which reads the static tables for skills, jobs, personas, dreams, needs, buffs,
 * traits, relationship states, sims, actions, chance cards and quests from resource 75. It then
 * runs resetAll, which sizes and clears the runtime arrays from those tables. Each update(elapsed)
 * advances the game clock at 1000 ms per game minute and, while no cooldown runs, ticks needs,
 * buffs, relationships and dreams in that order. Menu builders and performInteraction carry player
 * choices into relationship scores, moods, quests and dreams. Most quantities are 16.16
 * fixed-point ints, and save and load handle the same fields in the same order.
 */
package sim;

import app.anim.FixedMath;
import app.anim.ImageLoader;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.EncodedString;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SimAgent implements CodeTable, Housing {

    /**
     * Indexed by dayOfWeek (0..6). Each entry is one bit tested against a rank's day mask in
     * workStatusAt and getNextWorkStart. The bits start at 4, so the two lowest bits of a day mask
     * never mark a weekday.
     */
    public static final int[] DAY_MASKS = { 4, 8, 16, 32, 64, 128, 256 };
    /**
     * One text id per weekday, indexed like DAY_MASKS. setJob uses it to name the day of the next
     * shift.
     */
    public static final int[] DAY_TEXT_IDS = { 653, 654, 655, 656, 657, 658, 659 };
    public static final int[] CHOICE_IDS = { 1, 2 };
    public static final int[] ATTEND_TEXT_IDS = { 665, 666 };

    /**
     * Indexed by moodTier, which computeMoodTier keeps in 0..11, one entry per tier. getMoodTextId
     * reads it.
     */
    private static final short[] MOOD_TEXT_IDS = {
        387, 388, 389, 390, 391, 392,
        393, 394, 395, 396, 397, 398
    };

    /**
     * traitIconFor indexes this with the low four bits of its argument.
     */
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
     * Empty body, so trace output is dropped. Arguments are still evaluated, including the string
     * concatenation in pickChanceCard.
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

    /**
     * Indexed by persona. getPersonaCost reads the entry for personaIdx.
     */
    private short[] personaCosts;
    /**
     * Per persona, a bitmask ANDed with dreamTypes. Dreams sharing a bit with it are the persona's
     * own dreams, which fulfillDream tracks in completedBits.
     */
    private short[] personaDreamMasks;
    private short[] dreamTextIds;
    private short[] dreamTypes;
    /**
     * Length of every per-need array. It is taken from the need count read in initAgent.
     */
    private int needCount;
    private short[] needNameIds;
    /**
     * initNeeds copies these start values and speeds into needValues and needSpeeds on every
     * reset.
     */
    private int[] needStartValues;
    private int[] needStartSpeeds;
    /**
     * getLowNeedFlags ORs a need's low flag into its result while that need's value is below its
     * low threshold.
     */
    private short[] needLowFlags;
    private int[] needLowThresholds;
    private short[] needLowIcons;
    private short[] needHighIcons;
    /**
     * Dream ids that fire by timer. Entry j pairs with dreamTimers[j], and advanceDreams fulfills
     * it once 4320 minutes pass without the timer being paused.
     */
    private byte[] timedDreams;
    private int buffCount;
    private short[] buffNameIds;
    private int[] buffDurations;
    /**
     * Per buff, the buff that replaces it in the same slot when its duration ends, or -1.
     * canStartBuff also refuses a buff while its successor is active.
     */
    private byte[] buffSuccessors;
    /**
     * Per buff, an index into dreamTimers or -1. Activating the buff pauses that timer (-1), and
     * deactivating restarts it at the current clock.
     */
    private byte[] buffDreamSlots;
    /**
     * Per buff bit flags. Bit 2 keeps a running buff even when its requirements fail, and bit 8
     * stops updateBuffs from starting it on its own.
     */
    private byte[] buffPhases;
    /**
     * Per buff, parallel lists of need indices and signed thresholds that canStartBuff tests
     * against needValues.
     */
    private byte[][] statIndices;
    private int[][] statThresholds;
    /**
     * Per buff, mood indices and whole-unit deltas that computeMoods sums into moodLevels.
     */
    private byte[][] moodIndices;
    private byte[][] moodDeltas;
    /**
     * Per buff, need indices and 16.16 amounts. setBuffEntry subtracts these from needRates while
     * the buff occupies a slot.
     */
    private byte[][] needIndices;
    private int[][] needDeltas;
    private short[] traitNameIds;
    /**
     * Per trait, the trait that addTrait removes before adding this one, or -1.
     */
    private short[] supersededTraits;
    /**
     * Length of each relationScores row. addRelationScores writes axes 0 and 1.
     */
    private int scoreAxisCount;
    private short[] stateTextIds;
    /**
     * Per relationship state, bit flags tested across the code, for example 2 in isRankOpen, 0x10
     * for dream 12 and 0x20 in hasHomeCompanion.
     */
    private byte[] personaFlags;
    private short[] stateSprites;
    private short[] stateMessageIds;
    /**
     * Per relationship state, parallel lists of target state, score axis and whole-unit threshold,
     * read by checkRelationThreshold and getRelationProgress.
     */
    private byte[][] triggerStates;
    private byte[][] triggerAxes;
    private short[][] triggerThresholds;
    private int simCount;
    private short[] simNameIds;
    private byte[] simFlagBits;
    /**
     * Ten bytes per sim. Only row 0, the player's, is reset, saved and loaded.
     */
    private byte[][] personaSlots;
    /**
     * Raw home style per sim. getSimHomeStyle reports 0 instead while relation flag 2 is set.
     */
    private short[] simHomeStyles;
    private byte[] roomFlags;
    private byte[] costTypes;
    /**
     * Job and rank per sim, with -1 for no job. Index 0 is the player's and is overwritten by
     * setJob, load and resetCurrentState.
     */
    private byte[] simJobs;
    private byte[] simRanks;
    /**
     * Trait ids per sim. Row 0 is the player's five editable slots, where -1 marks an empty slot
     * (ensureTraitArray).
     */
    private byte[][] simTraits;
    /**
     * Per sim, the quest ids that tryTriggerQuest may start for that sim.
     */
    private byte[][] simQuests;
    private int spotCount;
    /**
     * Twelve raw bytes per spot, handed out unchanged by getSpot.
     */
    private byte[][] spotList;
    private short[] moodTextIds;
    private int actionCount;
    private short[] actionLabelIds;
    private short[] actionGroups;
    /**
     * Per action bit flags. Bit 1 marks sim actions. The 0x3f000000 bits select personas
     * (personaMask), and many other bits gate menus in addSimActions and addObjectActions.
     */
    private int[] actionFlags;
    private short[] actionAppearances;
    /**
     * Per action, parallel row arrays forming a response table. findActionIndex picks one row, and
     * performInteraction applies its deltas, mood change, option bits and response sprite.
     */
    private byte[][] rowMoodFilters;
    private byte[][] rowTraitFilters;
    /**
     * A mask with bit 1 set in the resource is stored inverted (see initAgent), so it then matches
     * every state except those listed.
     */
    private int[][] rowStateMasks;
    private short[][] rowOptions;
    private byte[][] rowActivityDeltas;
    private byte[][] rowFrequencyDeltas;
    private byte[][] rowMoods;
    private byte[][] rowMoodDeltas;
    private short[][] rowResponses;
    /**
     * Per action, the step bytes returned by getStep. Actions with flag 0x40000000 share the array
     * of action 26.
     */
    private byte[][] actionSteps;
    private short[] cardIds;
    /**
     * Per card, percentages compared with a random roll in rollCardOutcome. A decides outcome 0 or
     * 1, and B decides outcome 2 or 3.
     */
    private byte[] cardChancesA;
    private byte[] cardChancesB;
    /**
     * Per card and outcome, an effect kind (applyCardOutcome) paired with a text id
     * (getCardOutcome).
     */
    private byte[] outcomeEffectsA;
    private short[] outcomeA;
    private byte[] outcomeEffectsB;
    private short[] outcomeB;
    private byte[] outcomeEffectsC;
    private short[] outcomeC;
    private byte[] outcomeEffectsD;
    private short[] outcomeD;
    /**
     * Per quest bit flags. Bit 1 makes completeQuest close the quest for good (-2) instead of
     * freeing it.
     */
    private byte[] questFlags;
    private short[] questTextIds;
    private short[] questRewardTextIds;
    /**
     * Per quest, the action id that completes it once held (tryTriggerQuest). Only this array is
     * read with readShort directly.
     */
    private short[] questNpcIds;
    private short[] questGiveItems;
    private short[] questCashRewards;
    /**
     * Per quest, the action ids that may start it.
     */
    private short[][] questTriggers;
    /**
     * Game flags. 1 marks all persona dreams done, 2 marks the completion bonus claimed, 4 and 8
     * mark dreams 0 and 1 reached, and 16 and 32 mark the checkMilestone messages shown.
     */
    private int flagBits;
    /**
     * Per timed dream, the clock minute its period started, or -1 while a buff holding it pauses
     * it.
     */
    private int[] dreamTimers;
    /**
     * Counts fulfillments of dream 22. The 15th fulfills dream 44.
     */
    private short clickCount;
    /**
     * Accumulated by addStress. Passing 30 fulfills dream 45.
     */
    private short stressCount;
    /**
     * Ten clock stamps of recent uses, with -1 for a free slot (registerCooldownUse).
     */
    private int[] cooldownSlots;
    /**
     * One bit per object type index, set by markObjectUnlocked and saved as a whole int.
     */
    private int unlockedMask;
    /**
     * Milliseconds not yet turned into a whole game minute.
     */
    private int clockMs;
    private int moneyCents;
    /**
     * addMoney adds the size of each negative amount here. Positive amounts leave it unchanged.
     */
    private int totalEarned;
    private boolean sleeping;
    /**
     * Highest getCareerTier value seen, kept by updatePeakMood.
     */
    private byte peakMood;
    /**
     * Day number stored by markCheckDay. checkMilestone measures five days from it.
     */
    private short lastCheckDay;
    private byte[] itemCounts;
    private int craftedRecipe;
    /**
     * Per skill, a 16.16 level whose whole part, 0..5, is the score (skillScore). trainSkill
     * raises it.
     */
    private int[] skillLevels;
    /**
     * The player's weekday off, or -1. setJob sets it to today when the job changes, and
     * workStatusAt clears it on the first check made on any other day.
     */
    private byte dayOff;
    private short shiftsWorked;
    private short shiftsSkipped;
    private byte[] lastJobRanks;
    /**
     * Job offered today, or -1, rerolled once per game day by advanceDayTimer.
     */
    private byte jobOffer;
    /**
     * Milliseconds since the last job-offer roll.
     */
    private int dayTimer;
    /**
     * Selected persona, or -1 after resetAll. personaMask and personaDreamMask index by it, so it
     * must be set before they run.
     */
    private byte personaIdx;
    /**
     * Dream currently offered but not yet accepted, or -1.
     */
    private byte activeDream;
    /**
     * Last dream chosen, used as the seed for the next linear congruential walk in pickNextDream.
     */
    private short dreamCursor;
    /**
     * Milliseconds counted toward the next offer, or toward the expiry of the current one.
     */
    private int dreamProgress;
    /**
     * Four slots of accepted dreams, with -1 for empty.
     */
    private byte[] activeDreamSlots;
    /**
     * One bit per persona dream, numbered by the dream's position among the dreams matching
     * personaDreamMask, not by dream id.
     */
    private int completedBits;
    /**
     * Per quest, -1 when free, -2 when closed for good, or the index of the sim holding it.
     */
    private byte[] questStates;
    /**
     * Per quest, the clock minute it last started or completed, or -1 before its first start.
     */
    private int[] questStartTimes;
    /**
     * Remaining cooldown in ms. While it is non-zero, update skips needs, buffs, relationships and
     * dreams.
     */
    private int cooldownTicks;
    /**
     * A fixed table of 100 entries keyed by (type << 8 | id), with key -1 for a free entry. Values
     * and clock stamps sit in the parallel arrays.
     */
    private short[] persistentKeys;
    private int[] persistentValues;
    private int[] persistentStamps;
    private short[] skillNameIds;
    /**
     * Per skill, five 16.16 bonuses. trainSkill adds the one at the current score, 0..4.
     */
    private int[][] skillTrainBonus;
    private short[][] skillStatCurve;
    /**
     * Per skill, six text ids, one for each score 0..5.
     */
    private short[][] skillRankTextIds;
    private short[] jobNameIds;
    private short[] jobCooldowns;
    private short[] jobObjectTypes;
    /**
     * Per job, the sim index tied to the job. isRankOpen and addSimActions consult that sim.
     */
    private byte[] jobSims;
    private short[] jobTextsA;
    private short[] jobTextsB;
    private short[] jobPenalties;
    private short[][] rankTitleIds;
    private short[][] rankPays;
    private short[][] rankDayMasks;
    /**
     * Per job and rank, shift start and end as minutes after midnight, converted from hhmm in
     * initAgent.
     */
    private short[][] rankStarts;
    private short[][] rankEnds;
    /**
     * Per job and rank, four gate bytes checked by isRankOpen.
     */
    private byte[][][] rankGates;
    private short[] personaNameIds;
    private short[] personaSprites;
    /**
     * Index into MOOD_TEXT_IDS, from 0 to 11, set by computeMoodTier.
     */
    private int moodTier;
	/**
	 * The level that decided moodTier: the lowest mood when one is low, otherwise the highest.
	 */
	private int moodValue;
	/**
	 * Four 16.16 mood levels built by computeMoods from the active buffs.
	 */
	private int[] moodLevels;
	/**
	 * Six buff slots, with -1 for empty. buffTimers holds each slot's elapsed ms.
	 */
	private short[] activeBuffs;
	private int[] buffTimers;
	/**
	 * Milliseconds toward the next 500 ms need tick.
	 */
	private int needTimer;
	/**
	 * 16.16 need values kept in 0..100.0 (0..0x640000) by addToNeed.
	 */
	private int[] needValues;
	private int[] needSpeeds;
	/**
	 * 16.16 multipliers, starting at one unit and lowered by each active buff's needDeltas.
	 */
	private int[] needRates;
	/**
	 * Extra per-tick change for each need, set by setNeedOffset and cleared by endConversation.
	 */
	private int[] needOffsets;
	/**
	 * Relationship state per sim. Index 0 is the player and stays 0.
	 */
	private byte[] relationStates;
	/**
	 * Per sim bit flags. 1 marks taking part in the current conversation, 2 is the flag toggled by
	 * actions 97 and 98, and several higher bits feed quests and dreams.
	 */
	private short[] relationFlags;
	/**
	 * Per non-player sim, 16.16 scores by axis. Row 0 is never allocated.
	 */
	private int[][] relationScores;
	/**
	 * Per non-player sim, 16.16 mood levels. dominantRelationMood picks the highest positive one.
	 */
	private int[][] relationMoods;
	/**
	 * Per non-player sim, the last ten action ids with the newest at index 0, and -1 for empty.
	 */
	private short[][] relationHistory;
	/**
	 * Per non-player sim, one counter for each of that sim's traits. A count of 3 marks the trait
	 * discovered.
	 */
	private byte[][] traitCounters;
	/**
	 * Grows up to 10000. While it is below that, the talk target's mood changes are announced.
	 */
	private int talkTimer;
	private int talkTarget;
	private int decayTimer;
	/**
	 * Total game minutes since the start. resetSimStats begins at 840, and getDayNumber subtracts
	 * the same 840.
	 */
	private int clockMinutes;
	private AppEngine game;

    public SimAgent(AppEngine game)
    {
        // initAgent must run before resetAll, because the init methods size runtime arrays from
        // the loaded tables.
        this.game = game;
        initAgent();
        resetAll();
    }

    /**
     * Puts buff buffId in slot slotIndex, or empties the slot when buffId is -1, and resets the slot timer. The old
     * buff's need-rate changes are added back before the new buff's are subtracted. This keeps
     * needRates matching exactly the buffs currently in slots.
     */
    private void setBuffEntry(int slotIndex, int buffId)
    {
        // The old id is kept so its need-rate change and player-sim effect can be undone after the
        // slot is overwritten.
        short oldBuff = activeBuffs[slotIndex];
        activeBuffs[slotIndex] = (short)buffId;
        buffTimers[slotIndex] = 0;
        // The player sim mirrors the slot change, dropping the old buff and taking the new one.
        Sim occupant = game.getGameScreen().getPlayerSim();
        occupant.removeBuff(oldBuff);
        occupant.applyBuff(buffId);
        byte indices[][] = needIndices;
        int deltas[][] = needDeltas;
        int rates[] = needRates;
        // Example: a buff with delta 0x8000 on need 2 takes the rate from 0x10000 to 0x8000.
        // Clearing the slot later adds the 0x8000 back, restoring 0x10000.
        if(oldBuff != -1)
        {
            for(int k = 0; k < indices[oldBuff].length; k++)
                rates[indices[oldBuff][k]] += deltas[oldBuff][k];

        }
        if(buffId != -1)
        {
            for(int l = 0; l < indices[buffId].length; l++)
                rates[indices[buffId][l]] -= deltas[buffId][l];

            // Some buffs exclude others. 9 drops 8, 6 drops 3 and 7, and 3 drops 6 and 7. Each
            // drop goes through deactivateBuff and a nested setBuffEntry on that buff's slot.
            if(buffId == 9)
                deactivateBuff(8);
            else
            if(buffId == 6)
            {
                deactivateBuff(3);
                deactivateBuff(7);
            } else
            if(buffId == 3)
            {
                deactivateBuff(6);
                deactivateBuff(7);
            }
            // A newly placed buff may also show a message box or send a numbered screen message.
            GameScreen gamescreen = game.getGameScreen();
            if(buffId == 2)
                gamescreen.showMessageBox(801, 401);
            else
            if(buffId == 1)
                gamescreen.onMessage((byte)10);
            else
            if(buffId == 4)
                gamescreen.onMessage((byte)11);
            else
            if(buffId == 5)
                gamescreen.onMessage((byte)12);
            else
            if(buffId == 10)
                gamescreen.onMessage((byte)13);
            else
            if(buffId == 9)
                gamescreen.onMessage((byte)14);
            else
            if(buffId == 11)
                gamescreen.onMessage((byte)15);
        }
        // Moods are rebuilt from every slot, so they always reflect the buffs now active.
        computeMoods();
    }

    /**
     * Lowers every mood of the sim by a 16.16 amount, flooring each at 0. updateRelations passes
     * 0x50000, which is 5.0.
     */
    private void decayMoods(int sim, int amount)
    {
        int moods[] = relationMoods[sim];
        for(int k = 0; k < moods.length; k++)
        {
            moods[k] -= amount;
            if(moods[k] < 0)
                moods[k] = 0;
        }

    }

    /**
     * Every state change zeroes the sim's scores, so later thresholds count from the change.
     * Leaving state 0, reaching 12, and gaining persona flag 0x10, 8 or 4 each fulfill a dream.
     */
    private void setRelationState(int sim, int state)
    {
        // The old state is read before the write, because the dream checks below compare old and
        // new persona flags.
        byte states[] = relationStates;
        byte oldState = states[sim];
        states[sim] = (byte)state;
        // Scores count from zero again in the new state.
        AppEngine.fillInts(relationScores[sim], 0);
        if(oldState == 0)
            fulfillDream(11);
        if(state == 12)
            fulfillDream(65);
        if((personaFlagsOf(oldState) & 0x10) == 0 && (personaFlagsOf(state) & 0x10) != 0)
            fulfillDream(12);
        if((personaFlagsOf(oldState) & 8) == 0 && (personaFlagsOf(state) & 8) != 0)
            fulfillDream(14);
        if((personaFlagsOf(oldState) & 4) == 0 && (personaFlagsOf(state) & 4) != 0)
            fulfillDream(13);
        // Index 0 is the player and is skipped. Dream 50 is fulfilled once no other sim is a stranger.
        if(AppEngine.indexOfFrom(0, states, 1) == -1)
            fulfillDream(50);
        // allFlag1 and allFlag2 stay true only if every non-player sim's state has persona flag 1 or 2
        // respectively. flag4Count counts sims whose state has flag 4.
        boolean allFlag1 = true;
        boolean allFlag2 = true;
        int flag4Count = 0;
        for(int l = 1; l < states.length; l++)
        {
            byte otherState = states[l];
            // personaFlags is indexed by state here, the same lookup personaFlagsOf performs.
            if(allFlag1 && (personaFlags[otherState] & 1) != 0)
                allFlag1 = true;
            else
                allFlag1 = false;
            if(allFlag2 && (personaFlags[otherState] & 2) != 0)
                allFlag2 = true;
            else
                allFlag2 = false;
            if((personaFlags[otherState] & 4) != 0)
                flag4Count++;
        }

        if(allFlag1)
            fulfillDream(66);
        if(allFlag2)
            fulfillDream(67);
        // Three or more sims whose state has persona flag 4 fulfill dream 60.
        if(flag4Count >= 3)
            fulfillDream(60);
        // Reaching state 12 starts action mode 1 on the sim instead of showing the usual
        // state-change box.
        if(state == 12)
        {
            game.getGameScreen().startActionMode(1, -1, sim);
        } else
        {
            // String slot -11 is filled from the state's message and the sim's name, then shown
            // under the state's text.
            short messageId = stateMessageIds[state];
            short nameId = simNameIds[sim];
            game.setStringSlot(-11, messageId, nameId);
            game.getGameScreen().showMessageBox(-11, getStateTextId(state));
        }
    }

    private void clearRelationFlag(int sim, int flag)
    {
        relationFlags[sim] &= ~flag;
    }

    /**
     * Returns the response row of action for the sim, or -1. Rows are scanned from last to first,
     * so later rows win. Filters of -1 for mood and trait and a state mask of 0 match anything,
     * and option bits add repetition, skill, buff and promotion checks.
     */
    private int findActionIndex(int sim, int action)
    {
        int mood = dominantRelationMood(sim);
        // Turns the state into the single bit that rowStateMasks rows are tested against.
        int stateFlag = stateToFlag(relationStates[sim]);
        byte moodFilters[] = rowMoodFilters[action];
        byte traitFilters[] = rowTraitFilters[action];
        int stateMasks[] = rowStateMasks[action];
        short options[] = rowOptions[action];
        for(int row = moodFilters.length - 1; row >= 0; row--)
        {
            byte moodFilter = moodFilters[row];
            if(moodFilter != -1 && moodFilter != mood)
                continue;
            byte traitFilter = traitFilters[row];
            if(traitFilter != -1 && traitIndexOf(sim, traitFilter) == -1)
                continue;
            int stateMask = stateMasks[row];
            if(stateMask != 0 && (stateMask & stateFlag) == 0)
                continue;
            int option = options[row];
            // Option bits 1, 2 and 4 need recent repeats. Bit 1 needs 2 in the last 4 entries, bit
            // 4 needs 6 in 10, and bit 2 alone needs 3 in 6. Bit 1 takes priority over bit 4.
            if((option & 7) != 0)
            {
                int minCount;
                int window;
                if((option & 1) != 0)
                {
                    minCount = 2;
                    window = 4;
                } else
                if((option & 4) != 0)
                {
                    minCount = 6;
                    window = 10;
                } else
                {
                    minCount = 3;
                    window = 6;
                }
                if(!hasRepeatCount(sim, action, minCount, window))
                    continue;
            }
            // Bits 0x10 to 0x100 choose skill 0 to 4, the lowest set bit winning. Bit 0x200 raises
            // the required level from 1.0 (0x10000) to 3.0 (0x30000).
            if((option & 0x1f0) != 0)
            {
                int skill;
                if((option & 0x10) != 0)
                    skill = 0;
                else
                if((option & 0x20) != 0)
                    skill = 1;
                else
                if((option & 0x40) != 0)
                    skill = 2;
                else
                if((option & 0x80) != 0)
                    skill = 3;
                else
                    skill = 4;
                int minLevel = (option & 0x200) == 0 ? 0x10000 : 0x30000;
                if(skillLevels[skill] < minLevel)
                    continue;
            }
            // With bit 0x400 or 0x800 set, a buff must be startable: buff 4 when 0x800 is set,
            // otherwise buff 1.
            if((option & 0xc00) != 0 && !((option & 0x800) != 0 ? canStartBuff(4) : canStartBuff(1)))
                continue;
            // For action 99 with option 8 and without 0x1000, the player needs a job, a rank below
            // the top and an open next rank.
            if(action == 99 && (option & 8) != 0 && (option & 0x1000) == 0)
            {
                byte job = simJobs[0];
                if(job == -1)
                    continue;
                int rank = simRanks[0];
                if(rank >= rankTitleIds[job].length - 1)
                    continue;
                rank++;
                if(!isRankOpen(job, rank))
                    continue;
            }
            return row;
        }

        return -1;
    }

    private void startQuest(int quest, int sim)
    {
        // A quest may be restarted only by the sim already holding it.
        AppEngine.checkCondition(questStates[quest] == -1 || questStates[quest] == sim, "quest already in progress");
        questStates[quest] = (byte)sim;
        game.getGameScreen().showQuest(quest, sim);
        // Each case clears the very relation flag that isQuestSatisfied checks for that quest, so
        // a started quest must be satisfied anew.
        switch(quest)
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
        // Tables are read in a fixed order: skills, jobs, personas, dreams, needs, timed dreams,
        // buffs, traits, score axes, states, sims, spots, moods, actions, cards, quests. Most
        // counts are signed bytes, except trigger counts (unsigned byte) and the action count
        // (short).
        ImageLoader loader = game.getLoader();
        try
        {
            DataInputStream in = new DataInputStream(loader.openResource(0x4b));
            int numSkills = in.readByte();
            short[] skillNameIds = new short[numSkills];
            int[][] skillTrainBonus = new int[numSkills][];
            short[][] skillStatCurve = new short[numSkills][];
            short[][] skillRankTextIds = new short[numSkills][];
            for(int i = 0; i < numSkills; i++)
            {
                skillNameIds[i] = readShortValue(in);
                AppEngine.checkCondition(true, "invalid SKILL_NUM_RANKS");
                // Each skill has three curve values, five training bonuses (one for each score
                // 0..4 used by trainSkill) and six rank texts (one for each score 0..5).
                short[] statCurve = new short[3];
                for(int l3 = 0; l3 < statCurve.length; l3++)
                    statCurve[l3] = readShortValue(in);

                skillStatCurve[i] = statCurve;
                int bonus[] = new int[5];
                for(int l2 = 0; l2 < 5; l2++)
                    bonus[l2] = in.readInt();

                skillTrainBonus[i] = bonus;
                short[] rankTexts = new short[6];
                for(int i3 = 0; i3 < 6; i3++)
                    rankTexts[i3] = readShortValue(in);

                skillRankTextIds[i] = rankTexts;
            }

            byte numJobs = in.readByte();
            short[] jobNameIds = new short[numJobs];
            short[] jobCooldowns = new short[numJobs];
            short[] jobObjectTypes = new short[numJobs];
            byte[] jobSims = new byte[numJobs];
            short[] jobTextsA = new short[numJobs];
            short[] jobTextsB = new short[numJobs];
            short[] jobPenalties = new short[numJobs];
            short[][] rankTitleIds = new short[numJobs][];
            short[][] rankPays = new short[numJobs][];
            short[][] rankDayMasks = new short[numJobs][];
            short[][] rankStarts = new short[numJobs][];
            short[][] rankEnds = new short[numJobs][];
            byte[][][] rankGates = new byte[numJobs][][];
            for(int job = 0; job < numJobs; job++)
            {
                jobNameIds[job] = readShortValue(in);
                jobCooldowns[job] = readShortValue(in);
                jobObjectTypes[job] = readShortValue(in);
                jobSims[job] = in.readByte();
                jobTextsA[job] = readShortValue(in);
                jobTextsB[job] = readShortValue(in);
                jobPenalties[job] = readShortValue(in);
                byte numRanks = in.readByte();
                short[] titles = new short[numRanks];
                short[] pays = new short[numRanks];
                short[] dayMasks = new short[numRanks];
                short[] starts = new short[numRanks];
                short[] ends = new short[numRanks];
                byte[][] gates = new byte[numRanks][];
                for(int rank = 0; rank < numRanks; rank++)
                {
                    titles[rank] = readShortValue(in);
                    pays[rank] = in.readShort();
                    dayMasks[rank] = in.readShort();
                    short startTime = in.readShort();
                    short endTime = in.readShort();
                    // hhmm values converted to minutes
                    int startMinutes = startTime % 100;
                    int startHours = startTime / 100;
                    // Example: a start of 930 gives 9 hours and 30 minutes, so 9 * 60 + 30 = 570
                    // minutes after midnight.
                    int start = startHours * 60 + startMinutes;
                    int endMinutes = endTime % 100;
                    int endHours = endTime / 100;
                    int end = endHours * 60 + endMinutes;
                    starts[rank] = (short)start;
                    ends[rank] = (short)end;
                    // Gate bytes are (requirement, minimum, requirement, minimum) and are read by
                    // isRankOpen. A requirement of -1 disables that half.
                    gates[rank] = new byte[] {
                        (byte)readShortValue(in), in.readByte(), (byte)readShortValue(in), in.readByte()
                    };
                }

                rankTitleIds[job] = titles;
                rankPays[job] = pays;
                rankDayMasks[job] = dayMasks;
                rankStarts[job] = starts;
                rankEnds[job] = ends;
                rankGates[job] = gates;
            }

            byte numPersonas = in.readByte();
            short[] personaNameIds = new short[numPersonas];
            short[] personaSprites = new short[numPersonas];
            short[] personaCosts = new short[numPersonas];
            short[] personaDreamMasks = new short[numPersonas];
            for(int persona = 0; persona < numPersonas; persona++)
            {
                personaNameIds[persona] = readShortValue(in);
                personaSprites[persona] = readShortValue(in);
                personaCosts[persona] = readShortValue(in);
                personaDreamMasks[persona] = in.readShort();
            }

            byte numDreams = in.readByte();
            short[] dreamTextIds = new short[numDreams];
            short[] dreamTypes = new short[numDreams];
            for(int dream = 0; dream < numDreams; dream++)
            {
                dreamTextIds[dream] = readShortValue(in);
                dreamTypes[dream] = in.readShort();
            }

            byte numNeeds = in.readByte();
            short[] needNameIds = new short[numNeeds];
            int[] needStartValues = new int[numNeeds];
            int[] needStartSpeeds = new int[numNeeds];
            short[] needLowFlags = new short[numNeeds];
            int[] needLowThresholds = new int[numNeeds];
            short[] needLowIcons = new short[numNeeds];
            short[] needHighIcons = new short[numNeeds];
            for(int need = 0; need < numNeeds; need++)
            {
                needNameIds[need] = readShortValue(in);
                needStartValues[need] = in.readInt();
                needStartSpeeds[need] = in.readInt();
                needLowFlags[need] = in.readShort();
                needLowThresholds[need] = in.readInt();
                needLowIcons[need] = readShortValue(in);
                needHighIcons[need] = readShortValue(in);
            }

            // The timed-dream list is raw bytes of dream ids. Its length later sizes dreamTimers.
            byte numTimedDreams = in.readByte();
            byte[] timedDreams = new byte[numTimedDreams];
            in.readFully(timedDreams);
            byte numBuffs = in.readByte();
            short[] buffNameIds = new short[numBuffs];
            int[] buffDurations = new int[numBuffs];
            byte[] buffSuccessors = new byte[numBuffs];
            byte[] buffDreamSlots = new byte[numBuffs];
            byte[] buffPhases = new byte[numBuffs];
            byte[][] statIndices = new byte[numBuffs][];
            int[][] statThresholds = new int[numBuffs][];
            byte[][] moodIndices = new byte[numBuffs][];
            byte[][] moodDeltas = new byte[numBuffs][];
            byte[][] needIndices = new byte[numBuffs][];
            int[][] needDeltas = new int[numBuffs][];
            for(int buff = 0; buff < numBuffs; buff++)
            {
                buffNameIds[buff] = readShortValue(in);
                buffDurations[buff] = in.readInt();
                buffSuccessors[buff] = in.readByte();
                buffDreamSlots[buff] = in.readByte();
                buffPhases[buff] = in.readByte();
                // Requirement pairs are (need index, signed int threshold), as canStartBuff reads
                // them.
                byte numReqs = in.readByte();
                byte reqNeeds[] = new byte[numReqs];
                int reqThresholds[] = new int[numReqs];
                for(int k6 = 0; k6 < numReqs; k6++)
                {
                    reqNeeds[k6] = in.readByte();
                    reqThresholds[k6] = in.readInt();
                }

                statIndices[buff] = reqNeeds;
                statThresholds[buff] = reqThresholds;
                byte numBuffMoods = in.readByte();
                byte buffMoods[] = new byte[numBuffMoods];
                byte buffMoodDeltas[] = new byte[numBuffMoods];
                for(int l6 = 0; l6 < numBuffMoods; l6++)
                {
                    buffMoods[l6] = (byte)readShortValue(in);
                    buffMoodDeltas[l6] = in.readByte();
                }

                moodIndices[buff] = buffMoods;
                moodDeltas[buff] = buffMoodDeltas;
                byte numRates = in.readByte();
                byte rateNeeds[] = new byte[numRates];
                int rateDeltas[] = new int[numRates];
                for(int i7 = 0; i7 < numRates; i7++)
                {
                    rateNeeds[i7] = in.readByte();
                    rateDeltas[i7] = in.readInt();
                }

                needIndices[buff] = rateNeeds;
                needDeltas[buff] = rateDeltas;
            }

            byte numTraits = in.readByte();
            short[] traitNameIds = new short[numTraits];
            short[] supersededTraits = new short[numTraits];
            for(int trait = 0; trait < numTraits; trait++)
            {
                traitNameIds[trait] = readShortValue(in);
                supersededTraits[trait] = in.readByte();
            }

            byte numScoreAxes = in.readByte();
            byte numStates = in.readByte();
            short[] stateTextIds = new short[numStates];
            byte[] personaFlags = new byte[numStates];
            short[] stateSprites = new short[numStates];
            short[] stateMessageIds = new short[numStates];
            byte[][] triggerStates = new byte[numStates][];
            byte[][] triggerAxes = new byte[numStates][];
            short[][] triggerThresholds = new short[numStates][];
            for(int state = 0; state < numStates; state++)
            {
                stateTextIds[state] = readShortValue(in);
                personaFlags[state] = in.readByte();
                stateSprites[state] = readShortValue(in);
                stateMessageIds[state] = readShortValue(in);
                // The trigger count is read unsigned, unlike the other counts.
                int numTriggers = in.readUnsignedByte();
                byte targetStates[] = new byte[numTriggers];
                byte axes[] = new byte[numTriggers];
                short thresholds[] = new short[numTriggers];
                for(int k7 = 0; k7 < numTriggers; k7++)
                {
                    targetStates[k7] = in.readByte();
                    axes[k7] = in.readByte();
                    thresholds[k7] = in.readShort();
                }

                triggerStates[state] = targetStates;
                triggerAxes[state] = axes;
                triggerThresholds[state] = thresholds;
            }

            byte numSims = in.readByte();
            short[] simNameIds = new short[numSims];
            byte[] simFlagBits = new byte[numSims];
            // Every sim carries exactly ten persona slot bytes, although only row 0 is saved
            // later.
            byte[][] personaSlots = new byte[numSims][10];
            short[] simHomeStyles = new short[numSims];
            byte[] roomFlags = new byte[numSims];
            byte[] costTypes = new byte[numSims];
            byte[] simJobs = new byte[numSims];
            byte[] simRanks = new byte[numSims];
            byte[][] simTraits = new byte[numSims][];
            byte[][] simQuests = new byte[numSims][];
            for(int sim = 0; sim < numSims; sim++)
            {
                simNameIds[sim] = readShortValue(in);
                simFlagBits[sim] = in.readByte();
                for(int k8 = 0; k8 < 10; k8++)
                    personaSlots[sim][k8] = in.readByte();

                simHomeStyles[sim] = readShortValue(in);
                roomFlags[sim] = in.readByte();
                costTypes[sim] = in.readByte();
                simJobs[sim] = in.readByte();
                simRanks[sim] = in.readByte();
                // Trait and quest lists are length-prefixed byte arrays.
                byte traits[] = new byte[in.readByte()];
                in.readFully(traits);
                simTraits[sim] = traits;
                byte quests[] = new byte[in.readByte()];
                in.readFully(quests);
                simQuests[sim] = quests;
            }

            byte numSpots = in.readByte();
            byte spotList[][] = new byte[numSpots][12];
            for(int spot = 0; spot < numSpots; spot++)
            {
                for(int l8 = 0; l8 < 12; l8++)
                    spotList[spot][l8] = in.readByte();

            }

            byte numMoods = in.readByte();
            short[] moodTextIds = new short[numMoods];
            for(int i9 = 0; i9 < numMoods; i9++)
                moodTextIds[i9] = readShortValue(in);

            // The action count is a short, so more than 127 actions fit.
            short numActions = in.readShort();
            short[] actionLabelIds = new short[numActions];
            short[] actionGroups = new short[numActions];
            int[] actionFlags = new int[numActions];
            short[] actionAppearances = new short[numActions];
            byte[][] actionSteps = new byte[numActions][];
            byte[][] rowMoodFilters = new byte[numActions][];
            byte[][] rowTraitFilters = new byte[numActions][];
            int[][] rowStateMasks = new int[numActions][];
            short[][] rowOptions = new short[numActions][];
            byte[][] rowActivityDeltas = new byte[numActions][];
            byte[][] rowFrequencyDeltas = new byte[numActions][];
            byte[][] rowMoods = new byte[numActions][];
            byte[][] rowMoodDeltas = new byte[numActions][];
            short[][] rowResponses = new short[numActions][];
            for(int action = 0; action < numActions; action++)
            {
                actionLabelIds[action] = readShortValue(in);
                actionGroups[action] = readShortValue(in);
                actionFlags[action] = in.readInt();
                actionAppearances[action] = readShortValue(in);
                byte numRows = in.readByte();
                byte moodFilters[] = new byte[numRows];
                byte traitFilters[] = new byte[numRows];
                int stateMasks[] = new int[numRows];
                short options[] = new short[numRows];
                byte activityDeltas[] = new byte[numRows];
                byte frequencyDeltas[] = new byte[numRows];
                byte moodIds[] = new byte[numRows];
                byte moodChanges[] = new byte[numRows];
                short responses[] = new short[numRows];
                for(int row = 0; row < numRows; row++)
                {
                    moodFilters[row] = in.readByte();
                    traitFilters[row] = in.readByte();
                    int stateMask = in.readInt();
                    options[row] = in.readShort();
                    activityDeltas[row] = in.readByte();
                    frequencyDeltas[row] = in.readByte();
                    moodIds[row] = in.readByte();
                    moodChanges[row] = in.readByte();
                    responses[row] = in.readShort();
                    // Example: a stored mask of 0x5 (bit 1 plus state 1's bit 4) becomes ~0x5,
                    // which matches every state bit except 4. stateToFlag never returns bit 1, so
                    // that marker bit cannot cause a match.
                    if((stateMask & 1) != 0)
                        stateMask = ~stateMask;
                    stateMasks[row] = stateMask;
                }

                byte numSteps = in.readByte();
                byte steps[];
                // Actions with flag 0x40000000 reuse action 26's steps and must list zero steps.
                // Action 26 must therefore come earlier in the stream.
                if((actionFlags[action] & 0x40000000) != 0)
                {
                    AppEngine.checkCondition(actionSteps[26] != null && numSteps == 0, "invalid generic talk");
                    steps = actionSteps[26];
                } else
                {
                    steps = new byte[numSteps];
                    in.readFully(steps);
                }
                rowMoodFilters[action] = moodFilters;
                rowTraitFilters[action] = traitFilters;
                rowStateMasks[action] = stateMasks;
                rowOptions[action] = options;
                rowActivityDeltas[action] = activityDeltas;
                rowFrequencyDeltas[action] = frequencyDeltas;
                rowMoods[action] = moodIds;
                rowMoodDeltas[action] = moodChanges;
                rowResponses[action] = responses;
                actionSteps[action] = steps;
            }

            byte numCards = in.readByte();
            short[] cardIds = new short[numCards];
            byte[] cardChancesA = new byte[numCards];
            byte[] cardChancesB = new byte[numCards];
            byte[] outcomeEffectsA = new byte[numCards];
            short[] outcomeA = new short[numCards];
            byte[] outcomeEffectsB = new byte[numCards];
            short[] outcomeB = new short[numCards];
            byte[] outcomeEffectsC = new byte[numCards];
            short[] outcomeC = new short[numCards];
            byte[] outcomeEffectsD = new byte[numCards];
            short[] outcomeD = new short[numCards];
            for(int card = 0; card < numCards; card++)
            {
                cardIds[card] = readShortValue(in);
                cardChancesA[card] = in.readByte();
                cardChancesB[card] = in.readByte();
                outcomeEffectsA[card] = in.readByte();
                outcomeA[card] = readShortValue(in);
                outcomeEffectsB[card] = in.readByte();
                outcomeB[card] = readShortValue(in);
                outcomeEffectsC[card] = in.readByte();
                outcomeC[card] = readShortValue(in);
                outcomeEffectsD[card] = in.readByte();
                outcomeD[card] = readShortValue(in);
            }

            byte numQuests = in.readByte();
            byte[] questFlags = new byte[numQuests];
            short[] questTextIds = new short[numQuests];
            short[] questRewardTextIds = new short[numQuests];
            short[] questNpcIds = new short[numQuests];
            short[] questGiveItems = new short[numQuests];
            short[] questCashRewards = new short[numQuests];
            short[][] questTriggers = new short[numQuests][];
            for(int quest = 0; quest < numQuests; quest++)
            {
                questFlags[quest] = in.readByte();
                questTextIds[quest] = readShortValue(in);
                questRewardTextIds[quest] = readShortValue(in);
                questNpcIds[quest] = in.readShort();
                questGiveItems[quest] = readShortValue(in);
                questCashRewards[quest] = in.readShort();
                byte numQuestTriggers = in.readByte();
                short triggers[] = new short[numQuestTriggers];
                for(int i10 = 0; i10 < numQuestTriggers; i10++)
                    triggers[i10] = in.readShort();

                questTriggers[quest] = triggers;
            }

            // Fields are assigned only after the whole stream is read. An IOException is caught
            // and ignored, leaving every table field at its default of null or zero.
            in.close();
            this.skillNameIds = skillNameIds;
            this.skillTrainBonus = skillTrainBonus;
            this.skillStatCurve = skillStatCurve;
            this.skillRankTextIds = skillRankTextIds;
            this.jobNameIds = jobNameIds;
            this.jobCooldowns = jobCooldowns;
            this.jobObjectTypes = jobObjectTypes;
            this.jobSims = jobSims;
            this.jobTextsA = jobTextsA;
            this.jobTextsB = jobTextsB;
            this.jobPenalties = jobPenalties;
            this.rankTitleIds = rankTitleIds;
            this.rankPays = rankPays;
            this.rankDayMasks = rankDayMasks;
            this.rankStarts = rankStarts;
            this.rankEnds = rankEnds;
            this.rankGates = rankGates;
            this.personaNameIds = personaNameIds;
            this.personaSprites = personaSprites;
            this.personaCosts = personaCosts;
            this.personaDreamMasks = personaDreamMasks;
            this.dreamTextIds = dreamTextIds;
            this.dreamTypes = dreamTypes;
            this.needCount = numNeeds;
            this.needNameIds = needNameIds;
            this.needStartValues = needStartValues;
            this.needStartSpeeds = needStartSpeeds;
            this.needLowFlags = needLowFlags;
            this.needLowThresholds = needLowThresholds;
            this.needLowIcons = needLowIcons;
            this.needHighIcons = needHighIcons;
            this.timedDreams = timedDreams;
            this.buffCount = numBuffs;
            this.buffNameIds = buffNameIds;
            this.buffDurations = buffDurations;
            this.buffSuccessors = buffSuccessors;
            this.buffDreamSlots = buffDreamSlots;
            this.buffPhases = buffPhases;
            this.statIndices = statIndices;
            this.statThresholds = statThresholds;
            this.moodIndices = moodIndices;
            this.moodDeltas = moodDeltas;
            this.needIndices = needIndices;
            this.needDeltas = needDeltas;
            this.traitNameIds = traitNameIds;
            this.supersededTraits = supersededTraits;
            this.scoreAxisCount = numScoreAxes;
            this.stateTextIds = stateTextIds;
            this.personaFlags = personaFlags;
            this.stateSprites = stateSprites;
            this.stateMessageIds = stateMessageIds;
            this.triggerStates = triggerStates;
            this.triggerAxes = triggerAxes;
            this.triggerThresholds = triggerThresholds;
            this.simCount = numSims;
            this.simNameIds = simNameIds;
            this.simFlagBits = simFlagBits;
            this.personaSlots = personaSlots;
            this.simHomeStyles = simHomeStyles;
            this.roomFlags = roomFlags;
            this.costTypes = costTypes;
            this.simJobs = simJobs;
            this.simRanks = simRanks;
            this.simTraits = simTraits;
            this.simQuests = simQuests;
            this.spotCount = numSpots;
            this.spotList = spotList;
            this.moodTextIds = moodTextIds;
            this.actionCount = numActions;
            this.actionLabelIds = actionLabelIds;
            this.actionGroups = actionGroups;
            this.actionFlags = actionFlags;
            this.actionAppearances = actionAppearances;
            this.rowMoodFilters = rowMoodFilters;
            this.rowTraitFilters = rowTraitFilters;
            this.rowStateMasks = rowStateMasks;
            this.rowOptions = rowOptions;
            this.rowActivityDeltas = rowActivityDeltas;
            this.rowFrequencyDeltas = rowFrequencyDeltas;
            this.rowMoods = rowMoods;
            this.rowMoodDeltas = rowMoodDeltas;
            this.rowResponses = rowResponses;
            this.actionSteps = actionSteps;
            this.cardIds = cardIds;
            this.cardChancesA = cardChancesA;
            this.cardChancesB = cardChancesB;
            this.outcomeEffectsA = outcomeEffectsA;
            this.outcomeA = outcomeA;
            this.outcomeEffectsB = outcomeEffectsB;
            this.outcomeB = outcomeB;
            this.outcomeEffectsC = outcomeEffectsC;
            this.outcomeC = outcomeC;
            this.outcomeEffectsD = outcomeEffectsD;
            this.outcomeD = outcomeD;
            this.questFlags = questFlags;
            this.questTextIds = questTextIds;
            this.questRewardTextIds = questRewardTextIds;
            this.questNpcIds = questNpcIds;
            this.questGiveItems = questGiveItems;
            this.questCashRewards = questCashRewards;
            this.questTriggers = questTriggers;
        }
        catch(IOException ioexception) { }
    }

    public static int roundDownMinutes(int minutes)
    {
        // Minute within the day. Example: 3000 % 1440 = 120.
        return minutes % 1440;
    }

    /**
     * menu[0] holds the entry count and entries start at index 5. Counts the entries whose action
     * belongs to group.
     */
    private int countMatchingActions(short menu[], int group)
    {
        short groups[] = actionGroups;
        short count = menu[0];
        int matches = 0;
        for(int k = 0; k < count; k++)
            if(groups[menu[k + 5]] == group)
                matches++;

        return matches;
    }

    /**
     * Checks the quests bound to sim simIndex against action actionId, and at most one quest starts per call. A
     * quest this sim already holds advances when actionId is its NPC action, and may retrigger after 1440
     * minutes without the chance roll. A new quest needs actionId in its trigger list, no other quest
     * held by the sim, 1440 minutes since its last start or completion, and a random tick of 30 or
     * less.
     */
    private void tryTriggerQuest(int simIndex, int actionId, boolean allowStart)
    {
        // All 1440-minute waits below compare against this clock minute.
        int now = clock();
        byte quests[] = simQuests[simIndex];
        for(int l = 0; l < quests.length; l++)
        {
            byte quest = quests[l];
            int startTime = questStartTimes[quest];
            boolean retrigger;
            // questStates holds the index of the sim holding the quest: -1 when free and -2 when
            // closed for good. Any value other than simIndex or -1 blocks it.
            if(questStates[quest] == simIndex)
            {
                // The holding sim receiving the quest's NPC action completes the quest, queues its
                // reward and ends the scan.
                if(questNpcIds[quest] == actionId)
                {
                    completeQuest(quest);
                    game.getGameScreen().queueQuestReward(quest, simIndex);
                    return;
                }
                if(now - startTime < 1440)
                {
                    logNote("skip sim currently active");
                    continue;
                }
                logNote("retrigger?");
                retrigger = true;
            } else
            if(questStates[quest] != -1)
            {
                logNote("skip active");
                continue;
            } else
            {
                retrigger = false;
            }
            // performInteraction passes !stateChanged here, so an interaction that changed the
            // relationship starts no quest.
            if(!allowStart)
            {
                logNote("skip supressed");
                continue;
            }
            if(AppEngine.indexOf(actionId, questTriggers[quest]) == -1)
                continue;
            if(!retrigger)
            {
                // indexOf searches questStates for simIndex, so a sim holding any quest cannot
                // receive a new one.
                if(AppEngine.indexOf(simIndex, questStates) != -1)
                {
                    logNote("other active");
                    continue;
                }
                if(startTime != -1 && now - startTime < 1440)
                {
                    logNote("skip time");
                    continue;
                }
                // A random percent above 30 skips the quest, leaving it to a later interaction.
                if(game.getRandomPercent() > 30)
                {
                    logNote("skip chance");
                    continue;
                }
            }
            // A retrigger goes through startQuest again, whose check allows the same sim to hold
            // it.
            questStartTimes[quest] = clock();
            startQuest(quest, simIndex);
            return;
        }

    }

    /**
     * Builds the parallel label and action menus for a sim. Each action must pass the flag,
     * persona, response-row, job, home and quest checks below.
     */
    private void addSimActions(Sim occupant, short labels[], short actions[])
    {
        int count = actionCount;
        short labelIds[] = actionLabelIds;
        int flags[] = actionFlags;
        int sim = occupant.getSlot();
        boolean asleep = occupant.isAsleep();
        // Opening a sim's menu makes that sim the talk target and restarts talkTimer.
        setTalkSim(sim);
        short nameId = simNameIds[sim];
        AppEngine.initMenuNoSelect(labels, nameId);
        AppEngine.initMenuNoSelect(actions, nameId);
        // While the game screen is busy, action 155 is the only entry.
        if(game.getGameScreen().isBusy())
        {
            AppEngine.appendMenuItem(labels, labelIds[155]);
            AppEngine.appendMenuItem(actions, 155);
        } else
        {
            // A sim action needs flag bit 1 and a bit 4 equal to whether the sim is
            // asleep. Its label must not be 24, which buildGroupedMenu reserves for groups.
            for(int k = 0; k < count; k++)
                if((flags[k] & 1) != 0 && ((flags[k] & 4) != 0 || !asleep) && ((flags[k] & 4) == 0 || asleep) && labelIds[k] != 24)
                {
                    boolean allowed = true;
                    int actionBits = flags[k];
                    if(allowed)
                        if((actionBits & 8) != 0)
                            allowed = !hasRelationFlag(sim, 1);
                        else
                        if((actionBits & 0x10) != 0)
                            allowed = hasRelationFlag(sim, 1);
                    // Persona-gated actions need their persona bits to include the current
                    // persona's bit.
                    if(allowed && (0x3f000000 & actionBits) != 0)
                        allowed = (personaMask() & actionBits) != 0;
                    if(allowed)
                        allowed = findActionIndex(sim, k) != -1;
                    if(allowed)
                    {
                        // Bit 0x4000 needs the player's job to be tied to this sim, and 0x8000
                        // needs this sim to hold the same job.
                        byte job = simJobs[0];
                        if((actionBits & 0x4000) != 0)
                            allowed = job != -1 && getJobSim(job) == sim;
                        if(allowed && (0x8000 & actionBits) != 0)
                            allowed = job != -1 && jobOf(sim) == job;
                    }
                    if(allowed)
                    {
                        int style = game.getHouse().getStyleId();
                        int home = getSimHomeStyle(sim);
                        // Both 0x10000 and 0x20000 mean relation flag 2. 0x10000 alone means house
                        // style 0 with the sim living elsewhere, and 0x20000 alone means the
                        // player is in the sim's home.
                        if((0x30000 & actionBits) == 0x30000)
                            allowed = hasRelationFlag(sim, 2);
                        else
                        if((0x10000 & actionBits) != 0)
                            allowed = style == 0 && home != 0;
                        else
                        if((0x20000 & actionBits) != 0)
                            allowed = style != 0 && home == style;
                    }
                    if(allowed && (0x800000 & actionBits) != 0)
                    {
                        // Bit 0x800000 marks a quest NPC action. It needs that quest held by this
                        // sim and satisfied.
                        int quest = indexOfQuestNpc(k);
                        allowed = questStates[quest] == sim && isQuestSatisfied(quest);
                    }
                    if(allowed)
                        switch(k)
                        {
                        // Per-action rules: 85 needs nobody in state 12, 94 needs a Manhattan
                        // distance above 0x200000 (32.0), 97 needs no sim with relation flag 2,
                        // and 98 needs this sim not in state 12.
                        case 85: // 'U'
                            allowed = AppEngine.indexOf(12, relationStates) == -1;
                            break;

                        case 94: // '^'
                            Sim town = game.getGameScreen().getPlayerSim();
                            allowed = Math.abs(occupant.getPosX() - town.getPosX()) + Math.abs(occupant.getPosY() - town.getPosY()) > 2097152;
                            break;

                        case 97: // 'a'
                            allowed = AppEngine.indexOfMasked(2, relationFlags) == -1;
                            break;

                        case 98: // 'b'
                            allowed = relationStates[sim] != 12;
                            break;
                        }
                    if(allowed)
                    {
                        AppEngine.appendMenuItem(labels, labelIds[k]);
                        AppEngine.appendMenuItem(actions, k);
                    }
                }

        }
    }

    /**
     * Counts the first window history entries equal to action actionId. Empty history slots hold -1 and never
     * match.
     */
    private boolean hasRepeatCount(int sim, int actionId, int minCount, int window)
    {
        short history[] = relationHistory[sim];
        int count = 0;
        for(int j1 = 0; j1 < window; j1++)
        {
            if(history[j1] != actionId)
                continue;
            count++;
            // Example: window 4, minCount 2, history {7, 3, 7, -1, ...} and action 7 reach the
            // count at index 2 and return true.
            if(count >= minCount)
                return true;
        }

        return false;
    }

    public void advanceClock(int elapsed)
    {
        // Whole minutes move into clockMinutes only once more than 1000 ms have built up. Example:
        // clockMs 2500 gives 2 minutes and leaves 500.
        clockMs += elapsed;
        if(clockMs > 1000)
        {
            int minutes = clockMs / 1000;
            clockMs -= minutes * 1000;
            int oldMinutes = clockMinutes;
            clockMinutes += minutes;
            // Both the old and new minute counts go to the win check, so it can see the whole span
            // just crossed.
            game.getGameScreen().checkWinCondition(oldMinutes, clockMinutes);
        }
    }

    private void advanceDayTimer(int elapsed)
    {
        dayTimer += elapsed;
        // 0x15f900 is 1,440,000 ms, which is 1440 game minutes at 1000 ms each, one game day.
        // resetCurrentState starts dayTimer at that value, so the first positive update rolls a
        // job offer immediately.
        if(dayTimer > 0x15f900)
        {
            dayTimer = 0;
            int numJobs = jobNameIds.length;
            // Example with 5 jobs: before the game is won the roll covers 0..4, giving -1..3 after
            // the subtraction, where -1 means no offer. After winning, the range reaches job 4.
            int bound = !game.isGameWon() ? numJobs - 1 : numJobs;
            jobOffer = (byte)(game.randomInRange(0, bound) - 1);
        }
    }

    private void advanceDreams(int elapsed)
    {
        // While a dream is offered it expires after 0x3a980 ms (240000, about 240 game minutes).
        // With none offered, a new pick comes after 0x1d4c0 ms (120000).
        dreamProgress += elapsed;
        if(activeDream != -1)
        {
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
            // A fresh offer also asks the screen to stop.
            game.getGameScreen().requestStop();
        }
        int now = clock();
        // A running timed dream fires every 4320 minutes (three game days). The timer restarts at
        // the current minute, not at its old value plus 4320.
        for(int j = 0; j < dreamTimers.length; j++)
        {
            int timer = dreamTimers[j];
            if(timer != -1 && now - timer > 4320)
            {
                dreamTimers[j] = now;
                fulfillDream(timedDreams[j]);
            }
        }

    }

    /**
     * Tells whether a dream can still be offered, which in most cases means it is not yet
     * achieved. Dreams without a case are always suitable.
     */
    private boolean checkDreamCondition(int dream)
    {
        House house = game.getHouse();
        switch(dream)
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
            return !house.hasObjectOfCategory(19);

        case 6: // '\006'
            return !house.hasObjectOfCategory(3);

        case 7: // '\007'
            return skillScore(0) < 5;

        case 8: // '\b'
            return skillScore(2) < 5;

        case 9: // '\t'
            return skillScore(1) < 5;

        case 10: // '\n'
            return skillScore(3) < 5;

        case 11: // '\013'
        case 50: // '2'
            AppEngine.checkCondition(true, "stranger should be 0");
            // Counting the player, who is always a stranger, more than one stranger means at least
            // one other sim is still unmet.
            AppEngine.checkCondition(relationStates[0] == 0, "player rel state should be stranger");
            return AppEngine.countByte(0, relationStates) > 1;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            // Dreams 12, 13 and 14 map to persona flags 16, 4 and 8, the same pairs
            // setRelationState uses to fulfill them.
            int personaFlag = dream != 12 ? dream != 13 ? 8 : 4 : 16;
            for(int k = 1; k < simCount; k++)
                if((personaFlagsOf(relationStates[k]) & personaFlag) == 0)
                    return true;

            return false;

        case 41: // ')'
            return house.hasObjectOfCategory(9) && !house.containsObject(43) && !house.containsObject(44) && !house.containsObject(45);

        case 42: // '*'
            return house.hasObjectOfCategory(22) && !house.containsObject(95) && !house.containsObject(96) && !house.containsObject(97);

        case 27: // '\033'
            // Dream 27 stays open while some item with flag 0x800 is not held.
            for(int l = 0; l < itemCounts.length; l++)
                if(itemCounts[l] == 0 && (house.getItemFlags(l) & 0x800) != 0)
                    return true;

            return false;

        case 20: // '\024'
            return jobOf(0) == -1;

        case 43: // '+'
            return moneyCents < 500;

        case 54: // '6'
        case 55: // '7'
            // Dreams 54 and 55 need a job with a rank left to gain.
            return jobOf(0) != -1 && rankOf(0) < getRankCount(jobOf(0)) - 1;
        }
        return true;
    }

    private void updateNeeds(int elapsed)
    {
        // Only one 500 ms tick is applied per call, and the remainder carries over.
        needTimer += elapsed;
        if(needTimer > 500)
        {
            needTimer -= 500;
            int speeds[] = needSpeeds;
            int rates[] = needRates;
            int offsets[] = needOffsets;
            // The sum of FixedMath.mul(rate, speed) and offset is halved, since + binds tighter
            // than >>. The result goes through addToNeed, so values stay in 0..100.0.
            for(int j = 0; j < needCount; j++)
                addToNeed(j, FixedMath.mul(rates[j], speeds[j]) + offsets[j] >> 1);

        }
    }

    private void updateBuffs(int elapsed)
    {
        AppEngine game = this.game;
        short buffs[] = activeBuffs;
        int timers[] = buffTimers;
        byte phases[] = buffPhases;
        int durations[] = buffDurations;
        byte successors[] = buffSuccessors;
        // First pass: maintain the six occupied slots. Second pass: start at most one new buff.
        for(int slot = 0; slot < 6; slot++)
        {
            short buff = buffs[slot];
            if(buff == -1)
                continue;
            // Without phase bit 2, failing requirements drop the buff at once, before its duration
            // ends.
            if((phases[buff] & 2) == 0 && !canStartBuff(buff))
            {
                deactivateBuff(buff);
                continue;
            }
            // buffDurations are in seconds, while timers count ms.
            int limit = durations[buff] * 1000;
            // The timer is clamped at its limit, so a buff left in place repeats the end handling
            // below on every update.
            timers[slot] += elapsed;
            if(timers[slot] <= limit)
                continue;
            timers[slot] = limit;
            // buffSuccessors names the successor buff, which takes over this same slot.
            if(successors[buff] != -1)
            {
                // The successor takes this slot with a fresh timer, and the loop continues with
                // the next slot.
                setBuffEntry(slot, successors[buff]);
                continue;
            }
            if(!canStartBuff(buff))
            {
                deactivateBuff(buff);
                continue;
            }
            // Buffs 2, 5 and 10 run their ending and return at once. startCooldown then pauses
            // further updates for its cooldown.
            switch(buff)
            {
            // Buff 2 shows a message built from the active save name and starts action mode 0.
            case 2: // '\002'
                game.setStringSlotText(-11, 802, game.getActiveSaveName());
                game.getGameScreen().startActionMode(0, -11, -1);
                startCooldown();
                return;

            // Buff 5 vibrates and hands its slot to buff 4.
            case 5: // '\005'
                game.vibrate();
                startCooldown();
                setBuffEntry(slot, 4);
                return;

            case 10: // '\n'
                // 3276800 is 0x320000, so need 2 gains 50.0. The player sim then gets interaction
                // 4, interrupting its current one when that cannot be replaced.
                addToNeed(2, 3276800);
                deactivateBuff(buff);
                GameScreen gamescreen = game.getGameScreen();
                if(!gamescreen.isBusy())
                {
                    Sim town = gamescreen.getPlayerSim();
                    if(!town.isReplaceable())
                        town.interrupt();
                    town.queueInteraction(4, null, 0, 0);
                }
                startCooldown();
                return;
            }
        }

        int slotCount = buffCount;
        for(int k = 0; k < slotCount; k++)
        {
            // Buffs with phase bit 8 are never started here.
            if((phases[k] & 8) != 0)
                continue;
            if(!canStartBuff(k))
                continue;
            int newBuff;
            // A qualifying buff 3 becomes buff 6 when the player's action is 50 or buff 6 already
            // runs.
            if(k == 3 && (this.game.getGameScreen().getPlayerSim().getActionId() == 50 || indexOfBuff(6) != -1))
                newBuff = 6;
            else
                newBuff = k;
            int runningSlot = indexOfBuff(newBuff);
            if(runningSlot == -1)
            {
                // The loop breaks after one activation and sets a cooldown, so further starts wait
                // for later updates.
                activateBuff(newBuff);
                startCooldown();
                break;
            }
            // A running buff 6 that qualifies again has its timer reset, extending it.
            if(newBuff == 6)
                buffTimers[runningSlot] = 0;
        }

    }

    private void activateBuff(int buff)
    {
        // A buff that owns a timed dream pauses that dream's timer while active.
        byte slot = buffDreamSlots[buff];
        if(slot != -1)
            dreamTimers[slot] = -1;
        // The first empty slot is used. The assertion fires when all six are taken.
        int free = AppEngine.indexOf(-1, activeBuffs);
        AppEngine.checkCondition(free != -1, "no free buff slots");
        setBuffEntry(free, buff);
    }

    private void deactivateBuff(int buff)
    {
        byte dreamSlots[] = buffDreamSlots;
        // The paused timed dream restarts from now, so its 4320-minute period starts over.
        if(dreamSlots[buff] != -1)
            dreamTimers[dreamSlots[buff]] = clock();
        int slot = AppEngine.indexOf(buff, activeBuffs);
        if(slot != -1)
            setBuffEntry(slot, -1);
    }

    /**
     * A buff cannot start while its successor (buffSuccessors) is active. Otherwise one requirement met
     * is enough. An empty requirement list always passes, and a threshold of 0 never does.
     */
    private boolean canStartBuff(int buffId)
	{
		boolean valid;
		int targetBuff = buffSuccessors[buffId];
		
		// The successor check comes first, so a buff whose successor is running is refused
		// whatever the needs.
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
     * talkTimer grows by the dialog score and clears talkTarget once it reaches 10000. Every 3000
     * ms all moods decay by 5.0. While the timer runs, a change in the talk target's dominant mood
     * is announced.
     */
    private void updateRelations(int elapsed)
    {
        if(talkTimer < 10000)
        {
            // The increment comes from the game screen's last delta, not from elapsed.
            talkTimer += game.getGameScreen().getLastDelta();
            if(talkTimer >= 10000)
                talkTarget = -1;
        }
        decayTimer += elapsed;
        // Setting decayTimer to 0 is the signal the loop below uses to run decay on this call.
        if(decayTimer > 3000)
            decayTimer = 0;
        int count = simCount;
        for(int k = 1; k < count; k++)
        {
            // Every non-player sim's triggers are checked on every update, not only on decay
            // rounds.
            checkRelationThreshold(k);
            if(decayTimer == 0)
            {
                int oldMood = dominantRelationMood(k);
                decayMoods(k, 0x50000);
                int newMood = dominantRelationMood(k);
                // Only the talk target's change is announced, through string slot -12 and the
                // ticker.
                if(talkTarget == k && talkTimer < 10000 && oldMood != newMood)
                {
                    short textId = moodTextIds[newMood];
                    int nameId = getSimNameId(k);
                    game.setStringSlot(-12, textId, nameId);
                    game.getGameScreen().showTicker(-12, -1);
                }
            }
        }

    }

    private boolean advanceRelationIfNew(int sim)
    {
        if(relationStates[sim] == 0)
        {
            // A first meeting moves to state 1 when axis 0 is not negative, otherwise to state 2.
            setRelationState(sim, relationScores[sim][0] >= 0 ? 1 : 2);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Applies the first trigger of the sim's state whose score bound is met. It returns true when
     * the state changed.
     */
    private boolean checkRelationThreshold(int sim)
    {
        byte state = relationStates[sim];
        int scores[] = relationScores[sim];
        byte targets[] = triggerStates[state];
        byte axes[] = triggerAxes[state];
        short thresholds[] = triggerThresholds[state];
        int count = targets.length;
        for(int k = 0; k < count; k++)
        {
            byte axis = axes[k];
            short threshold = thresholds[k];
            int score = scores[axis];
            // A negative threshold fires at or below it and a positive one at or above it, both as
            // whole units shifted to 16.16. Example: -5 gives a limit of -0x50000, so a score of
            // -0x60000 fires.
            boolean atOrBelow = threshold < 0;
            int limit = threshold << 16;
            if(atOrBelow && score > limit || !atOrBelow && score < limit)
                continue;
            byte target = targets[k];
            // A move to state 1 while axis 0 is negative goes to state 2 instead, as in
            // advanceRelationIfNew.
            setRelationState(sim, target != 1 || scores[0] >= 0 ? target : 2);
            return true;
        }

        return false;
    }

    private void clearAllRelationFlags(int flag)
    {
        // Index 0, the player, keeps its flags.
        for(int j = 1; j < simCount; j++)
            relationFlags[j] &= ~flag;

    }

    /**
     * Walks the sims from the last down to 1, considering only those with a non-zero home style.
     * Returns -1 when every such sim has the flag, or when there are none. Otherwise it counts
     * distinct homes with a flagged sim.
     */
    private int countRelationFlag(int flag)
    {
        int count = 0;
        boolean allFlagged = true;
        int sim = simCount - 1;

        do
        {
            if(sim < 1)
                break;
            int home = getSimHomeStyle(sim);
            if(home != 0)
            {
                boolean flagged;
                if((relationFlags[sim] & flag) != 0)
                    flagged = true;
                else
                    flagged = false;
                if(allFlagged && flagged)
                    allFlagged = true;
                else
                    allFlagged = false;
                // A flagged sim counts only when no higher-indexed sim shares its raw home style.
                // Example: homes 5, 5, 7 with sims 1 and 2 flagged count one home.
                if(flagged && AppEngine.indexOfFrom(home, simHomeStyles, sim + 1) == -1)
                    count++;
            }
            sim--;
        } while(true);
        return allFlagged ? -1 : count;
    }

    /**
     * Maps a relationship state 0..14 to one bit for rowStateMasks. An unknown state asserts and
     * falls through to state 0's bit. Bit 1 is never returned.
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

    private boolean isCardAllowed(int card)
    {
        byte effectC = outcomeEffectsC[card];
        byte effectD = outcomeEffectsD[card];
        byte effectA = outcomeEffectsA[card];
        byte effectB = outcomeEffectsB[card];
        int job = jobOf(0);
        AppEngine.checkCondition(job != -1, "chance card means sim should have a job");
        int rank = rankOf(0);
        // Demotions (effect 2) are rejected at rank 0 and promotions (effect 1) at the top rank,
        // so pickChanceCard rerolls.
        if((effectC == 2 || effectD == 2 || effectA == 2 || effectB == 2) && rank == 0)
        {
            logTrace("avoiding demotion card");
            return false;
        }
        int topRank = rankTitleIds[job].length - 1;
        if((effectC == 1 || effectD == 1 || effectA == 1 || effectB == 1) && rank == topRank)
        {
            logTrace("avoiding promotion card");
            return false;
        } else
        {
            return true;
        }
    }

    private int indexOfQuestNpc(int action)
    {
        // The quest whose NPC action is this action, or -1.
        return AppEngine.indexOf(action, questNpcIds);
    }

    private boolean isQuestSatisfied(int quest)
    {
        short flags[] = relationFlags;
        // The listed quests check one relation flag on a fixed sim, the same one startQuest
        // clears. Other quests are satisfied by holding at least one of their give item.
        switch(quest)
        {
        case 0: // '\0'
            return (flags[1] & 0x1000) != 0;

        case 1: // '\001'
            return (flags[1] & 0x800) != 0;

        case 4: // '\004'
            return (flags[2] & 0x2000) != 0;

        case 19: // '\023'
            return (flags[2] & 0x1000) != 0;

        case 20: // '\024'
            return (flags[2] & 0x4000) != 0;

        case 21: // '\025'
            return (flags[2] & 0x800) != 0;

        case 29: // '\035'
            return (flags[7] & 0x1000) != 0;

        case 9: // '\t'
            return (flags[13] & 0x1000) != 0;

        case 16: // '\020'
            return (flags[4] & 0x1000) != 0;

        case 17: // '\021'
            return (flags[4] & 0x4000) != 0;

        case 18: // '\022'
            return (flags[4] & 0x800) != 0;
        }
        AppEngine.checkCondition(questGiveItems[quest] != -1, "invalid quest items");
        return itemCount(questGiveItems[quest]) > 0;
    }

    private void resetSimStats()
    {
        // 0x348 is 840 minutes. getDayNumber subtracts 840, so day 0 starts here.
        clockMinutes = 0x348;
        moneyCents = 700;
        totalEarned = 0;
        sleeping = false;
        peakMood = 0;
        lastCheckDay = -1;
    }

    private void initItemCounts()
    {
        // Arrays are allocated once and only cleared on later resets.
        if(itemCounts == null)
            itemCounts = new byte[game.getHouse().getItemTypeCount()];
        AppEngine.fillBytes(itemCounts, 0);
    }

    private void initSkillLevels()
    {
        int count = getSkillCount();
        if(skillLevels == null)
            skillLevels = new int[count];
        AppEngine.fillInts(skillLevels, 0);
    }


    public static int traitIconFor(int i)
    {
        return TRAIT_ICONS[i & 0xf];
    }

    private void resetCurrentState()
    {
        // The player starts without a job. lastJobRanks is allocated once from the job count.
        simJobs[0] = -1;
        simRanks[0] = 0;
        dayOff = -1;
        shiftsWorked = 0;
        shiftsSkipped = 0;
        if(lastJobRanks == null)
            lastJobRanks = new byte[jobNameIds.length];
        AppEngine.fillBytes(lastJobRanks, 0);
        jobOffer = -1;
        dayTimer = 0x15f900;
    }

    /**
     * Maps the persona to one of the six bits in 0x3f000000 that persona-gated actions use. An
     * unknown persona asserts and falls through to persona 5's bit.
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
        // A random starting cursor changes the order in which pickNextDream walks the list.
        dreamCursor = (short)game.randomInRange(0, dreamTypes.length - 1);
        // advanceDreams offers a dream once progress passes 120000, so the first offer comes about
        // 5000 ms after a reset.
        dreamProgress = 115000;
        if(activeDreamSlots == null)
        {
            activeDreamSlots = new byte[4];
            dreamTimers = new int[timedDreams.length];
            cooldownSlots = new int[10];
        }
        AppEngine.fillBytes(activeDreamSlots, -1);
        completedBits = 0;
        flagBits = 0;
        // Every timed dream starts its 4320-minute period now.
        AppEngine.fillInts(dreamTimers, clock());
        clickCount = 0;
        stressCount = 0;
        AppEngine.fillInts(cooldownSlots, -1);
        unlockedMask = 0;
    }

    private int pickNextDream()
    {
        int type4Count = 0;
        int type2Count = 0;
        int type1Count = 0;
        for(int k = 0; k < 4; k++)
        {
            byte slotDream = activeDreamSlots[k];
            if(slotDream == -1)
                continue;
            int type = dreamTypes[slotDream];
            if((type & 1) != 0)
                type1Count++;
            if((type & 2) != 0)
                type2Count++;
            if((type & 4) != 0)
                type4Count++;
        }

        int length = dreamTypes.length;
        // The walk takes values modulo 257, so at most 257 dreams can be reached.
        AppEngine.checkCondition(length <= 257, "LGC isn't big enough for dreams list");
        int dream = dreamCursor;
        int tries;
        // walks the dream list in pseudo-random order with a linear congruential step
        for(tries = 0; tries < length; tries++)
        {
            // Values at or beyond the list length are redrawn. Example: from cursor 0 the first
            // step gives (0 * 1543 + 3571) % 257 = 230.
            do
                dream = (dream * 1543 + 3571) % 257;
            while(dream >= length);
            // Dreams already in a slot, persona dreams (type bit 8) and dreams whose condition
            // fails are skipped.
            if(indexOfActiveDream(dream) != -1)
                logDebug("already active");
            else
            if((dreamTypes[dream] & 8) != 0)
                logDebug("persona dream");
            else
            if(!checkDreamCondition(dream))
                logDebug("unsuitable");
            else
            if(!game.hasUnlocked(dream) || game.getRandomPercent() >= 70)
            {
                logDebug("   accepted");
                dreamCursor = (short)dream;
                break;
            } else
            {
                logDebug("already completed");
            }
        }

        // If a full pass accepts nothing, dream is -1 and the check below fails.
        if(tries >= length)
            dream = -1;
        // Picking one of these dreams restarts the counter that completes it. 52 clears flags 512
        // and 1024 on every non-player sim (setFlagForRoom awards 52). 45 zeroes stressCount
        // (addStress). 44 zeroes clickCount (fulfillDream on dream 22).
        switch(dream)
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
        // A running timer of the chosen timed dream restarts, so it does not fire right after
        // being picked.
        int timedIndex = AppEngine.indexOf(dream, timedDreams);
        if(timedIndex != -1 && dreamTimers[timedIndex] != -1)
            dreamTimers[timedIndex] = clock();
        AppEngine.checkCondition(dream != -1, "couldn't find a new dream");
        // The chosen dream is marked collected in the game.
        game.markCollected(dream);
        return dream;
    }

    /**
     * Needs start from needStartValues and speeds from needStartSpeeds. Rates start at 0x10000, one
     * whole unit.
     */
    private void initNeeds()
    {
        // The arrays are allocated once, then refilled on each reset.
        if(needValues == null)
        {
            needValues = new int[needCount];
            needSpeeds = new int[needCount];
            needOffsets = new int[needCount];
            needRates = new int[needCount];
        }
        System.arraycopy(needStartValues, 0, needValues, 0, needCount);
        System.arraycopy(needStartSpeeds, 0, needSpeeds, 0, needCount);
        AppEngine.fillInts(needOffsets, 0);
        AppEngine.fillInts(needRates, 0x10000);
        needTimer = 0;
    }

    private void initActiveBuffs()
    {
        if(activeBuffs == null)
        {
            activeBuffs = new short[6];
            buffTimers = new int[6];
        }
        // All six buff slots start empty with zero timers.
        AppEngine.fillShorts(activeBuffs, -1);
        AppEngine.fillInts(buffTimers, 0);
    }

    private void computeMoods()
    {
        int levels[] = moodLevels;
        // Levels are rebuilt from zero on every call, so the initial values from initMoods last
        // only until the first recompute.
        AppEngine.fillInts(levels, 0);
        for(int i = 0; i < 6; i++)
        {
            short buffId = activeBuffs[i];
            if(buffId == -1)
                continue;
            byte moods[] = moodIndices[buffId];
            byte deltas[] = this.moodDeltas[buffId];
            int count = moods.length;
            for(int k = 0; k < count; k++)
                levels[moods[k]] += deltas[k] << 16;

        }

        // Only moods 0 and 1 are clamped, to -100.0 (0xff9c0000) and 100.0 (0x640000).
        for(int l = 0; l < 2; l++)
            levels[l] = FixedMath.clamp(levels[l], 0xff9c0000, 0x640000);

        computeMoodTier();
    }

    /**
     * All four moods start at 0x190000, which is 25.0.
     */
    private void initMoods()
    {
        if(moodLevels == null)
            moodLevels = new int[4];
        AppEngine.fillInts(moodLevels, 0x190000);
    }

    /**
     * A mood below -10.0 (0xfff60000) sets the tier by which mood is lowest, using tiers 5, 7, 9
     * or 11 below -50.0 (0xffce0000) and 4, 6, 8 or 10 otherwise. Otherwise the highest level
     * gives tier 0 above 75.0, 1 above 40.0, 2 above 10.0, and 3 at or below 10.0.
     */
    private void computeMoodTier()
    {
        int levels[] = moodLevels;
        int highest = 0x80000000;
        int lowest = 0x7fffffff;
        int lowestMood = -1;
        for(int k = 0; k < 4; k++)
        {
            // Example: levels {-20.0, 0, 30.0, 0} have a lowest of -20.0 on mood 0, which gives
            // tier 4 and moodValue -20.0.
            if(levels[k] > highest)
                highest = levels[k];
            if(levels[k] < lowest)
            {
                lowest = levels[k];
                lowestMood = k;
            }
        }

        int tier;
        if(lowest < 0xfff60000)
        {
            if(lowest < 0xffce0000)
                switch(lowestMood)
                {
                case 0: // '\0'
                    tier = 5;
                    break;

                case 1: // '\001'
                    tier = 7;
                    break;

                case 2: // '\002'
                    tier = 9;
                    break;

                case 3: // '\003'
                    tier = 11;
                    break;

                default:
                    AppEngine.checkCondition(false, "invalid mood");
                    tier = 5;
                    break;
                }
            else
                switch(lowestMood)
                {
                case 0: // '\0'
                    tier = 4;
                    break;

                case 1: // '\001'
                    tier = 6;
                    break;

                case 2: // '\002'
                    tier = 8;
                    break;

                case 3: // '\003'
                    tier = 10;
                    break;

                default:
                    AppEngine.checkCondition(false, "invalid mood");
                    tier = 4;
                    break;
                }
        } else
        if(highest > 0xa0000)
        {
            if(highest > 0x4b0000)
                tier = 0;
            else
            if(highest > 0x280000)
                tier = 1;
            else
                tier = 2;
            lowest = highest;
        } else
        {
            tier = 3;
            lowest = highest;
        }
        moodTier = tier;
        moodValue = lowest;
    }

    private void initRelations()
    {
        int count = simCount;
        if(relationStates == null)
        {
            byte states[] = new byte[count];
            short flags[] = new short[count];
            int scores[][] = new int[count][];
            int moods[][] = new int[count][];
            short history[][] = new short[count][];
            byte counters[][] = new byte[count][];
            // Rows start at index 1. The player's rows stay null, and every loop over sims skips
            // index 0.
            for(int i = 1; i < count; i++)
            {
                scores[i] = new int[scoreAxisCount];
                moods[i] = new int[moodTextIds.length];
                history[i] = new short[10];
                // Each sim gets one trait counter per trait it lists.
                counters[i] = new byte[simTraits[i].length];
            }

            relationStates = states;
            relationFlags = flags;
            relationScores = scores;
            relationMoods = moods;
            relationHistory = history;
            traitCounters = counters;
        }
        // States, flags, scores, history and trait counters are cleared for every non-player sim.
        for(int k = 1; k < count; k++)
        {
            relationStates[k] = 0;
            relationFlags[k] = 0;
            AppEngine.fillInts(relationScores[k], 0);
            AppEngine.fillShorts(relationHistory[k], -1);
            AppEngine.fillBytes(traitCounters[k], 0);
        }

        decayTimer = 0;
        talkTarget = -1;
        talkTimer = 0;
    }

    private void initQuests()
    {
        if(questStates == null)
        {
            questStates = new byte[questTextIds.length];
            questStartTimes = new int[questTextIds.length];
        }
        // Both -1: quests are free and have never started.
        AppEngine.fillBytes(questStates, -1);
        AppEngine.fillInts(questStartTimes, -1);
    }

    private void ensureTraitArray()
    {
        // The player always needs exactly five slots, because save and load read and write five
        // bytes. A replaced row starts with every slot empty.
        if(simTraits[0].length != 5)
        {
            simTraits[0] = new byte[5];
            AppEngine.fillBytes(simTraits[0], -1);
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
        // Key -1 marks a free entry.
        AppEngine.fillShorts(persistentKeys, -1);
        AppEngine.fillInts(persistentValues, 0);
        AppEngine.fillInts(persistentStamps, 0);
    }

    public static int dayOfWeek(int minutes)
    {
        // Day 0 starts at clock minute 0. Example: 840 is day 0 and 3000 is day 2.
        return minutes / 1440 % 7;
    }

    private static final short readShortValue(final DataInputStream dis) throws IOException
    {
        return dis.readShort();
    }

    /**
     * Builds the menus for a non-sim object from its type's action list, filtering by action
     * flags, object state and house style.
     */
    private void addObjectActions(HouseObject object, short labels[], short actions[])
    {
        Sim occupant = game.getGameScreen().getPlayerSim();
        short labelIds[] = actionLabelIds;
        int flags[] = actionFlags;
        int title = object.getNameId();
        AppEngine.initMenuNoSelect(labels, title);
        AppEngine.initMenuNoSelect(actions, title);
        int type = object.getType();
        House house = game.getHouse();
        short objActions[] = house.getObjectActions(type);
        int typeFlags = house.getObjectFlags(type);
        int count = objActions.length;
        // Type flag 0x4000000 with object state 256 adds action 110 at the top, and 0x8000000 with
        // state 512 adds 109.
        if((0x4000000 & typeFlags) != 0 && object.hasStateFlag(256))
        {
            AppEngine.appendMenuItem(labels, labelIds[110]);
            AppEngine.appendMenuItem(actions, 110);
        }
        if((0x8000000 & typeFlags) != 0 && object.hasStateFlag(512))
        {
            AppEngine.appendMenuItem(labels, labelIds[109]);
            AppEngine.appendMenuItem(actions, 109);
        }
        for(int i1 = 0; i1 < count; i1++)
        {
            short action = objActions[i1];
            AppEngine.checkCondition(labelIds[action] != 24, "invalid action");
            int actionBits = flags[action];
            // Sim actions (flag bit 1) never appear on objects.
            if((actionBits & 1) != 0)
                continue;
            // 0x20 and 0x40 need object state 64 set and clear. 0x80 and 0x100 need idle and
            // active. 0x200 and 0x400 forbid states 256 and 512. 0x1000 and 0x800 need and forbid
            // the job object. 0x2000 needs a workable shift.
            if((actionBits & 0x20) != 0 && !object.hasStateFlag(64))
                continue;
            if((actionBits & 0x40) != 0 && object.hasStateFlag(64))
                continue;
            if((actionBits & 0x80) != 0 && !object.isIdleState())
                continue;
            if((actionBits & 0x100) != 0 && !object.isActiveState())
                continue;
            if((actionBits & 0x200) != 0 && object.hasStateFlag(256))
                continue;
            if((actionBits & 0x400) != 0 && object.hasStateFlag(512))
                continue;
            if((actionBits & 0x1000) != 0 && !matchesJobObject(object, 0))
                continue;
            if((actionBits & 0x2000) != 0 && !canGoToWork(object, 0))
                continue;
            if((actionBits & 0x800) != 0 && matchesJobObject(object, 0))
                continue;
            if((0x20000 & actionBits) != 0 && house.getStyleId() != 0)
                continue;
            if((0x10000 & actionBits) != 0 && house.getStyleId() == 0)
                continue;
            if(action == 142 && type == 114 && !game.isGameWon())
                continue;
            if((0x3f000000 & actionBits) != 0 && (actionBits & personaMask()) == 0)
                continue;
            if(action == 130 && object.hasStateFlag(16384))
                continue;
            if(action == 131 && object.hasStateFlag(32768))
                continue;
            if(action == 150 && !hasRelationFlag(0, 1) && house.getStyleId() != 0)
                continue;
            if(action == 153 && (hasRelationFlag(0, 1) || house.getStyleId() == 0))
                continue;
            // Action 152 is hidden when the tile under the player sim has tile flag 0x10.
            if(action == 152 && (house.getTileFlags(house.toGridColumn(occupant.getPosX()), house.toGridRow(occupant.getPosY())) & 0x10) != 0)
                continue;
            AppEngine.appendMenuItem(labels, labelIds[action]);
            AppEngine.appendMenuItem(actions, action);
        }

        // Type flag 0x1000 adds action 106 at the end.
        if((typeFlags & 0x1000) != 0)
        {
            AppEngine.appendMenuItem(labels, labelIds[106]);
            AppEngine.appendMenuItem(actions, 106);
        }
        // An empty menu gets label 274 with action -4, so it is never shown with no entries.
        if(labels[0] == 0)
        {
            AppEngine.appendMenuItem(labels, 274);
            AppEngine.appendMenuItem(actions, -4);
        }
    }

    private boolean matchesJobObject(HouseObject object, int sim)
    {
        // True only when the sim has a job and object is that job's object type.
        byte job = simJobs[sim];
        if(job == -1)
            return false;
        if(object != null)
        {
            int jobType = getJobObjectType(job);
            return object.getType() == jobType;
        } else
        {
            return false;
        }
    }

    public static int roundDown(int minutes)
    {
        // Start of the current day. Example: 3000 gives 2880.
        return minutes / 1440 * 1440;
    }

    private void addToNeedUnlessBuff(int need, int amount, int buff)
    {
        if(indexOfBuff(buff) == -1)
            addToNeed(need, amount);
    }

    private boolean applyActionEffect(int other, int aid, int af)
    {
        GameScreen gamescreen = game.getGameScreen();
        byte rel = relationStates[other];
        int newState = -1;
        // Actions 85, 86, 96 and 95 move the relationship along (10 to 11, 11 to 12, 12 to 13, and
        // 9, 10 or 11 to 14), asserting the expected current state. The other cases change flags
        // or open dialogs without a state change.
        if(aid == 85)
        {
            AppEngine.checkCondition(rel == 10, "non-partners becoming fiancees");
            newState = 11;
        } else
        if(aid == 86)
        {
            AppEngine.checkCondition(rel == 11, "non-fiancees getting married");
            newState = 12;
        } else
        if(aid == 96)
        {
            AppEngine.checkCondition(rel == 12, "non-spouse getting divorced");
            newState = 13;
        } else
        if(aid == 95)
        {
            AppEngine.checkCondition(rel == 9 || rel == 10 || rel == 11, "non-date/partner/fiancee breakup");
            newState = 14;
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
            // For action 99, option bit 0x1000 only shows a message. Otherwise the plot for the
            // player's next rank opens, when one exists.
            if((af & 0x1000) != 0)
            {
                gamescreen.showMessageBox(636, getSimNameId(other));
            } else
            {
                byte job = simJobs[0];
                int rank = simRanks[0];
                if(rank < rankDayMasks[job].length - 1)
                {
                    rank++;
                    gamescreen.choosePlot(job, rank, false);
                }
            }
        } else
        if(aid == 100)
        {
            gamescreen.showQuitConfirm();
        }
        // Returns true only when the relationship state changed.
        if(newState != -1)
        {
            setRelationState(other, newState);
            return true;
        } else
        {
            return false;
        }
    }

    public int personaDreamIndex()
    {
        // The first dream whose type shares a bit with the persona's dream mask.
        return AppEngine.indexOfMasked(personaDreamMask(), dreamTypes);
    }

    public int getJobObjectType(int job)
    {
        return jobObjectTypes[job];
    }

    public int getTrait(int sim, int index)
    {
        return simTraits[sim][index];
    }

    public int getJobSim(int job)
    {
        return jobSims[job];
    }

    // persistent object data is keyed by (type << 8 | id)
    public int getPersistentValue(int type, int id)
    {
        // Returns 0 when no entry holds the key. Example: type 3 and id 5 give key 0x305.
        AppEngine.checkCondition(id >= 0, "invalid id");
        int slot = AppEngine.indexOf(type << 8 | id, persistentKeys);
        return slot != -1 ? persistentValues[slot] : 0;
    }

    public boolean claimCompletionBonus()
    {
        // Flag 1 is set once every persona dream is done. Flag 2 makes this return true only once.
        if(hasFlag(1) && !hasFlag(2))
        {
            addFlag(2);
            return true;
        } else
        {
            return false;
        }
    }

    public int getJobPenalty(int job)
    {
        return jobPenalties[job];
    }

    public int getPersistentStamp(int type, int id)
    {
        AppEngine.checkCondition(id >= 0, "invalid id");
        // Returns -1 when no entry holds the key.
        int slot = AppEngine.indexOf(type << 8 | id, persistentKeys);
        return slot != -1 ? persistentStamps[slot] : -1;
    }

    public void acceptActiveDream()
    {
        int slot = indexOfActiveDream(-1);
        // Moves the offered dream into the first free slot and resets progress, so the next offer
        // waits the full interval.
        if(slot != -1 && activeDream != -1)
        {
            activeDreamSlots[slot] = activeDream;
            activeDream = -1;
            dreamProgress = 0;
            game.getGameScreen().markDreamActive(slot);
        }
    }

    public void setPersonaIdx(int persona)
    {
        personaIdx = (byte)persona;
    }

    public void removePersistent(int type, int id)
    {
        int slot = AppEngine.indexOf(type << 8 | id, persistentKeys);
        if(slot != -1)
        {
            persistentKeys[slot] = -1;
            persistentValues[slot] = 0;
            persistentStamps[slot] = 0;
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

    public short getPersonaNameId(int persona)
    {
        // Persona 1 uses text 534 instead of its own name while the player's persona slot 0 holds
        // 1.
        if(persona == 1 && getPersonaSlot(0, 0) == 1)
        {
            return 534;
        } else
        {
            return personaNameIds[persona];
        }
    }

    public int getDreamCount()
    {
        return dreamTextIds.length;
    }

    public short getPersonaSprite(int persona)
    {
        return personaSprites[persona];
    }

    public int personaDreamIndex(int n)
    {
        // The n-th dream matching the persona's dream mask.
        return AppEngine.indexOfNthMaskedShort(n, dreamTypes, personaDreamMask());
    }

    /**
     * Keeps up to 10 use timestamps from the last 1440 minutes. Older ones are freed before the
     * first free slot is claimed. Returns true when no slot was free or the claim filled the last
     * one. Otherwise it fulfills dream 53, plus 61 once 8 or more slots are in use, counting the new
     * one.
     */
    public boolean registerCooldownUse()
    {
        int slots[] = cooldownSlots;
        int now = clock();
        int claimed = -1;
        int used = 0;
        for(int l = 0; l < 10; l++)
        {
            // Example: at minute 3000 a stamp of 1500 is 1500 old, more than 1440, so its slot is
            // freed before the claim.
            if(now - slots[l] > 1440)
                slots[l] = -1;
            if(slots[l] == -1 && claimed == -1)
            {
                slots[l] = now;
                claimed = l;
            }
            if(slots[l] != -1)
                used++;
        }

        // A true result means the uses in the last day already filled every slot.
        if(claimed == -1 || used >= 10)
        {
            return true;
        } else
        {
            if(used >= 8)
                fulfillDream(61);
            fulfillDream(53);
            return false;
        }
    }

    public int getNeedCount()
    {
        return needCount;
    }

    public boolean hasFlag(int flag)
    {
        return (flagBits & flag) != 0;
    }

    public int getLowNeedFlags()
    {
        int values[] = needValues;
        short lowFlags[] = needLowFlags;
        int thresholds[] = needLowThresholds;
        int result = 0;
        // Each need below its threshold ORs in its flag. Example: flags 1 and 4, with only the
        // second need low, give 4.
        for(int j = 0; j < values.length; j++)
            if(values[j] < thresholds[j])
                result |= lowFlags[j];

        return result;
    }

    public void addFlag(int flag)
    {
        flagBits |= flag;
    }

    public int getFixedValue()
    {
        return 17;
    }

    public int indexOfActiveDream(int dream)
    {
        return AppEngine.indexOf(dream, activeDreamSlots);
    }

    public int getMoodTextId()
    {
        return MOOD_TEXT_IDS[moodTier];
    }

    public int getActiveDreamSlot(int slot)
    {
        return activeDreamSlots[slot];
    }

    public int getMoodValue()
    {
        return moodValue;
    }

    public int getDreamTextId(int dream)
    {
        // Out-of-range ids, including -1, give text 548.
        return dream >= 0 && dream < dreamTextIds.length ? dreamTextIds[dream] : 548;
    }

    public int getTalkTarget()
    {
        return talkTarget;
    }

    public int getDreamType(int dream)
    {
        return dreamTypes[dream];
    }

    /**
     * Reaching a dream withdraws it from the active slots or the
     * current offer. Dreams 0 and 1 also set flags 4 and 8, which stop checkDreamCondition from
     * offering them again.
     */
    public void fulfillDream(int dream)
    {
        AppEngine game = this.game;
        GameScreen dialog = game.getGameScreen();
        boolean dirty = false;
        int flags = 0;
        // The dream is withdrawn from a slot first, otherwise from the current offer. dSlotNum
        // stays -1 in the second case.
        int dSlotNum = indexOfActiveDream(dream);
        if(dSlotNum != -1)
        {
            activeDreamSlots[dSlotNum] = -1;
            dirty = true;
        } else
        if(activeDream == dream)
        {
            activeDream = -1;
            dreamProgress = 0;
            dirty = true;
        }
        switch(dream)
        {
        case 0: // '\0'
            flags |= 4;
            break;

        case 1: // '\001'
            flags |= 8;
            break;

        default:
            break;
        }
        addFlag(flags);
        int count = getDreamCount();
        int mask = personaDreamMask();
        int completed = 0;
        int matching = 0;
        for(int n = 0; n < count; n++)
        {
            if((getDreamType(n) & mask) == 0)
                continue;
            // Bits are numbered by position among persona dreams. Example: with persona dreams 3,
            // 7 and 9, fulfilling 7 sets bit 1.
            int bit = 1 << matching;
            if(dream == n && (completedBits & bit) == 0)
            {
                completedBits |= bit;
                dirty = true;
            }
            if((bit & completedBits) != 0)
                completed++;
            matching++;
        }

        // The dream is marked unlocked and announced only when something changed: a slot, the
        // offer or a new completion bit.
        if(dirty)
        {
            game.markUnlocked(dream);
            dialog.showDreamFulfilled(dream, dSlotNum);
        }
        // Every persona dream done sets flag 1, which claimCompletionBonus reads. With no persona
        // dreams, 0 == 0 also sets it.
        if(completed == matching)
            addFlag(1);
        // Before the game is won, unlocking every dream requests a save.
        if(!game.isGameWon())
        {
            int dreamCount = dreamTextIds.length;
            if(game.countUnlocked() == dreamCount)
                dialog.requestSave();
        }
        switch(dream)
        {
            // Dream 22 is counted, and the 15th time fulfills dream 44 through a nested call.
            case 22: // '\026'
                clickCount++;
                if(clickCount >= 15)
                    fulfillDream(44);
            break;
        }
    }

    public boolean isTalkTimerRunning()
    {
        return talkTimer < 10000;
    }

    public void onObjectPlaced(int type)
    {
        House house = game.getHouse();
        int category = house.getTypeCategory(type);
        // Placing objects of some categories fulfills the dreams checkDreamCondition tracks for
        // them. Types 42 and 94 are excluded, and dream 21 is fulfilled on every placement.
        if(category == 3)
            fulfillDream(6);
        else
        if(category == 9)
        {
            if(type != 42)
                fulfillDream(41);
        } else
        if(category == 19)
            fulfillDream(5);
        else
        if(category == 22 && type != 94)
            fulfillDream(42);
        if(house.hasRequiredObjects())
            fulfillDream(64);
        fulfillDream(21);
    }

    public boolean hasHomeCompanion()
    {
        // Outside mode zero the answer is always true. In mode zero a sim living at this style
        // whose state has persona flag 0x20 counts, or else the style must be 0.
        if(game.getGameScreen().isModeZero())
        {
            int style = game.getHouse().getStyleId();
            int count = getSimCount();
            for(int k = 1; k < count; k++)
            {
                if(getSimHomeStyle(k) != style)
                    continue;
                int flags = personaFlagsOf(getRelationState(k));
                if((flags & 0x20) != 0)
                    return true;
            }

            return style == 0;
        } else
        {
            return true;
        }
    }

    public int getKnownSimCount()
    {
        AppEngine.checkCondition(true, "stranger should be 0");
        AppEngine.checkCondition(relationStates[0] == 0, "player rel state should be stranger");
        // The player's state is 0, so the player counts among strangers and is never included.
        return relationStates.length - AppEngine.countByte(0, relationStates);
    }

    /**
     * The sim index of the index-th non-stranger, in the order getKnownSimCount counts them.
     */
    public int getKnownSim(int index)
    {
        // Returns -1 when fewer sims are known, assuming indexOfNthNotByte reports a miss with -1.
        return AppEngine.indexOfNthNotByte(index, relationStates, 0);
    }

    public void onPurchase(int item)
    {
        // Every purchase fulfills dream 21. Items 1, 2 and 3 also fulfill the dreams that
        // checkDreamCondition tracks for them.
        fulfillDream(21);
        if(item == 2)
            fulfillDream(2);
        if(item == 3)
            fulfillDream(3);
        if(item == 1)
            fulfillDream(4);
    }

    public int pickChanceCard()
    {
        int card;
        // Rerolls until isCardAllowed accepts the card. isCardAllowed asserts that the player has
        // a job.
        while(true)
        {
            card = game.randomInRange(0, cardIds.length - 1);
            logTrace("trying card: " + card);
            if(isCardAllowed(card))
                break;
        }
        logTrace("final card: " + card);
        return card;
    }

    public void addStress(int amount)
    {
        stressCount += amount;
        // pickNextDream zeroes the count when dream 45 is offered.
        if(stressCount > 30)
            fulfillDream(45);
    }

    public int getSimCount()
    {
        return simCount;
    }

    public boolean isDreamCompleted(int i)
    {
        // i is a position among persona dreams, as numbered in fulfillDream, not a dream id.
        return (completedBits & 1 << i) != 0;
    }

    public int getSpotCount()
    {
        return spotCount;
    }

    public void markObjectUnlocked(int type)
    {
        // Unknown object types leave the mask unchanged.
        type = game.getHouse().getObjectTypeIndex(type);
        if(type != -1)
            unlockedMask |= 1 << type;
    }

    public int getChosenTraitCount()
    {
        byte traits[] = simTraits[0];
        // Slots holding -1 are empty.
        return traits.length - AppEngine.countByte(-1, traits);
    }

    public short getNeedNameId(int need)
    {
        return needNameIds[need];
    }

    public short getNeedLowIcon(int need)
    {
        return needLowIcons[need];
    }

    public void endConversation()
    {
        // Ends every conversation. Flag 1 is cleared on all sims and the player, moods and history
        // are reset, and a cooldown starts.
        setSleeping(false);
        setTalkSim(-1);
        AppEngine.fillInts(needOffsets, 0);
        for(int sim = 1; sim < simCount; sim++)
        {
            clearRelationFlag(sim, 1);
            AppEngine.fillInts(relationMoods[sim], 0);
            AppEngine.fillShorts(relationHistory[sim], -1);
        }

        clearRelationFlag(0, 1);
        startCooldown();
    }

    public short getNeedHighIcon(int need)
    {
        return needHighIcons[need];
    }

    public void startCooldown()
    {
        // 2500 ms, counted down in update.
        cooldownTicks = 2500;
    }

    public int getNeedValue(int need)
    {
        return needValues[need];
    }

    public boolean cooldownActive()
    {
        return cooldownTicks != 0;
    }

    public int indexOfBuff(int buff)
    {
        short buffs[] = activeBuffs;
        int slot = 0;
        do
        {
            if(slot >= 6)
                break;
            // Linear search of the six slots, returning the first match.
            if(buffs[slot] == buff)
                return slot;
            slot++;
        } while(true);
        return -1;
    }

    public void markPersonaDreamsCollected()
    {
        int slots = getDreamCount();
        int mask = personaDreamMask();
        // Marks every persona dream as collected, then unlocks object type 99.
        for(int n = 0; n < slots; n++)
        {
            if((getDreamType(n) & mask) == 0)
                continue;
            game.markCollected(n);
        }

        markObjectUnlocked(99);
    }

    public int getActiveBuff(int slot)
    {
        return activeBuffs[slot];
    }

    public void resetAll()
    {
        // The order matters. Arrays are sized from the tables loaded by initAgent, the player's
        // traits are emptied before ensureTraitArray may replace the row, and persona slot row 0
        // is cleared last.
        resetSimStats();
        initItemCounts();
        initSkillLevels();
        resetCurrentState();
        personaIdx = -1;
        AppEngine.fillBytes(simTraits[0], -1);
        initDreams();
        initNeeds();
        initActiveBuffs();
        initMoods();
        initQuests();
        ensureTraitArray();
        initRelations();
        initPersistent();
        AppEngine.fillBytes(personaSlots[0], 0);
    }

    public int getBuffNameId(int buff)
    {
        return buffNameIds[buff];
    }

    public int clock()
    {
        return clockMinutes;
    }

    /**
     * With flag set the outcome is 0 or 1, decided by cardChancesA. Otherwise it is 2 or 3, decided
     * by cardChancesB.
     */
    public int rollCardOutcome(int card, boolean flag)
    {
        int roll = game.getRandomPercent();
        if(!flag)
        {
            // Example: cardChancesB 40 returns 2 on rolls 0..39 and 3 from 40.
            if(roll < cardChancesB[card])
                return 2;
            else
                return 3;
        }
        // Example: cardChancesA 60 returns 0 on rolls 0..59 and 1 from 60.
        return roll >= cardChancesA[card] ? 1 : 0;
    }

    public int jobIndexFor(HouseObject object)
    {
        byte currentTarget = simJobs[0];
        // Any object except type 77 names the job that uses its type. With none or type 77,
        // today's offer applies between minutes 450 and 1110 (7:30 to 18:30), unless it equals the
        // current job.
        if(object != null && object.getType() != 77)
            return AppEngine.indexOf(object.getType(), jobObjectTypes);
        int minutes = currentMinutes();
        if(minutes >= 450 && minutes <= 1110)
        {
            if(jobOffer == currentTarget)
                return -1;
            else
                return jobOffer;
        } else
        {
            return -1;
        }
    }

    /**
     * key is a full key. Only its low byte, the id, is replaced.
     */
    public void setPersistentLowByte(int key, int id)
    {
        int slot = AppEngine.indexOf(key | 0, persistentKeys);
        if(slot != -1)
        {
            // Example: key 0x305 with id 9 becomes 0x309.
            int high = persistentKeys[slot] & 0xff00;
            persistentKeys[slot] = (short)(high | id);
        }
    }

    /**
     * Writes (target state, score-to-threshold ratio) pairs for the thresholds whose sign matches
     * the score, then -1. out needs two entries per row plus one.
     */
    public void getRelationProgress(int sim, int out[])
    {
        int state = getRelationState(sim);
        int scores[] = relationScores[sim];
        byte targets[] = triggerStates[state];
        byte axes[] = triggerAxes[state];
        short thresholds[] = triggerThresholds[state];
        int count = targets.length;
        int pos = 0;
        for(int row = 0; row < count; row++)
        {
            byte axis = axes[row];
            short threshold = thresholds[row];
            // Scores are compared in whole units. A pair is written only when threshold and score
            // are both positive or both negative.
            int score = scores[axis] >> 16;
            if(threshold <= 0 || score <= 0)
            {
                if(threshold >= 0 || score >= 0)
                    continue;
            }
            out[pos + 0] = targets[row];
            // The ratio is FixedMath.div of score by threshold, both in 16.16.
            out[pos + 1] = FixedMath.div(score << 16, threshold << 16);
            pos += 2;
        }

        out[pos] = -1;
    }

    public void buildActionMenu(HouseObject object, short labels[], short actions[])
    {
        // Objects with flag 16384 are sims and get the sim menu.
        if(object.hasFlag(16384))
            addSimActions((Sim)object, labels, actions);
        else
            addObjectActions(object, labels, actions);
    }

    public void load(DataInputStream in)
    throws IOException
    {
        // Fields are read in exactly the order save writes them. Array lengths come from the
        // current tables and reset arrays, so a save only fits tables of the same sizes.
        for(int i = 0; i < 10; i++)
            personaSlots[0][i] = in.readByte();

        byte traits[] = simTraits[0];
        for(int j = 0; j < 5; j++)
            traits[j] = in.readByte();

        clockMs = in.readInt();
        clockMinutes = in.readInt();
        moneyCents = in.readInt();
        totalEarned = in.readInt();
        peakMood = in.readByte();
        lastCheckDay = in.readShort();
        for(int k = 0; k < itemCounts.length; k++)
            itemCounts[k] = in.readByte();

        for(int l = 0; l < skillLevels.length; l++)
            skillLevels[l] = in.readInt();

        simJobs[0] = in.readByte();
        simRanks[0] = in.readByte();
        dayOff = in.readByte();
        shiftsWorked = in.readShort();
        shiftsSkipped = in.readShort();
        for(int i1 = 0; i1 < lastJobRanks.length; i1++)
            lastJobRanks[i1] = in.readByte();

        jobOffer = in.readByte();
        dayTimer = in.readInt();
        personaIdx = in.readByte();
        activeDream = in.readByte();
        dreamCursor = in.readShort();
        dreamProgress = in.readInt();
        for(int j1 = 0; j1 < activeDreamSlots.length; j1++)
            activeDreamSlots[j1] = in.readByte();

        completedBits = in.readInt();
        flagBits = in.readInt();
        for(int k1 = 0; k1 < dreamTimers.length; k1++)
            dreamTimers[k1] = in.readInt();

        clickCount = in.readShort();
        stressCount = in.readShort();
        for(int l1 = 0; l1 < cooldownSlots.length; l1++)
            cooldownSlots[l1] = in.readInt();

        unlockedMask = in.readInt();
        for(int i2 = 0; i2 < needValues.length; i2++)
            needValues[i2] = in.readInt();

        // Need rates are rebuilt from the buffs just read, as setBuffEntry keeps them.
        AppEngine.fillInts(needRates, 0x10000);
        // Each loaded buff lowers the need rates again, as setBuffEntry would have done.
        for(int j2 = 0; j2 < 6; j2++)
        {
            activeBuffs[j2] = in.readShort();
            buffTimers[j2] = in.readInt();
            short buff = activeBuffs[j2];
            if(buff != -1)
                for(int k2 = 0; k2 < needIndices[buff].length; k2++)
                    needRates[needIndices[buff][k2]] -= needDeltas[buff][k2];
        }

        // Moods are not stored and are rebuilt from the loaded buffs.
        computeMoods();
        int sims = simCount;
        // Only states, flags, scores and trait counters are restored per sim. Relation moods and
        // history keep their current values.
        for(int sim = 1; sim < sims; sim++)
        {
            relationStates[sim] = in.readByte();
            relationFlags[sim] = in.readShort();
            int rsc[] = relationScores[sim];
            for(int k2 = 0; k2 < rsc.length; k2++)
                rsc[k2] = in.readInt();

            byte ctr[] = traitCounters[sim];
            for(int l2 = 0; l2 < ctr.length; l2++)
                ctr[l2] = in.readByte();

        }

        for(int i3 = 0; i3 < 100; i3++)
        {
            persistentKeys[i3] = in.readShort();
            persistentValues[i3] = in.readInt();
            persistentStamps[i3] = in.readInt();
        }

        for(int j3 = 0; j3 < questStates.length; j3++)
        {
            questStates[j3] = in.readByte();
            questStartTimes[j3] = in.readInt();
        }

    }

    public void save(DataOutputStream out)
    throws IOException
    {
        // The write order must match load field for field.
        for(int i = 0; i < 10; i++)
            out.writeByte(personaSlots[0][i]);

        byte traits[] = simTraits[0];
        for(int j = 0; j < 5; j++)
            out.writeByte(traits[j]);

        out.writeInt(clockMs);
        out.writeInt(clockMinutes);
        out.writeInt(moneyCents);
        out.writeInt(totalEarned);
        out.writeByte(peakMood);
        out.writeShort(lastCheckDay);
        for(int k = 0; k < itemCounts.length; k++)
            out.writeByte(itemCounts[k]);

        for(int l = 0; l < skillLevels.length; l++)
            out.writeInt(skillLevels[l]);

        out.writeByte(simJobs[0]);
        out.writeByte(simRanks[0]);
        out.writeByte(dayOff);
        out.writeShort(shiftsWorked);
        out.writeShort(shiftsSkipped);
        for(int i1 = 0; i1 < lastJobRanks.length; i1++)
            out.writeByte(lastJobRanks[i1]);

        out.writeByte(jobOffer);
        out.writeInt(dayTimer);
        out.writeByte(personaIdx);
        out.writeByte(activeDream);
        out.writeShort(dreamCursor);
        out.writeInt(dreamProgress);
        for(int j1 = 0; j1 < activeDreamSlots.length; j1++)
            out.writeByte(activeDreamSlots[j1]);

        out.writeInt(completedBits);
        out.writeInt(flagBits);
        for(int k1 = 0; k1 < dreamTimers.length; k1++)
            out.writeInt(dreamTimers[k1]);

        out.writeShort(clickCount);
        out.writeShort(stressCount);
        for(int l1 = 0; l1 < cooldownSlots.length; l1++)
            out.writeInt(cooldownSlots[l1]);

        out.writeInt(unlockedMask);
        for(int i2 = 0; i2 < needValues.length; i2++)
            out.writeInt(needValues[i2]);

        for(int j2 = 0; j2 < 6; j2++)
        {
            out.writeShort(activeBuffs[j2]);
            out.writeInt(buffTimers[j2]);
        }

        // The player's relationship row is skipped, as in load.
        int sims = simCount;
        for(int sim = 1; sim < sims; sim++)
        {
            out.writeByte(relationStates[sim]);
            out.writeShort(relationFlags[sim]);
            int rsc[] = relationScores[sim];
            for(int k2 = 0; k2 < rsc.length; k2++)
                out.writeInt(rsc[k2]);

            byte ctr[] = traitCounters[sim];
            for(int l2 = 0; l2 < ctr.length; l2++)
                out.writeByte(ctr[l2]);

        }

        for(int i3 = 0; i3 < 100; i3++)
        {
            out.writeShort(persistentKeys[i3]);
            out.writeInt(persistentValues[i3]);
            out.writeInt(persistentStamps[i3]);
        }

        for(int j3 = 0; j3 < questStates.length; j3++)
        {
            out.writeByte(questStates[j3]);
            out.writeInt(questStartTimes[j3]);
        }

    }

    public void setSleeping(boolean sleep)
    {
        sleeping = sleep;
    }

    /**
     * result receives the result bits, a sprite id (-1 for none) and a relation-state sprite (-1 for
     * none). actor and target are sim indices, with 0 being the player. Only player-on-sim actions
     * look up a response row and apply its effects.
     */
    public void performInteraction(int result[], int actor, int target, int action)
    {
        GameScreen gamescreen = game.getGameScreen();
        int bits = 0;
        short stateSprite = -1;
        int flags = actionFlags[action];
        short spriteId;
        boolean stateChanged;
        short option;
        // A sim acting on the player: unless flag 0x80000, bits 35 with sprite 11 for action 19,
        // or 19 with sprite 10. Both sides join the conversation (flag 1), and a stranger actor
        // advances.
        if(target == 0)
        {
            int chosenSprite;
            if((0x80000 & flags) == 0)
            {
                if(action == 19)
                {
                    bits = 35;
                    chosenSprite = 11;
                } else
                {
                    bits = 19;
                    chosenSprite = 10;
                }
            } else
            {
                chosenSprite = -1;
            }
            setRelationFlag(actor, 1);
            setRelationFlag(0, 1);
            stateChanged = advanceRelationIfNew(actor);
            spriteId = (short)chosenSprite;
            option = 0;
        } else
        if(actor != 0)
        {
            if((0x80000 & flags) == 0)
            {
                spriteId = 10;
                bits = 20;
            } else
            {
                spriteId = -1;
            }
            option = 0;
            stateChanged = false;
        } else
        {
            // Player on sim: with no matching response row, nothing applies and the sprite is -1.
            int row = findActionIndex(target, action);
            if(row == -1)
            {
                spriteId = -1;
                option = 0;
                stateChanged = false;
            } else
            {
                boolean discovered = false;
                byte trait = rowTraitFilters[action][row];
                // A row bound to a trait advances that trait's discovery counter. Discovery has
                // its own ticker, so the mood ticker below is suppressed.
                if(trait != -1)
                    discovered = incrementTraitCounter(target, trait);
                short history[] = relationHistory[target];
                // History shifts one place, dropping the oldest entry, and the new action goes at
                // index 0.
                for(int k2 = 9; k2 > 0; k2--)
                    history[k2] = history[k2 - 1];

                history[0] = (short)action;
                // Action flag 0x10 takes the sim out of the conversation. Otherwise both sides are
                // marked as taking part.
                if((flags & 0x10) != 0)
                {
                    clearRelationFlag(target, 1);
                } else
                {
                    setRelationFlag(target, 1);
                    setRelationFlag(0, 1);
                }
                spriteId = rowResponses[action][row];
                Sim targetSim = gamescreen.findSimByTag(target);
                // With no response sprite and the target asleep, the effects are
                // skipped and the result stays neutral.
                boolean skipEffects = spriteId == -1 && targetSim != null && targetSim.isAsleep();
                int delta;
                if(!skipEffects)
                {
                    byte activity = rowActivityDeltas[action][row];
                    byte frequency = rowFrequencyDeltas[action][row];
                    // Activity feeds axis 0 and frequency axis 1. Their sum becomes the result
                    // delta.
                    addRelationScores(target, activity, frequency);
                    delta = activity + frequency;
                    if(frequency > 0)
                        bits = 0x40;
                    int oldMood = dominantRelationMood(target);
                    byte mood = rowMoods[action][row];
                    byte moodDelta = rowMoodDeltas[action][row];
                    int moods[] = relationMoods[target];
                    for(int i4 = 0; i4 < moods.length; i4++)
                    {
                        if(i4 == mood)
                        {
                            moods[mood] += moodDelta << 16;
                            if(moods[mood] > 0xc80000)
                                moods[mood] = 0xc80000;
                            continue;
                        }
                        moods[i4] -= 0xa0000;
                        if(moods[i4] < 0)
                            moods[i4] = 0;
                    }

                    int newMood = dominantRelationMood(target);
                    if(newMood != oldMood && !discovered)
                    {
                        short textId = moodTextIds[newMood];
                        int nameId = getSimNameId(target);
                        game.setStringSlot(-12, textId, nameId);
                        gamescreen.showTicker(-12, -1);
                        // A dominant mood changing to 1, 2 or 8 fulfills dream 16 and sets flag
                        // 0x4000. Moods 2 and 1 also fulfill dreams 17 and 18 with flags 0x40 and
                        // 0x80.
                        if(newMood == 1 || newMood == 2 || newMood == 8)
                        {
                            fulfillDream(16);
                            setRelationFlag(target, 0x4000);
                        }
                        if(newMood == 2)
                        {
                            fulfillDream(17);
                            setRelationFlag(target, 0x40);
                        }
                        if(newMood == 1)
                        {
                            fulfillDream(18);
                            setRelationFlag(target, 0x80);
                        }
                    }
                } else
                {
                    bits = 0;
                    delta = 0;
                }
                option = rowOptions[action][row];
                // Option bit 8 routes the action through applyActionEffect. Action 99 without it
                // still opens the next-rank plot.
                if((option & 8) != 0)
                {
                    stateChanged = applyActionEffect(target, action, option);
                } else
                {
                    if(action == 99)
                    {
                        byte job = simJobs[0];
                        int rank = simRanks[0];
                        if(rank < rankDayMasks[job].length - 1)
                        {
                            rank++;
                            gamescreen.choosePlot(job, rank, false);
                        }
                    }
                    stateChanged = false;
                }
                // Score thresholds take priority. Only when none fires does a stranger advance,
                // unless the action has flag 0x200000.
                if(checkRelationThreshold(target))
                    stateChanged = true;
                else
                if((0x200000 & flags) == 0 && advanceRelationIfNew(target))
                    stateChanged = true;
                if(stateChanged)
                    stateSprite = stateSprites[relationStates[target]];
                int value;
                // With a state sprite the value is bits | 3. Otherwise delta + 3 is clamped to
                // 0..6. Example: activity 2 and frequency 1 give 6, so 0x10 is ORed in. Activity
                // -4 and frequency 0 give 0, so 0x20 is ORed in. The comparison runs after bits
                // are ORed in, so bits 0x40 always lead to 0x10.
                if(stateSprite != -1)
                {
                    value = bits | 3;
                } else
                {
                    delta += 3;
                    value = FixedMath.clamp(delta, 0, 6) | bits;
                }
                if(value < 3)
                    bits = value | 0x20;
                else
                    bits = value | 0x10;
            }
        }
        // A shown sprite with the player taking part adds 20.0 (0x140000) to need 4 and makes the
        // other sim the talk target.
        if(spriteId != -1)
        {
            int partner = -1;
            if(actor == 0)
                partner = target;
            else
            if(target == 0)
                partner = actor;
            if(partner != -1)
            {
                addToNeed(4, 0x140000);
                setTalkSim(partner);
            }
        }
        // Only player actions whose row option has 0x2000 try quests. option is 0 on the other
        // paths.
        if(actor == 0 && (option & 0x2000) != 0)
            tryTriggerQuest(target, action, !stateChanged);
        result[0] = bits;
        result[1] = spriteId;
        result[2] = stateSprite;
    }

    public void buildGiftMenu(short labels[], short actions[], int action)
    {
        short labelId = actionLabelIds[action];
        AppEngine.initMenuNoSelect(labels, labelId);
        AppEngine.initMenuNoSelect(actions, labelId);
        House house = game.getHouse();
        byte counts[] = itemCounts;
        // Lists held items with flag 0x40. Every entry carries the same action id, so entries
        // differ only by position and label.
        for(int item = 0; item < counts.length; item++)
            if(counts[item] > 0 && (house.getItemFlags(item) & 0x40) != 0)
            {
                AppEngine.appendMenuItem(labels, house.getItemNameId(item));
                AppEngine.appendMenuItem(actions, action);
            }

    }

    /**
     * Rebuilds the source menu, collapsing actions whose group has two or more entries into one
     * group entry with action -2. Group 24 is never collapsed. The actions menu is titled 24.
     */
    public void buildGroupedMenu(short labels[], short actions[], short source[])
    {
        AppEngine.initMenuNoSelect(labels, source[1]);
        AppEngine.initMenuNoSelect(actions, 24);
        short labelIds[] = actionLabelIds;
        short groups[] = actionGroups;
        int count = source[0];
        for(int k = 0; k < count; k++)
        {
            short action = source[k + 5];
            short group = groups[action];
            if(group == 24 || countMatchingActions(source, group) < 2)
            {
                AppEngine.appendMenuItem(labels, labelIds[action]);
                AppEngine.appendMenuItem(actions, action);
            } else
            if(!AppEngine.containsValue(labels, group))
            {
                AppEngine.appendMenuItem(labels, group);
                AppEngine.appendMenuItem(actions, -2);
            }
        }

    }

    /**
     * Lists the source menu's actions belonging to group, for opening a collapsed group entry.
     */
    public void buildSubMenu(short labels[], short actions[], short source[], int group)
    {
        AppEngine.initMenuNoSelect(labels, group);
        AppEngine.initMenuNoSelect(actions, group);
        short labelIds[] = actionLabelIds;
        short groups[] = actionGroups;
        int count = source[0];
        for(int l = 0; l < count; l++)
        {
            int action = source[5 + l];
            if(groups[action] == group)
            {
                AppEngine.appendMenuItem(labels, labelIds[action]);
                AppEngine.appendMenuItem(actions, action);
            }
        }

    }

    public boolean isInWindow(int minute, int start, int end)
    {
        // Both ends are inclusive and taken modulo one day. A start after the end wraps past
        // midnight. Example: start 1320 and end 360 include minute 100 but not 700.
        int from = (start + 1440) % 1440;
        int to = (end + 1440) % 1440;
        if(from < to)
            if(minute >= from && minute <= to)
                return true;
            else
                return false;
        if(minute >= from || minute <= to)
            return true;
        else
            return false;
    }

    public boolean canGoToWork(HouseObject object, int sim)
    {
        if(object != null && !matchesJobObject(object, sim))
            return false;
        // Status bits 1 and 2 cover 30 minutes before the shift start to 60 minutes after it.
        return (workStatusOf(sim) & 3) != 0;
    }

    public int getTraitSlotCount(int sim)
    {
        return simTraits[sim].length;
    }

    /**
     * Adding an id first removes the id it supersedes (supersededTraits). Nothing is added when the id
     * is already present or all 5 slots are used.
     */
    public void addTrait(int trait)
    {
        if(traitIndexOf(0, trait) == -1)
        {
            // Removing the superseded trait first may free the slot used just below.
            short superseded = supersededTraits[trait];
            if(superseded != -1)
                removeTrait(superseded);
            int slot = traitIndexOf(0, -1);
            if(slot != -1)
                simTraits[0][slot] = (byte)trait;
        }
    }

    public void removeTrait(int trait)
    {
        int slot = traitIndexOf(0, trait);
        if(slot != -1)
            simTraits[0][slot] = -1;
    }

    public int indexOfSimName(int nameId)
    {
        // The search starts at 1, so the player is never matched.
        return AppEngine.indexOfFrom(nameId, simNameIds, 1);
    }

    public boolean canVisit(int sim)
    {
        byte state = relationStates[sim];
        // State 2, 3 or 4 blocks a visit. The sim must also be off duty (status 8) and outside its
        // pre-shift window (status 0x10).
        return state != 2 && state != 3 && state != 4 && (workStatusOf(sim) & 0x10) == 0 && (workStatusOf(sim) & 8) != 0;
    }

    /**
     * The clock and day timer always run. The cooldown is checked again before each later step
     * because updateBuffs can start it through startCooldown, in which case relations and dreams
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
        // The cooldown counts down by elapsed and never drops below 0.
        if(cooldownActive())
            cooldownTicks = Math.max(cooldownTicks - elapsed, 0);
    }

    public void applyCheat(int cheat)
    {
        // Relationship cheats act on the current talk target.
        int target = talkTarget;
        // The cheats below change skill levels, not needs, despite the local name.
        int needs[] = skillLevels;
        switch(cheat)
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
            // The level is then set to 0x4fffb, just under 5.0, so skillScore reads 4.
            needs[0] = Math.max(needs[0] - 0x10000, 0);
            needs[0] = 0x4fffb;
            break;

        case 14: // '\016'
            // The raise is capped at 5.0 (0x50000), the top score.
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
            // Cheat 24 marks every dream collected and unlocked, then marks the game won.
            for(int j = 0; j < dreamTextIds.length; j++)
            {
                game.markCollected(j);
                game.markUnlocked(j);
            }

            game.markGameWon();
            break;

        case 25: // '\031'
            // Fills every item to its max stack.
            for(int i2 = 0; i2 < itemCounts.length; i2++)
                itemCounts[i2] = (byte)game.getHouse().getItemMaxStack(i2);

            break;
        }
    }

    public int getBuffPhase(int buff)
    {
        return buffPhases[buff];
    }

    public short getTraitNameId(int trait)
    {
        return traitNameIds[trait];
    }

    public int getTraitCount()
    {
        return traitNameIds.length;
    }

    public void setTalkSim(int sim)
    {
        talkTarget = sim;
        // Any call restarts talkTimer, so mood announcements resume for the new target.
        talkTimer = 0;
    }

    public int getStateTextId(int state)
    {
        return stateTextIds[state];
    }

    public int personaFlagsOf(int state)
    {
        return personaFlags[state];
    }

    public int getRelationState(int sim)
    {
        return relationStates[sim];
    }

    public int countRelationState(int state)
    {
        return AppEngine.countByte(state, relationStates);
    }

    public int getActionAppearance(int action)
    {
        return actionAppearances[action];
    }

    public int getActionLabelId(int action)
    {
        return actionLabelIds[action];
    }

    public int getActionFlags(int action)
    {
        return actionFlags[action];
    }

    public int getStepCount(int action)
    {
        return actionSteps[action].length;
    }

    public int dominantRelationMood(int sim)
    {
        // Only positive moods can win, and the first of equal levels is kept. With all moods at 0,
        // mood 3 is returned.
        int best = 0;
        int mood = 3;
        int moods[] = relationMoods[sim];
        for(int l = 0; l < moods.length; l++)
        {
            if(moods[l] > best)
            {
                best = moods[l];
                mood = l;
            }
        }

        return mood;
    }

    public int pickTalkTopic(int action)
    {
        // Maps the action to a phase mask, then picks uniformly among ACTION_WEIGHTS topics whose
        // mask shares a bit. Actions 71, 75, 138 and 139 keep mask 256, and 112 uses -1 to match
        // every topic. Unknown actions assert and fall through to action 19's mask.
        int mask = 256;
        switch(action)
        {
        case 26: // '\032'
            mask = 1;
            break;

        case 27: // '\033'
            mask = 1;
            break;

        case 28: // '\034'
            mask = 16;
            break;

        case 20: // '\024'
            mask = 16;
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
            mask = 1;
            break;

        case 59: // ';'
            mask = 4;
            break;

        case 60: // '<'
            mask = 64;
            break;

        case 61: // '='
            mask = 1;
            break;

        case 62: // '>'
            mask = 1;
            break;

        case 63: // '?'
            mask = 1;
            break;

        case 64: // '@'
            mask = 1;
            break;

        case 65: // 'A'
            mask = 1;
            break;

        case 66: // 'B'
            mask = 1;
            break;

        case 67: // 'C'
            mask = 4;
            break;

        case 68: // 'D'
            mask = 128;
            break;

        case 69: // 'E'
            mask = 512;
            break;

        case 72: // 'H'
            mask = 4;
            break;

        case 73: // 'I'
            mask = 128;
            break;

        case 74: // 'J'
            mask = 512;
            break;

        case 76: // 'L'
            mask = 32;
            break;

        case 77: // 'M'
            mask = 32;
            break;

        case 78: // 'N'
            mask = 32;
            break;

        case 80: // 'P'
            mask = 1;
            break;

        case 81: // 'Q'
            mask = 1;
            break;

        case 85: // 'U'
            mask = 1;
            break;

        case 86: // 'V'
            mask = 1;
            break;

        case 87: // 'W'
            mask = 1;
            break;

        case 88: // 'X'
            mask = 1;
            break;

        case 89: // 'Y'
            mask = 1;
            break;

        case 90: // 'Z'
            mask = 16;
            break;

        case 91: // '['
            mask = 16;
            break;

        case 92: // '\\'
            mask = 16;
            break;

        case 94: // '^'
            mask = 8;
            break;

        case 95: // '_'
            mask = 1;
            break;

        case 96: // '`'
            mask = 1;
            break;

        case 97: // 'a'
            mask = 1;
            break;

        case 98: // 'b'
            mask = 1;
            break;

        case 99: // 'c'
            mask = 1;
            break;

        case 100: // 'd'
            mask = 1;
            break;

        case 101: // 'e'
            mask = 1;
            break;

        case 102: // 'f'
            mask = 1;
            break;

        case 103: // 'g'
            mask = 1;
            break;

        case 112: // 'p'
            mask = -1;
            break;

        case 136: // '\210'
            mask = 1;
            break;

        case 137: // '\211'
            mask = 1;
            break;

        case 140: // '\214'
            mask = 1;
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
            mask = 16;
            break;
        }
        // Example: mask 4 matches topics 1, 2, 8 and 16, and mask 16 matches only 25 and 26.
        int count = 0;
        for(int l3 = 0; l3 < ACTION_WEIGHTS.length; l3 += 2)
            if((ACTION_WEIGHTS[l3 + 1] & mask) != 0)
                count++;

        int pick = game.randomInRange(0, count - 1);
        int index = 0;
        for(int k = 0; k < ACTION_WEIGHTS.length; k += 2)
            if((ACTION_WEIGHTS[k + 1] & mask) != 0)
            {
                if(index == pick)
                    return ACTION_WEIGHTS[k];
                index++;
            }

        // Reached only when no matching entry is found.
        return 195;
    }

    public int getCardId(int card)
    {
        return cardIds[card];
    }

    public int getQuestTextId(int quest)
    {
        return questTextIds[quest];
    }

    public int getQuestRewardTextId(int quest)
    {
        return questRewardTextIds[quest];
    }

    public int getQuestFlags(int quest)
    {
        return questFlags[quest];
    }

    /**
     * Pays the cash reward and takes one of the give item. It then frees the quest (-1), or closes
     * it for good (-2) when bit 1 of its quest flags is set. The new timestamp restarts the
     * 1440-minute wait in tryTriggerQuest.
     */
    public void completeQuest(int quest)
    {
        short cash = questCashRewards[quest];
        // The cash reward goes through addMoney, so money dreams can fire.
        if(cash != 0)
            addMoney(cash);
        short giveItem = questGiveItems[quest];
        if(giveItem != -1)
        {
            // One give item is consumed, asserting that it is held.
            AppEngine.checkCondition(itemCounts[giveItem] > 0, "invalid giving");
            addItemCount(giveItem, -1);
        }
        int state = (questFlags[quest] & 1) != 0 ? -2 : -1;
        questStates[quest] = (byte)state;
        questStartTimes[quest] = clock();
        // Quest 22 also grants one of item 48.
        if(quest == 22)
            addItemCount(48, 1);
    }

    public int getSimNameId(int sim)
    {
        return simNameIds[sim];
    }

    public int getCostType(int sim)
    {
        return costTypes[sim];
    }

    public int getSimFlagBits(int sim)
    {
        return simFlagBits[sim];
    }

    public int getSimHomeStyle(int sim)
    {
        return !hasRelationFlag(sim, 2) ? simHomeStyles[sim] : 0;
    }

    public int jobOf(int sim)
    {
        // After the game is won, sim 10 reports job 4 at its top rank, whatever its table entry
        // says.
        if(sim == 10 && game.isGameWon())
            return 4;
        else
            return simJobs[sim];
    }

    public int rankOf(int sim)
    {
        if(sim == 10 && game.isGameWon())
            return rankTitleIds[4].length - 1;
        else
            return simRanks[sim];
    }

    public byte[] getSpot(int spot)
    {
        return spotList[spot];
    }

    public int currentMinutes()
    {
        // Minute within the current day.
        return roundDownMinutes(clockMinutes);
    }

    /**
     * Counts are capped at the item's max stack. Adding items with item flag 0x800 fulfills dream 27.
     */
    public void addItemCount(int item, int amount)
    {
        int max = game.getHouse().getItemMaxStack(item);
        // Counts are stored as bytes and capped at the max stack.
        itemCounts[item] = (byte)Math.min(max, itemCounts[item] + amount);
        if(amount > 0 && (game.getHouse().getItemFlags(item) & 0x800) != 0)
            fulfillDream(27);
    }

    public void addRelationScores(int sim, int activity, int frequency)
    {
        int scores[] = relationScores[sim];
        // Activity and frequency are whole units shifted to 16.16. Axis 0 is clamped to
        // -30.0..30.0 (0xffe20000..0x1e0000) and axis 1 to -5.0..30.0 (0xfffb0000..0x1e0000).
        int v0 = scores[0] + (activity << 16);
        int v1 = scores[1] + (frequency << 16);
        scores[0] = FixedMath.clamp(v0, 0xffe20000, 0x1e0000);
        scores[1] = FixedMath.clamp(v1, 0xfffb0000, 0x1e0000);
    }

    public void buildUsableItemMenu(short labels[], short actions[], int action)
    {
        short labelId = actionLabelIds[action];
        AppEngine.initMenuNoSelect(labels, labelId);
        AppEngine.initMenuNoSelect(actions, labelId);
        House house = game.getHouse();
        byte counts[] = itemCounts;
        // Lists held items with flag 0x800, each carrying the same action id.
        for(int item = 0; item < counts.length; item++)
            if(counts[item] > 0 && (house.getItemFlags(item) & 0x800) != 0)
            {
                AppEngine.appendMenuItem(labels, house.getItemNameId(item));
                AppEngine.appendMenuItem(actions, action);
            }

    }

    public int dayOfWeekNow()
    {
        return dayOfWeek(clockMinutes);
    }

    public void setJob(int job, int rank)
    {
        // The old job and rank decide the message. The rank is remembered per job for
        // getLastJobRank, and both shift counters restart.
        byte prevJob = simJobs[0];
        byte prevRank = simRanks[0];
        simJobs[0] = (byte)job;
        simRanks[0] = (byte)rank;
        if(job != -1)
            lastJobRanks[job] = (byte)rank;
        shiftsWorked = 0;
        shiftsSkipped = 0;
        if(job != -1)
        {
            // A new job makes today the day off, so getNextWorkStart below skips today.
            if(prevJob != job)
                dayOff = (byte)dayOfWeekNow();
            AppEngine game = this.game;
            GameScreen dialog = game.getGameScreen();
            int messageId;
            // The message is 634 for a new job, 635 for a higher rank in the same job, and 637 for
            // an equal or lower one.
            if(prevJob == job)
            {
                messageId = rank <= prevRank ? 637 : 635;
            } else
            {
                messageId = 634;
            }
            int dayIndex = dayOfWeek(getNextWorkStart(0, clock()));
            // Text 660 is used when the next shift falls on the next weekday, otherwise that
            // weekday's name. The start time and workplace name complete slot -11.
            EncodedString day = game.getStringSlot(dayOfWeek(clock() + 1440) == dayIndex ? 660 : DAY_TEXT_IDS[dayIndex]);
            EncodedString timeText = game.nextBuffer();
            game.appendTime(rankStarts[job][rank]);
            int objectNameId = game.getHouse().getObjectNameId(jobObjectTypes[job]);
            game.setStringSlotTriple(-11, messageId, day, timeText, game.getStringSlot(objectNameId));
            // Mode 4 for a promotion, otherwise 3. Losing the job (-1) shows nothing.
            int mode = prevJob == job && rank > prevRank ? 4 : job != -1 ? 3 : 0;
            final int text = getRankTitleId(job, rank);
            dialog.showTimedMessage(text, -11, mode);
        }
    }

    public void buildInviteMenu(short labels[], short actions[], int action)
    {
        short labelId = actionLabelIds[action];
        AppEngine.initMenuNoSelect(labels, labelId);
        AppEngine.initMenuNoSelect(actions, labelId);
        int style = game.getHouse().getStyleId();
        // Lists known sims living outside the current house style, each with the same action id.
        for(int sim = 1; sim < simCount; sim++)
            if(relationStates[sim] != 0 && getSimHomeStyle(sim) != style)
            {
                AppEngine.appendMenuItem(labels, simNameIds[sim]);
                AppEngine.appendMenuItem(actions, action);
            }

    }

    public boolean allowsInterrupt(int actor, int target, int action)
    {
        if(actor == 0)
        {
            // Player actions are blocked by option 0x1000 on their row. A matching row must exist.
            int row = findActionIndex(target, action);
            int option = rowOptions[action][row];
            return (option & 0x1000) == 0;
        } else
        {
            return true;
        }
    }

    public int getDayNumber()
    {
        // Day 0 begins at minute 840, where resetSimStats starts the clock. Example: minute 2300
        // gives day 1.
        return (clock() - 840) / 1440;
    }

    public void addMoney(int amt)
    {
        moneyCents += amt;
        // Negative amounts add their size to totalEarned. Positive amounts check the 1000 and 5000
        // dreams.
        if(amt < 0)
            totalEarned -= amt;
        else
        {
            if(moneyCents >= 1000)
                fulfillDream(43);
            if(moneyCents >= 5000)
                fulfillDream(62);
        }
    }

    public void setPersistent(int type, int id, int value)
    {
        AppEngine.checkCondition(id >= 0, "invalid id");
        // The key is stored as a short, so type must stay within the short range after the 8-bit
        // shift.
        int key = type << 8 | id;
        int slot = AppEngine.indexOf(key, persistentKeys);
        // A value of 0 removes an existing entry. Otherwise the key's slot or the first free one
        // is written and stamped with the clock.
        if(value == 0 && slot != -1)
        {
            removePersistent(type, id);
        } else
        {
            if(slot == -1)
            {
                slot = AppEngine.indexOf(-1, persistentKeys);
                AppEngine.checkCondition(slot != -1, "no room in persistant object data");
            }
            persistentKeys[slot] = (short)key;
            persistentValues[slot] = value;
            persistentStamps[slot] = clock();
        }
    }

    public boolean isRankOpen(int job, int rank)
    {
        byte gate[] = rankGates[job][rank];
        // Each half needs its requirement value (getRequirementValue) to reach its minimum. The
        // job's sim must also not be in a state with persona flag 2.
        byte req1 = gate[0];
        byte min1 = gate[1];
        if(req1 != -1 && getRequirementValue(req1) < min1)
            return false;
        byte req2 = gate[2];
        byte min2 = gate[3];
        if(req2 != -1 && getRequirementValue(req2) < min2)
        {
            return false;
        } else
        {
            int jobSim = getJobSim(job);
            return (personaFlagsOf(relationStates[jobSim]) & 2) == 0;
        }
    }

    public int getMoney()
    {
        return moneyCents;
    }

    public int getActionPrice(int action)
    {
        int price = 0;
        // Action 125 costs 10. Action 158 costs 15 when the player's rank day mask has bit 2,
        // otherwise 30.
        if(action == 125)
            price = 10;
        else
        if(action == 158)
        {
            int job = jobOf(0);
            price = job != -1 && (getRankDayMask(job, rankOf(0)) & 2) != 0 ? 15 : 30;
        } else
        {
            AppEngine.checkCondition(false, "unknown cost for action");
        }
        return price;
    }

    /**
     * Returns status bits for minute: 8 off duty, 1 within 30 minutes before the shift, 2 during
     * its first hour, and 4 for the rest of the shift. 0x10 is added inside the window ending 60
     * minutes before the shift (or before the day start without a job) and starting 600 minutes
     * earlier.
     */
    public int workStatusAt(int sim, int minute)
    {
        final int day = dayOfWeek(minute);
        final int now = roundDownMinutes(minute);
        int windowEnd = getDayStartTime(sim);
        int windowStart = windowEnd - 600;
        byte job = simJobs[sim];
        int status;
        if(job == -1)
        {
            status = 8;
        }
        else
        {
            byte rank = simRanks[sim];
            short shiftStart = rankStarts[job][rank];
            if(sim == 0 && day == dayOff)
            {
                status = 8;
            }
            else
            {
                // The player's day off lasts only until a check on another day clears it.
                if(sim == 0)
                {
                    dayOff = -1;
                }
                if((DAY_MASKS[day] & rankDayMasks[job][rank]) != 0)
                {
                    short shiftEnd = rankEnds[job][rank];
                    // Example: a shift from 540 to 1020 gives 1 at minute 520, 2 at 560, 4 at 700
                    // and 8 at 1030.
                    status = now < shiftStart - 30 ? 8 : now < shiftStart ? 1 : now < shiftStart + 60 ? 2 : now < shiftEnd ? 4 : 8;
                }
                else
                {
                    status = 8;
                }
            }
            windowEnd = shiftStart - 60;
            windowStart = shiftStart - 11 * 60;
        }
        // Example: a shift start of 540 gives a window of -120..480, which isInWindow wraps to
        // 1320..480, so minute 1380 gets 0x10.
        return isInWindow(now, windowStart, windowEnd) ? status | 0x10 : status;
    }

    public int getTotalEarned()
    {
        return totalEarned;
    }

    public int getDayStartTime(int sim)
    {
        // 480 by default (8:00). Trait 10 moves it to 540 and trait 11 to 420, and trait 10 takes
        // priority.
        int start = 480;
        if(traitIndexOf(sim, 10) != -1)
            start = 540;
        else
        if(traitIndexOf(sim, 11) != -1)
            start = 420;
        return start;
    }

    /**
     * Searches up to 7 days from the day of minute for a scheduled work day. It skips sim 0's day off,
     * and today once the start time has passed. Example: a start of 540 scheduled on day 3 only,
     * asked at minute 600 of day 1, gives the current midnight + 540 + 2 * 1440.
     */
    public int getNextWorkStart(int sim, int minute)
    {
        int job = jobOf(sim);
        AppEngine.checkCondition(job != -1, "Can't get the start time for a slacker");
        int rank = rankOf(sim);
        int dayMask = getRankDayMask(job, rank);
        int shiftStart = getRankStart(job, rank);
        int day = dayOfWeek(minute);
        int today = dayOfWeek(minute);
        // With no other day found, today's weekday comes again in 7 days.
        int days = 7;
        for(int offset = 0; offset < 7; offset++)
        {
            // Each day from today onward is tested. Unscheduled days and the player's day off are
            // skipped, and so is today once its start time has passed.
            day = (today + offset) % 7;
            if((DAY_MASKS[day] & dayMask) == 0 || sim == 0 && day == dayOff)
                continue;
            if(day == today && roundDownMinutes(minute) >= shiftStart)
                continue;
            days = offset;
            break;
        }

        // The result counts from midnight of the current clock day plus the chosen day offset.
        int nextWork = shiftStart + roundDown(clock());
        int result = nextWork;
        if(days != 0)
            result = nextWork + days * 1440;
        return result;
    }

    public int getWakeTime(int sim)
    {
        int now = clock();
        int wake;
        if(sim == 0)
            wake = now + FixedMath.mul(0x10000 - FixedMath.div(needValues[1], 0x640000), 600);
        else
            wake = now + 600;
        // With a job, waking is moved earlier to one hour before the next shift when that falls
        // within the next day.
        if(jobOf(sim) != -1)
        {
            int beforeShift = getNextWorkStart(sim, now) - 60;
            if(beforeShift > now && beforeShift - now < 1440)
                wake = Math.min(beforeShift, wake);
        }
        AppEngine.checkCondition(wake >= now, "can't wake up in the past!");
        return wake;
    }

    public int getRankTitleId(int job, int rank)
    {
        return rankTitleIds[job][rank];
    }

    public boolean isSleeping()
    {
        return sleeping;
    }

    public int getCareerTier()
    {
        // The day number plus every skill score. 15 or more gives tier 2, and 5 or more gives tier
        // 1.
        int total = getDayNumber();

        for(int k1 = 0; k1 < getSkillCount(); k1++)
            total += skillScore(k1);

        return total >= 15 ? 2 : total >= 5 ? 1 : 0;
    }

    public int getRankPay(int job, int rank)
    {
        return rankPays[job][rank];
    }

    public void sleepUntil(int wakeTime)
    {
        int now = clock();
        AppEngine.checkCondition(wakeTime >= now, "Can't wake up *before* we go to sleep!");
        int minutes = wakeTime - now;
        // The clock jumps by the minutes slept, in ms. Need 1 fills (the clamp keeps it at 100.0)
        // and need 2 drops by 10.0. Need 0 drops by 20.0 unless buff 0 is active, and need 3 by
        // 15.0 unless buff 8 is active.
        advanceClock(minutes * 1000);
        addToNeed(1, 0x640000);
        addToNeed(2, 0xfff60000);
        addToNeedUnlessBuff(0, 0xffec0000, 0);
        addToNeedUnlessBuff(3, 0xfff10000, 8);
        startCooldown();
    }

    public int itemCount(int item)
    {
        return itemCounts[item];
    }

    public int getRankDayMask(int job, int rank)
    {
        return rankDayMasks[job][rank];
    }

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

    public int countItem(int count)
    {
        // Counts item types whose count equals the argument.
        return AppEngine.countByte(count, itemCounts);
    }

    public int getRankStart(int job, int rank)
    {
        return rankStarts[job][rank];
    }

    public void markCheckDay()
    {
        lastCheckDay = (short)getDayNumber();
    }

    public int checkMilestone()
    {
        int day = getDayNumber();
        int home = game.getHouse().getUpgradeLevel();
        // At upgrade level 0, day 3 or later returns 777 once (flag 16). At level 1, five days
        // after markCheckDay returns 778 once (flag 32). Otherwise -1.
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

    public int getRankEnd(int job, int rank)
    {
        return rankEnds[job][rank];
    }

    public boolean tryCraft(int recipe)
    {
        House house = game.getHouse();
        int count = house.getIngredientCount(recipe);
        // Every ingredient is checked before any is consumed, so a failed craft changes nothing.
        for(int x = 0; x < count; x++)
            if(itemCount(house.getIngredient(recipe, x)) < 1)
                return false;

        for(int x = 0; x < count; x++)
            addItemCount(house.getIngredient(recipe, x), -1);

        craftedRecipe = recipe;
        return true;
    }

    public int getSkillLevel(int skill)
    {
        return skillLevels[skill];
    }

    public void finishWork()
    {
        final int shiftEnd = getRankEnd(jobOf(0), rankOf(0));
        final int now = currentMinutes();
        int untilEnd = shiftEnd - now;
        // A shift end earlier in the day than now is counted across midnight by adding 1440.
        int minutes = untilEnd < 0 ? untilEnd + 1440 : untilEnd;
        AppEngine.checkCondition(shiftEnd >= now, "Can't knock-off *before* we go to work!");
        advanceClock(minutes * 1000);
        // Need 1 drops by 15.0 unless buff 3 is active. Need 3 drops by 20.0 unless buff 8. Need 5
        // drops by 25.0. Need 2 gains 50.0 when below 35.0 (0x230000), otherwise drops by 15.0.
        // Jobs other than 0 also take 20.0 from need 0 unless buff 0.
        addToNeedUnlessBuff(1, 0xfff10000, 3);
        addToNeedUnlessBuff(3, 0xffec0000, 8);
        addToNeed(5, 0xffe70000);
        int duty = getNeedValue(2) < 0x230000 ? 0x320000 : 0xfff10000;
        addToNeed(2, duty);
        if(jobOf(0) != 0)
        {
            addToNeedUnlessBuff(0, 0xffec0000, 0);
        }
        startCooldown();
    }

    public byte[] getRankGate(int job, int rank)
    {
        return rankGates[job][rank];
    }

    public int getOwnedItemTypeCount()
    {
        return itemCounts.length - AppEngine.countByte(0, itemCounts);
    }

    /**
     * The item id of the index-th item held, in the order getOwnedItemTypeCount counts them.
     */
    public int getOwnedItem(int index)
    {
        // Returns -1 when fewer item types are held, assuming indexOfNthNotByte reports a miss
        // with -1.
        return AppEngine.indexOfNthNotByte(index, itemCounts, 0);
    }

    public int getSkillNameId(int skill)
    {
        return skillNameIds[skill];
    }

    public void addToNeed(int need, int amount)
    {
        int values[] = needValues;
        values[need] += amount;
        // Every need change passes through here and is clamped to 0..100.0.
        values[need] = FixedMath.clamp(values[need], 0, 0x640000);
    }

    public int getCraftedRecipe()
    {
        return craftedRecipe;
    }

    public int getSkillStatFirst(int skill)
    {
        return skillStatCurve[skill][0];
    }

    public void setNeedOffset(int need, int value)
    {
        // The offset is added raw before the halving in updateNeeds.
        needOffsets[need] = value;
    }

    public int getSkillStatSecond(int skill)
    {
        return skillStatCurve[skill][1];
    }

    /**
     * Fulfills 56, 57 or 70 when flag 4, 8 or 16 covers every roomed sim. Flags 512 and 1024 fulfill
     * 52 when either covers all, or when their room counts together reach 3.
     */
    public void setFlagForRoom(int room, int flag)
    {
        // Sims are matched on their raw home style, even those whose getSimHomeStyle reads 0.
        for(int sim = 1; sim < simCount; sim++)
        {
            if(simHomeStyles[sim] == room)
                relationFlags[sim] |= flag;
        }

        int count = countRelationFlag(flag);
        if(count == -1) {
			switch(flag)
			{
			case 4: // '\004'
				fulfillDream(56);
				break;
			case 8: // '\b'
				fulfillDream(57);
				break;
			case 16: // '\020'
				fulfillDream(70);
				break;
			}
		}
        if(flag == 512 || flag == 1024)
            if(count == -1) {
				fulfillDream(52);
			} else {
				// Example: flag 512 covering two homes and flag 1024 one more reach 3, which
				// fulfills dream 52.
				int otherCount = countRelationFlag(flag == 512 ? 1024 : 512);
                if(count + otherCount >= 3) {
					fulfillDream(52);
				}
			}
    }

    public boolean hasItemTwo()
    {
        return itemCount(2) > 0;
    }

    public int getSkillStatThird(int skill)
    {
        return skillStatCurve[skill][2];
    }

    public void setRelationFlag(int sim, int flag)
    {
        // After setting the flag, count holds the sims carrying it. Flag 32 fulfills dream 68 at
        // 4, 64 and 128 fulfill 69 and 58 at 5, and 256 fulfills 59 at 3. The player must never
        // carry these flags.
        relationFlags[sim] |= flag;
        int count = AppEngine.countMaskedShorts(flag, relationFlags, 0);
        switch(flag)
        {
        case 32: // ' '
            AppEngine.checkCondition((relationFlags[0] & flag) == 0, "player shouldn't have slap flag");
            if(count >= 4)
                fulfillDream(68);
            break;

        case 64: // '@'
            AppEngine.checkCondition((relationFlags[0] & flag) == 0, "player shouldn't have insulted flag");
            if(count >= 5)
                fulfillDream(69);
            break;

        case 128: // '\200'
            AppEngine.checkCondition((relationFlags[0] & flag) == 0, "player shouldn't have creeped flag");
            if(count >= 5)
                fulfillDream(58);
            break;

        case 256: // '\u0100'
            AppEngine.checkCondition((relationFlags[0] & flag) == 0, "player shouldn't have watch flag");
            if(count >= 3)
                fulfillDream(59);
            break;
        }
    }

    public boolean hasItemOne()
    {
        return itemCount(1) > 0;
    }

    public int getSkillRankTextId(int skill)
    {
        // The score, 0..5, indexes the skill's six rank texts.
        return skillRankTextIds[skill][skillScore(skill)];
    }

    public boolean hasItemZero()
    {
        return itemCount(0) > 0;
    }

    public boolean hasRelationFlag(int sim, int flag)
    {
        return (relationFlags[sim] & flag) != 0;
    }

    public int getSkillCount()
    {
        return skillNameIds.length;
    }

    public int skillScore(int skill)
    {
        // Whole part of the 16.16 level. Example: 0x28000 gives 2.
        return skillLevels[skill] / 65536;
    }

    public int getStep(int action, int step)
    {
        return actionSteps[action][step];
    }

    public int doWorkShift()
    {
        // Pays the current rank's pay. After the count, every third shift (counts 2, 5, 8 and so
        // on) forgives one skipped shift.
        int pay = getRankPay(jobOf(0), rankOf(0));
        addMoney(pay);
        shiftsWorked++;
        if(shiftsWorked % 3 == 2 && shiftsSkipped > 0)
            shiftsSkipped--;
        return pay;
    }

    public int getCardOutcome(int card, int outcome)
    {
        short text;
        switch(outcome)
        {
        // An unknown outcome asserts and falls through to outcome 0.
        default:
            AppEngine.checkCondition(false, "invalid outcome");
            // fall through

        case 0: // '\0'
            text = outcomeA[card];
            break;

        case 1: // '\001'
            text = outcomeB[card];
            break;

        case 2: // '\002'
            text = outcomeC[card];
            break;

        case 3: // '\003'
            text = outcomeD[card];
            break;
        }
        return text;
    }

    public void trainSkill(int skill)
    {
        int levels[] = skillLevels;
        int score = skillScore(skill);
        if(score < 5)
        {
            // The bonus for the current score is added, but the level may not pass the next whole
            // score. Example: 0x18000 plus 0x10000 would give 0x28000, but it is capped at
            // 0x20000, which is score 2.
            levels[skill] += skillTrainBonus[skill][score];
            int level = levels[skill];
            score++;
            levels[skill] = Math.min(level, score * 65536);
        }
    }

    public int getRequirementValue(int requirement)
    {
        int value = 0;
        // Requirements 0, 1, 5 and 4 read skills 0, 2, 3 and 4. 2 is shifts worked, and 3 counts
        // sims whose state has persona flag 0x10. An unknown requirement asserts and falls through
        // to requirement 0.
        switch(requirement)
        {
        default:
            AppEngine.checkCondition(false, "invalid requirement");
            // fall through

        case 0: // '\0'
            value = skillScore(0);
            break;

        case 1: // '\001'
            value = skillScore(2);
            break;

        case 5: // '\005'
            value = skillScore(3);
            break;

        case 4: // '\004'
            value = skillScore(4);
            break;

        case 2: // '\002'
            value = shiftsWorked;
            break;

        case 3: // '\003'
            for(int k = 1; k < simCount; k++)
                if((personaFlagsOf(relationStates[k]) & 0x10) != 0)
                    value++;

            break;
        }
        return value;
    }

    public void skipWork()
    {
        // The third skipped shift costs the job. doWorkShift forgives skips over time.
        shiftsSkipped++;
        if(shiftsSkipped >= 3)
            setJob(-1, 0);
    }

    /**
     * Effect kinds: 1 promotes and fulfills dream 54, 2 demotes, 3 fires, 4 gives the job's item,
     * and 5 adds 1000.
     */
    public void applyCardOutcome(int card, int outcome)
    {
        byte effect;
        switch(outcome)
        {
        default:
            AppEngine.checkCondition(false, "invalid outcome");
            // fall through

        case 0: // '\0'
            effect = outcomeEffectsA[card];
            break;

        case 1: // '\001'
            effect = outcomeEffectsB[card];
            break;

        case 2: // '\002'
            effect = outcomeEffectsC[card];
            break;

        case 3: // '\003'
            effect = outcomeEffectsD[card];
            break;
        }

        byte job = simJobs[0];
        byte rank = simRanks[0];
        // Promotion and demotion go through setJob with the rank shifted by one. isCardAllowed
        // keeps them inside the rank range.
        switch(effect)
        {
        case 1: // '\001'
            fulfillDream(54);
            setJob(job, rank + 1);
            break;

        case 2: // '\002'
            setJob(job, rank - 1);
            break;

        case 3: // '\003'
            setJob(-1, 0);
            break;

        case 4: // '\004'
        {
            int item;
            // Each job 0..4 maps to its own item.
            switch(job)
            {
            case 0: // '\0'
                item = 21;
                break;

            case 1: // '\001'
                item = 10;
                break;

            case 2: // '\002'
                item = 22;
                break;

            case 3: // '\003'
                item = 32;
                break;

            case 4: // '\004'
                item = 17;
                break;

            default:
                item = -1;
                break;
            }
            addItemCount(item, 1);
            break;
        }

        case 5: // '\005'
            addMoney(1000);
            break;
        }
    }

    public int getRequirementTextId(int requirement)
    {
        // An unknown requirement asserts and falls through to requirement 0's text.
        switch(requirement)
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

    public boolean canPromote()
    {
        int job = jobOf(0);
        int rank = rankOf(0);
        // Promotion needs a next rank, that rank open, and at least 10 shifts worked at the
        // current rank, since setJob restarts the count.
        if(rank < getRankCount(job) - 1)
        {
            rank++;
            if(isRankOpen(job, rank) && shiftsWorked >= 10)
                return true;
        }
        return false;
    }

    public int pickWorkText()
    {
        byte job = simJobs[0];
        // Picks either job text with even odds.
        if(game.getRandomPercent() < 50)
            return jobTextsA[job];
        else
            return jobTextsB[job];
    }

    public int getLastJobRank(int job)
    {
        // One below the last rank held in that job, floored at 0. Example: 3 gives 2. Without a
        // job it is 0.
        return job != -1 ? Math.max(lastJobRanks[job] - 1, 0) : 0;
    }

    public void setPersonaSlot(int slot, int value)
    {
        personaSlots[0][slot] = (byte)value;
    }

    public int getPersonaIdx()
    {
        return personaIdx;
    }

    public int workStatusOf(int sim)
    {
        return workStatusAt(sim, clock());
    }

    public boolean hasRoomFlag(int slot, int flag)
    {
        return (roomFlags[slot] & flag) != 0;
    }

    public int getPersonaCount()
    {
        return personaNameIds.length;
    }

    public int getRankCount(int job)
    {
        return rankTitleIds[job].length;
    }

    public int traitIndexOf(int sim, int trait)
    {
        return AppEngine.indexOf(trait, simTraits[sim]);
    }

    public int getPersonaCost()
    {
        return personaCosts[personaIdx];
    }

    public int getJobNameId(int job)
    {
        // Without a job, text 0x29b is used.
        if(job == -1)
            return 0x29b;
        return jobNameIds[job];
    }

    public boolean isTraitDiscovered(int sim, int trait)
    {
        // Traits the sim lacks are never discovered.
        int index = traitIndexOf(sim, trait);
        if(index != -1)
            return traitCounters[sim][index] >= 3;
        else
            return false;
    }

    public int personaDreamMask()
    {
        return personaDreamMasks[personaIdx];
    }

    public int getJobCooldown(int job)
    {
        return jobCooldowns[job];
    }

    public boolean incrementTraitCounter(int sim, int trait)
    {
        byte counters[] = traitCounters[sim];
        // The trait must be one the sim lists. performInteraction only passes traits that
        // findActionIndex matched.
        final int index = traitIndexOf(sim, trait);
        if(counters[index] < 3)
        {
            counters[index]++;
            // Only the step that reaches 3 shows the discovery ticker (text 412 with name and
            // trait) and returns true. Later calls change nothing.
            if(counters[index] == 3)
            {
                final int anim = getSimNameId(sim);
                final short sprite = traitNameIds[trait];
                game.setStringSlotArgs(-12, 412, anim, sprite);
                game.getGameScreen().showTicker(-12, -1);
                return true;
            }
        }
        return false;
    }

}

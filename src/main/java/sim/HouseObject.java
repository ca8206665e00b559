/*
 * Models one object placed in the house grid. It holds the object's position and facing, its
 * footprint on the terrain, a small array of FrameSequencer sprites, an occupancy mask for sims,
 * and a numeric state whose handler is chosen by the object's category. placeAt fills an instance
 * from the terrain's per-type tables and restores saved status from the SimAgent. Every later
 * state change then goes through applyState to a category handler that picks animations and
 * effects. tick advances timers and sprites, and finished animations lead back into applyState or
 * destroy. saveStatus packs state, age and several flags into one int per style and slot, which
 * placeAt unpacks on the next placement.
 */
package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;

public class HouseObject implements CodeTable, Housing {
  /**
   * Category is looked up in the terrain table by type, so it follows every change of type
   * (plantSeed, uprootPlant). Nearly all branching in this class keys on it.
   */
  public final int getCategory() { return this.getTerrain().getTypeCategory(this.type); }
  /**
   * Static scratch shared by every instance. Its contents hold only until the next method that
   * writes it, such as draw, getAttachedPart, setPlacement or spawnEffect.
   */
  protected static final int[] tmpCoords;
  private static int nextSlot;
  /**
   * Sequence id that spawnEffect emits at each fire point; -1 turns off spawning in
   * updateSpriteTick. For category 16 it is the sequence given to the next fruit sprite.
   */
  private short effectAnim;
  /**
   * Screen offsets added by updateScreenPos. setOffset sets both to one value, while
   * setFootprintOccupancy may set them per axis from the footprint size.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Up to two sims that draw paints over this object when flag 33554432 is set. They are filled by
   * addPostRender and cleared by removePostRender, destroy and placeAt.
   */
  private Sim postRenderA;
  private Sim postRenderB;
  private int type;
  private int slot;
  private short nameId;
  private int flags;
  private int stateFlags;
  /**
   * Meaning depends on category; applyState writes the final value after the handler runs.
   */
  private int state;
  /**
   * Milliseconds since the last applyState. tick adds the raw elapsed value before any scaling,
   * and type 8 uses it for its 1500 lifetime and its text rise.
   */
  private int ticks;
  private int posX;
  private int posY;
  private int direction;
  private byte footW;
  private byte footH;
  private boolean locked;
  /**
   * Grows through addAge and triggers burn or overflow once it passes 300. It is persisted in the
   * low 24 bits of the status.
   */
  private short ageCounter;
  /**
   * Collects elapsed time toward the next one-point age step, which comes every 4000.
   */
  private int timer;
  private boolean needsRecalc;
  private int screenX;
  private int screenY;
  /**
   * A per-spot bit mask when flag 8388608 is set; otherwise 0 when free or -1 when taken whole
   * (see tryOccupy).
   */
  private int occupancy;
  private int moneyAmount;
  /**
   * Anim set id that setQueuedAnim resolves against the current direction, so setDirection can
   * replay it for the new facing. -1 means the base sprite plays a raw sequence that does not
   * turn.
   */
  private short queuedAnim;
  private HitBox hitBox = null;
  protected final GameScreen world;
  protected final AppEngine engine;
  /**
   * Index 0 is the base sprite and always exists from the constructor. Index 1 is an overlay
   * placed at the base's fire points. Index 2 is used by categories 3 and 8, and indices 2 to 9
   * hold fruit for category 16. ensureSprite grows the array on demand.
   */
  private FrameSequencer[] sprites;

  static {
    // From this start value, the first formatResidentsShared call lands on
    // GameScreen.sharedStrings[0]. resetSlotCounter restores the same value.
    HouseObject.nextSlot = -56;
    tmpCoords = new int[10];
  }

  /**
   * With flag 64 the label is a formatted resident string from formatResidents (string slot -10,
   * or 201 when no one lives there); otherwise it is the stored nameId.
   */
  public final int getNameId() {
    return this.hasFlag(64) ? this.formatResidents() : this.nameId;
  }

  /**
   * Category 0 asks the SimAgent for the name of the sim in this slot. Unlike getNameId, flag 64
   * here uses formatResidentsShared, which advances the shared counter on every call.
   */
  public final int getDisplayId() {
    int id;
    if (this.getCategory() == 0) {
      id = this.getSimAgent().getSimNameId(this.getSlot());
    } else if (this.hasFlag(64)) {
      id = this.formatResidentsShared();
    } else if (this.hasFlag(4)) {
      id = 325;
    } else {
      id = this.nameId;
    }
    return id;
  }

  /**
   * Spot offsets come from the terrain per type, index and direction, in grid units. They are
   * added to this object's tile and converted back to world coordinates. Only array[0] and
   * array[1] are written.
   */
  public void computeSpotPosition(final int[] array, final int index) {
    final House terrain = this.getTerrain();
    final int tileX = terrain.toGridColumn(this.getPosX());
    final int tileY = terrain.toGridRow(this.getPosY());
    final int dx = terrain.getSpotX(this.getType(), index, this.getDirection());
    final int dy = terrain.getSpotY(this.getType(), index, this.getDirection());
    array[0] = terrain.toWorldX(tileX + dx);
    array[1] = terrain.toWorldY(tileY + dy);
  }

  public final int getPosX() {
    return this.posX;
  }

  public final int getPosY() {
    return this.posY;
  }

  public final int getType() {
    return this.type;
  }

  public final int getSlot() {
    return this.slot;
  }

  /**
   * State 1 sets state flag 64, shifts the sprite by -15 and frees the footprint tiles; state 0
   * reverses all three. Any other state requests anim set index -1 and leaves the flag as it was.
   */
  private void setDoorState(final int state) {
    this.state = state;
    int newAnim;
    int offset;
    switch (this.state) {
      case 0:
        this.clearStateFlag(64);
        offset = 0;
        newAnim = 0;
        break;
      case 1:
        offset = -15;
        this.addStateFlag(64);
        newAnim = 1;
        break;
      default:
        newAnim = -1;
        offset = 0;
        break;
    }

    this.setDirectionAnim(newAnim);
    // Must come after the flag change above, because the footprint is written or lifted according
    // to the new value of state flag 64.
    this.setFootprintOccupancy(!this.hasStateFlag(64));
    this.setOffset(offset);
  }

  /**
   * An unknown state fails checkCondition and then falls through to the state 0 branch, which
   * clears the effect. State 1 emits effect 44 and shows anim set 1.
   */
  private void setBasinState(final int state) {
    int direction = 0;
    int effect;
    switch (state) {
      default:
        AppEngine.checkCondition(false, "invalid state for basin");
      case 0:
        effect = -1;
        break;
      case 1:
        effect = 44;
        direction = 1;
        break;
    }
    this.setEffectAnim(effect);
    this.setDirectionAnim(direction);
  }

  /**
   * Drives sprite 2 only. State 1 plays 158 at priority 20, states 2 and 3 play 157 and 159 at
   * priority 16, and state 0 stops it. tickBathing later moves 2 to 1 and 3 to 0 when the sprite
   * finishes.
   */
  private void setBathState(final int state) {
    int dir = 1;
    int sprite;
    switch (state) {
      default:
        AppEngine.checkCondition(false, "invalid state for bath");
      case 0:
        sprite = -1;
        break;
      case 1:
        sprite = 158;
        break;
      case 2:
        sprite = 157;
        dir = 0;
        break;
      case 3:
        sprite = 159;
        dir = 0;
        break;
    }
    // Sprite 2 is created here on first use, so the first applyState from placeAt gives every
    // category 3 object a sprite 2.
    final FrameSequencer bath = this.ensureSprite(2);
    if (sprite != -1) {
      bath.setSequence(this.getTerrain().getDirectionalAnim(sprite, this.getDirection()), dir != 0 ? 20 : 16);
    } else {
      bath.setPlaying(false);
    }
  }

  /**
   * State 1 emits effect 42 and shows anim set 1; state 0 clears the effect. Unknown states fall
   * through to 0 after checkCondition fails.
   */
  private void setShowerState(final int state) {
    int direction = 0;
    this.state = state;
    int effect;
    switch (state) {
      default:
        AppEngine.checkCondition(false, "invalid state for shower");
      case 0:
        effect = -1;
        break;
      case 1:
        effect = 42;
        direction = 1;
        break;
    }
    this.setEffectAnim(effect);
    this.setDirectionAnim(direction);
  }

  /**
   * States 1 to 3 map to the same-numbered anim set of this type, turned for the current direction
   * and played on sprite 2. State 0, and any state outside 0 to 3, stops sprite 2. For category 8,
   * tick then moves 2 to 1, and any other finished state to 0.
   */
  public void setLinkedState(final int state) {
    this.state = state;
    int priority = 20;
    int sequence = -1;
    switch (this.state) {
      case 0:
        sequence = -1;
        break;
      case 1:
        sequence = 1;
        break;
      case 2:
        sequence = 2;
        priority = 16;
        break;
      case 3:
        sequence = 3;
        priority = 16;
        break;
    }
    if (sequence != -1) {
      final House terrain = this.getTerrain();
      this.ensureSprite(2).setSequence(terrain.getDirectionalAnim(terrain.getAnimSet(this.getType(), sequence), this.getDirection()), priority);
    } else {
      this.ensureSprite(2).setPlaying(false);
    }
  }

  /**
   * State 0 blocks, shows anim set 0 and has no overlay. State 1 blocks, shows anim set 2 and
   * plays overlay 41 at priority 4. State 2 does not block, shows anim set 1 and plays overlay 41
   * at priority 20.
   */
  private void setTrashcanState(final int state) {
    boolean blocking = false;
    AppEngine.checkCondition(true, "idle state for trashcan must be 0 to match default persistant value");
    int anim;
    switch (state) {
      default:
        AppEngine.checkCondition(false, "invalid state for trashcan");
      case 0:
        this.clearFirstSprite();
        anim = 0;
        blocking = true;
        break;
      case 1:
        this.playSpriteAt(41, 4);
        anim = 2;
        blocking = true;
        break;
      case 2:
        this.playSpriteAt(41, 20);
        anim = 1;
        break;
    }
    // Set before setDirectionAnim so that playAnim reads the new flag 128 and picks priority 20 or
    // 16.
    this.setFlagOrClear(128, blocking);
    this.setDirectionAnim(anim);
  }

  public void setFlagOrClear(final int flag, final boolean set) {
    if (set) {
      this.addStateFlag(flag);
    } else {
      this.clearStateFlag(flag);
    }
  }

  /**
   * Base anim by state: 0 is 269; 2 is 271, or 270 with fruit for fruit trees; 3 is 272; 1 is 273,
   * or 270, with full fruit and an overlay. goToEnd jumps each sequence to its last frame, so a
   * state restored by placeAt shows the finished pose at once.
   */
  private void setPlantState(final int state) {
    this.state = state;
    int anim;
    switch (state) {
      default:
        AppEngine.checkCondition(false, "invalid state for shower");
      case 0:
        anim = 269;
        break;
      case 1: {
        this.spawnFruitSprites(1);
        int fruitAnim = 274;
        anim = 273;
        if (this.isFruitTree()) {
          fruitAnim = 266;
          anim = 270;
        }
        final FrameSequencer fruit = this.ensureSprite(1);
        fruit.setSequence(fruitAnim, 16);
        fruit.goToEnd();
        break;
      }
      case 2:
        if (this.isFruitTree()) {
          this.spawnFruitSprites(0);
          final FrameSequencer fruit = this.ensureSprite(1);
          fruit.setSequence(266, 16);
          fruit.goToEnd();
          anim = 270;
          break;
        }
        anim = 271;
        break;
      case 3:
        anim = 272;
        break;
    }
    // Clearing flag 128 makes playAnim use priority 16.
    this.clearStateFlag(128);
    this.playAnim(anim);
    this.getSprite(0).goToEnd();
  }

  /**
   * The footprint is lifted before the move and written again after it, so the old tiles are
   * released and the new facing's tiles are marked.
   */
  public void rotateInPlace() {
    final int freeDirection = this.findFreeDirection();
    this.setFootprintOccupancy(false);
    this.setPlacement(this.getPosX(), this.getPosY(), freeDirection);
    this.setFootprintOccupancy(true);
  }

  /**
   * Only state 1 is special: it gives effect 42, anim set 1 and no blocking. Every other state,
   * including the 2 that tick requests once the base sprite stops, blocks, has no effect and shows
   * anim set 0.
   */
  private void setCoffeeMachineState(final int state) {
    int direction = 0;
    boolean blocking = true;
    int effect = -1;
    if (state == 1) {
      effect = 42;
      direction = 1;
      blocking = false;
    }
    this.effectAnim = (short) effect;
    this.setFlagOrClear(128, blocking);
    this.setDirectionAnim(direction);
  }

  /**
   * Same mapping as setShowerState.
   */
  private void setStoveState(final int state) {
    int direction = 0;
    this.state = state;
    int effect;
    switch (state) {
      default:
        AppEngine.checkCondition(false, "invalid state for stove");
      case 0:
        effect = -1;
        break;
      case 1:
        effect = 42;
        direction = 1;
        break;
    }
    this.setEffectAnim(effect);
    this.setDirectionAnim(direction);
  }

  public void turnOff() {
    this.applyState(0);
  }

  /**
   * Returns -1 for objects with slot -1; otherwise the stamp the SimAgent keeps for this style and
   * slot. placeAt compares it with clock() to expire the saved state of type 92.
   */
  private int getLastUsedTime() {
    if (this.getSlot() == -1) {
      return -1;
    } else {
      House terrain = this.getTerrain();
      return this.getSimAgent().getPersistentStamp(terrain.getStyleId(), this.getSlot());
    }
  }

  /**
   * Starts use only from state 0 or 3; in states 1 and 2 the call does nothing.
   */
  public void requestUse() {
    if (this.state == 0 || this.state == 3) {
      this.applyState(2);
    }
  }

  /**
   * Packs one int per style and slot. The low 24 bits hold state (type 92 and category 16), ORed
   * in style 0 with ageCounter for aging types. Bit 24 is burn, bit 25 is overflow, and bits 26,
   * 27 and 28 are state flags 16384, 32768 and 65536. Objects with slot -1 are not saved.
   */
  private void saveStatus() {
    if (this.getSlot() != -1) {
      House terrain = this.getTerrain();
      SimAgent agent = this.getSimAgent();
      int status = 0;
      if (this.getType() == 92) {
        status = this.state;
      } else if (this.getCategory() == 16) {
        status = this.state;
      }
      // The burn bit is kept only when type flag 67108864 is set; the overflow bit below likewise
      // needs 134217728.
      if (this.hasFlag(67108864) && this.hasStateFlag(256)) {
        status |= 0x1000000;
      }

      if (this.hasFlag(134217728) && this.hasStateFlag(512)) {
        status |= 0x2000000;
      }

      if (terrain.getStyleId() == 0 && this.hasFlag(201326592)) {
        status |= this.ageCounter;
      }

      if (this.hasStateFlag(32768)) {
        status |= 0x8000000;
      }

      if (this.hasStateFlag(16384)) {
        status |= 0x4000000;
      }

      if (this.hasStateFlag(65536)) {
        status |= 0x10000000;
      }
      agent.setPersistent(terrain.getStyleId(), this.getSlot(), status);
    }
  }

  /**
   * Both state 1 and state 2 go to 3; states 0 and 3 are left alone.
   */
  public void requestStop() {
    if (this.state == 1) {
      this.applyState(3);
    } else if (this.state == 2) {
      this.applyState(3);
    }
  }

  /**
   * Seeds 5 to 9 map to plant types 18, 21, 19, 22 and 20. The new type is written to the terrain
   * slot, nameId is reloaded, and the object starts in state 2 without going through applyState,
   * so ticks is not reset.
   */
  public void plantSeed(final int seed) {
    this.traceEvent("plantSeed");

    final House terrain = this.getTerrain();

    this.type = seedToPlantType(seed);
    terrain.setObjectId(this.getSlot(), this.type);

    this.nameId = (short) terrain.getObjectNameId(this.type);
    this.state = 2;
    this.saveStatus();

    this.clearStateFlag(128);
    // Fruit-tree types get base 270, overlay 266 and effect variant 0; other types show 271 only.
    if (this.isFruitTree()) {
      this.playAnim(270);
      this.playSpriteAt(266, 16);
      this.setEffectAnim(plantTypeToSprite(this.type, 0));
    } else {
      this.playAnim(271);
    }

    this.traceEvent("plantSeeded");
  }

  /**
   * For category 16, idle means no base animation, no overlay playing and a state other than 1;
   * other categories are idle only in state 0.
   */
  public boolean isIdleState() {
    return (this.getCategory() == 16) ? (!this.isBaseSpritePlaying() && !this.hasSprite(1) && this.state != 1) : (this.state == 0);
  }

  public boolean isRunning() {
    return this.state == 1;
  }

  /**
   * State 2 moves to 1 for fruit trees and to 3 otherwise; state 3 moves to 1; other states fail
   * checkCondition and are handled as 2. Reaching 1 fulfills dream 32, plus one more dream for
   * types 21, 19 and 20. Writes state directly, so ticks keeps running.
   */
  public void growPlant() {
    this.traceEvent("plantGrow");

    boolean growBonus;
    switch (this.state) {
      default:
        AppEngine.checkCondition(false, "invalid state for plant growth");
      case 2:
        if (this.isFruitTree()) {
          this.state = 1;
          this.clearStateFlag(128);
          this.playAnim(270);
          this.playSpriteAt(266, 16);
          this.setEffectAnim(plantTypeToSprite(this.getType(), 1));
          growBonus = true;
        } else {
          this.state = 3;
          this.clearStateFlag(128);
          this.playAnim(272);
          growBonus = false;
        }
        break;
      case 3:
        this.state = 1;
        this.clearStateFlag(128);
        this.playAnim(273);
        this.playSpriteAt(274, 16);
        this.setEffectAnim(plantTypeToSprite(this.getType(), 0));
        growBonus = true;
        break;
    }

    if (growBonus) {
      SimAgent agent = this.getSimAgent();
      agent.fulfillDream(32);

      if (this.getType() == 21) {
        agent.fulfillDream(33);
      } else if (this.getType() == 19) {
        agent.fulfillDream(34);
      } else if (this.getType() == 20) {
        agent.fulfillDream(35);
      }
    }

    this.saveStatus();
    this.traceEvent("plantGrowing");
  }

  /**
   * Sprites 0 and 1 run first, then sprite 2. Once sprite 2 stops, state 2 moves on to 1 and state
   * 3 to 0, completing the steps started by setBathState.
   */
  private void tickBathing(final int elapsed) {
    this.updateSpriteTick(elapsed);
    this.updateSprite(elapsed, 2);
    if (!this.hasSprite(2)) {
      if (this.state == 2) {
        this.applyState(1);
      } else if (this.state == 3) {
        this.applyState(0);
      }
    }
  }

  /**
   * Fills fruit sprites from index fruitCount + 1 down to 2, each set to its last frame. With 5
   * fruit that is indices 6, 5, 4, 3 and 2.
   */
  private void spawnFruitSprites(final int variant) {
    final int fruitAnim = plantTypeToSprite(this.getType(), variant);
    final int fruitCount = this.getFruitCount();
    for (int i = fruitCount + 2 - 1, j = 0; j < fruitCount; ++j) {
      final FrameSequencer fruit = this.ensureSprite(i - j);
      fruit.setSequence(fruitAnim, 16);
      fruit.goToEnd();
    }
  }

  /**
   * Fruit sprites 2 to fruitCount + 1 advance before sprites 0 and 1. A fruit sprite set by
   * spawnEffect inside updateSpriteTick is therefore first advanced on the following tick.
   */
  private void updateFruitSprites(final int elapsed) {
    final int fruitCount = this.getFruitCount();
    for (int i = 0; i < fruitCount; ++i) {
      this.updateSprite(elapsed, i + 2);
    }
    this.updateSpriteTick(elapsed);
  }

  /**
   * Otherwise there is room while not every spot bit is set. With 3 spots the full mask is 7, so
   * occupancy 3 (spots 0 and 1 taken) still has room.
   */
  public boolean hasCapacity() {
    if (this.isUnoccupied()) {
      return true;
    } else {
      final int spots = this.getTerrain().getSpotCount(this.getType());
      return this.occupancy < (1 << spots) - 1;
    }
  }

  /**
   * Compares this object with the first other category 4 object in world order. A lower own slot,
   * or no such object, gives 512; a higher own slot gives 1024.
   */
  public int getLayerFlag() {
    final HouseObject[] objects = this.world.getObjects();
    HouseObject other = null;
    int i = 0;
    while (i < objects.length) {
      if (objects[i] != this && objects[i].getCategory() == 4) {
        other = objects[i];
        break;
      }
      ++i;
    }
    return (other != null) ? ((this.getSlot() < other.getSlot()) ? 512 : 1024) : 512;
  }

  /**
   * Linear search for a category 8 object whose attached part is this one. Each candidate's
   * getAttachedPart overwrites tmpCoords.
   */
  public HouseObject getAttachedOwner() {
    final HouseObject[] objects = this.world.getObjects();
    for (int i = 0; i < objects.length; i++) {
      final HouseObject object = objects[i];
      if (object.getCategory() == 8 && object.getAttachedPart() == this) {
        return object;
      }
    }
    return null;
  }

  public static void resetSlotCounter() {
    HouseObject.nextSlot = -56;
  }

  /**
   * Clears whichever of the two entries holds this sim; a sim that was never added changes
   * nothing.
   */
  public void removePostRender(final Sim occupant) {
    if (this.postRenderA == occupant) {
      this.postRenderA = null;
    }
    if (this.postRenderB == occupant) {
      this.postRenderB = null;
    }
  }

  /**
   * Always returns false. Category 10 starts on 150 or 153. It stops on 151 only when
   * hasObjectAt(0, ...) finds nothing at its position. Category 22 switches between the
   * exclusive flags 16384 and 32768.
   */
  public boolean handleEvent(final int action, final Sim occupant) {
    // Type 92 returns to state 0 on action 148. Type 9 is sold through the terrain when it has a
    // slot, and is removed on action 149.
    if (getType() == 92) {
      if (action == 148) {
        applyState(0);
      }
    } else if (getType() == 9) {
      if (action == 149) {
        if (getSlot() != -1) {
          getTerrain().sellObject(getSlot());
        }
        destroy();
      }
    } else if (getCategory() == 10) {
      if (action == 150 || action == 153) {
        applyState(1);
        // The notification goes out only for the sim in slot 0, and only while relation flag (0,
        // 1) is unset.
        if (occupant.getSlot() == 0 && !getSimAgent().hasRelationFlag(0, 1)) {
          world.notifySims(23, occupant, this);
        }
      } else if (action == 151) {
        if (!world.hasObjectAt(0, getPosX(), getPosY())) {
          applyState(0);
        }
      } else if (action == 152 && occupant.getSlot() == 0) {
        world.notifySims(24, occupant, this);
      }
    } else if (getCategory() == 22) {
      if (action == 131) {
        clearStateFlag(16384);
        addStateFlag(32768);
        saveStatus();
      } else if (action == 130) {
        addStateFlag(16384);
        clearStateFlag(32768);
        saveStatus();
      }
    } else if (getCategory() == 16 && action == 112) {
      addStateFlag(65536);
      saveStatus();
    }
    return false;
  }

  /**
   * Flag 128 is cleared first so the anim plays at priority 16. Anims 35 and 36 also set state
   * flag 1, which makes tick drive the sprites with the world's last delta; in this class only
   * placeAt resets it.
   */
  public void setAnimAndOffset(int anim, final int offset) {
    clearStateFlag(128);
    playAnim(anim);
    if (anim == 35 || anim == 36) {
      addStateFlag(1);
    }
    setOffset(offset);
  }

  /**
   * Stores the amount that drawMoneyText shows for type 8; anim 195 and offset 30 are applied to
   * the base sprite as well.
   */
  public void setMoneyAmount(int amount) {
    moneyAmount = amount;
    playAnim(195);
    setOffset(30);
  }

  /**
   * Shows anim set 0 and ages the object by 15, the same age step used by switchOn, switchOff and
   * endCycle.
   */
  public void clearDisplay() {
    this.setDirectionAnim(0);
    this.addAge(15);
  }

  public void startUse() {
    this.applyState(1);
  }

  /**
   * Ages first, then returns to state 0. If addAge crosses 300, the burn or overflow starts and is
   * saved before the state change.
   */
  public void endCycle() {
    this.addAge(15);
    this.applyState(0);
  }

  public void stopUse() {
    this.applyState(0);
  }

  public void startCooking() {
    this.applyState(1);
  }

  public void stopCooking() {
    this.applyState(0);
  }

  private void traceEvent(String eventname) {
  }

  /**
   * 5 for fruit trees and 8 otherwise. Fruit sprite indices 2 to count + 1 and the harvest amount
   * derive from it.
   */
  private int getFruitCount() {
    return this.isFruitTree() ? 5 : 8;
  }

  /**
   * Maps plant types 18 to 22 to fruit sequences. Only 21 and 22 have a separate variant 1; the
   * others ignore variant. Unknown types fail checkCondition and give -1.
   */
  private static final int plantTypeToSprite(final int plantType, final int variant) {
    int sprite;
    switch (plantType) {
      case 18:
        sprite = 263;
        break;
      case 19:
        sprite = 264;
        break;
      case 20:
        sprite = 265;
        break;
      case 21:
        sprite = (variant == 0) ? 261 : 262;
        break;
      case 22:
        sprite = (variant == 0) ? 267 : 268;
        break;
      default:
        AppEngine.checkCondition(false, "invalid plant type");
        sprite = -1;
        break;
    }
    return sprite;
  }

  /**
   * Reads bit 0x10000 of the terrain's per-type flags rather than this.flags, so it follows a type
   * change from plantSeed at once.
   */
  private boolean isFruitTree() {
    return (this.getTerrain().getObjectFlags(this.getType()) & 0x10000) != 0x0;
  }

  /**
   * Unknown seeds fail checkCondition and give -1.
   */
  private static final int seedToPlantType(final int seed) {
    int plantType = 0;
    switch (seed) {
      case 5:
        plantType = 18;
        break;
      case 6:
        plantType = 21;
        break;
      case 7:
        plantType = 19;
        break;
      case 8:
        plantType = 22;
        break;
      case 9:
        plantType = 20;
        break;
      default:
        AppEngine.checkCondition(false, "invalid seed type");
        plantType = -1;
        break;
    }
    return plantType;
  }

  /**
   * Harvest item per plant type; -1 after a failed checkCondition.
   */
  private static final int plantTypeToHarvest(final int plantType) {
    int item = 0;
    switch (plantType) {
      case 18:
        item = 11;
        break;
      case 19:
        item = 13;
        break;
      case 20:
        item = 19;
        break;
      case 21:
        item = 12;
        break;
      case 22:
        item = 15;
        break;
      default:
        AppEngine.checkCondition(false, "invalid plant type");
        item = -1;
        break;
    }
    return item;
  }

  /**
   * The amount is the fruit count, plus 2 while state flag 65536 (set by handleEvent action 112)
   * is present; the flag is used up. Example: a non-fruit-tree with the flag yields 8 + 2 = 10 of
   * its item, and stress grows by the same 10.
   */
  public void harvestPlant() {
    this.traceEvent("plantHarvest");

    final int item = plantTypeToHarvest(this.getType());
    int amount = this.getFruitCount();

    if (this.hasStateFlag(65536)) {
      amount += 2;
      this.clearStateFlag(65536);
    }

    this.getSimAgent().addStress(amount);
    this.getSimAgent().addItemCount(item, amount);
    this.world.setPendingAction(item, amount, 289, 715);

    // Fruit trees become bare type 17; other types drop back to state 3 through applyState, which
    // runs setPlantState(3).
    if (this.isFruitTree()) {
      this.uprootPlant();
    } else {
      this.applyState(3);
    }

    this.clearFruitSprites();
    this.saveStatus();
  }

  /**
   * The hook is fire point 0 of the base sprite's current sequence and frame; category 16 always
   * uses sequence 269, frame 0. The hook is shifted left by 16 into the same fixed-point form as
   * the terrain's screen position, which updateHitBox shifts back. Example: a hook of (2, -38)
   * adds 2 << 16 and -38 << 16.
   */
  public void computeScreenPos(final int[] array) {
    final House terrain = this.getTerrain();
    final FrameSequencer baseSprite = this.getSprite(0);
    int sequence = baseSprite.getSequence();
    int animFrame = baseSprite.getFrame();
    if (this.getCategory() == 16) {
      sequence = 269;
      animFrame = 0;
    }

    int hookX;
    int hookY;
    if (sequence != -1) {
      if (SpriteAnim.getFirePoint(array, sequence, animFrame, 0)) {
        hookX = array[0];
        hookY = array[1];
      } else if (this.hasFlag(16384)) {
        // Objects with flag 16384 and no fire point use a fixed lift of 7 in mode 1 and 38
        // otherwise.
        hookY = 0 - (this.world.isInMode1() ? 7 : 38);
        hookX = 0;
      } else {
        hookY = 0;
        hookX = 0;
      }
    } else {
      hookY = 0;
      hookX = 0;
    }

    array[0] = (hookX << 16) + terrain.isoToScreenX(this.getPosX(), this.getPosY());
    array[1] = terrain.isoToScreenY(this.getPosX(), this.getPosY()) + (hookY << 16);
  }

  /**
   * True when another allowed facing exists, since findFreeDirection returns the current facing
   * when none does.
   */
  public boolean canRotate() {
    return this.findFreeDirection() != this.getDirection();
  }

  /**
   * Everything is drawn relative to the object's pixel position plus the terrain centre. Type 8
   * draws only its money text. Otherwise the order is: base sprite, category 8's sprite 2, overlay
   * 1 at the base's fire point 1 (else 0, else the origin), fruit, category 3's sprite 2, then
   * post-render sims with anim set 1 on top.
   */
  public void draw(Graphics graphics) {
    House terrain = this.getTerrain();
    int[] tmpCoords = HouseObject.tmpCoords;
    int scrollX = terrain.getCenterX();
    int scrollY = terrain.getCenterY();
    int baseX = scrollX + terrain.isoToPixelX(this.getPosX(), this.getPosY());
    int baseY = scrollY + terrain.isoToPixelY(this.getPosX(), this.getPosY());
    if (this.getType() == 8) {
      drawMoneyText(baseX, baseY);
    } else {
      FrameSequencer base = this.getSprite(0);
      base.paint(graphics, baseX, baseY);
      int category = this.getCategory();
      if (category == 8) {
        FrameSequencer linked = this.getSprite(2);
        if (linked != null && linked.isPlaying()) {
          linked.paint(graphics, baseX, baseY);
        }
      }

      FrameSequencer seated = this.getSprite(1);
      int seatedX;
      int seatedY;
      if (seated != null && seated.isPlaying()) {
        if (base.getFirePoint(tmpCoords, 1)) {
          seatedX = tmpCoords[0] + baseX;
          seatedY = tmpCoords[1] + baseY;
        } else if (base.getFirePoint(tmpCoords, 0)) {
          seatedX = tmpCoords[0] + baseX;
          seatedY = tmpCoords[1] + baseY;
        } else {
          seatedY = baseY;
          seatedX = baseX;
        }
        seated.paint(graphics, seatedX, seatedY);
      } else {
        seatedY = baseY;
        seatedX = baseX;
      }

      // Fruit sprite k uses fire point fruitCount + 2 - k of the overlay sequence, matching the
      // slot choice in spawnEffect. With 8 fruit, sprite 9 sits on fire point 1 and sprite 2 on
      // fire point 8. Overlay sequence 195, set by clearFruitSprites, skips all fruit.
      if (category == 16 && seated != null) {
        int sequence = seated.getSequence();
        if (sequence != 195) {
          int fruitCount = this.getFruitCount();
          for (int i = fruitCount - 1; i >= 0; --i) {
            FrameSequencer fruit = this.getSprite(i + 2);
            if (fruit != null) {
              SpriteAnim.getFirePoint(tmpCoords, sequence, fruitCount - i, 0);
              fruit.paint(graphics, tmpCoords[0] + seatedX, tmpCoords[1] + seatedY);
            }
          }
        }
      }

      if (category == 3) {
        // Not null-checked; this relies on setBathState having created sprite 2.
        FrameSequencer bath = this.getSprite(2);
        if (bath.isPlaying()) {
          bath.paint(graphics, baseX, baseY);
        }
      }

      // Sims added through addPostRender are drawn over this object, and frame 0 of anim set 1 for
      // the current facing is then drawn over them.
      if (this.hasFlag(33554432)) {
        if (this.postRenderA != null) {
          this.postRenderA.drawSecondary(graphics);
        }
        if (this.postRenderB != null) {
          this.postRenderB.drawSecondary(graphics);
        }
        SpriteAnim.drawFrame(graphics, terrain.getDirectionalAnim(terrain.getAnimSet(this.getType(), 1), this.getDirection()), 0, baseX, baseY);
      }
    }
  }

  /**
   * Finds the kind 41 object at the spawn point given by the current position and direction. It
   * must run before the object moves, as setPlacement does.
   */
  public HouseObject getAttachedPart() {
    final int[] array = HouseObject.tmpCoords;
    this.computeSpawnPoint(array);
    return this.world.findObjectOfKind(41, array[0], array[1]);
  }

  // The linked spot lies half a tile away, diagonally, depending on facing.
  private void computeSpawnPoint(final int[] array) {
    final int x = this.getPosX();
    final int y = this.getPosY();
    int spotX;
    int spotY;
    int spotDirection;
    if (this.getDirection() == 0) {
      spotY = y - 524288;
      spotX = x + 524288;
      spotDirection = 2;
    } else {
      spotY = y + 524288;
      spotX = x - 524288;
      spotDirection = 3;
    }
    array[0] = spotX;
    array[1] = spotY;
    array[2] = spotDirection;
  }

  /**
   * Categories 15, 22 and 18 show anim set 1. Category 22 gets state flag 32768 only when neither
   * 16384 nor 32768 is set (49152 is both together), and category 8 enters state 2. Every object
   * then gains state flag 64 and 15 age.
   */
  public void switchOn() {
    final int category = this.getCategory();
    if (category == 15 || category == 22 || category == 18) {
      setDirectionAnim(1);
    }
    if (category == 22 && !hasStateFlag(49152)) {
      addStateFlag(32768);
    } else if (category == 8) {
      applyState(2);
    }
    addStateFlag(64);
    addAge(15);
  }

  /**
   * Category 16 is never active while its base sprite or overlay plays; otherwise active means
   * state 1.
   */
  public boolean isActiveState() {
    return (this.getCategory() == 16 && (this.isBaseSpritePlaying() || this.hasSprite(1))) ? false : this.state == 1;
  }

  public void tick(final int elapsed) {
    int delta = elapsed;
    this.ticks += delta;
    // 201326592 covers both the burn and overflow type flags, and 768 covers state flags 256 and
    // 512, so aging pauses while either is active. Example: timer 3900 plus 150 gives 4050, which
    // wraps to 50 and adds one age.
    if (this.hasFlag(201326592) && !this.hasStateFlag(768)) {
      this.timer += delta;
      if (this.timer > 4000) {
        this.timer -= 4000;
        this.addAge(1);
      }
    }
    // Flag 1, set by setAnimAndOffset for anims 35 and 36, drives sprites with the real-time
    // delta. ticks and the age timer above already used the original value.
    if (this.hasStateFlag(1)) {
      delta = this.world.getLastDelta();
    }
    final int type = this.getType();
    final int category = this.getCategory();
    if (category == 3) {
      this.tickBathing(delta);
    } else if (category == 16) {
      this.updateFruitSprites(delta);
    } else {
      this.updateSpriteTick(delta);
      // isBaseSpritePlaying is true while the base sprite is still playing, so these branches
      // fire only once it has stopped.
      if (!this.isBaseSpritePlaying()) {
        if (category == 7) {
          this.applyState(2);
        } else if (this.getType() == 92 && this.state == 2) {
          this.applyState(1);
        }
      }
      if (category == 8) {
        this.updateSprite(delta, 2);
        if (!this.hasSprite(2)) {
          if (this.state == 2) {
            this.applyState(1);
          } else {
            this.applyState(0);
          }
        }
      }
    }
    // Type 7 removes itself once its base animation ends; type 8 removes itself after 1500 ms, the
    // same span as the rise in drawMoneyText.
    if (type == 7) {
      if (this.isBaseSpritePlaying()) {
        return;
      }
      this.destroy();
    } else if (type == 8) {
      if (this.ticks > 1500) {
        this.destroy();
      }
    }
  }

  /**
   * Creates overlay sprite 1 on demand.
   */
  protected void playSpriteAt(final int sequence, final int priority) {
    this.ensureSprite(1).setSequence(sequence, priority);
  }

  /**
   * Indices past the array give null rather than an exception.
   */
  protected FrameSequencer getSprite(final int index) {
    return (index < this.sprites.length) ? this.sprites[index] : null;
  }

  /**
   * Grows the array to index + 1 entries; new sprites start stopped.
   */
  protected FrameSequencer ensureSprite(final int index) {
    if (index >= this.sprites.length) {
      final FrameSequencer[] grown = new FrameSequencer[index + 1];
      System.arraycopy(this.sprites, 0, grown, 0, this.sprites.length);
      this.sprites = grown;
    }
    if (this.sprites[index] == null) {
      final FrameSequencer sprite = new FrameSequencer();
      this.sprites[index] = sprite;
      sprite.setPlaying(false);
    }
    return this.sprites[index];
  }

  /**
   * True only when the sprite exists and its update reports a trigger; updateSpriteTick uses that
   * to fire spawnEffect.
   */
  protected boolean updateSprite(final int elapsed, final int index) {
    final FrameSequencer sprite = this.getSprite(index);
    return sprite != null && sprite.update(elapsed);
  }

  public void setEffectAnim(int anim) {
    this.effectAnim = (short) anim;
  }

  public final SimAgent getSimAgent() {
    return this.engine.getSimAgent();
  }

  /**
   * While overlay 1 plays, its fire points from index 0 are used, offset by base fire point 1, or
   * by (0, -30) under state flag 1024. Otherwise the base's own fire points are used from index 1,
   * skipping point 0. Category 16 places one fruit per call; other categories send every point to
   * world.setObjectTarget.
   */
  protected final void spawnEffect() {
    final int[] coords = HouseObject.tmpCoords;
    final FrameSequencer base = this.getSprite(0);
    FrameSequencer source = this.getSprite(1);
    int first;
    int baseX;
    int baseY;
    if (source != null && source.isPlaying()) {
      if (base.getFirePoint(coords, 1)) {
        baseX = coords[0];
        baseY = coords[1];
        first = 0;
      } else if (this.hasStateFlag(1024)) {
        baseY = -30;
        first = 0;
        baseX = 0;
      } else {
        baseY = 0;
        first = 0;
        baseX = 0;
      }
    } else {
      baseX = 0;
      source = base;
      first = 1;
      baseY = 0;
    }

    final int frameOffset = source.getFirePointCount();
    if (frameOffset > first) {
      final House terrain = this.getTerrain();

      if (this.getCategory() == 16) {
        final int animFrame = source.getFrame();
        // With 8 fruit, frame 1 gives slot 9 and frame 8 gives slot 2. The check keeps the slot
        // inside the range that clearFruitSprites resets.
        final int fruitSlot = this.getFruitCount() + 2 - animFrame;
        AppEngine.checkCondition(fruitSlot >= 2 && fruitSlot <= 9, "too many fruit spawns!");
        this.traceEvent("spawn fruit");
        this.ensureSprite(fruitSlot).setSequence(this.effectAnim, 16);
      } else {
        for (; first < frameOffset; first++) {
          final int x = this.getPosX();
          final int y = this.getPosY();
          final int fixedX = terrain.isoToScreenX(x, y);
          final int fixedY = terrain.isoToScreenY(x, y);
          source.getFirePoint(coords, first);
          // Fire-point pixels are shifted left by 16 to match the fixed-point screen origin, then
          // mapped back to grid coordinates for the target.
          final int pointX = (coords[0] + baseX << 16) + fixedX;
          final int pointY = fixedY + (coords[1] + baseY << 16);
          final int worldX = terrain.screenToGridX(pointX, pointY);
          final int worldY = terrain.screenToGridY(pointX, pointY);
          // Height is the point's lift above the object, positive upward; flag 524288 adds 5.
          int height = -(coords[1] + baseY);
          if (this.hasFlag(524288)) {
            height += 5;
          }
          this.world.setObjectTarget(worldX, worldY, this.effectAnim, height);
        }
      }
    }
  }

  /**
   * Clears state flag 512 and saves before stopping the overlay, so the stored status loses bit
   * 25.
   */
  public void clearOverflow() {
    this.clearStateFlag(512);
    this.saveStatus();
    this.clearFirstSprite();
  }

  /**
   * Sets state flag 512, saves it as bit 25, plays overlay 41 at priority 20 and posts message 9.
   * placeAt calls this when bit 25 was saved.
   */
  public void triggerOverflow() {
    this.addStateFlag(512);
    this.saveStatus();
    this.playSpriteAt(41, 20);
    this.world.onMessage((byte) 9);
  }

  public void setReady() {
    this.applyState(1);
  }

  public void enableDisplay() {
    this.setDirectionAnim(1);
  }

  /**
   * Marks the cached screen position stale; updateScreenPos recomputes it on the next read.
   */
  public void setPosition(final int posX, final int posY) {
    this.needsRecalc = true;
    this.posX = posX;
    this.posY = posY;
  }

  /**
   * For category 8 the attached part is found at the old spawn point before moving. It is then
   * moved to the new spawn point with direction 2 or 3. Looking it up after the move would search
   * the new location and miss it.
   */
  public void setPlacement(final int x, final int y, final int newDirection) {
    HouseObject attachedPart = null;
    if (this.getCategory() == 8) {
      attachedPart = this.getAttachedPart();
    }
    this.setPosition(x, y);
    this.setDirection(newDirection);
    if (attachedPart != null) {
      final int[] tmpCoords = HouseObject.tmpCoords;
      this.computeSpawnPoint(tmpCoords);
      attachedPart.setPlacement(tmpCoords[0], tmpCoords[1], tmpCoords[2]);
    }
    this.updateHitBox();
  }

  /**
   * Starts with one stopped base sprite; type, flags and state are set later by placeAt.
   */
  public HouseObject(final GameScreen world) {
    this.world = world;
    this.engine = AppEngine.getInstance();
    this.sprites = new FrameSequencer[1];
    this.sprites[0] = new FrameSequencer();
  }

  /**
   * Creates a kind 41 actor at the spawn point with direction 2 or 3 and slot -1; getAttachedPart
   * later finds it there.
   */
  private void registerSimSpot() {
    final int[] tmpCoords = HouseObject.tmpCoords;
    this.computeSpawnPoint(tmpCoords);
    this.world.createActor(41, tmpCoords[0], tmpCoords[1], tmpCoords[2], -1);
  }

  /**
   * Picks the larger axis, and ties go to the vertical. dx 3, dy -3 gives 3; dx -5, dy 2 gives 2;
   * dx 0, dy 0 gives 1.
   */
  public void faceTowardDelta(final int dx, final int dy) {
    int direction;
    if (Math.abs(dx) > Math.abs(dy)) {
      direction = ((dx < 0) ? 2 : 0);
    } else {
      direction = ((dy < 0) ? 3 : 1);
    }
    this.setDirection(direction);
  }

  /**
   * Aims at the other object's position, moved back by 1 << 18 for each footprint tile beyond the
   * first in each axis.
   */
  public void alignTo(final HouseObject other) {
    final int extraW = Math.max(other.footW - 1, 0);
    final int extraH = Math.max(other.footH - 1, 0);
    this.faceTowardDelta(other.getPosX() - (extraW << 18) - this.getPosX(), other.getPosY() - (extraH << 18) - this.getPosY());
  }

  /**
   * Faces the sim, then turns to the opposite facing (1 becomes 3) and enters state 2.
   */
  public void attachTo(final Sim occupant) {
    this.world.notifySims(21, occupant, this);
    this.alignTo(occupant);
    this.setDirection((this.direction + 2) % 4);
    this.applyState(2);
  }

  public boolean hasStateFlag(final int flag) {
    return (this.stateFlags & flag) != 0x0;
  }

  /**
   * Type and flags are set before applyState because the category and flag tests read them.
   * stateFlags is reset and flag 128 set, so the first anim plays at priority 20. Saved status
   * then restores state, burn, overflow and age, and categories 10 and 8 create their companion
   * actors.
   */
  public void placeAt(final int type, final int posX, final int posY, final int direction, final int slot) {
    final House terrain = this.getTerrain();
    final SimAgent agent = this.getSimAgent();
    this.setPosition(posX, posY);
    this.setDirection(direction);
    this.type = type;
    this.slot = slot;
    this.flags = terrain.getObjectFlags(type);
    this.stateFlags = 0;
    this.nameId = (short) terrain.getObjectNameId(type);
    this.offsetX = 0;
    this.offsetY = 0;
    this.postRenderA = null;
    this.postRenderB = null;
    this.addStateFlag(128);
    this.occupancy = 0;
    int anim = terrain.getObjectAnim(type);
    final int animSet = terrain.getAnimSet(type, 0);
    // Type 99 takes its anim from the terrain's stage instead of the type table.
    if (type == 99) {
      anim = terrain.getStageAnim();
      AppEngine.checkCondition(animSet == 0, "player house shouldn't have an animset");
    }
    // Anim 195 with an anim set means a directional anim. Other anims play raw with queuedAnim -1,
    // so later turns do not replace them.
    if (anim == 195 && animSet != 0) {
      this.setQueuedAnim(animSet);
    } else {
      this.queuedAnim = -1;
      this.playAnim(anim);
    }
    this.setEffectAnim(-1);
    final int statusFlags = this.getStatusFlags();
    int initialState;
    // Type 9 always starts in state 1; type 92 and category 16 restore the low 24 bits of the
    // saved status.
    if (type == 9) {
      initialState = 1;
    } else if (type == 92) {
      initialState = (statusFlags & 0xFFFFFF);
      // Outside style 0, a saved non-zero state is dropped when more than 1440 clock units have
      // passed since the last stamp. Example: stamp 100 and clock 1600 differ by 1500, so the
      // state becomes 0.
      if (initialState != 0 && terrain.getStyleId() != 0) {
        final int now = agent.clock();
        final int lastUsedTime = this.getLastUsedTime();
        if (lastUsedTime != -1 && now - lastUsedTime > 1440) {
          initialState = 0;
        }
      }
    } else if (terrain.getTypeCategory(type) == 16) {
      initialState = (statusFlags & 0xFFFFFF);
    } else {
      initialState = 0;
    }

    this.applyState(initialState);

    if ((0x1000000 & statusFlags) != 0x0) {
      this.triggerBurn();
    }
    if ((0x2000000 & statusFlags) != 0x0) {
      this.triggerOverflow();
    }
    // Runs after the burn and overflow replay above, so age is restored only when neither is
    // active. A saved age of 0 is replaced by a random start.
    if (this.hasFlag(201326592) && !this.hasStateFlag(768)) {
      this.ageCounter = (short) (statusFlags & 0xFFFFFF);
      this.timer = 0;
      if (this.ageCounter == 0) {
        this.ageCounter = (short) this.engine.randomInRange(0, 100);
      }
    }
    if (this.getCategory() == 10) {
      // 48 pairs with 49, 50 with 51, 52 with 53, and any other type with 47. The companion shares
      // position, direction and slot and gets offset 20.
      final int companionType = (type == 48) ? 49 : ((type == 50) ? 51 : ((type == 52) ? 53 : 47));
      this.world.createActor(companionType, this.getPosX(), this.getPosY(), this.getDirection(), this.getSlot()).setOffset(20);
    }
    if (this.getCategory() == 8) {
      this.registerSimSpot();
    }
    this.updateHitBox();
  }

  public boolean isBaseSpritePlaying() {
    return this.sprites[0].isPlaying();
  }

  /**
   * Objects with slot -1 have no saved data and read as 0, so they start from defaults.
   */
  private int getStatusFlags() {
    if (this.getSlot() == -1) {
      return 0;
    } else {
      final House terrain = this.getTerrain();
      return this.getSimAgent().getPersistentValue(terrain.getStyleId(), this.getSlot());
    }
  }

  /**
   * Placeable when the terrain reports no wall placement for a 1x1 area at this tile and facing,
   * and the type is not 41.
   */
  public boolean isPlaceable() {
    final House terrain = this.getTerrain();
    return !terrain.canPlaceAgainstWall(terrain.toGridColumn(this.getPosX()), terrain.toGridRow(this.getPosY()), 1, 1, this.getDirection()) && this.getType() != 41;
  }

  /**
   * For category 8, state flag 8192 is cleared on the attached part too, so both keep the same
   * value.
   */
  public void clearDirty() {
    this.clearStateFlag(8192);
    if (this.getCategory() == 8) {
      this.getAttachedPart().clearStateFlag(8192);
    }
  }

  public boolean isOccupied() {
    return this.state == 2;
  }

  /**
   * Stores the anim set id and plays its variant for the current direction.
   */
  public void setQueuedAnim(final int anim) {
    this.queuedAnim = (short) anim;
    this.playAnim(this.getTerrain().getDirectionalAnim(anim, this.getDirection()));
  }

  /**
   * The text rises above the anchor as smoothstep eases ticks across 0 to 1500, starting 40 pixels
   * up and scaling a further 30.
   */
  private void drawMoneyText(final int ox, final int oy) {
    final AppEngine game = this.engine;
    final int rise = FixedMath.mul(FixedMath.smoothstep(0, 1500, this.ticks), -30) - 40;
    final EncodedString text = game.nextBuffer();
    game.appendMoney(this.moneyAmount);
    game.drawStringAt(text, 0, ox, oy + rise, 17);
  }

  public final House getTerrain() {
    return this.engine.getHouse();
  }

  /**
   * Returns the walkable spot nearest (x, y) by Manhattan distance, or -1 if there is none. With
   * freeOnly set, spots whose bit is taken are skipped. Spots whose tile holds another occupant are
   * also skipped, unless flag 4194304 is set, which waives only the tile test.
   */
  public int findNearestSpot(final int x, final int y, final boolean freeOnly, final Sim occupant) {
    final House terrain = this.getTerrain();
    final int[] tmpCoords = HouseObject.tmpCoords;
    final int spotCount = terrain.getSpotCount(this.getType());
    if (spotCount > 0) {
      int nearest = -1;
      int bestDistance = Integer.MAX_VALUE;
      for (int i = 0; i < spotCount; ++i) {
        if (!freeOnly || this.isSlotFree(i)) {
          this.computeSpotPosition(tmpCoords, i);
          final int spotX = tmpCoords[0];
          final int spotY = tmpCoords[1];
          if (terrain.isGridOpen(spotX, spotY)) {
            if (freeOnly && !this.hasFlag(4194304)) {
              final int tileX = terrain.toGridColumn(spotX);
              final int tileY = terrain.toGridRow(spotY);
              final Sim[] occupants = this.world.getSims();
              boolean taken = false;
              for (int j = 0; j < occupants.length && !taken; ++j) {
                final Sim other = occupants[j];
                if (other != occupant) {
                  final int otherTileX = terrain.toGridColumn(other.getPosX());
                  final int otherTileY = terrain.toGridRow(other.getPosY());
                  if (otherTileX == tileX && otherTileY == tileY) {
                    taken = true;
                  }
                }
              }
              if (taken) {
                continue;
              }
            }
            final int distance = Math.abs(x - spotX) + Math.abs(y - spotY);
            if (distance < bestDistance) {
              bestDistance = distance;
              nearest = i;
            }
          }
        }
      }
      return nearest;
    }
    return -1;
  }

  public void turnOn() {
    this.applyState(1);
  }

  /**
   * True when any bit of the mask is set, so hasFlag(6) holds for flag 2 or flag 4.
   */
  public boolean hasFlag(final int flag) {
    return (this.flags & flag) != 0x0;
  }

  /**
   * Flag 1 enables hit testing, so adding it builds the hit box at once.
   */
  public void addFlag(final int flag) {
    this.flags |= flag;
    if (flag == 1) {
      this.updateHitBox();
    }
  }

  /**
   * Priority is 20 while state flag 128 is set and 16 otherwise; handlers clear 128 first to get
   * 16.
   */
  public void playAnim(final int sequence) {
    this.getSprite(0).setSequence(sequence, this.hasStateFlag(128) ? 20 : 16);
  }

  /**
   * Categories 15 and 22 are also switched off. Status is saved before the burn sprite
   * starts.
   */
  public void triggerBurn() {
    this.addStateFlag(256);
    switch (this.getCategory()) {
      case 15:
      case 22:
        this.switchOff();
        break;
      default:
        break;
    }
    this.saveStatus();
    this.playSpriteAt(28, 20);
    this.world.onMessage((byte) 8);
  }

  /**
   * Flag 4194304 allows any number of users. Flag 8388608 holds each spot as its own bit and fails if
   * that bit is taken. Otherwise the whole object is taken at once by setting occupancy to -1.
   */
  public boolean tryOccupy(final int spot, final Sim occupant) {
    if (this.hasFlag(4194304)) {
      return true;
    }
    if (this.hasFlag(8388608)) {
      if ((this.occupancy & 1 << spot) == 0x0) {
        this.occupancy |= 1 << spot;
        return true;
      }
    } else if (this.occupancy == 0) {
      this.occupancy = -1;
      return true;
    }
    return false;
  }

  public int getScreenY() {
    this.updateScreenPos();
    return this.screenY;
  }

  /**
   * Recomputes only after setPosition, setDirection, setOffset or setFootprintOccupancy marked the
   * cache stale.
   */
  protected void updateScreenPos() {
    if (this.needsRecalc) {
      this.needsRecalc = false;
      final int baseY = this.getTerrain().isoToPixelY(this.posX, this.posY);
      this.screenX = this.offsetX + baseY;
      this.screenY = baseY + this.offsetY;
    }
  }

  /**
   * Adds fire point 0 of sprite 2 to the object's pixel position. Sprite 2 must exist, as it does
   * for categories 3 and 8 after placeAt.
   */
  public void computeBaseOffset(final int[] array) {
    final House terrain = this.getTerrain();
    final int baseX = terrain.isoToPixelX(this.getPosX(), this.getPosY());
    final int baseY = terrain.isoToPixelY(this.getPosX(), this.getPosY());
    this.getSprite(2).getFirePoint(array, 0);
    array[0] = baseX + array[0];
    array[1] = baseY + array[1];
  }

  /**
   * Turns the object into type 17 in state 0, with base anim 269 and fruit cleared, and saves it.
   * It does not go through applyState, so ticks keeps running.
   */
  public void uprootPlant() {
    this.type = 17;

    this.getTerrain().setObjectId(this.getSlot(), 17);

    this.nameId = (short) this.getTerrain().getObjectNameId(17);
    this.state = 0;

    this.clearFruitSprites();
    this.clearStateFlag(128);
    this.playAnim(269);
    this.saveStatus();
    this.traceEvent("plantUprooted");
  }

  public void clearStateFlag(final int flag) {
    this.stateFlags &= ~flag;
  }

  public int getScreenX() {
    this.updateScreenPos();
    return this.screenX;
  }

  public int getDirection() {
    return this.direction;
  }

  /**
   * Mirrors tryOccupy. Per-spot objects clear the spot's bit; all others drop to 0 whatever was held.
   */
  public void releaseOccupancy(final int spot) {
    if (this.hasFlag(8388608)) {
      AppEngine.checkCondition((this.occupancy & 1 << spot) != 0x0, "releasing already unoccupied flag");
      this.occupancy &= ~(1 << spot);
    } else {
      this.occupancy = 0;
    }
  }

  /**
   * Counts only a sprite that is playing, not one that merely exists.
   */
  public boolean hasSprite(final int index) {
    final FrameSequencer sprite = this.getSprite(index);
    return sprite != null && sprite.isPlaying();
  }

  /**
   * Only style 0 ages. Going past 300 resets the counter to 0 and triggers burn when type flag
   * 67108864 is set, otherwise overflow. Example: 290 + 15 = 305 resets and fires. Status is saved
   * on every call in style 0.
   */
  public void addAge(final int amount) {
    if (this.getTerrain().getStyleId() == 0) {
      this.ageCounter = (short) (this.ageCounter + amount);
      if (this.ageCounter > 300) {
        this.ageCounter = 0;
        if (this.hasFlag(67108864)) {
          this.triggerBurn();
        } else {
          this.triggerOverflow();
        }
      }
      this.saveStatus();
    }
  }

  public void setLocked(final boolean locked) {
    this.locked = locked;
  }

  public boolean canSell() {
    return this.getTerrain().getObjectSellPrice(this.type) > 0;
  }

  public void markDirty() {
    this.addStateFlag(8192);
    if (this.getCategory() == 8) {
      this.getAttachedPart().addStateFlag(8192);
    }
  }

  public boolean isLocked() {
    return this.locked;
  }

  /**
   * Under state flag 2048 sprites run at 1.25 times speed (81920 / 65536), and under 4096 at 0.75
   * (49152 / 65536). A 100 ms step becomes 125 or 75. 2048 takes precedence when both are set.
   */
  protected void updateSpriteTick(int elapsed) {
    if (this.hasStateFlag(2048)) {
      elapsed = FixedMath.mul(elapsed << 16, 81920) >> 16;
    } else if (this.hasStateFlag(4096)) {
      elapsed = FixedMath.mul(elapsed << 16, 49152) >> 16;
    }

    boolean triggered = this.updateSprite(elapsed, 0);
    // The call comes before || so the overlay is updated every tick even when the base already
    // triggered.
    triggered = (this.updateSprite(elapsed, 1) || triggered);
    if (this.effectAnim != -1 && triggered) {
      this.spawnEffect();
    }
  }

  protected void clearFirstSprite() {
    final FrameSequencer sprite = this.getSprite(1);
    if (sprite != null) {
      sprite.setPlaying(false);
    }
  }

  public void addStateFlag(final int flag) {
    this.stateFlags |= flag;
  }

  /**
   * True for objects with any number of users, or when nothing is held.
   */
  public boolean isUnoccupied() {
    return this.hasFlag(4194304) || this.occupancy == 0;
  }

  /**
   * Objects without flag 16 all show label 24.
   */
  public int getLabelId() {
    return this.hasFlag(16) ? this.getNameId() : 24;
  }

  /**
   * Sets sequence 195 rather than stopping the sprites; draw skips all fruit while the overlay
   * holds 195.
   */
  private void clearFruitSprites() {
    this.playSpriteAt(195, 16);
    for (int i = 2; i <= 9; ++i) {
      FrameSequencer image = this.getSprite(i);
      if (image != null) {
        image.setSequence(195, 16);
      }
    }
  }

  /**
   * Tests a touch rectangle reaching 20 left and up and 10 right and down from the point, against
   * the hit box moved by the terrain centre. With a dialog open, type flag 2 or 4 is required;
   * otherwise flag 1.
   */
  public boolean isPointInHitBox(final int x, final int y) {
    if (this.hitBox == null) {
      return false;
    }
    if (AppEngine.isDialogOpen()) {
      if (!this.hasFlag(6)) {
        return false;
      }
    } else if (!this.hasFlag(1)) {
      return false;
    }
    return AppEngine.rectOverlaps(x - 20, y - 20, x + 10, y + 10, this.hitBox.x + this.getTerrain().getCenterX(), this.hitBox.y + this.getTerrain().getCenterY(), this.hitBox.x + this.getTerrain().getCenterX() + this.hitBox.width, this.hitBox.y + this.getTerrain().getCenterY() + this.hitBox.height);
  }

  /**
   * A blocked object offers only item 275. Otherwise items 326, 325 and 324 are added when
   * canRotate, canMove and canSell pass; canMove writes terrain markers as a side effect.
   */
  public void collectMenu(final short[] menu) {
    AppEngine.initMenuNoSelect(menu, this.nameId);
    if (!this.isBlocked()) {
      if (this.canRotate()) {
        AppEngine.appendMenuItem(menu, 326);
      }
      if (this.canMove()) {
        AppEngine.appendMenuItem(menu, 325);
      }
      if (this.canSell()) {
        AppEngine.appendMenuItem(menu, 324);
      }
    } else {
      AppEngine.appendMenuItem(menu, 275);
    }
  }

  public void enableOverlay() {
    this.setDirectionAnim(1);
  }

  public void disableOverlay() {
    this.setDirectionAnim(0);
  }

  /**
   * The object's own footprint is lifted while the rotation mask is read, so its tiles do not
   * block itself, and it is restored on every exit. Candidates run from direction + 1 round to the
   * current direction: from 3 they are 0, 1, 2, 3.
   */
  private int findFreeDirection() {
    final House terrain = this.getTerrain();
    final boolean noFootprint = this.hasFlag(524288);
    if (!noFootprint) {
      this.setFootprintOccupancy(false);
    }
    final int direction = this.getDirection();
    final int tileX = terrain.toGridColumn(this.getPosX());
    final int tileY = terrain.toGridRow(this.getPosY());
    final int allowed = terrain.getRotationMask(this.getType(), tileX, tileY);
    AppEngine.checkCondition(allowed != 0, "object in invalid position");
    int i = 1;
    while (i <= 4) {
      final int candidate = (direction + i) % 4;
      if ((House.rotationFlags[candidate] & allowed) != 0x0) {
        if (!noFootprint) {
          this.setFootprintOccupancy(true);
        }
        return candidate;
      }
      ++i;
    }
    if (!noFootprint) {
      this.setFootprintOccupancy(true);
    }
    return direction;
  }

  /**
   * Lifts the footprint, asks the terrain to mark stand positions for this type, refreshes the
   * world objects, then restores the footprint. More than one position means the object can move.
   */
  public boolean canMove() {
    final House terrain = this.getTerrain();
    this.setFootprintOccupancy(false);
    final int count = terrain.placeStandMarkers(this.getType());
    this.world.updateObjects();
    this.setFootprintOccupancy(true);
    return count > 1;
  }

  /**
   * Objects with flag 524288, or with flag 4 (where type 11 only gets an offset), never touch the
   * grid. Others fill the footprint rectangle that ends at this tile, with width and height
   * swapped for directions 1 and 3.
   */
  public void setFootprintOccupancy(final boolean occupied) {
    if (this.hasFlag(524288)) {
      this.setOffset(5);
    } else if (this.hasFlag(4)) {
      if (this.getType() == 11) {
        this.setOffset(5);
      }
    } else {
      final House terrain = this.getTerrain();
      final int tileX = terrain.toGridColumn(this.getPosX());
      final int tileY = terrain.toGridRow(this.getPosY());
      int width = terrain.getFootprintWidth(this.getType());
      int height = terrain.getFootprintHeight(this.getType());
      if (this.getDirection() == 1 || this.getDirection() == 3) {
        final int swap = width;
        width = height;
        height = swap;
      }
      int raiseFlag;
      int keepMask;
      if (occupied) {
        if (this.getCategory() == 10) {
          raiseFlag = 32;
          keepMask = 255;
        } else if (this.getType() == 116) {
          keepMask = -129;
          raiseFlag = 0;
        } else {
          raiseFlag = 128;
          keepMask = 255;
        }
      } else {
        // -161 is ~(128 | 32), which clears both marks that occupied placement can set.
        keepMask = -161;
        raiseFlag = 0;
      }
      terrain.fillRect(tileX - width + 1, tileY - height + 1, width, height, keepMask, raiseFlag);
      this.footW = (byte) width;
      this.footH = (byte) height;
      if (this.hasFlag(16777216)) {
        this.setOffset(-10);
      } else if (this.hasFlag(8)) {
        this.setOffset(0);
      } else if (this.getCategory() == 14 || this.getCategory() == 12) {
        this.setOffset(20);
      } else if (width != 0 && height != 0) {
        // The default offset scales with footprint size: width 2 and height 3 give offsetX -12 and
        // offsetY -20.
        this.offsetX = width * -8 + 4;
        this.offsetY = height * -8 + 4;
      }
      this.needsRecalc = true;
    }
  }

  /**
   * Tests the spot's bit of occupancy. An object taken whole (-1) has every bit set.
   */
  public boolean isSlotFree(final int spot) {
    return (this.occupancy & 1 << spot) == 0x0;
  }

  /**
   * Any held spot blocks. A free object is still blocked when flag 262144 is set and a bench top
   * lies on one of its footprint tiles, or when any sim targets it.
   */
  private boolean isBlocked() {
    if (this.occupancy == 0) {
      if (this.hasFlag(262144)) {
        final House terrain = this.getTerrain();
        final int type = this.getType();
        int width = terrain.getFootprintWidth(type);
        int height = terrain.getFootprintHeight(type);
        if (this.getDirection() == 1 || this.getDirection() == 3) {
          final int swap = width;
          width = height;
          height = swap;
        }
        final int tileX = terrain.toGridColumn(this.getPosX());
        final int tileY = terrain.toGridRow(this.getPosY());
        for (int i = 0; i < width; ++i) {
          for (int j = 0; j < height; ++j) {
            if (terrain.hasBenchTopAt(tileX - i, tileY - j)) {
              return true;
            }
          }
        }
      }
      final Sim[] occupants = this.world.getSims();
      for (int i = 0; i < occupants.length; ++i) {
        if (occupants[i].getTarget() == this) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Holds at most two; a third fails checkCondition and is not stored.
   */
  public void addPostRender(final Sim postRender) {
    if (this.postRenderA == null) {
      this.postRenderA = postRender;
    } else if (this.postRenderB == null) {
      this.postRenderB = postRender;
    } else {
      AppEngine.checkCondition(false, "can't have three post-render targets");
    }
  }

  /**
   * Undoes triggerBurn's flag and overlay, saving so bit 24 is cleared.
   */
  public void clearBurn() {
    this.clearStateFlag(256);
    this.saveStatus();
    this.clearFirstSprite();
  }

  /**
   * Mirror of switchOn: categories 15, 22 and 18 show anim set 0, category 8 goes to state 3, and
   * state flag 64 is cleared. Age still rises by 15.
   */
  public void switchOff() {
    int category = getCategory();
    if (category == 15 || category == 22 || category == 18) {
      setDirectionAnim(0);
    }
    if (category == 8) {
      applyState(3);
    }
    clearStateFlag(64);
    addAge(15);
  }

  /**
   * Category 8 removes its attached part first; the post-render links are dropped after removal.
   */
  public void destroy() {
    if (this.getCategory() == 8) {
      this.getAttachedPart().destroy();
    }
    this.world.removeUnit(this);
    this.postRenderA = null;
    this.postRenderB = null;
  }

  /**
   * Picks one of the type's anim sets by index; setQueuedAnim then turns it for the current
   * facing.
   */
  public void setDirectionAnim(int index) {
    setQueuedAnim(getTerrain().getAnimSet(getType(), index));
  }

  /**
   * An unchanged direction does nothing, so the queued anim is not restarted.
   */
  public void setDirection(int direction) {
    if (this.direction != direction) {
      this.needsRecalc = true;
      this.direction = direction;
      if (this.queuedAnim != -1) {
        setQueuedAnim(this.queuedAnim);
      }
    }
  }

  public void setOffset(final int offset) {
    this.offsetX = offset;
    this.offsetY = offset;
    this.needsRecalc = true;
  }

  /**
   * Every state change goes through here. The category handler runs first, then state is
   * overwritten with the requested value and ticks restart at 0. So a state set inside a handler
   * never survives. Only type 92 writes its status to the SimAgent at this point.
   */
  protected final void applyState(final int state) {
    final int category = this.getCategory();
    if (category == 2) {
      this.setBasinState(state);
    } else if (category == 3) {
      this.setBathState(state);
    } else if (category == 7) {
      this.setCoffeeMachineState(state);
    } else if (category == 8) {
      this.setLinkedState(state);
    } else if (category == 10) {
      this.setDoorState(state);
    } else if (category == 17) {
      this.setShowerState(state);
    } else if (category == 19) {
      this.setStoveState(state);
    } else if (category == 16) {
      this.setPlantState(state);
    } else if (this.getType() == 92) {
      this.setTrashcanState(state);
    }
    this.state = state;
    this.ticks = 0;
    if (this.getType() == 92) {
      this.saveStatus();
    }
  }

  /**
   * The box needs type flag 2, or flag 1 with a slot other than 0. On false any existing box is
   * kept. The box is 60 by 60 and centred on the hook from computeScreenPos, shifted back from
   * fixed point by 16.
   */
  protected boolean updateHitBox() {
    if (!this.hasFlag(2)) {
      if (!this.hasFlag(1)) {
        return false;
      }
      if (this.getSlot() == 0) {
        return false;
      }
    }
    final int[] pos = new int[2];
    this.computeScreenPos(pos);
    if (this.hitBox == null) {
      this.hitBox = new HitBox();
    }
    this.hitBox.x = (pos[0] >> 16) - 30;
    this.hitBox.y = (pos[1] >> 16) - 30;
    this.hitBox.width = 60;
    this.hitBox.height = 60;
    return true;
  }

  /**
   * Finds up to two sims whose home style is this type's map index. With none, returns string id
   * 201. Otherwise it writes template 202 or 203 with the names into string slot -10 and returns
   * -10; sim 0 uses the active save name.
   */
  private final int formatResidents() {
    final int house = this.getTerrain().indexOfMapObjectType(this.getType());
    final SimAgent agent = this.getSimAgent();
    final int simCount = agent.getSimCount();
    int second = -1;
    int first = -1;
    for (int i = 0; i < simCount; i++) {
      if (agent.getSimHomeStyle(i) == house) {
        if (first == -1) {
          first = i;
        } else if (second == -1) {
          second = i;
        } else {
          AppEngine.checkCondition(false, "argh, three sims in the one house!");
        }
      }
    }
    int result;
    if (first == -1 && second == -1) {
      result = 201;
    } else {
      final AppEngine game = this.engine;
      EncodedString firstName;
      if (first == 0) {
        firstName = game.getActiveSaveName();
      } else {
        firstName = game.getStringSlot(agent.getSimNameId(first));
      }
      if (second == -1) {
        game.setStringSlotText(-10, 202, firstName);
      } else {
        game.setStringSlotPair(-10, 203, firstName, game.getStringSlot(agent.getSimNameId(second)));
      }
      result = -10;
    }
    return result;
  }

  /**
   * Each call advances the static counter, even when it returns 201. The string goes to
   * GameScreen.sharedStrings[nextSlot + 55]. From the reset value -56, the first call returns
   * -55 and fills index 0. Only resetSlotCounter rewinds the counter.
   */
  private final int formatResidentsShared() {
    HouseObject.nextSlot++;
    final int house = this.getTerrain().indexOfMapObjectType(this.getType());
    final SimAgent agent = this.getSimAgent();
    final int simCount = agent.getSimCount();
    int second = -1;
    int first = -1;
    for (int i = 0; i < simCount; i++) {
      if (agent.getSimHomeStyle(i) == house) {
        if (first == -1) {
          first = i;
        } else if (second == -1) {
          second = i;
        } else {
          AppEngine.checkCondition(false, "argh, three sims in the one house!");
        }
      }
    }
    int result;
    if (first == -1 && second == -1) {
      result = 201;
    } else {
      final AppEngine game = this.engine;
      EncodedString firstName;
      if (first == 0) {
        firstName = game.getActiveSaveName();
      } else {
        firstName = game.getStringSlot(agent.getSimNameId(first));
      }
      if (second == -1) {
        GameScreen.sharedStrings[HouseObject.nextSlot + 55] = game.getStringSlot(202).formatWithOne(firstName);
      } else {
        final EncodedString secondName = game.getStringSlot(agent.getSimNameId(second));
        GameScreen.sharedStrings[HouseObject.nextSlot + 55] = game.getStringSlot(203).formatWith(new EncodedString[] {firstName, secondName});
      }
      result = HouseObject.nextSlot;
    }
    return result;
  }
}

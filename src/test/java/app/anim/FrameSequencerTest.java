/*
 * Plays the two-frame anim 555 from the loaded game data and checks how update advances, stops and
 * loops the frames as milliseconds pass.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdksdk.SDKMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Anim 555 of the game's anims has two frames of 500 ms. */
@RunWith(RobolectricTestRunner.class)
public class FrameSequencerTest {

    private static final int TWO_FRAMES = 555;

    private FrameSequencer playing(final int flags) {
        Robolectric.buildActivity(SDKMIDlet.class).create();
        final ImageLoader loader = new ImageLoader();
        assertTrue(SpriteAnim.loadFrameTable(loader));
        assertTrue(SpriteAnim.loadAnims(loader));
        final FrameSequencer sequencer = new FrameSequencer();
        sequencer.setSequence(TWO_FRAMES, flags);
        return sequencer;
    }

    @Test
    public void stopsOnTheLastFrameCarryingTheTimeOver() {
        final FrameSequencer sequencer = playing(0);
        // After 400 ms the sequencer stays on frame 0, and 200 more makes 600, moving to frame 1
        // with 100 ms carried. Adding 350 makes 450, still short, and 100 more reaches 550 on the
        // last frame, which stops play there.
        assertFalse(sequencer.update(400));
        assertTrue(sequencer.update(200));
        assertEquals(1, sequencer.getFrame());
        assertFalse(sequencer.update(350));
        assertTrue(sequencer.update(100));
        assertEquals(1, sequencer.getFrame());
        assertFalse(sequencer.isPlaying());
        // Once play has stopped, update reports no change however much time passes.
        assertFalse(sequencer.update(1000));
    }

    @Test
    public void loopsBackToTheFirstFrame() {
        final FrameSequencer sequencer = playing(4);
        // With flags 4, two updates of 501 ms step to frame 1 and then wrap to 0 while play goes
        // on.
        sequencer.update(501);
        sequencer.update(501);
        assertEquals(0, sequencer.getFrame());
        assertTrue(sequencer.isPlaying());
        sequencer.setSequence(TWO_FRAMES, 4);
        assertEquals(0, sequencer.getFrame());
        // Setting the same sequence again restarts at frame 0, even after the frame was set to 5.
        sequencer.setFrame(5);
        sequencer.setSequence(TWO_FRAMES, 4);
        assertEquals(0, sequencer.getFrame());
    }
}

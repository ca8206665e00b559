package app.anim;

import com.ea.sdksdk.Graphics;

/**
 * FrameSequencer plays one sprite animation sequence frame by frame.
 */
public final class FrameSequencer
{
    /**
     * -1 means no sequence: paint() draws nothing and getFrameCount() returns 0 without a lookup.
     */
    private int sequence;

    private int frame;

    /** 
     * Time spent in the current frame. Once it gets past this frame's
     * length, we should move onto the next frame
     */
    private int elapsed;

    /** Bit 2: playing, bit 4: looping, bit 8: playing in reverse */
    private int flags;
    
    /**
     * Starts with no sequence and no flags, so update() returns false until setSequence() or
     * setPlaying(true) is called.
     */
    public FrameSequencer()
    {
        sequence = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.flags = 0;
    }

    /**
     * Moves the sprite on to the next frame in the current sequence.
     * Does no checks; update() decides when to call it.
     */
    public final void advance()
    {
        // figure out if we need to move onto the next frame
        elapsed -= SpriteAnim.getKey(sequence, frame);

        // The time beyond the frame's length carries into the next frame. For example, a key of
        // 100 and an elapsed of 130 leave 30.
        if (elapsed < 0)
        {
            elapsed = 0;
        }

        // move onto next frame
        frame++;

        // handle case where we wrap back to start of list
        if (frame >= SpriteAnim.getFrameCount(sequence))
        {
            if ((flags & 4) != 0)
            {
                // looping set to true
                frame = 0;
            }
            else
            {
                // looping set to false
                // do not return to start of frame list
                // and stop playing/looping
                frame = SpriteAnim.getFrameCount(sequence) - 1;
                // -3 is ~2, so this clears only the playing bit and keeps the looping and reverse
                // bits.
                flags &= -3;
            }
        }
    }

    /**
     * Switches to a new sequence in progress. Overwrites existing sequence.
     * Set flag 16 and it will restart the sequence if it's already playing.
     * 
     * If sequence does not need start from the beginning, assumes the sequence
     * is still the same and preserve current frame. If the frame is
     * greater than the last, set to first. If less than zero, set to last frame
     * 
     * @param sequence the sequence to change to
     * @param flags sequence flags such as loop, play, etc
     */
    public void setSequence(int sequence, int flags)
    {
        // Without bit 16, asking for the sequence already set keeps the current frame and elapsed
        // time.
        boolean forceSequence = (flags & 16) != 0;
        if  (!forceSequence && this.sequence == sequence)
        {
            // frame was changed after ended, need to move on
            if (frame >= SpriteAnim.getFrameCount(this.sequence))
            {
                // Brings a frame set past the end with setFrame() back to the first frame.
                frame = 0;
            }
            else if (frame < 0)
            {
                // backtracking onto prev frames
                frame = SpriteAnim.getFrameCount(this.sequence) - 1;
            }
        }
        else
        {
            // new/forced sequence
            // set the sequence and reset the frame
            // unless the current flags run in reverse

            this.sequence = sequence;

            // This tests the flags from before this call, which are replaced at the end. The
            // stored flags keep only bit 4 of the argument, so bit 8 is clear afterwards.
            if ((this.flags & 8) != 0)
            {
                // playing in reverse
                frame = SpriteAnim.getFrameCount(this.sequence) - 1;

            }
            else
            {
                frame = 0;
            }
            // Elapsed is reset only for a new or forced sequence. The same-sequence path keeps it.
            elapsed = 0;
        }

        // keep only the loop bit of the passed flags and turn playing on
        this.flags = (flags & 4) | 3;
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        if (sequence >= 0) // sequence has a graphic assoc with it
        {
            SpriteAnim.drawFrame(graphics, sequence, frame, x, y);
        }
    }

    /**
     * Allows our client code to set whether or not the animation
     * is playing
     * @param playing if true, animation is playing
     */
    public final void setPlaying(boolean playing)
    {
        if (playing)
        {
            flags |= 2;
        }
        else
        {
            flags &= ~2;
        }
    }

    /**
     * If the animation is currently configured as a playing animation,
     * check to see if it needs to step forward or backwards depending
     * on the frame animation's reverse setting
     *
     * @param dt time passed since the last update
     * @return true if a frame advanced has occured, false otherwise
     */
    public final boolean update(int dt)
    {
        // When the playing bit is clear, dt is not added to elapsed.
        if ((flags & 2) == 0)
        {
            return false;
        }

        elapsed += dt;

        // The test is strict, so a frame lasts until elapsed exceeds its key. At most one frame
        // step is taken per call, and the leftover time stays in elapsed.
        if (elapsed > SpriteAnim.getKey(sequence, frame))
        {
            // elapsed time is greater than the current frame's length
            // need to advance to the next or previous frame as appropriate

            // reverse bit is set to true so we should be moving backwards
            if ((flags & 8) != 0)
            {
                retreat();
                return true;
            }
            else
            {
                advance();
                return true;
            }

        }
        return false;
    }

    /**
     * Looks up point data of the current sequence and frame
     * through SpriteAnim.getFirePoint.
     * @param point the array passed on to the lookup
     * @param index the index passed on to the lookup
     * @return the result of the lookup
     */
    public final boolean getFirePoint(int[] point, int index)
    {
        // The result and any changes to point come only from SpriteAnim.getFirePoint for the
        // current sequence and frame.
        return SpriteAnim.getFirePoint(point, sequence, frame, index);
    }

    /**
     * Moves the sprite onto the previous frame in the current sequence.
     * Assumes no checks
     */
    public final void retreat()
    {
        // figure out if we need to move back a frame
        elapsed -= SpriteAnim.getKey(sequence, frame);

        if (elapsed < 0)
        {
            elapsed = 0;
        }

        // move onto previous frame
        frame--;

        // handle case where we wrap back to end of list
        if (frame <= 0)
        {
            // Reaching frame 0 already counts as the end here. When looping, the step from frame 1
            // goes to the last frame.
            if ((flags & 4) != 0)
            {
                frame = SpriteAnim.getFrameCount(sequence) - 1;
            }
            else
            {
                frame = 0;
                // When not looping, the sequence stops on frame 0 and the playing bit is cleared.
                flags &= -3;
            }
        }
    }

    /**
     * No range check is done here. setSequence() with the same sequence brings an out-of-range
     * frame back into range.
     */
    public final void setFrame(int frame)
    {
        this.frame = frame;
    }

    public final int getSequence()
    {
        return sequence;
    }

    public final int getFrame()
    {
        return frame;
    }

    public final int getFrameCount()
    {
        return sequence == -1 ? 0 : SpriteAnim.getFrameCount(sequence);
    }

    public final int getFirePointCount()
    {
        return SpriteAnim.getFirePointCount(sequence, frame);
    }

    public final boolean isPlaying()
    {
        return ((flags & 2) != 0);
    }

    public final boolean isLooping()
    {
        return ((flags & 4) != 0);
    }

    /**
     * Moves playhead to last frame.
     * If the animation is not looping, stop playing
     */
    public final void goToEnd()
    {
        // With no sequence the frame count is 0, so the max keeps the frame at 0 instead of -1.
        frame = Math.max(0, getFrameCount() - 1);
        if (!this.isLooping())
        {
            this.setPlaying(false);
        }
    }
}

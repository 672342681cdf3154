/*
 * Stand-in for the phone's com.nokia.mid.sound.Sound (not served by any registry): a plain tone
 * of a frequency and length, handed on to MIDP's Manager.playTone.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound
{
    private int note;
    private int duration;
    private int volume = 100;

    public Sound(int freq, long duration)
    {
        init(freq, duration);
    }

    public void init(int freq, long duration)
    {
        // MIDI note 69 is 440 Hz, twelve notes an octave.
        this.note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
        this.duration = (int) duration;
    }

    public void setGain(int gain)
    {
        // The phone takes 0..255, MIDP 0..100.
        this.volume = gain * 100 / 255;
    }

    /**
     * Plays once; the phone's Sound repeats the tone loop times.
     */
    public void play(int loop)
    {
        try
        {
            Manager.playTone(note, duration, volume);
        }
        catch (MediaException e)
        {
            // A phone without a tone generator stays silent.
        }
    }
}

/*
 * Plain holder for equalizer state, with five slider positions.
 */
package mx.renralia.mxstar;

public class EqualizerSettings {

    public short bassStrength;
    public int[] seekbarpos = new int[5];
    public int presetPos;

    public short reverbPreset;

}

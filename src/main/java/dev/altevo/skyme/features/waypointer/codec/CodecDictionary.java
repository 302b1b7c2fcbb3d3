/*
 * Holds a fixed block of text whose UTF-8 bytes are exposed as a shared dictionary array.
 */
package dev.altevo.skyme.features.waypointer.codec;

import java.nio.charset.StandardCharsets;

/** Fixed dictionary text shared by the codecs. */
public final class CodecDictionary {
    private static final String RAW = "dungeon_f7dungeon_f6dungeon_f5dungeon_f4dungeon_f3dungeon_f2dungeon_f1"
            + "dungeon_m7dungeon_m6dungeon_m5dungeon_m4dungeon_m3dungeon_m2dungeon_m1"
            + "dungeon_hubcrystal_hollowsdwarven_minesthe_farming_islesthe_parkthe_endprivate_island"
            + "spiders_dennether_hubkuudrariftmineshaftdeep_cavernsgold_minegardenhub"
            + "TerminalLeverPuzzleDeviceBossSpawnStartEndCheckpointT1T2T3T4T5T6T7T8";
    /**
     * The text is entirely ASCII letters, digits and underscores, so each character becomes
     * exactly one byte.
     */
    public static final byte[] BYTES = RAW.getBytes(StandardCharsets.UTF_8);

    private CodecDictionary() {}
}

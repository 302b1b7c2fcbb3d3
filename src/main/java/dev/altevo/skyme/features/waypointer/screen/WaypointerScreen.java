package dev.altevo.skyme.features.waypointer.screen;

public class WaypointerScreen {
}
